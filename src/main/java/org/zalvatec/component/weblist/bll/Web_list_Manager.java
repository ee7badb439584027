/*
 * Holds the setup and link data for one web-list component. The constructor reads launch extras
 * from the starting activity: URLs, colors, list mode, component name and base URL. It also
 * creates a per-component cache folder. The link tree is a JSON object whose "contents" array
 * holds items with title, icon, type and optional nested "contents". readJsonfromFile loads it
 * from cache.json when that file exists, otherwise from listOfLinks.json under the component URL,
 * and stores it in the weblist field that the list, lookup and parent methods read. A static
 * instance is shared through getInstance until destroy clears it, and setConfigs styles an
 * activity's background and header image.
 */
package org.zalvatec.component.weblist.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.MOBL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.controll.RowItem;

public class Web_list_Manager  {

	/**
	 * Parsed link tree. It is null until readJsonfromFile parses something or setWeblist is
	 * called, and most list and lookup methods return an empty list or null while it is null.
	 */
	JSONObject weblist = null;
	private Uri componentURL;
	/**
	 * Folder named after componentName under the delegate's component file path; it holds
	 * cache.json. It is set only when the launch intent had extras. mkdir below creates only the
	 * last level, so the parent path must already exist.
	 */
	private File componetnCachFolder;	
	/**
	 * Refreshed from the JSON key "iPadShouldNotSelectDefault" on each call of
	 * getAllArrayTitlesIcon or getArrayTitlesIcon(). Only the value 1 sets it; any other present
	 * value clears it.
	 */
	public boolean iPadShouldNotSelectDefault = false;
	private String url = "";
	private String componentName = "";
	private int listMode = 0;
	
	private String splitViewButtonTitle;
	
	private static Web_list_Manager instance = null;
	public static int AOA_LIST_HEADER_RES;
	public static int AOA_LIST_BG_RES;
	
	private String pathToResourseBG = "";
	
	/**
	 * Color from the "colorBG" extra. Zero means setConfigs leaves the layout background
	 * untouched. bgText comes from "colorText" and is read only when "colorBG" is present.
	 */
	private int bgColor;
	private int bgText;
	private Context mContext;


