/*
 * Shows a list of rows built from a JSON configuration. When the device is online and a URL is
 * known, the configuration is fetched over the network; otherwise the stored file is used. The
 * network callbacks and the offline branch report back by posting to the json_exist handler.
 * Message -3 opens an error dialog that finishes the activity, and any other message builds the
 * adapter, auto-selects a row and calls the host's setConfogToScreen. The host activity is cast
 * both to OnListItemSelectedListener and to WebMasterListActivity, so it must be both. The
 * visibility and animation helpers act on the root view, so they need onCreateView to have run.
 */
package org.zalvatec.component.weblist.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.weblist.R;
import org.zalvatec.component.weblist.bll.Web_list_Manager;
import org.zalvatec.component.weblist.controll.MyAdapter;
import org.zalvatec.component.weblist.controll.RowItem;

public class MasterListFragment extends Fragment {
	private Context mContext;
	private View view;
	/**
	 * Rows currently shown; each initListAdapter call replaces the list, and click positions index
	 * into it.
	 */
	private ArrayList<RowItem> butts=new ArrayList<RowItem>();
	/**
	 * Static, so every instance of this fragment shares one ListView reference; updateList checks
	 * it for null.
	 */
	private static ListView list;
	private OnListItemSelectedListener listItemSelectedListener;
	public  interface OnListItemSelectedListener {
		public void onListItemSelected(int itemID,String itemTitle);
	}
	/**
	 * Starts true and is cleared by the first setFirstClicked call, so a row is auto-selected at
	 * most once per fragment instance.
	 */
	private boolean showDefaultFirstSelect=true;
	private ProgressBar dialogprogress;
	/**
	 * Passed to MyAdapter only when initListAdapter next builds an adapter, so
	 * setColorSelectionInList must come before that rebuild to take effect.
	 */
	private String selected;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=getActivity();
		
		view=inflater.inflate(R.layout.web_list_view_content, container,false );
		list = (ListView) view.findViewById(R.id.list);
		
		LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		list.setLayoutParams(param);
		dialogprogress=(ProgressBar)view.findViewById(R.id.progressBar_list);

		
		ImageView libraryButton=(ImageView)view.findViewById(R.id.ImageButtonLibrary);
		libraryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		
		// Fetch only when online with a known URL; otherwise fall back to the stored file alone.
		if(Web_list_Manager.getInstance(mContext).isOnline()&&Web_list_Manager.getInstance(mContext).getUrl()!=null){
			Request request=new Request.Builder().url(Web_list_Manager.getInstance(mContext).getUrl()).build();
			OkhttpClientServerFactory okHttp=new OkhttpClientServerFactory();
			okHttp.sendRequest(request, new ResponseListener() {
				
				@Override
				public void onResponseReceivedSuccess(InputStream responseStream) {
					String jsonResponse;
					try {
						// On a read failure the string is left empty, JSONObject rejects it,
						// jsonobjet stays null and the error path below runs.
						jsonResponse = OkhttpClientServerFactory.getJsonFromInputStream(responseStream);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						jsonResponse = "";
					} catch (IOException e) {
						e.printStackTrace();
						jsonResponse = "";
					}
					JSONObject jsonobjet=null;
					try {
						jsonobjet=new JSONObject(jsonResponse);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(jsonobjet==null){
						// A response that is not JSON takes the same stored-file fallback as a
						// network error.
						onResponseReceivedError("Bad requast");
						return;
					}
					try {
						// getString throws if "minAppVersion" is absent; the catch below then
						// skips the rewrite, but setWeblist and message 0 still run with this
						// response.
						boolean has_error=Web_list_Manager.getInstance(getActivity()).isVersionValid(getActivity(),jsonobjet.getString("minAppVersion"));
						if(jsonobjet.has("splitViewButtonTitle")){
							Web_list_Manager.getInstance(getActivity()).setSplitViewButtonTitle(jsonobjet.getString("splitViewButtonTitle"));
						}
						// When isVersionValid returns true, the response replaces the stored file;
						// when it returns false, -3 is sent and the method returns before
						// setWeblist.
						if(has_error)
							Web_list_Manager.getInstance(mContext).rewriteJsonFile(jsonResponse);
						else{
							json_exist.sendEmptyMessage(-3);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// This runs unless the version check failed, which raises the downgrade dialog
					// (-3) above.
					Web_list_Manager.getInstance(mContext).setWeblist(jsonobjet);
					json_exist.sendEmptyMessage(0);
				}
				
				@Override
				public void onResponseReceivedError(String errorMsg) {
					
						// With a stored file without "minAppVersion" no message is sent and the
						// progress bar stays up; with no stored file only the bar is hidden.
						JSONObject jsonobjet=Web_list_Manager.getInstance(getActivity()).readJsonfromFile();
						if(jsonobjet!=null){
							try {
								if(jsonobjet.has("splitViewButtonTitle")){
									Web_list_Manager.getInstance(getActivity()).setSplitViewButtonTitle(jsonobjet.getString("splitViewButtonTitle"));
								}
								boolean has_error=Web_list_Manager.getInstance(getActivity()).isVersionValid(getActivity(),jsonobjet.getString("minAppVersion"));
								if(has_error)
									json_exist.sendEmptyMessage(0);
								else
									json_exist.sendEmptyMessage(-3);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}else{
							json_exist.post(new Runnable() {
								@Override
								public void run() {
									dialogprogress.setVisibility(ProgressBar.GONE);
								}
							});
						}
				}
			});
		}
		else{ // not online
			// Offline with no stored file, no message is sent, so the list is never built.
			if(Web_list_Manager.getInstance(mContext).readJsonfromFile()!=null)//and file exists
				json_exist.sendEmptyMessage(0);
		}

	
		return view;
	}
	
	
	
	/**
	 * An empty search string loads every row, and any other string loads the filtered rows; a null
	 * string throws on length(). Each call builds a fresh adapter.
	 */
	public void initListAdapter(String searchString){
		dialogprogress.setVisibility(ProgressBar.GONE);
		if(searchString.length()==0)
			butts=Web_list_Manager.getInstance(mContext).getAllArrayTitlesIcon();
		else 
			butts=Web_list_Manager.getInstance(mContext).getArrayTitlesIcon(searchString);
			
			list.setVisibility(ListView.VISIBLE);
			MyAdapter adapter = new MyAdapter(mContext, butts,selected);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View v,
						int position, long id) {

					v.setSelected(true);

					// Rows whose type is "3" ignore clicks; for other rows the highlight moves to
					// the clicked view.
					if (!butts.get(position).getType().equals("3")) {	
						String itemTitle = butts.get(position).getTitle();
						// Only the rows currently laid out are children, so rows scrolled off
						// screen keep whatever state their views had.
						for (int i = 0; i < list.getChildCount(); i++) {
							RowItem rowItem = (RowItem) list.getChildAt(i).getTag();
							if (!rowItem.getType().equals("3")) {
								list.getChildAt(i).setBackgroundDrawable(MyAdapter.getDrawableSelector(mContext));
								list.getChildAt(i).setSelected(false);
							}
							if (!rowItem.getType().equals("3")&&list.getChildAt(i) != v) {
								list.getChildAt(i).setSelected(false);
							}
						}
						v.setBackgroundColor(getResources().getColor(R.color.btnLight));
						// The adapter position and the row title go to the host activity.
						listItemSelectedListener.onListItemSelected(position,itemTitle);
					}

				}
			});
			

		// Assigned on every rebuild; it is needed before any click or setFirstClicked callback
		// reaches the listener.
		listItemSelectedListener=(OnListItemSelectedListener)getActivity();
		
	}
	
	
	/**
	 * Clears the selection and background of the visible rows without rebuilding the adapter.
	 */
	public void updateList(){
		if(list!=null){
			for (int i = 0; i < list.getChildCount(); i++) {
				list.getChildAt(i).setSelected(false);
				list.getChildAt(i).setBackgroundColor(list.getContext().getResources().getColor(android.R.color.transparent));
			}
			list.invalidate();
		}
	}
	
