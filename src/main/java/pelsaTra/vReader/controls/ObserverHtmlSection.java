/*
 * Builds HTML from chosen sections of a rich-text document as RxJava Observables, for on-screen
 * display or for a zipped offline copy. A global setting picks one of two section layouts: a plain
 * heading per section, or a gradient title bar with open and close button images that can collapse
 * the body. For display, numeric image and video ids in the markup become URLs under the
 * component's bundle. For export, the same ids are copied into images and videos folders beside
 * one HTML page, which is then zipped. Display streams emit one string per section in list order,
 * while the export emits a single File once it is subscribed.
 */
package pelsaTra.vReader.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2RichtextDocument;

/**
 * Holds the source document, context and heading colour used by every builder below; each public
 * method returns a cold Observable, so nothing is read or written until it is subscribed.
 */
public class ObserverHtmlSection {
    /**
     * Source of section titles, section bodies, the document title and the initial expanded state,
     * all looked up by section index.
     */
    VR2RichtextDocument document_;
    /**
     * Used by extraScale, which casts it to Activity, and to write the button drawables during
     * export.
     */
    Context mContext;
    String textColour;
    /**
     * The heading colour is read from the singleton once, here; later changes to sectionTextColor
     * do not reach an existing instance.
     */
    public ObserverHtmlSection(Context c, VR2RichtextDocument doc)
    {
        document_ = doc;
        mContext  =c;
        String colour = pelsaTra_2.getInstance().sectionTextColor;
        textColour = colour;
    }

    /**
     * Same as the two-argument form with the collapse flag false, so each section's own initial
     * expanded state decides.
     */
    public Observable<String> createObserverGenarateHtml(Vector<Integer> canonicalSectionList){
       return createObserverGenarateHtml(canonicalSectionList, false);
    }

    /**
     * Each section string passes through image-id rewriting, then video-tag rewriting, then the
     * break and href cleanup a second time. Because the video step adds href='video:…', that link
     * is prefixed as well, giving href='link:video:…'.
     */
    public Observable<String> createObserverGenarateHtml(Vector<Integer> canonicalSectionList, boolean defaultCollapceAll){

        Observable<String> stringObservable = createObserverGenarateHtmlwithNoPrecessContent(canonicalSectionList, defaultCollapceAll)
                                                    .map(it->processHtmlContentForImages(it))
                                                    .map(it-> processHtmlContentForVideo(it))
                                                    .map(it-> it.replace("<br>\n" +
                                                    "\n" +
                                                    "<br>", "").replace("href=\"", "href=\"" + "link:").replace("href='", "href='" + "link:"));
        return stringObservable;
    }

    /**
     * Yields section HTML whose image and video srcs are still raw ids; the export path relies on
     * this to copy files by id.
     */
    public Observable<String> createObserverGenarateHtmlwithNoPrecessContent(Vector<Integer> canonicalSectionList, boolean defaultCollapceAll){

        // The layout is chosen on every call from the current singleton setting, not fixed at
        // construction.
        Observable<String> stringObservable =   pelsaTra_2.getInstance().isVreaderSectionOldStyle()? crateObservableForOldSectionStyle(canonicalSectionList, defaultCollapceAll): crateObservableForNewSectionStyle(canonicalSectionList);

         // Removes only the exact sequence of a br tag, two newlines and another br tag, and puts
         // link: in front of every href value in either quote style.
         return stringObservable.map(it-> it.replace("<br>\n" +
                "\n" +
                "<br>", "").replace("href=\"", "href=\"" + "link:").replace("href='", "href='" + "link:"));
    }