	/**
	 * The context must be an Activity, because its intent supplies every setting. With no extras
	 * all fields keep their defaults, and componentURL and the cache folder stay null.
	 */
	public Web_list_Manager(Context context) {

		mContext = context;
		Activity a = (Activity) context;

		Intent openedIntent = a.getIntent();
		Bundle extras = openedIntent.getExtras();

		if (extras != null) 
		{
			// An explicit "LOL-URL" extra wins. Otherwise the delegate's active URL for the key
			// "acm-url" is used.
			if(extras.containsKey("LOL-URL"))
			{
				url = extras.getString("LOL-URL");
			}else
			{
				url = 	AbsTargetFactory.getAbsInstance().getDelegateActions().getComponentActiveUrl(context, "acm-url") ;
			}
			
			if(extras.containsKey("colorBG"))
			{
				bgColor = extras.getInt("colorBG");
				bgText = extras.getInt("colorText");
				Log.v("colors", bgColor+" "+ bgText);
      		}
						
			if(extras.containsKey("listMode"))
			{
				listMode = extras.getInt("listMode");
				Log.v(FMSApplication.APP_LOG_TAG, "colors: "+bgColor+" "+ bgText);
      		}
						
			
			componentName = extras.getString("componentName");
			splitViewButtonTitle = componentName;
			componentURL = Uri.parse(extras.getString("componentURL"));
			
			componetnCachFolder = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath()+"/"+componentName);
			if(!componetnCachFolder.exists()){
				componetnCachFolder.mkdir();
			}
	
		}

	}

	/**
	 * Constructs the instance only on the first call. Later contexts are ignored until destroy, so
	 * settings reflect the first activity's intent.
	 */
	public static Web_list_Manager getInstance(Context context) {
		if (instance == null){
			instance = new Web_list_Manager(context);	
		}
		
		return instance;

	}

	/**
	 * Clears the shared instance so the next getInstance rereads the launch extras.
	 */
	public static void destroy() {
		instance = null;
	}

	public Uri componentURL() {
		return componentURL;
	}

	public String getPathToResourseBG(){
		
		Log.v(FMSApplication.APP_LOG_TAG, "cel path: "+pathToResourseBG);
		return pathToResourseBG;
	}
	public int getListMode(){
		
		return listMode;
	}
	

	public void setConfigs(Activity a) {

		 WindowManager wm = a.getWindowManager();
         Display d = wm.getDefaultDisplay();
		
		String brandName = AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName();
		ImageView imageView = (ImageView) a.findViewById(R.id.HeaderImage);
		View bgView =  a.findViewById(R.id.main_layoyt);
		
		if(bgColor!=0){
			bgView.setBackgroundColor(bgColor);
		}
		
		String filename;
		if(MOBL.screenDensity()>1){
			filename = "background@2x-"+brandName+".png";
			}
		else{
			filename = "background-"+brandName+".png";
		}


            Uri uri = Uri.withAppendedPath(componentURL, filename);
            
 
         try {

			InputStream istr = MOBL.inputStreamForURL(uri);

			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				
				// The options are left at defaults, so the full bitmap is decoded and
				// outWidth/outHeight receive its real size for the resize step.
				Bitmap bit = BitmapFactory.decodeStream(istr,null,opt);
				Drawable bg = new BitmapDrawable(bit);
				imageView.setBackgroundDrawable(bg);
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				makereSize(a, d, lp, opt);
				} 
				finally {
					// Closing in finally releases the stream even when decoding or the view update
					// throws.
					istr.close();
				
				}
		
		} catch (Exception e) {
			
		} 
	
}

	// Reads only the bounds of the drawable resource to size the layout.
	private void makereSize(Activity a, int resId, ViewGroup.LayoutParams lp) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		 WindowManager wm = a.getWindowManager();
         Display d = wm.getDefaultDisplay();
		BitmapFactory.decodeResource(a.getResources(), resId, opt);
         makereSize(a, d, opt, lp);
		
	}
	
	/**
	 * Only reorders the arguments for the overload below.
	 */
	private void makereSize(Activity a, Display d, ViewGroup.LayoutParams lp, BitmapFactory.Options opt) {
		makereSize(a, d, opt, lp);
	}

	/**
	 * Scales the layout to the target width while keeping the image's aspect ratio. On a phone
	 * 1080 wide, a 540x200 image gives proportion 0.5 and a size of 1080x400. On a tablet 1800
	 * wide, the target is 600, so a 1200x300 image becomes 600x150; a tablet 900 wide gives 300,
	 * which is raised to 320.
	 */
	private void makereSize(Activity a,Display d, BitmapFactory.Options opt, ViewGroup.LayoutParams lp) {
		int displayWidth = d.getWidth();
		
		if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet )
		{
			//On tablets use a third of the display width, but at least 320 pixels
			displayWidth = displayWidth / 3;
			
			if (displayWidth < 320)
			{
				displayWidth = 320;
			}
		}
		
		// When the widths already match, the image size is copied unchanged.
		if (displayWidth != opt.outWidth)
		{
			float proportion = ((float)opt.outWidth) / ((float)displayWidth);
			
			lp.width = displayWidth;
			lp.height = (int)(((float)opt.outHeight)/proportion);
		}
		else 
		{
			lp.width = opt.outWidth;
			lp.height = opt.outHeight;
		}
			

	}
	
	public String getUrl() {
		return url;
	}

	/**
	 * Returns true when the installed versionName is at least the given version.
	 * NameNotFoundException from the package manager is passed to the caller.
	 */
	public boolean isVersionValid(Context context, String version)
			throws JSONException, PackageManager.NameNotFoundException {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);

		String packageNameVersion = pInfo.versionName;
		// The version strings are compared part by part, numerically where both parts are digits. For example,
		// "2.0" against "1.5" gives true.
		return compareVersions(packageNameVersion, version) >= 0;

	}

	/**
	 * Splits both strings on dots and treats missing parts as "0". Pairs that are all digits
	 * compare as BigInteger, so "10" beats "9" with no overflow; other pairs compare as strings.
	 * The first nonzero result decides. "1.2" vs "1.10" is negative, and "1.0" vs "1" is zero.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int c;
			if (sa.matches("\\d+") && sb.matches("\\d+")) {
				c = new BigInteger(sa).compareTo(new BigInteger(sb));
			} else {
				c = sa.compareTo(sb);
			}
			if (c != 0) return c;
		}
		return 0;
	}

	public void setWeblist(JSONObject json) {
		this.weblist = json;
	}
	
	
	/**
	 * Replaces cache.json with the text in UTF-8, so later reads take this file over
	 * listOfLinks.json. Write errors are only printed.
	 */
	public  void rewriteJsonFile(String stringJson)
	{
		
		File file = new File(componetnCachFolder, "cache.json");
		if(file.exists()){
			file.delete();
		}
		
		try {
			PrintWriter out;

				out = new PrintWriter(
				        new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
				    out.write(stringJson);
				    out.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies the source into a StringWriter in 2048-char chunks, then parses it into weblist and
	 * returns it. If the source cannot be opened or the text does not parse, weblist keeps its
	 * earlier value and that value is returned.
	 */
	public  JSONObject readJsonfromFile() {
		
		File file = new File(componetnCachFolder, "cache.json");
		
		Writer writer = null;
		if(file.exists()){
			System.out.println("from sd");
			try {
				InputStream inputStream = null;
				inputStream = new FileInputStream(file);
				
				try {
					writer = new StringWriter();

					char[] buffer = new char[2048];
					Reader reader = new BufferedReader(new InputStreamReader(
							inputStream, "UTF-8"));
					int n;

					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);

					}
					reader.close();
				} finally {
					inputStream.close();
					
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			System.out.println("from initial location");
			Uri componentURI = componentURL();


			// Fallback file read from the component base URL when no cache exists.
			Uri jsonFile = Uri.withAppendedPath(componentURI, "listOfLinks.json");
			try {
				InputStream istr = MOBL.inputStreamForURL(jsonFile);
				try {
					writer = new StringWriter();

					char[] buffer = new char[2048];
					Reader reader = new BufferedReader(new InputStreamReader(
							istr, "UTF-8"));
					int n;

					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);

					}
				} finally {
					istr.close();
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		// writer stays null only when the source stream could not be opened.
		if (writer!= null){
			String object = writer.toString();
		    try {
		    	weblist =  new JSONObject(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return weblist;
	
	}

	/**
	 * Reads top-level titles only. A JSONException, such as an item without "title", ends the loop
	 * and returns the titles gathered so far.
	 */
	public ArrayList<String> getArrayTitles() {

		ArrayList<String> titlesArray = new ArrayList<String>();
		if (weblist != null) {

			try {

				JSONArray contents = weblist.getJSONArray("contents");
				for (int i = 0; i < contents.length(); i++) {

					String title = contents.getJSONObject(i).getString("title");
					titlesArray.add(title);
					
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		}
		Log.v(FMSApplication.APP_LOG_TAG, "titles: "+titlesArray.toString());
		return titlesArray;

	}

	/**
	 * Walks backward from position, including it, through the flattened list from
	 * getAllArrayTitlesIcon to the nearest type "3" row. Index 0 is never examined, and the result
	 * is null when no such row is found. position must be below the list size.
	 */
	public RowItem getParentForItem(int position){
		ArrayList<RowItem> list = getAllArrayTitlesIcon();
		
		RowItem answerRowItem = null;
		
		for (int i = position; i > 0; i--) {
			RowItem rowItem = list.get(i);
			if(rowItem.getType().equals("3")){
				answerRowItem = rowItem;
				break;
			}	
		}
		return answerRowItem;
	}
	public int getTextColor(){
		return bgText;
	}
	
	public int getBgColor(){
		return bgColor;
	}
	
	
	/**
	 * For a type 3 item, returns the title of the object that contains it. For any other type it
	 * climbs one more level. Example: root > "A"(type 3) > "B"(type 1). "B" finds A, then looks up
	 * A's parent, the root, which has no title, so "" is returned. The result is null for an empty
	 * title, a titleless direct parent of a non-folder, or a JSON error.
	 */
	public String getParentTitle(String title){
		
		if(title.length() == 0) return null;
		try {
			JSONObject jsonItem = getJsonObjetByTitle(weblist, title);
			JSONObject jsonParent = getParentJsonObjetByTitle(weblist, title);
			
			if(jsonItem.getInt("type") != 3){
				if(jsonParent.has("title")){
					jsonParent = getParentJsonObjetByTitle(weblist, jsonParent.getString("title"));
				}else{
					return null;
				}
			}
			
			return jsonParent.has("title") ? jsonParent.getString("title") : "" ;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Flattens one level. Top-level entries keep their order, and each type "3" entry is followed
	 * at once by its direct children, found by title through the shared instance. A type 3 entry
	 * with no children is left out entirely.
	 */
	public ArrayList<RowItem> getAllArrayTitlesIcon() {

		ArrayList<RowItem> allItems = new ArrayList<RowItem>();
		if (weblist != null) {

			try {
				
				if(weblist.has("iPadShouldNotSelectDefault"))
				{
					iPadShouldNotSelectDefault = weblist.getInt("iPadShouldNotSelectDefault") == 1;
				}

				JSONArray contents = weblist.getJSONArray("contents");
				for (int i = 0; i < contents.length(); i++) {

					String title = "";
					if (contents.getJSONObject(i).has("title")) {
						title = contents.getJSONObject(i).getString("title");
					}

					String icon = "";
					if (contents.getJSONObject(i).has("icon")) {
						icon = contents.getJSONObject(i).getString("icon");
					}

					String type = "";
					if (contents.getJSONObject(i).has("type")) {
						type = contents.getJSONObject(i).getString("type");
					}
					
					if(type.equals("3")){
						Web_list_Manager  wl_manager = Web_list_Manager.getInstance(mContext);
						ArrayList<RowItem> arrayTitlesIcon = wl_manager.getArrayTitlesIcon(title);
						if(arrayTitlesIcon.size()>0){
							allItems.add(new RowItem(title, icon, type));
							allItems.addAll(arrayTitlesIcon);
						}
					}else{
						RowItem rowItem = new RowItem(title, icon, type);
						allItems.add(rowItem);					
					}
						
				}

			} catch (JSONException e) {

				e.printStackTrace();

			}

		}

		return allItems;

	}

	/**
	 * Returns top-level rows only, with no folder expansion; missing keys become empty strings.
	 */
	public ArrayList<RowItem> getArrayTitlesIcon() {

		ArrayList<RowItem> allItems = new ArrayList<RowItem>();

		if (weblist != null) {

			try {
				
				if(weblist.has("iPadShouldNotSelectDefault"))
				{
					iPadShouldNotSelectDefault = weblist.getInt("iPadShouldNotSelectDefault") == 1;
				}

				JSONArray contents = weblist.getJSONArray("contents");
				for (int i = 0; i < contents.length(); i++) {

					String title = "";
					if (contents.getJSONObject(i).has("title")) {
						title = contents.getJSONObject(i).getString("title");
					}

					String icon = "";
					if (contents.getJSONObject(i).has("icon")) {
						icon = contents.getJSONObject(i).getString("icon");
					}

					String type = "";
					if (contents.getJSONObject(i).has("type")) {
						type = contents.getJSONObject(i).getString("type");
					}

					RowItem rowItem = new RowItem(title, icon, type);

					allItems.add(rowItem);

				}

			} catch (JSONException e) {

				e.printStackTrace();

			}

		}

		return allItems;

	}

	/**
	 * Appends every level to the caller's list in depth-first pre-order. A JSONException ends only
	 * the level where it occurs; rows already added stay, and the enclosing level continues.
	 */
	public void addTitlesIconToArray(JSONObject weblist,
			ArrayList<RowItem> allItems) {

		if (weblist != null) {

			try {

				JSONArray contents = weblist.getJSONArray("contents");
				for (int i = 0; i < contents.length(); i++) {

					String title = "";
					if (contents.getJSONObject(i).has("title")) {
						title = contents.getJSONObject(i).getString("title");
					}

					String icon = "";
					if (contents.getJSONObject(i).has("icon")) {
						icon = contents.getJSONObject(i).getString("icon");
					}

					String type = "";
					if (contents.getJSONObject(i).has("type")) {
						type = contents.getJSONObject(i).getString("type");
					}
					RowItem rowItem = new RowItem(title, icon, type);
					allItems.add(rowItem);

					if (contents.getJSONObject(i).has("contents")) {
						addTitlesIconToArray(contents.getJSONObject(i),
								allItems);
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();

			}

		}

		
	}

	/**
	 * Returns the direct children of the first item with that title. An empty title yields the
	 * root's top-level items. A found item without "contents" gives an empty list.
	 */
	public ArrayList<RowItem> getArrayTitlesIcon(String folderTitle) {

		ArrayList<RowItem> titlesArray = new ArrayList<RowItem>();
		if (weblist != null) {

			try {

				JSONObject jsonObject = getJsonObjetByTitle(folderTitle);
				if(jsonObject != null) {
					JSONArray contents = jsonObject.getJSONArray("contents");
					for (int i = 0; i < contents.length(); i++) {
						
						String title = "";
						if(contents.getJSONObject(i).has("title")){
							title = contents.getJSONObject(i).getString("title");
						}
					
					String icon = "";
					if(contents.getJSONObject(i).has("icon")){
						icon = contents.getJSONObject(i).getString("icon");
					}
					
					
					String type = "";
					if(contents.getJSONObject(i).has("type")){
						type = contents.getJSONObject(i).getString("type");
					}
					
					RowItem rowItem =  new RowItem(title, icon, type);
					
					titlesArray.add(rowItem);

				}
				}
			

			} catch (JSONException e) {

				e.printStackTrace();

			}

		}

		return titlesArray;

	}

	/**
	 * An empty title returns the root itself rather than searching.
	 */
	public JSONObject getJsonObjetByTitle(String item) {
		
		if(weblist != null){
			if(item.length() == 0) return weblist;
			return getJsonObjetByTitle(weblist, item);
		}
		
		return null;
	}
	public JSONObject getJsonObjetByParentAndTitle(String item1, String item2)
	{
		return null;
	}
	
	/**
	 * Depth-first search that checks each item's own title before descending into its contents, so
	 * the first match in document order wins. Untitled items compare as "".
	 */
	public JSONObject getJsonObjetByTitle(JSONObject json, String item) {
		
		
		JSONObject answer = null;
		if (json != null) {

			try {
				JSONArray contents = json.getJSONArray("contents");
				for (int i = 0; i < contents.length(); i++) {

					String title = "";
					JSONObject jsonItem = contents.getJSONObject(i);
					if (jsonItem.has("title")) {
						title = jsonItem.getString("title");
					}
					
					
					if (title.equals(item)){
						answer = jsonItem;
						break;
					}
										
					if (jsonItem.has("contents")) {
						answer = getJsonObjetByTitle(jsonItem , item);
						if(answer != null){
							break;
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		}

		return answer;

	}
	
	/**
	 * Same traversal as getJsonObjetByTitle, but it returns the object whose "contents" holds the
	 * match. For a top-level item that is the json passed in.
	 */
	private JSONObject getParentJsonObjetByTitle(JSONObject json, String item) {
		JSONObject answer = null;
		if (json != null) {

			try {
				JSONArray contents = json.getJSONArray("contents");
				for (int i = 0; i < contents.length(); i++) {

					String title = "";
					JSONObject jsonItem = contents.getJSONObject(i);
					if (jsonItem.has("title")) {
						title = jsonItem.getString("title");
					}
					
					
					if (title.equals(item)){
						answer = json;
						break;
					}
										
					if (jsonItem.has("contents")) {
						answer = getParentJsonObjetByTitle(jsonItem , item);
						if(answer != null){
							break;
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		}

		return answer;

	}

	public JSONObject getWebJson() {
		return weblist;
	}
	
	
	/**
	 * Returns true only when an active network exists and reports connected. It uses the context
	 * stored when the shared instance was built.
	 */
	public boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager) mContext
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			Log.v(FMSApplication.APP_LOG_TAG, "status: ONLINE");
		    return true;
		}
		Log.v(FMSApplication.APP_LOG_TAG, "status: OFFLINE");
		return false;			
	}

	public String getComponentName() {
		return componentName;
	}

	/**
	 * Starts as componentName and changes only through the setter below.
	 */
	public String getSplitViewButtonTitle() {
		return splitViewButtonTitle;
	}

	public void setSplitViewButtonTitle(String splitViewButtonTitle) {
		this.splitViewButtonTitle = splitViewButtonTitle;
	}
	

}
