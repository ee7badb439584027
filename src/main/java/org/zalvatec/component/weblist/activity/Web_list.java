/*
 * Shows a list screen built from a JSON description that Web_list_Manager holds. The JSON is
 * fetched from the manager's URL, or read back from a cached file when the fetch fails or the
 * device is offline. The OkHttp callbacks report to the json_exist handler, which either shows a
 * downgrade error dialog (what -3) or fills the ListView through MyAdapter. A tapped row is
 * resolved by title in differentiate_content, which opens a local HTML view, a PDF viewer or an
 * internal web widget; their request codes are matched in onActivityResult. Row images can be
 * loaded with fetchImage, which runs downloadImage on a two-thread pool and caches the files in an
 * appimages folder.
 */
package org.zalvatec.component.weblist.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.squareup.okhttp.Request;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsDelegateStartApplicationModules;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.LOLURLRewriter;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;
import org.zalvatec.component.weblist.controll.MyAdapter;
import org.zalvatec.component.weblist.controll.RowItem;

/**
 * Extends PoppedActivity, whose allowCastomTitle flag onCreate sets before calling super.
 */
public class Web_list extends PoppedActivity{

	private ListView list;
	private ProgressDialog dialogprogress = null;
	private String UniqueID ;
	/**
	 * Directory for cached row images, set in onCreate to the manager's componentURL path plus
	 * appimages.
	 */
	File folderToSave;

	    
	/**
	 * Two worker threads run the image downloads that fetchImage queues; further requests wait for
	 * a free thread.
	 */
	private ExecutorService executorActive = Executors.newScheduledThreadPool(2);
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * views even when the network callback sends the message. Only what == -3 is special: every
	 * other value, including 0 from the loaders and 1 from onStart, rebuilds the list, and msg.obj
	 * is never read.
	 */
	private Handler json_exist = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Dismissed first, so the dialog goes away whichever branch follows, even if it was
			// never shown.
			dialogprogress.dismiss();
			