    /**
     * Plain layout: each index becomes a div holding an optional h1 (with a vr2s anchor and a
     * gradient line under it) and the section body with scrollable tables.
     */
    private  Observable<String> crateObservableForNewSectionStyle(Vector<Integer> canonicalSectionList_){

        Observable<String> strObservable = Observable.from(canonicalSectionList_)
                .map(new Func1<Integer, String>()
                {
                    @Override
                    public String call(Integer xIndex)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<div>");

                        String p = document_.titleForSection(xIndex);
                        // An empty title gets a non-breaking space so the heading still appears,
                        // except for index 0, which then has no heading at all.
                        if (p.length()==0 && xIndex.intValue()!=0)
                            p="&nbsp;";
                        
                        if (p.length()!=0 )
                        {
                            // Anything from the first img tag onward is dropped, so images inside
                            // a title are not shown in this layout.
                            String title = p.indexOf("<img") == -1? p :p.substring(0, p.indexOf("<img"));

                            sb.append("<h1 " + "style=\"position:relative; " + "color:" + textColour + ";" +  "\" >");
                        
                            // The anchor name is vr2s followed by the index, for example vr2s7, so
                            // the section can be reached by that fragment.
                            sb.append("<a name=\"vr2s");
                            sb.append(xIndex);
                            sb.append("\"></a>");
                            sb.append(title);
                            sb.append("</h1>");
                            sb.append("<div class=\"bottomToLeftGradientLine\"></div>");
                        }
                        
                        String html = document_.getSection(xIndex);

                        // Tables are wrapped before the body is appended, so wide tables scroll
                        // inside their own box.
                        html  = processHtmlContentForTables(html);
                        sb.append("<div style=\"margin:3px;\">");
                        sb.append(html);
                        
                        sb.append("</div></div>");
                        return sb.toString();
                    }
                });