	private Handler json_exist=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the fragment is detached is dropped.
			if(getActivity()==null)
				return;
			if(msg.what==-3){
				// The dialog's handler finishes the activity on any message it receives.
				AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(getActivity(), getString(R.string.dialog_title_error),getString(R.string.error_msg_downgrade), new Handler(){
					@Override
					public void handleMessage(android.os.Message msg) {
						getActivity().finish();
					}
				});
			}else{
				initListAdapter("");
				setFirstClicked();
				((WebMasterListActivity)getActivity()).setConfogToScreen();
			}
			
		}
	};
	
	
	public void make_invisible(){
		view.setVisibility(View.GONE);
	}
	public void make_visible(){
		view.setVisibility(View.VISIBLE);
	}
	public boolean check_visible(){
		return view.getVisibility()==View.VISIBLE;
	}
	public void setInAnimation(Animation inA){
		view.setAnimation(inA);
	}
	public void setOutAnimation(Animation outA){
		view.setAnimation(outA);
	}
	
	/**
	 * The selection is posted to the list so it runs after layout, when getChildAt returns the row
	 * views. If row 0 has type "3", row 1 is selected instead.
	 */
	void setFirstClicked(){
		if(showDefaultFirstSelect && !Web_list_Manager.getInstance(getActivity()).iPadShouldNotSelectDefault){
			list.post(new Runnable() {
				
				@Override
				public void run() {
					if(list.getAdapter() != null && list.getAdapter().getCount() > 0){
						RowItem rowItem = (RowItem) list.getChildAt(0).getTag();
						if(!rowItem.getType().equals("3")){
							list.getChildAt(0).setSelected(true);
							list.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.btnLight));
							listItemSelectedListener.onListItemSelected(0,rowItem.getTitle());
						}
						else{
							rowItem = (RowItem) list.getChildAt(1).getTag();
							list.getChildAt(1).setSelected(true);
							list.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.btnLight));
							listItemSelectedListener.onListItemSelected(1,rowItem.getTitle());
						}
					}
				}
			});
		}
		else{
			// Reached on every call after the first, so a second message 0 shows the empty web
			// page instead of selecting a row again.
			if(getActivity() != null)			{
				((WebMasterListActivity)getActivity()).showEmptyWebPage();
			}
		}
		showDefaultFirstSelect=false;
	} 


	public void setColorSelectionInList(String selected) {
		this.selected=selected;
	}
	
	/**
	 * Applies the same fill-parent parameters that onCreateView sets.
	 */
	public void setLayoutParams(){
		LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		list.setLayoutParams(param);
	}
}