			if (msg.what == -3 )
			{
				// The app is older than the JSON's minAppVersion; the handler given to the error
				// dialog closes this activity once the dialog reports back.
				AbsDelegateStartApplicationModules delegateStartApplicationModules =  AbsTargetFactory.getAbsInstance()
						.getDelegateStartApplicationModules();
				delegateStartApplicationModules.startErrorDialog(
						Web_list.this, 
						getString(R.string.dialog_title_error),
						getString(R.string.error_msg_downgrade), new Handler(){
							@Override
							public void handleMessage(Message msg) {
								Web_list.this.finish();
							}
						});
			}
			else
			{
				final ArrayList<RowItem> butts = Web_list_Manager.getInstance(Web_list.this).getAllArrayTitlesIcon();
				// For the aoa brand outside list mode 1, rows get a transparent 15 px gap and the
				// list gets 15 px margins on the top and both sides, written into its existing
				// LayoutParams object.
				if (AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName().equals("aoa") && Web_list_Manager.getInstance(Web_list.this).getListMode()!=1){
					list.setDivider(new ColorDrawable(0));
					list.setDividerHeight(15);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) list.getLayoutParams();
					params.setMargins(15, 15, 15, 0);
								
				}
				// setAdapter replaces any earlier adapter, so a second message, for example from
				// onStart after onCreate, rebuilds the rows instead of adding to them.
				list.setAdapter(new MyAdapter(Web_list.this,butts,""));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Rows whose type is the string 3 ignore taps. The title comes from the
						// RowItem stored as the view's tag, while the parent is looked up by
						// position, so both must describe the same row.
						if (!butts.get(position).getType().equals("3"))
						{
							RowItem i = (RowItem)view.getTag();
							RowItem parent_item=Web_list_Manager.getInstance(view.getContext()).getParentForItem(position);
							differentiate_content(i.getTitle(),parent_item);
						}
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so it is already false while PoppedActivity's onCreate runs.
		allowCastomTitle = false;
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.web_list_main);
		ApplicationPDB.configActivity(this);
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.hide();
		}
		// UniqueID is optional; without the extra it stays null.
		if (getIntent().getExtras()!=null &&  getIntent().getExtras().containsKey("UniqueID"))
		{
			UniqueID = getIntent().getExtras().getString("UniqueID");
		}
		Web_list_Manager.getInstance(this);
		// onConfigurationChanged calls setConfigs again, so both paths apply the same
		// configuration.
		Web_list_Manager.getInstance(this).setConfigs(Web_list.this);
		
		// Example: a component URL whose path ends in /comp gives the image folder
		// /comp/appimages; only the path part is kept for the File.
		Uri structureFilesDir = Web_list_Manager.getInstance(this).componentURL();
		structureFilesDir = Uri.withAppendedPath(structureFilesDir, "appimages"); 
		folderToSave =new File(structureFilesDir.getPath());
		
			
		this.list = (ListView)findViewById(R.id.web_list_container);
		
		
		dialogprogress = new ProgressDialog(Web_list.this);
		// Back cannot dismiss it. The key listener also consumes the first press of the search key
		// (repeat count 0) and lets every other key through.
		dialogprogress.setCancelable(false);
		dialogprogress.setOnKeyListener(
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                        KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return event.getRepeatCount() == 0;
                    }
                    return false;
                }
            });
		
		findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// With a title_contents extra nothing is fetched here; onStart builds the list from the
		// JSON the manager already holds.
		if (getIntent().getExtras()==null || !getIntent().getExtras().containsKey("title_contents"))
		{
		String url = Web_list_Manager.getInstance(Web_list.this).getUrl();
		// Offline, or with no URL configured, the cached file alone decides whether the list
		// appears.
		if(isOnline(this)  && url!=null)
		{
			Request request = new Request.Builder()
				.url(url)
				.build();
			
			dialogprogress.show();
			dialogprogress.setMessage(getString(R.string.dialog_loading));
			new OkhttpClientServerFactory().sendRequest(request, new ResponseListener(){
				

				@Override
				public void onResponseReceivedSuccess(final InputStream aInputStream)
				{
					// A read failure leaves json empty, which fails to parse below and sends the
					// request down the cached-file fallback.
					String json="";
					try {
						json  = OkhttpClientServerFactory.getJsonFromInputStream(aInputStream);
					} catch (UnsupportedEncodingException e3) {
						e3.printStackTrace();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
					Log.i(FMSApplication.APP_LOG_TAG, "result:weblist " +json);
					
					JSONObject jsonmanu = null;
					try {
						jsonmanu = new JSONObject(json);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					// Unparseable responses are treated like network errors by calling the error
					// callback directly.
					if(jsonmanu == null){
		        		 onResponseReceivedError("Bad request");
		        		 return;
		        		 }
					try {
						
						if (jsonmanu.has("splitViewButtonTitle"))
						{
							Web_list_Manager.getInstance(Web_list.this).setSplitViewButtonTitle(jsonmanu.getString("splitViewButtonTitle"));
						}
						
						// minAppVersion is required. If it is missing, getString throws and the
						// catch below logs it; the list is still set from this response, but the
						// file is not rewritten.
						boolean isValid=Web_list_Manager.getInstance(Web_list.this).isVersionValid(Web_list.this, jsonmanu.getString("minAppVersion"));
			        		if(isValid){
			        			// Only a response that passes the version check replaces the
			        			// cached file that the error callback and the offline branch read.
			        			Web_list_Manager.getInstance(Web_list.this).rewriteJsonFile(json);

						}else
						{
							// Returns before setWeblist, so a response meant for a newer app never
							// becomes the manager's list.
							json_exist.sendEmptyMessage(-3);
							return;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					Web_list_Manager.getInstance(Web_list.this).setWeblist(jsonmanu);
				json_exist.sendEmptyMessage(0);
				}

				@Override
				public void onResponseReceivedError(String error)
				{
					// Falls back to the last cached JSON and runs the same version check on it,
					// but does not call setWeblist.
					JSONObject jsonmanu =Web_list_Manager.getInstance(Web_list.this).readJsonfromFile();
					 // With no cached file no list is built, and only the progress dialog is
					 // dismissed.
					 if (jsonmanu != null){
		        		 
		        		 
		        		 try {
		        			 if (jsonmanu.has("splitViewButtonTitle"))
		        			{
		        				Web_list_Manager.getInstance(Web_list.this).setSplitViewButtonTitle(jsonmanu.getString("splitViewButtonTitle"));
		        				
		        				
		        			}

							boolean isValid=Web_list_Manager.getInstance(Web_list.this).isVersionValid(Web_list.this, jsonmanu.getString("minAppVersion"));
				        		if(isValid){
				        			json_exist.sendEmptyMessage(0);

							}else
							{
								json_exist.sendEmptyMessage(-3);
			        		}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
		        		 }
					 else
					 {
						 // Posted through the handler so the dismissal runs on the handler's
						 // thread, like the other outcomes.
						 json_exist.post(new Runnable() {
							 @Override
							 public void run() {
								 dialogprogress.dismiss();
							 }
						 });
					 }
				}
	    	});
			
		}else{
			if (dialogprogress!=null && dialogprogress.isShowing())dialogprogress.hide();
			// Same cache read as the error callback, but without the version check or the
			// split-view title.
			JSONObject jsonmanu =Web_list_Manager.getInstance(Web_list.this).readJsonfromFile();
			if (jsonmanu != null){
				json_exist.sendEmptyMessage(0);
			}
		}
	}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Runs on every start, so each return to the activity rebuilds the list. It needs both the
		// title_contents extra and a JSON already held by the manager.
		if (Web_list_Manager.getInstance(Web_list.this).getWebJson()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("title_contents"))
		{
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getIntent().getExtras().getString("title_contents");
			json_exist.sendMessage(msg);
		}

	
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Web_list_Manager.getInstance(Web_list.this).setConfigs(Web_list.this);
         
	}

    /**
     * Static, so it can be called with any Context. Returns true only when an active network
     * exists and reports connected, and logs the result at verbose level on each call.
     */
    public static boolean isOnline(Context context) 
	{	
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) { 
	    	Log.v( FMSApplication.APP_LOG_TAG , "status: ONLINE");
			return true; 
		}
		Log.v( FMSApplication.APP_LOG_TAG , "status: OFFLINE");
		return false; 
	}
      
      /**
       * The LOL-URLRewriter extra names a class that is loaded by reflection and created with its
       * no-argument constructor. Any failure is swallowed and the URL comes back unchanged: no
       * extras, an absent extra (null throws on length), or a class that is not a LOLURLRewriter.
       * An empty name also skips rewriting.
       */
      private String rewriteURL(String url) {
    	  try {
    		  String urlrewriter = getIntent().getExtras().getString("LOL-URLRewriter");
    		  if (urlrewriter.length() > 0) {
    			  LOLURLRewriter rewriter = (LOLURLRewriter)Class.forName(urlrewriter).newInstance();
    			  url = rewriter.rewriteURL(url);
    		  }
    	  }
    	  catch (Exception ex) {
    	  }
    	  return url;
      }
      
      /**
       * Looks up the row's JSON by title, searching inside the parent's JSON when the row has a
       * parent, then acts on its integer type: 0 opens Web_Html_View with request code 5555, 1
       * opens the href, and 2 does nothing. A missing type or href throws and is only logged; a
       * null lookup result does nothing.
       */
      @SuppressWarnings("static-access")
	private void differentiate_content(String title,RowItem parent_item)
      {
    	  JSONObject jsonObjet ;
    	  if (parent_item!=null)
    	  {
    	  jsonObjet = Web_list_Manager.getInstance(Web_list.this).getJsonObjetByTitle(Web_list_Manager.getInstance(Web_list.this).getJsonObjetByTitle(parent_item.getTitle()), title);
    	  }
    	  else
    	  {
    		  jsonObjet = Web_list_Manager.getInstance(Web_list.this).getJsonObjetByTitle(title);
    	  }
    	  if (jsonObjet!=null)
    	  {
    		  
    		  try {
    		  			if (jsonObjet.getInt("type") == 0)//LOCAL json
    		  			{
    		  				
    		  				Intent intent = new Intent(Web_list.this,Web_Html_View.class);
    		  				intent.putExtra("title", title);
    		  				Log.v( FMSApplication.APP_LOG_TAG , "title: " + title);
    		  				startActivityForResult(intent, 5555);				
    		  			}
    		  			else if (jsonObjet.getInt("type") ==1)//URL
    		  			{
    		  				String url =jsonObjet.getString("href");
    		  				// This online check goes through the manager, not through the static
    		  				// isOnline above.
    		  				boolean isOnline = Web_list_Manager.getInstance(Web_list.this).isOnline();
    		  				if (isOnline)
    		  				{
    		  					boolean isPDFURL=false;
    		  					// The .pdf test uses the URL before rewriting, so a rewriter
    		  					// cannot change which viewer opens. Example: a URL ending in
    		  					// doc.pdf still goes to PdfViewActivity even if it is rewritten to
    		  					// one without that suffix.
    		  					if (url.endsWith(".pdf"))
    		  					{
    		  						isPDFURL=true;
    		  					}
    		  					url = rewriteURL(url);
   		  						Log.v( FMSApplication.APP_LOG_TAG , "url: " + url);
    		  					
    		  					if(isPDFURL)
    		  					{
									Intent intent = new Intent(Web_list.this, PdfViewActivity.class);
									intent.setDataAndType(Uri.parse(url.toString()), "jreader/pdf");
									intent.putExtra("url", url.toString());
									intent.putExtra("title", title);
									intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									
									// Request code 12346 is matched in onActivityResult.
									startActivityForResult(intent, 12346);		  							
    		  					}
    		  					else
    		  					{
			  						AbsDelegateStartApplicationModules delegateStartApplicationModules =  AbsTargetFactory.getAbsInstance()
    										.getDelegateStartApplicationModules();
			  						delegateStartApplicationModules.startWebInternalWidget(Web_list.this, url);
			  						
    		  					}
    		  				}
    		  				else
    		  				{
    		  					AbsDelegateStartApplicationModules delegateStartApplicationModules =  AbsTargetFactory.getAbsInstance()
										.getDelegateStartApplicationModules();
    		  					delegateStartApplicationModules.startErrorDialog(
    		  							Web_list.this, 
    		  							getString(R.string.dialog_title_error),
    		  							getString(R.string.error_connection));
    		  			
    		  				}
    		  			}
    		  			else
    		  				if (jsonObjet.getInt("type") ==2){//new title
    		  					
    		  				}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
      }
      /**
       * Returns the image for url from the disk cache when present; otherwise it downloads,
       * decodes and stores it as PNG. The file name is the decimal hashCode of the URL: for
       * example, the URL a (hash 97) maps to file 97 in folderToSave. It blocks on network and
       * disk, which is why fetchImage calls it on a pool thread. It returns null for a malformed
       * or unreachable URL, data that is not an image, or out of memory. If writing the cache file
       * fails after decoding, the decoded bitmap is still returned.
       */
      public Bitmap downloadImage(String url) {
	    	BufferedInputStream in = null;
	    	File dir_image = new File(folderToSave,String.valueOf(url.hashCode()));
	    	Bitmap bitmap =null;
	    	HttpURLConnection urlConnection = null;
	    	
			try {
				

				
            	// mkdir creates only the last folder level. If it fails, opening the output file
            	// throws an IOException, and that branch keeps the already decoded bitmap.
            	if (!folderToSave.exists()) folderToSave.mkdir();
	    		// 8 * 1024 = 8192 bytes of buffering for the network stream.
	    		final int IO_BUFFER_SIZE = 8 * 1024;

	    		// images are cached on disk under the hash of their URL
	    		if (dir_image.exists()){
	    			Log.e(FMSApplication.APP_LOG_TAG,"EXIST: file in sc memory");
					// A cached file that fails to decode yields null here, with no new download.
					bitmap = BitmapFactory.decodeFile(dir_image.getAbsolutePath(), null);

	    			return bitmap;
	    		}else{
	    			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			 		urlConnection.setDoInput(true);
			 		urlConnection.setRequestProperty("Connection", "Keep-Alive");
			 		urlConnection.connect();
			 		
			 		final File image_file =new File(folderToSave,String.valueOf(url.hashCode()));
			 		
			 		in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
					bitmap = BitmapFactory.decodeStream(in);
					// Nothing is written for undecodable data, so a later call tries the network
					// again.
					if (bitmap == null) {
						return null;
					}
					
					OutputStream output = new FileOutputStream(image_file);
					// PNG is lossless, so the quality value 90 does not change the stored file.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
			        					        
			        Log.e(FMSApplication.APP_LOG_TAG,"Download: file was downloaded");
			        
			        output.flush();
			        output.close();
			        
			        in.close();
			        urlConnection.disconnect();
	        			        
	    		}
				
			} catch (MalformedURLException e) {
				Log.e(FMSApplication.APP_LOG_TAG,"IMAGE: Url parsing was failed: "+url);
			} catch (IOException e) {
				Log.d(FMSApplication.APP_LOG_TAG,"IMAGE: "+url+" does not exists");
			} catch(OutOfMemoryError e) {
				try {
					Log.w(FMSApplication.APP_LOG_TAG, "IMAGE: Out of memory!!!");
				}
				finally{
					bitmap=null;
				}
			}
			finally {
				// Runs on every exit, including the early returns, so the stream and the
				// connection are released even when decoding yields null.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {}
				}
				if (urlConnection!=null) urlConnection.disconnect();
			}
	    	return bitmap;
	    }

	
      /**
       * Loads iUrl into iView in the background; null arguments are ignored. The handler is
       * created on the calling thread, so the call must come from a thread with a Looper, normally
       * the UI thread, where setImageBitmap then runs. A null bitmap sends no message and leaves
       * the view's current image in place.
       */
      public void fetchImage(final String iUrl, final ImageView iView) {
  		
  		if(iUrl==null || iView==null){
  			return;
  		}

  		final Handler handler=new Handler(){
              @Override
              public void handleMessage(Message message) {
                  // crash if return type is not correct
              	Bitmap bitmap = (Bitmap)message.obj;
                  iView.setImageBitmap(bitmap);
              }
          };
  		
  		
  	    executorActive.execute(new Runnable() {   	    	
			
  	        @Override
  	        public void run() {
  	            final Bitmap bitmap = downloadImage(iUrl);
  	            if (bitmap!=null)
  	            {
	  	            final Message message = handler.obtainMessage(1, bitmap);
	  	            handler.sendMessage(message);
  	            }
  	           
  	        }
  	    });
      }
  
  	@Override
	  protected void onDestroy()
	  {
		  super.onDestroy();
		 

	  }
	 
	  @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			// A RESULT_OK from the PDF viewer (12346) or the HTML view (5555) closes this list
			// as well.
			if (requestCode == 12346) {
				if (resultCode == RESULT_OK) {
					finish();
				}
			} else if (requestCode == 5555) {
				if (resultCode == RESULT_OK) {
					finish();
				}
			}
		}
}
