/*
 * Builds the HTML fragments the reader injects: a script element that wraps a bundled JavaScript
 * asset, and a style element taken either from the book or from a built-in stylesheet coloured by
 * component settings. Both are produced once in the constructor and kept in public fields.
 */
package pelsaTra.vReader;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.util.Stringer;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.IOException;

import pelsaTra.iface.vReader.VR2Book;

public class ResourceCssJSConteiner {
    public String css;
    public String jscript;

    public ResourceCssJSConteiner(){
        // Both fields are still null at this point, so each builder always runs on construction.
        if (css==null ||css.length() ==0)
            css = makeCSS();

        if (jscript==null || jscript.length() ==0)
            jscript = makeJS();
    }

    protected String makeJS(){
        Stringer stringer	= null;
        try {
            stringer = Stringer.convert(FMSApplication.appContext().getAssets().open("components/vReader/js/functions.js"), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The asset text, read as UTF-8, is wrapped in a script element.
        return "<script type=\"text/javascript\">"+ stringer.getBuilder().toString() +"</script>";
    }

    protected String makeCSS(){
        // The gradient colours and the hyphenation setting are read before the custom-CSS check,
        // although only the built-in stylesheet uses them.
        String gradientBottomLineEnd = pelsaTra_2.getInstance().sectionGradientEnd;
        String gradientBottomLineStart = pelsaTra_2.getInstance().sectionGradientStart;

        String hyphenation;
        // The hyphenation value carries its own trailing semicolon so it can sit right before the
        // next property, for example -webkit-hyphens:auto;hyphens:auto;-webkit-text-size-adjust:
        // none;.
        if(pelsaTra_2.getInstance().disableHyphenation())
            hyphenation = "manual;";
        else
            hyphenation = "auto;";

        VR2Book bookHelper = new VR2Book(pelsaTra_2.getInstance());
        String customCss = bookHelper.getCss();
        // A non-null stylesheet from the book replaces the built-in one entirely and is returned
        // as it is.
        if(customCss != null)
            return customCss;

        // The gradient line runs left to right from sectionGradientEnd to sectionGradientStart,
        // and table body rows alternate between #eee and #fff.
        String myCss = ""	+
            	"<style type=\"text/css\">" +
                ".bottomToLeftGradientLine{ padding-left: 10px; padding-right: 10px;" +
                "height: 3px;" +
                "background-image: -webkit-gradient(linear, 0 0, 100% 0, from("+ gradientBottomLineEnd +"), to("+ gradientBottomLineStart +"));" +
                "}" +
                "ul{padding-left:0.5em;margin-left:1em;}\n" +
                "ol{padding-left:0.5em;margin-left:1em;}\n"+
                "ol {list-style-type:decimal;}\n" +
                "ol ol {list-style-type:lower-latin;}\n" +
                "ol ol ol {list-style-type:lower-roman;}\n" +
                "body{margin:0;padding:0;background-color:white;font-family:Helvetica;font-size:14px;-webkit-hyphens:" + hyphenation + "hyphens:" + hyphenation + "-webkit-text-size-adjust: none;}\n" +
                "table {font-family:Helvetica;font-size:14px;-webkit-text-size-adjust: none;border:1px solid black;border-collapse:collapse;}\n" +
                "tfoot {font-family:Helvetica;font-size:12px;-webkit-text-size-adjust: none;}\n" +
                "td{border:0;border-left:1px solid #ccc; padding-left: 2px;padding-right: 2px;}\n" +
                "tr{vertical-align:top;}\n" +
                "tbody tr:nth-child(odd){background:#eee;}\n" +
                "tbody tr:nth-child(even){background:#fff;}\n" +
                "thead td{border-bottom: 1px solid black;border-left: 1px solid black;}\n" +
                "td:nth-child(1){border-left: 0;}\n" +
                "h1 {padding-top:11px;padding-bottom:11px; padding-left:8px; padding-right:8px; font-family: Helvetica; font-size:18px; margin:0; }\n"+
                "h2 {font-family:Helvetica;font-size:14px;display:inline;}\n"+
                "</style>\n";
        return myCss;
    }

}