        return strObservable;
    }

    /**
     * Wraps each table in a div with overflow:auto. Splitting on "<table " gives one piece per
     * table, and piece 0 is the text before the first one, so the loop starts at 1.
     */
    private String processHtmlContentForTables(String html) 
    {
        if(html.contains("<table ")) 
        {
                String[] htmlArr = html.split("<table ");
                for (int i = 1; i < htmlArr.length; i++) 
                {
                    // Splitting drops the delimiter, so it is put back to rebuild each table's
                    // start.
                    String splitedTable = "<table " + htmlArr[i];
                    String htmlTable = getTableHTMLTag(splitedTable);
                    // An empty result means neither end marker was found, and that table is left
                    // unwrapped. String.replace wraps every identical copy of the table text.
                    if (htmlTable.length() > 0)
                        html = html.replace(htmlTable, "<div style=\"overflow:auto\">" + htmlTable + "</div>");
                }
        }

        return html;
    }

   /**
    * Returns the text from "<table " up to and including the first "</table>", or the first "/>"
    * when there is no closing tag. For example, "<table a=1><tr/></table>x" gives "<table
    * a=1><tr/></table>".
    */
   private static String getTableHTMLTag(String html) 
   {

        String tagStartStr   = "<table ";
        String tagEndStr     = "</table>";
        String tagEndStr2    = "/>";
        int tagEndPos2       = 2;
        String documentTble  = "";
        
        int i1 = html.indexOf(tagStartStr);
        int i2 = html.indexOf(tagEndStr);
        int i3;
        
        // Without a closing tag, the first self-closing "/>" ends the match; with neither, an
        // empty string tells the caller to skip.
        if (i2 == -1)
        {
                if (html.indexOf(tagEndStr2) == -1)
                        return "";
                i3 = html.indexOf(tagEndStr2) + tagEndPos2;
        }
        else
        {
                i3 = html.indexOf(tagEndStr) + tagEndStr.length();
        }

        documentTble = html.substring(i1, i3);
        return documentTble;
   }



    /**
     * Collapsible layout: each section gets a gradient h1 bar and a body div shown or hidden
     * according to its initial expanded state and the flag.
     */
    private Observable<String> crateObservableForOldSectionStyle(Vector<Integer> canonicalSectionList_, boolean defaultCollapceAll){
        String button1String = pelsaTra_2.getInstance().sectionOpenButton;
        String button0String = pelsaTra_2.getInstance().sectionCloseButton;
        String gradientStart = pelsaTra_2.getInstance().sectionGradientStart;
        String gradientEnd = pelsaTra_2.getInstance().sectionGradientEnd;
        // Button images are addressed as app drawable URLs, which the export later rewrites to
        // local images/ paths.
        String button1 = "file:///android_res/drawable/" + button1String+".png";
        String button0 = "file:///android_res/drawable/" + button0String+".png";
        // Gradient from sectionGradientStart at the top to sectionGradientEnd at the bottom, used
        // as the bar background.
        String trk = "-webkit-gradient(linear, left top, left bottom, from("+ gradientStart+")," +
                " to("+ gradientEnd+"))";

        Observable<String> strObservable = Observable.from(canonicalSectionList_)
                .map(new Func1<Integer, String>()
                {
                    @Override
                    public String call(Integer xIndex)
                    {
                        boolean needsBar = false;
                        StringBuilder sb = new StringBuilder();
                        String ds = "";
                        // Sections without a title bar are always shown
                        String display = "block";

                        // With one section, a bar appears only if its title is non-empty and
                        // differs from the document title; with several sections every one gets a
                        // bar. The result is the same for every index.
                        if (canonicalSectionList_.size()==1){
                            String onlySection = document_.titleForSection(canonicalSectionList_.get(0));
                            needsBar=onlySection.length()==0 ? false : !onlySection.equals(document_.title());
                        } else
                            needsBar = true;
                        String html = document_.getSection(xIndex);
                        // Each anchor with a double-quoted href also calls GoToAnc with this
                        // section index and the link text when clicked.
                        html = html.replace("<a href=\"", "<a onclick=\"javascript:GoToAnc(" + xIndex + ", this.innerHTML);\" href=\"");
                        String ik;
                        boolean isInitiallyExpanded = document_.sectionIsInitiallyExpanded(xIndex);
                        // A section starts hidden with the open button only when it is not
                        // initially expanded and the flag is false; a true flag shows every body
                        // with the close button.
                        if (!isInitiallyExpanded && !defaultCollapceAll)
                        {
                            ds = "none";
                            ik = button1;
                        }
                        else
                        {
                            ds = "block";
                            ik = button0;
                        }

                        if (needsBar)
                        {
                            String p = document_.titleForSection(xIndex);
                            if (p.length()==0)
                                p="&nbsp;";
                            String image = "";
                            // A title image is split off into its own cell; each "/>" in it gets
                            // top alignment, spacing and a 25px height.
                            if(p.indexOf("<img")!=-1) {
                                image = p.substring(p.indexOf("<img"));
                                image = image.replace("/>", " align=\"top\"  hspace=\"5\" height=\"25px\" />");
                                p = p.substring(0, p.indexOf("<img"));
                            }

                            // A lone section gets a bar with no click handler and no toggle image,
                            // and its split-off title image is not shown.
                            if (canonicalSectionList_.size()==1)
                            {
                                sb.append("<h1 " + "id=\"vr2t");
                                sb.append(xIndex);
                                sb.append("\" style=\"position:relative;background:");
                                sb.append(trk);
                                sb.append("; " + "color:" + textColour + ";" + "\" ><a name=\"");
                                sb.append(p);
                                sb.append("\"></a>");
                                sb.append(p);
                                sb.append("</h1>");
                            }
                            else
                            {
                                // Header, body and toggle image carry ids vr2t, vr2s and vr2i
                                // followed by the same index, and a click on the header passes
                                // that index to vr2x.
                                sb.append("<h1 " + "id=\"vr2t");
                                sb.append(xIndex);
                                sb.append("\" style=\"position:relative;background:");
                                sb.append(trk);
                                sb.append("; " + "color:" + textColour + ";" + "\" onclick=\"javascript:vr2x(");
                                sb.append(xIndex);
                                sb.append(");\"><a name=\"");
                                sb.append(p);
                                sb.append("\" ></a>");
                                sb.append("<div style=\"display:table-cell;width:50%\"><div style=\"display:table-row\"><div style=\"display:table-cell;vertical-align:middle; " +
                                        "padding-right:15px;" +"\">");
                                sb.append(p);
                                sb.append("</div>");
                                sb.append("<div style=\"display:table-cell;" +
                                        "\">");
                                sb.append(image);
                                sb.append("</div></div></div>");

                                // The toggle image sits absolutely at the bar's right edge; its
                                // src is the open or close button chosen above.
                                sb.append("<img id = \"vr2i");
                                sb.append(xIndex);
                                sb.append("\" style=\"position:absolute;right:4px;top:16px;height:12px;\" src=\"");
                                sb.append(ik);
                                sb.append("\"/></h1>");
                            }
                            // Only sections with a bar take the collapsed or expanded state; the
                            // rest keep display:block.
                            display = ds;
                        }
                        // The body div id vr2s plus the index matches the header's index, and a
                        // tap on the body calls toggleBars.
                        sb.append("<div style=\"margin:3px;padding:5px;display:");
                        sb.append(display);
                        sb.append("\" id=\"vr2s");
                        sb.append(xIndex);
                        sb.append("\" onclick=\"javascript:toggleBars();\">");
                        sb.append(html);
                        sb.append("</div>");
                        return sb.toString();
                    }
                });

        return strObservable;
    }



    /**
     * Exports the sections as one HTML page plus images and videos folders under rootPath, zipped
     * to a file beside that folder, and emits that zip once.
     */
    public Observable<File> createObserverForDocumentZip(Context context, Vector<Integer> canonicalSectionList, File rootPath){
        // Every character outside letters, digits and dots becomes an underscore, so a title "My
        // Doc #1" gives the folder My_Doc__1 and the zip My_Doc__1.zip.
        File outputPath = new File(rootPath,document_.title().replaceAll("[^A-Za-z0-9.]", "_"));
        if (outputPath.exists())
            outputPath.delete();
        outputPath.mkdirs();
        File outputZipFile = new File(rootPath, document_.title().replaceAll("[^A-Za-z0-9.]", "_") + ".zip");
        File imageFolderPath = new File(outputPath, "images");
        File videoFolderPath = new File(outputPath, "videos");

        // Uses the unprocessed markup, so image and video srcs are still numeric ids that the
        // steps below copy from the bundle.
        Observable<File> zippedFileObserver = createObserverGenarateHtmlwithNoPrecessContent(canonicalSectionList, false)
                .map(it->processVideoUrlsToLocalPath(context, it, imageFolderPath, videoFolderPath))
                .toList()
                .map(it->{
                    StringBuilder builder = new StringBuilder();
                    for (String st: it) {
                        builder.append(st);
                    }
                    String html = builder.toString();
                    // The joined body and the document go to
                    // HtmlDocumentGenerator.buildCarcasHtml, whose result is the full page saved
                    // below.
                    html = HtmlDocumentGenerator.buildCarcasHtml(document_, html);
                    return html;

                })
                .map(it->{
                    // Image ids are copied and rewritten after the page is assembled, so images in
                    // any part of the page are covered.
                    String html = processImagesPathForLocalPath(context, it, imageFolderPath);
                    if (pelsaTra_2.getInstance().isVreaderSectionOldStyle()) {
                        String button1String = pelsaTra_2.getInstance().sectionOpenButton;
                        String button0String = pelsaTra_2.getInstance().sectionCloseButton;
                        String openSrc = "file:///android_res/drawable/" + button1String + ".png";
                        String closeSrc = "file:///android_res/drawable/" + button0String + ".png";
                        // In the collapsible layout, drawable URLs for the buttons are pointed at
                        // images/ files named after the button settings, and those files are
                        // written from the section button drawables.
                        html = html.replace(closeSrc, "images/" + button0String);
                        html = html.replace(openSrc, "images/" + button1String);
                        copyResourceImageToFolder(mContext, org.zalvatec.component.vreader.R.drawable.section_close_button, new File(imageFolderPath, button0String));
                        copyResourceImageToFolder(mContext, org.zalvatec.component.vreader.R.drawable.section_open_button, new File(imageFolderPath, button1String));
                    }
                    return html;}
                )
                .doOnNext(it-> OkhttpClientServerFactory.saveStringToFile(new File(outputPath, document_.title().replaceAll("[^A-Za-z0-9.]", "_") + ".html"), it))
                .map(it->{
                    // Zips the whole output folder, including the page, images and videos, into
                    // the zip path, which is then emitted.
                    HtmlDocumentGenerator.zipFileAtPath(outputPath.getAbsolutePath(), outputZipFile.getAbsolutePath());
                    return outputZipFile;
                });

        return  zippedFileObserver;
    }

    /**
     * Export form of the video step: copies each video by id into videos/ and replaces its tag
     * with an EMBED element plus a download link to the local path.
     */
    private String processVideoUrlsToLocalPath(Context context,String html,  File imageFolderPath, File videoFolderPath){
                if(html.contains("<video ")) {
                    if (videoFolderPath.exists())
                        videoFolderPath.delete();
                    if (!imageFolderPath.exists())
                        imageFolderPath.mkdir();// generate forder for images
                    videoFolderPath.mkdirs();
                    String[] htmlArr = html.split("<video ");
                    for (int i = 1; i < htmlArr.length; i++) {
                        String splitedVideo = "<video " + htmlArr[i];
                        String videoTag = getViewoHTMLTag(splitedVideo);
                        String urlNotDecoded = getVideoUrl(videoTag);
                        int urlId = -1;
                        try {
                             // A src that is not an integer keeps urlId at -1, so the raw src is
                             // used as the url unchanged.
                             urlId = Integer.parseInt(urlNotDecoded);
                        } catch (Exception ex){

                        }
                        String url = urlNotDecoded;
                        if (urlId!=-1) {
                            // If the top byte matches the video type, bits 4–23 pick the folder
                            // and the low 4 bits the file. For low bits 0x0012A3 this gives folder
                            // v0012a, local file videos/v0012a/_3_.mov, and source
                            // /videos/v0012a/3.mov under the bundle.
                            if ((urlId >> 24) == DocumentId.DocumentType.dtVideo.code) {
                                int l = (urlId & 0xfffff0) >> 4;
                                int inFolder = (urlId & 0xf);
                                url = String.format("videos/v%05x/_%x_.mov", l, inFolder);
                                String ent = pelsaTra_2.getInstance().component.bundleURL().getPath() + String.format("/videos/v%05x/%x.mov", l, inFolder);

                                File childFolder = new File(videoFolderPath, String.format("v%05x", l));
                                childFolder.mkdirs();


                                String fileName =  String.format("_%x_.mov", inFolder);
                                File newFile = new File(childFolder + "/" + fileName);
                                newFile.getParentFile().mkdirs();
                                try {
                                    newFile.createNewFile();
                                    // Bundled components read the video from assets, with the
                                    // leading /android_asset/ removed; others copy it from the
                                    // file path. Errors are only printed, and the tag is still
                                    // rewritten.
                                    if(pelsaTra_2.getInstance().component.location()==ComponentLocation.ComponentLocationBundled) {
                                        InputStream inputStream = context.getAssets().open(ent.replaceFirst("^/android_asset/", ""));
                                        FileOutputStream outputStream = new FileOutputStream(newFile);
                                        ApplicationPDB.getInstance(context).saveFile(inputStream, outputStream);
                                    } else
                                        FMSFile.copyFile(new File(ent), newFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } else
                                url = "";
                        }
                        // An integer id of another type yields an empty url, and its tag is left
                        // as it was.
                        if (url.length() > 0)
                        {
                            File videoPlayimage = new File(imageFolderPath, "video_play.png");
                            // The play icon is written into images/ whenever a video tag is
                            // rewritten.
                            copyResourceImageToFolder(context, org.zalvatec.component.vreader.R.drawable.video_play, videoPlayimage);
                            html = html.replace(videoTag, "<EMBED SRC=\"" + url + "\" WIDTH=400 HEIGHT = 300 AUTOPLAY=\"true\" CONTROLLER=\"true\" LOOP=\"false\" PLUGINSPAGE=\"http://www.apple.com/quicktime/\">"
                            +"<br><a href=\"  "+url+"\">Download Video</a>");
                        }
                    }
                }
                return html;
    }

    /**
     * Decodes the drawable to a bitmap and writes it as PNG to fileToSave; file errors are only
     * printed.
     */
    private void  copyResourceImageToFolder(Context context, int resurceImageId, File fileToSave){
         Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                resurceImageId);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileToSave);
            icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Export form of the image step: copies each image id that directly follows "<img src=\"" into
     * the images folder, named by the decimal id, and points the src there.
     */
    private static String processImagesPathForLocalPath(Context context, String html, File imageFolderPath){
                String[] imgArr = html.split("<img src=\"");
                // split always returns at least one element, so this folder step runs on every
                // call.
                if (imgArr.length > 0) {
                    if (imageFolderPath.exists())
                        imageFolderPath.delete();
                    imageFolderPath.mkdirs();// generate forder for images
                }
                for (int i = 1; i < imgArr.length; i++) {
                    // A src that is not a plain integer is skipped, as in the display path.
                    int xId;
                    try {
                        xId = Integer.parseInt(imgArr[i].split("\"")[0]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Bits 6–19 give the folder and the low 6 bits the file. For low bits 0x01045,
                    // p is 0x41 and q is 0x05, so the source is /images/00041/05 and the copy is
                    // images/<id>.
                    if ((xId >> 24) == DocumentId.DocumentType.dtImage.code) {
                        int p = (xId & 0xfffc0) >> 6;
                        int q = xId & 0x3f;
                        File imagePathAndName = new File(imageFolderPath, String.valueOf(xId));
                        String ent = pelsaTra_2.getInstance().component.bundleURL().getPath() + String.format("/images/%05x/%02x", p, q);
                        copyResourceToTempFolder(context, imagePathAndName, ent);
                        // Replaces every occurrence of that exact src, so an id used twice is
                        // copied twice but rewritten by the first pass.
                        html = html.replace("<img src=\"" + xId + "\"", "<img src=\"images/" + xId + "\"");


                    }
                }
        return html;

    }

    /**
     * Copies the file at resPath to filePath; bundled paths are taken relative to the assets root.
     */
    private static void  copyResourceToTempFolder(Context context, File filePath, String resPath){
        try {
            // Bundled components read from the app assets (paths relative to the assets root),
            // others from the file system path. Failures are only printed.
            if(pelsaTra_2.getInstance().component.location()==ComponentLocation.ComponentLocationBundled) {
                InputStream inputStream = context.getAssets().open(resPath.replaceFirst("^/android_asset/", ""));
                FileOutputStream outputStream = new FileOutputStream(filePath);
                ApplicationPDB.getInstance(context).saveFile(inputStream, outputStream);
            } else
                FMSFile.copyFile(new File(resPath),filePath );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Display form of the video step: replaces each video tag with a centred play image linked to
     * a video: URL under the bundle.
     */
    private String processHtmlContentForVideo(String mainHtml){
        String html = mainHtml;
        if (html.contains("<video ")) {

            String[] htmlArr = html.split("<video ");
            for (int i = 1; i < htmlArr.length; i++) {
                String splitedVideo = "<video " + htmlArr[i];
                String videoTag = getViewoHTMLTag(splitedVideo);

                String urlNotDecoded = getVideoUrl(videoTag);
                int urlId = -1;
                try {
                     urlId = Integer.parseInt(urlNotDecoded);
                } catch (Exception ex){

                }
                String url = urlNotDecoded;
                if (urlId!=-1) {
                    // Same bit split as the export: low bits 0x0012A3 give the URL
                    // bundle/videos/v0012a/3.mov.
                    if ((urlId >> 24) == DocumentId.DocumentType.dtVideo.code) {
                        int l = (urlId & 0xfffff0) >> 4;
                        int inFolder = urlId & 0xf;
                        Uri videoBase = pelsaTra_2.getInstance().component.bundleURL();
                        videoBase = Uri.withAppendedPath(videoBase, "videos");
                        videoBase = Uri.withAppendedPath(videoBase, String.format("v%05x", l));
                        // Uri.withAppendedPath adds each part as an encoded path segment under the
                        // bundle URL.
                        videoBase = Uri.withAppendedPath(videoBase, String.format("%x.mov", inFolder));
                        url = videoBase.toString();

                    } else
                        url = "";
                }

                if (url.length() > 0)
                    html = html.replace(videoTag, "<center>" +
                            "<a href='video:" + url + "'>" +
                            "<img src=\"file:///android_res/drawable/video_play.png\"" +
                            ((pelsaTra_2.getInstance().isHiResImages) ? extraScale(url.substring("file://".length())) : "") + "/></a></center>");
            }
        }
        return html;
    }

    /**
     * Display form of the image step: finds the first src after each "<img" and rewrites integer
     * image ids to bundle URLs, adding the imageContent class.
     */
    private String processHtmlContentForImages(String html){
        String[] imgArr = Pattern.compile("<img").split(html);

        for (int i = 1; i < imgArr.length; i++) {

            if(imgArr[i].split("src=\"").length>1) {
                // Takes the text between the first src=" and the next quote within that img piece.
                String urlNotDecoded = imgArr[i].split("src=\"")[1].split("\"")[0];
                int urlId = -1;
                try {
                    urlId = Integer.parseInt(urlNotDecoded);
                } catch (NumberFormatException e) {

                }


                // Only integers whose top byte equals the image type are rewritten; other srcs
                // stay as they are.
                if (urlId != -1 && ((urlId >> 24) == DocumentId.DocumentType.dtImage.code)) {
                    int p = (urlId & 0xfffc0) >> 6;
                    int q = urlId & 0x3f;

                    Uri imagePath = pelsaTra_2.getInstance().component.bundleURL();
                    imagePath = Uri.withAppendedPath(imagePath, "images"); // sub foldder
                    imagePath = Uri.withAppendedPath(imagePath, String.format("%05x", p));
                    imagePath = Uri.withAppendedPath(imagePath, String.format("%02x", q));
                    String url = imagePath.toString();

                    // Replaces every src="id" in the whole string, so later pieces with the same
                    // id no longer find the old src and are not changed twice.
                    html = html.replace("src=\"" + urlId + "\"", "class='imageContent' src=\"" + url + "\"" + ((pelsaTra_2.getInstance().isHiResImages) ? extraScale(url.substring("file://".length())) : ""));
                }
            }
        }
        return html;
    }


    /**
     * Returns a width attribute equal to the screen width in dp when the file at src is wider in
     * pixels than that, or an empty string otherwise.
     */
    private String extraScale(String src)
    {

        // The context must be an Activity, because the display is taken from its window manager.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();

        display.getMetrics(displaymetrics);
        // Screen width in density-independent pixels: 1080 pixels at density 3.0 gives 360, so an
        // 800-pixel-wide image gets width="360px".
        int screenWidth = (int) (displaymetrics.widthPixels / displaymetrics.density);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth is filled without allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        if (options.outWidth > screenWidth)
        {
            return " width=\"" + screenWidth + "px\"";
        }

        return "";

    }
 

    /**
     * Returns the text from "<video " through the first "</video>", or through the first "/>" when
     * there is no closing tag.
     */
    private static String getViewoHTMLTag(String html) {
        String documentVideo = "";
        String tagStartStr = "<video ";
        String tagEndStr = "</video>";
        String tagEndStr2 = "/>";
        int tagEndPos2 = 2;
        int i3;
        int i1 = html.indexOf(tagStartStr);
        int i2 = html.indexOf(tagEndStr);
        if (i2 == -1)
            i3 = html.indexOf(tagEndStr2) + tagEndPos2;
        else
            i3 = html.indexOf(tagEndStr) + tagEndStr.length();
        documentVideo = html.substring(i1, i3);
        
        return documentVideo;
    }

    /**
     * Returns the text between the first src=" and the next double quote; for <video src="123" />
     * it returns 123.
     */
    private static String getVideoUrl(String videoTag){
        String startParam = videoTag.substring(videoTag.indexOf("src=\"") + "src=\"".length());
        return startParam.substring(0, startParam.indexOf("\""));
    }


}
