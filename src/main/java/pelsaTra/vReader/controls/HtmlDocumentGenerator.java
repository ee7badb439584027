/*
 * Builds the HTML pages shown for rich-text documents and zips files or folders. buildCarcasHtml
 * wraps one piece of content in a page head with CSS and script. buildAllHtmlForPrint joins every
 * section under anchored headings, then rewrites numeric image and video sources into file paths
 * under the component bundle, and prefixes every href with "link:". extraScale adds a width
 * attribute to images wider than the screen. zipFileAtPath and zipSubFolder write a single file,
 * or a folder tree, into a zip archive.
 */
package pelsaTra.vReader.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.ResourceCssJSConteiner;

public class HtmlDocumentGenerator 
{
    public static String buildCarcasHtml(VR2RichtextDocument doc, String content)
    {
    	// Stays empty when no component instance is available.
    	String result = "";
    	
    	pelsaTra_2 component = pelsaTra_2.getInstance();
    	
		if(component != null)
		{
			ResourceCssJSConteiner conteiner = component.getResourceCssJSConteiner();
			
			// The document's own script and CSS win; an empty one falls back to the shared
			// container's.
			String jscript = doc.getJS();
			if (TextUtils.isEmpty(jscript))
				jscript = conteiner.jscript;
			String css = doc.getCSS();
			if (TextUtils.isEmpty(css))
				css = conteiner.css;
			
			if(conteiner != null)
			{
				result = "<html>" +
						"<head>";
				result += "    <meta charset=\"UTF-8\">";
				result += css+jscript+"<meta name=\"viewport\" content=\"width=device-width\"/>";
				result += "</head>";
				result += "<body>";
				result += content+"</body> </html>";
			}
			
		}
    	
    	return result;
    }
    
    private static String precessHtmlContentForVideo(Context ctx, String htmlContent)
    {
    	String result = htmlContent;
    	
    	if(result.contains("<video "))
		{
			// Each piece after the first began with "<video ", so the prefix is put back before
			// the tag is cut out.
			String[] array = result.split("<video ");
			
			for (int i = 1; i < array.length; i++) 
			{
					String videoHtmlTag = getViewoHTMLTag("<video "+array[i]);
					String videoSrc = getVideoUrl(videoHtmlTag);
					
					int vId = -1;
					try{
						// A non-numeric source is kept as written and still wrapped in a play link
						// below.
						vId = Integer.parseInt(videoSrc);
					}
					catch(Exception e){
						// not a numeric document id, keep the source as is
					}
					
					if(vId != -1){
						// The top byte must be the video type; otherwise the source is cleared and
						// the tag is left unchanged. Bits 4 to 23 name the folder and the low 4
						// bits the file: low bits 0x012345 give "/videos/v01234/5.mov".
						if(vId >> 24 == DocumentId.DocumentType.dtVideo.code){
							videoSrc = pelsaTra_2.getInstance().component.bundleURL().getPath()+ String.format("/videos/v%05x/%x.mov", (vId&0xfffff0)>>4,vId&0x0f);
						}
						else{
							videoSrc = "";
						}
					}
					
					String appendix = "";
					
					if(videoSrc.length()>0){
						appendix = Build.VERSION.SDK_INT>7 ? "<img src=\"file:///android_res/drawable/video_play.png\"" : "<img src=\"file:///android_asset/files/video_play.png\"";
						
						if(pelsaTra_2.getInstance().isHiResImages){
							// The first seven characters of the source are dropped before the file
							// is read for its size.
							appendix += extraScale(ctx, videoSrc.substring(7));
						}
						
						result = result.replace(videoHtmlTag, "<center><a href='video:"+videoSrc+"'>"+appendix+"/></a></center>");
					}
			}
		}
    	
    	return result;
    }
    
    private static String precessHtmlContentForImages(Context ctx, String htmlContent)
    {
    	String result = htmlContent;
    	
			String[] array = Pattern.compile("<img").split(result);
				
			for (int i = 1; i < array.length; i++) 
			{
				String[] arraySRC = array[i].split("src=\"");
				
				if(arraySRC.length>1){
					// The src text goes straight to Integer.parseInt, so a non-numeric image
					// source throws NumberFormatException out of this method.
					int uid = Integer.parseInt(array[i].split("src=\"")[1].split("\"")[0]);
					
					// Bits 6 to 19 give a five-digit hex folder and the low 6 bits a two-digit hex
					// file name: low bits 0x1C5 give "/images/00007/05".
					if(uid>>24 == DocumentId.DocumentType.dtImage.code){
						String path = pelsaTra_2.getInstance().component.bundleURL().getPath()+ String.format("/images/%05x/%02x", (uid&0xfffc0)>>6,uid&0x3f);
						// String.replace rewrites every tag with this same src at once.
						result = result.replace("src=\""+uid+"\"","class='imageContent' src=\""+path+"\""+(pelsaTra_2.getInstance().isHiResImages ? extraScale(ctx, path.substring(7)) : ""));
					}
				}
			}
    	
    	return result;
    }
    
    private static String getVideoUrl(String str)
    {
    	String result = "";
    	
    	// Returns the text between the first src=" and the next double quote.
    	String temp = str.substring(str.indexOf("src=\"")+5);
    	result = temp.substring(0, temp.indexOf("\""));
    	
    	return result;
    }
    
    private static String getViewoHTMLTag(String str)
    {
    	String result = "";
    	
    	int s = str.indexOf("<video ");
    	// The tag ends after "</video>", eight characters, or, when there is none, after the first
    	// "/>".
    	int e = str.indexOf("</video>");
    	if(e == -1)
    	{
    		e = str.indexOf("/>")+2;
    	}
    	else{
    		e+=8;
    	}
    	
    	result = str.substring(s, e);
    	
    	return result;
    }
    
