/*
 * Provides a sectioned list adapter that builds one row view per RowItem in advance, showing its
 * title and an image whose URL comes from getDesc. Images load on a two-thread executor:
 * downloadImage reads them from a file cache or fetches them over HTTP and caches them as PNG. A
 * Handler then puts the bitmap into the row's ImageView. process builds the section letters and
 * their first positions from the titles' first characters, and getSectionForPosition looks a row's
 * letter up among them.
 */
package com.zalnolin.mobl.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;

public class MyAdapter extends SectionBaseAdapter {

	Context context;
	ArrayList<RowItem> rowItems;
	
	/**
	 * Prebuilt row views, one per entry of rowItems and at the same index.
	 */
	List<View> listOfView;
	/**
	 * The cache folder is resolved once, when the adapter is created.
	 */
	File folderToSave = BaseTargetFactory.getInstance()
			.storageFactory
			.getBaseAppsCacheFolder();
	
	/**
	 * Two core threads, so at most two image loads run at the same time.
	 */
	private ExecutorService executorActive = Executors.newScheduledThreadPool(2);

	/**
	 * Every row is inflated here and each image fetch is queued, so all image loads start at
	 * construction rather than on scrolling.
	 */
	public MyAdapter(Context context, ArrayList<RowItem> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listOfView = new ArrayList<View>();
		for (RowItem rowItem : rowItems) {
			View convertView = mInflater.inflate(
					R.layout.lancher_product_list, null);
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.product_name);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
			listOfView.add(convertView);
			txtTitle.setText(rowItem.getTitle());
			fetchImage(rowItem.getDesc(), imageView);
			process();
		}
	}
	
	/**
	 * Interrupts running loads and drops queued ones; queued rows then keep their layout's default
	 * image.
	 */
	public void destroy() {
		executorActive.shutdownNow();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Ignores convertView and returns the view built for that position, so views are never
		// recycled.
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
		// Uses indexOf, which relies on RowItem equality; with equal duplicates it returns the
		// first index.
		return rowItems.indexOf(getItem(position));
	}
	
	public Bitmap downloadImage(String iUrl) {
        URL url = null;
        Bitmap bm = null;
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        try {
            // mkdir creates only the last folder level, so a missing parent leaves the folder
            // absent and the file write below fails.
            if (!folderToSave.exists()) folderToSave.mkdir();
            // cached images are stored under the hash of their URL
            String filename = String.valueOf(iUrl.hashCode());
            File f = new File(folderToSave, filename);
            // On a cache hit the file is decoded and no network request is made.
            if (f.exists()) {
            	Log.d(FMSApplication.APP_LOG_TAG,"Exist: file in sc memory");
                return BitmapFactory.decodeFile(f.getAbsolutePath(),null);
            }
            
            url = new URL(iUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();

            f = new File(folderToSave, filename);

            bis = new BufferedInputStream(conn.getInputStream(), 8192);
            bm = BitmapFactory.decodeStream(bis);

            // A stream that does not decode gives null, and nothing is cached, so the next call
            // tries the network again.
            if (bm != null) {
                OutputStream out = new FileOutputStream(f);
                try {
                    bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                    Log.d(FMSApplication.APP_LOG_TAG,"Download: file was downloaded");
                    out.flush();
                } finally {
                    out.close();
                }
            }

            bis.close();
            conn.disconnect();
            
        } catch (MalformedURLException e) {
        	Log.d(FMSApplication.APP_LOG_TAG,"IMAGE: Url parsing was failed: " + iUrl);
            if (bis != null) try {bis.close();} catch (IOException e1){};
            if (conn != null) conn.disconnect();
        } catch (IOException e) {
        	Log.d(FMSApplication.APP_LOG_TAG,"IMAGE: " + iUrl + " does not exists");
            if (bis != null) try {bis.close();} catch (IOException e1){};
            if (conn != null) conn.disconnect();
        } catch (OutOfMemoryError oom) {
        	Log.d(FMSApplication.APP_LOG_TAG,"IMAGE: Out of memory");
            bm = null;
            if (bis != null) try {bis.close();} catch (IOException e1){};
            if (conn != null) conn.disconnect();
        } catch (RuntimeException | Error e) {
            if (bis != null) try {bis.close();} catch (IOException e1){};
            if (conn != null) conn.disconnect();
            throw e;
        }
        return bm;
    }

    public void fetchImage(final String iUrl,final ImageView iView) {
        if (iUrl != null && iView != null) {
            // A Handler built with no arguments uses the looper of the thread calling fetchImage,
            // so setImageBitmap runs there, and that thread must have a looper.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                	Bitmap obj = (Bitmap)msg.obj;
                        iView.setImageBitmap(obj);
                }
            };
            executorActive.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bm = downloadImage(iUrl);
                    // When loading fails, no message is sent and the view keeps its current image.
                    if (bm != null) {
                        Message message = handler.obtainMessage(1,bm);
                        handler.sendMessage(message);
                    }
                }
            });
        }
    }
    
    @Override
    public int getSectionForPosition(int position) {
    	// Returns -1 when the letter is not in sections. A title with no characters makes
    	// substring throw here and in process.
    	return Arrays.asList(sections).indexOf(rowItems.get(position).getTitle().toString()
                .substring(0, 1).toUpperCase());
	}
    
    @Override
    public void process(){
    	// Maps each uppercase first letter to the index of the first row that has it. These
    	// positions and sections are fields the superclass provides.
    	positions = new HashMap<String, Integer>(30);
        ArrayList<String> sectionList = new ArrayList<String>(30);

        String currentSection;
        for (int i = 0; i < rowItems.size(); i++) {
        	currentSection = rowItems.get(i).getTitle().toString()
					.substring(0, 1).toUpperCase();
            if (positions.get(currentSection) == null) {
                positions.put(currentSection, i);
                sectionList.add(currentSection);
            }
        }
        
        // Sections follow the order in which each letter first appears, so they come out
        // alphabetical only if the rows are already sorted.
        sections = new String[sectionList.size()];
        for (int i = 0; i < sectionList.size(); i++) {
        	sections[i] = sectionList.get(i);
        }
    }

}
