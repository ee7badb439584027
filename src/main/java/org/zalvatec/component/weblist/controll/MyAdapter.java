/*
 * Inflates and styles one row view per RowItem up front, keeps those views in listOfView and
 * returns them from getView by position. Row images, whose URL is the item's description, load on
 * a two-thread pool: downloadImage serves a cached PNG from the cache folder or downloads and
 * stores one, then fetchImage posts the bitmap to a Handler that rounds its corners and sets it.
 * getDrawableSelector supplies backgrounds for rows that are not type "3", and destroy stops the
 * pool.
 */
package org.zalvatec.component.weblist.controll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;

public class MyAdapter extends BaseAdapter {
	/**
	 * Created with two core threads but used only through execute(), so tasks run as soon as a
	 * thread is free, with no scheduling.
	 */
	private ExecutorService executorActive = Executors.newScheduledThreadPool(2);
	
	Context context;
	ArrayList<RowItem> rowItems;
	File folderToSave;
	/**
	 * Holds one inflated view per row, in the same order as rowItems, so a single position indexes
	 * both lists.
	 */
	List<View> listOfView;
	

	public MyAdapter(Context context, ArrayList<RowItem> rowItems, String filePath) {
		this.context = context;
		this.rowItems = rowItems;
		
		folderToSave = AbsTargetFactory.getAbsInstance ().getDelegateActions().getSDCardAbsolutePathEnviromentCache();

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listOfView = new ArrayList<View>();
	
		for (RowItem rowItem : rowItems){
			View convertView = layoutInflater.inflate(R.layout.web_list_master_list_item, null);		
			convertView.setTag(rowItem);
			LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.item_row);
			
			// distinguish aoa brand
			String brandName = AbsTargetFactory.getAbsInstance ().getDelegateActions().getBrandName();
			// Brand "aoa" hides the divider with INVISIBLE, so the divider still takes its layout
			// space.
			if (brandName.equals("aoa")){
				convertView.findViewById(R.id.list_devider).setVisibility(View.INVISIBLE);
			}
			
			// Rows of type "3" get a flat brand colour with no pressed or selected feedback; all
			// other rows get the state selector.
			if (rowItem.getType().equals("3")){
				if (brandName.equals("aoa")){
					rowLayout.setBackgroundColor (context.getResources().getColor(R.color.tabDark));
				}
				else if (brandName.equals("acep")){
					rowLayout.setBackgroundColor (context.getResources().getColor(R.color.tabGroupAcep));
				} else {
					rowLayout.setBackgroundColor (context.getResources().getColor(R.color.tabGroupLight));
				}
			}
			else{
				convertView.setBackgroundDrawable(getDrawableSelector(context));
			}
			
			FMSTextView txtTitle = (FMSTextView) convertView.findViewById(R.id.Title);		
			ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
			
			listOfView.add(convertView);
			
			txtTitle.setText(rowItem.getTitle());
			int tcolor = Web_list_Manager.getInstance(context).getTextColor();
			// A text colour of 0 is treated as unset and replaced by the resource default.
			if (tcolor == 0){
				txtTitle.setTextColor(context.getResources().getColor(R.color.lancherTitleColor));
			}
			else{
				txtTitle.setTextColor(tcolor);
			}
			// The description holds the image URL; an empty one removes the image view from the
			// layout entirely.
			if( rowItem.getDesc().length()>0)
			    fetchImage(rowItem.getDesc(), imageView);
			else
				imageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a new selector on each call. States are matched first to last, so WILD_CARD is added
	 * last; added earlier, it would match every state and hide the pressed and selected colours.
	 * When isPohone() is false those colours are always present. Otherwise they appear only with a
	 * configured background colour; without one, the only state is a rounded image from the
	 * configured path, and with no path the selector has no states.
	 */
	public static Drawable getDrawableSelector(Context context) {
        StateListDrawable myStateListDrawable = new StateListDrawable();
        if (!ApplicationPDB.getInstance().isPohone()){
        	myStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, 
        			new ColorDrawable(context.getResources().getColor(R.color.btnLight)));
            myStateListDrawable.addState(new int[] {android.R.attr.state_selected}, 
            		new ColorDrawable(context.getResources().getColor(R.color.btnMedium)));        	
            if (Web_list_Manager.getInstance(context).getBgColor() != 0){
                myStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable (Web_list_Manager.getInstance(context).getBgColor()));
            }
            else{ 
            	myStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(context.getResources().getColor(R.color.web_list_default_color)));
            }
        }
        else{
    		if (Web_list_Manager.getInstance(context).getBgColor() != 0){
    			myStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, 
    					new ColorDrawable(context.getResources().getColor(R.color.btnLight)));
    			myStateListDrawable.addState(new int[] {android.R.attr.state_selected}, 
    					new ColorDrawable(context.getResources().getColor(R.color.btnMedium)));        	
    			myStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable (Web_list_Manager.getInstance(context).getBgColor()));
    		}
    		else{
    			if (Web_list_Manager.getInstance(context).getPathToResourseBG() != ""){
				    Bitmap myImage = BitmapFactory.decodeFile(Web_list_Manager.getInstance(context).getPathToResourseBG());
					
					Bitmap roundedCornerBitmap = getRoundedCornerBitmap(myImage);
					BitmapDrawable drawable = new BitmapDrawable(context.getResources(), roundedCornerBitmap);
					myStateListDrawable.addState(StateSet.WILD_CARD, drawable);
    			}
    		}
        }
        
        return myStateListDrawable;
    }
	
	/**
	 * Returns a new ARGB_8888 bitmap the size of the input, with its corners cut to a 12-pixel
	 * radius; the input bitmap is not modified.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = 12;

	    paint.setAntiAlias(true);
	    // Starting from fully transparent pixels leaves the cut corners see-through.
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the paint
	    // colour only shapes the mask and never shows in the result.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	public void destroy (){
		// shutdownNow interrupts running downloads and drops queued ones; the executor rejects any
		// fetchImage task submitted after this.
		executorActive.shutdownNow();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the prebuilt view is returned, so rows are never recycled and
		// every row view lives as long as the adapter.
		return listOfView.get(position);
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal item, so for duplicate items the id is the index of the
		// earliest copy rather than the position.
		return rowItems.indexOf(getItem(position));
	}
	
	/**
	 * Returns the image for url, or null on a malformed URL, I/O failure, undecodable data or
	 * out-of-memory; each failure is logged, not thrown.
	 */
	public Bitmap downloadImage(String url) {
		URL myFileUrl = null;
		File file = null;
		BufferedInputStream bi = null;
		HttpURLConnection conn = null;
		
		Bitmap bmImg = null;
		try {
			
			if (!folderToSave.exists())
				folderToSave.mkdir();
			
			// The cache key is the URL's hash code as decimal text, so a name may start with a
			// minus sign, and URLs with equal hash codes share one file.
			String fileName = String.valueOf(url.hashCode());
			
			File testFile = new File(folderToSave, fileName);
			if (testFile.exists()){ // use the cached file
				Log.e(FMSApplication.APP_LOG_TAG, "EXIST: file in sc memory");
				return BitmapFactory.decodeFile(testFile.getAbsolutePath(), null);
			}
			
			myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();

			file = new File(folderToSave, fileName);
			bi = new BufferedInputStream(conn.getInputStream(), 8 * 1024);

			bmImg = BitmapFactory.decodeStream(bi);
			// Undecodable data returns before anything is written, so nothing is cached for that
			// URL; the finally block still closes the stream and the connection.
			if (bmImg == null) {
				return null;
			}
			OutputStream output = new FileOutputStream(file);
			// PNG stores the decoded bitmap losslessly, and the quality argument is ignored for
			// that format.
			bmImg.compress(Bitmap.CompressFormat.PNG, 90, output);
			Log.e(FMSApplication.APP_LOG_TAG, "Download: file was downloaded");	
			output.flush();
			output.close();

			bi.close();
			conn.disconnect();
		} catch (MalformedURLException e) {
			Log.e(FMSApplication.APP_LOG_TAG, "IMAGE: Url parsing was failed: " + url);
		} catch (IOException e) {
			Log.d(FMSApplication.APP_LOG_TAG, "IMAGE: " + url + " does not exists");
		} catch (OutOfMemoryError ee) {
			bmImg = null;
			Log.w(FMSApplication.APP_LOG_TAG, "IMAGE: Out of memory!!!");		
		}
		finally {
	        if (bi != null) {
	            try {
	            	bi.close();
	            } catch (IOException ignore) {
	            	
	            }
	        }
			if (conn != null)
				conn.disconnect();
		}
		
		return bmImg;
	}
	  
	public void fetchImage(final String url, final ImageView imageView)    {
		if( url!=null && imageView!=null) {
			// The Handler binds to the looper of the thread calling fetchImage, which for rows
			// built in the constructor is the constructing thread, so the image view is updated on
			// that thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					Bitmap bmImg = (Bitmap) message.obj;
					imageView.setImageBitmap(getRoundedCornerBitmap(bmImg));
				}
			};
		
			executorActive.execute(new Runnable() {
				public void run() {
					Bitmap bmImg = downloadImage(url);
				    
				    // Failed downloads post nothing, so the image view keeps its current content.
				    if (bmImg != null){
						Message message = handler.obtainMessage(1, bmImg);
						handler.sendMessage(message);
				    }
				}
			});
		}
	}
}