    private static String extraScale(Context ctx, String imagePath){
    	
    	String result = "";
    	
    	Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	display.getMetrics(displayMetrics);
    	
    	// Screen width in density-independent pixels: 1080 pixels at density 3 gives 360.
    	int width = (int) (displayMetrics.widthPixels/displayMetrics.density);
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Reads only the image's dimensions, without loading its pixels.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(imagePath, options);
    	
    	// With that 360-wide screen, an 800-pixel-wide image gets width="360px"; narrower images
    	// get no attribute.
    	if(options.outWidth>width)
    	{
    		result = " width=\""+width+"px\"";
    	}
    	
    	return result;
    }
    
    
    public static boolean zipFileAtPath(String sourcePath, String toLocation) 
    {
   
	    final int BUFFER = 2048;
	
	    File sourceFile = new File(sourcePath); 
	    try {
	    	
			    FileOutputStream dest = new FileOutputStream(toLocation);
			    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			    try {
			    
			    if (sourceFile.isDirectory()) {
			    	// Entry names are cut at the parent's path length, so the folder's own name
			    	// stays in them: folder /data/x holding y.txt gives the entry "/x/y.txt".
			    	zipSubFolder(out, sourceFile, sourceFile.getParent().length());
			    } 
			    else{
				    byte data[] = new byte[BUFFER];
				    FileInputStream fi = new FileInputStream(sourcePath);
				    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				    try {
				    ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
				    out.putNextEntry(entry);
				    int count;
				    
				    while ((count = origin.read(data, 0, BUFFER)) != -1) {
				    	out.write(data, 0, count);
				    }
				    } finally { origin.close(); }
			    }
			    
			    } finally { out.close(); }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
	    return true;
    }
    
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException 
    {
    
		    final int BUFFER = 2048;
		
		    File[] fileList = folder.listFiles();
		    BufferedInputStream origin = null;
		    
		    // Walks the tree depth first, recursing into folders and adding only files as entries.
		    for (File file : fileList) {
		    	if (file.isDirectory()) {
		    		zipSubFolder(out, file, basePathLength);
		    	} 
		    	else {
			    	String unmodifiedFilePath = file.getPath();
			    	String relativePath = unmodifiedFilePath
			    	.substring(basePathLength);
			    	FileInputStream fi = new FileInputStream(unmodifiedFilePath);
			    	origin = new BufferedInputStream(fi, BUFFER);
			    	try {
			    	ZipEntry entry = new ZipEntry(relativePath);
			    	out.putNextEntry(entry);
			    	int count;
				    
			    	byte data[] = new byte[BUFFER];
			    	while ((count = origin.read(data, 0, BUFFER)) != -1) {
			    		out.write(data, 0, count);
			    	}
			    	} finally { origin.close(); }
		    	}
		    }
	}
    
    public static String getLastPathComponent(String filePath) {
    	// String.split drops trailing empty strings, so "a/b/" gives "b".
    	String[] segments = filePath.split("/");
    	String lastPathComponent = segments[segments.length - 1];
    	return lastPathComponent;
    }
    
    public static String buildAllHtmlForPrint( Context ctx, VR2RichtextDocument doc){
		
		String sectionTextColor = pelsaTra_2.getInstance().sectionTextColor;
		
		StringBuilder sb= new StringBuilder();
		sb.append("<html>" +
				"<head>");
		sb.append("    <meta charset=\"UTF-8\">");
		// Always uses the shared container's CSS and script, not the document's own.
		sb.append(pelsaTra_2.getInstance().getResourceCssJSConteiner().css);
		sb.append(pelsaTra_2.getInstance().getResourceCssJSConteiner().jscript);
		sb.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
        sb.append("</head>");
		sb.append("<body>");
		
		for (int secNum = 0; secNum < doc.numSections(); secNum++)
        {
			String name = doc.titleForSection(secNum);
			// An empty title becomes &nbsp;; otherwise it is cut at its first inline image.
			if(name.length() == 0)
			{
				name ="&nbsp;";
			}
			else{
				if(name.indexOf("<img")!=-1){
					name = name.substring(0, name.indexOf("<img"));
				}
			}
			String sectionHtmlContent = doc.getSection(secNum);
			
	   		sb.append("<div>");
            sb.append("<h1 style=\"position:relative; color:"+sectionTextColor+";\" >");
            // The section title is used as the anchor name so that links can jump to it.
            sb.append("<a name=\""+name+"\"></a>");
            sb.append(name);
            sb.append("</h1>");
            sb.append("<div class=\"bottomToLeftGradientLine\"></div>");
            sb.append("<div style=\"margin:3px;\">");
            sb.append(sectionHtmlContent);
            sb.append("</div></div>");
        }
		
		sb.append("</body></html>");
	    // Removes each "<br>", blank line, blank line, "<br>" sequence from the whole page.
	    String result = sb.toString().replace("<br>\n\n<br>", "");
	   
	    // Images must be rewritten before videos, since the video pass inserts play images with
	    // file URLs that the numeric image parse would reject.
	    result = precessHtmlContentForImages(ctx, result);
	    result = precessHtmlContentForVideo(ctx, result);
	   
	    // Runs after the video pass, so its href='video:...' links become href='link:video:...'.
	    result = result.replace("href=\"", "href=\"link:");
	    result = result.replace("href='", "href='link:");
	    
	    return result;
	}
    
}
