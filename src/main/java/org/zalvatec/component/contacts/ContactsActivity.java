/*
 * Shows the loaded contacts as an A-to-Z sectioned list with a live search box, and opens a detail
 * screen for a tapped contact. onCreate asks the shared ContactsInitialiserManager to load the
 * contact data and shows a progress dialog. The manager answers through internetCheckHandler,
 * which either builds the unfiltered list or shows an error. Every edit of the search box calls
 * makeArray, which has the manager rebuild its sections and index maps and then wraps them in a
 * new grouped adapter. A tap first requires both contact permissions, then passes the contact's
 * fields and the manager's current index maps to ContactDescriptionActivity.
 */
package org.zalvatec.component.contacts;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class ContactsActivity extends PoppedActivity {
	
	/**
	 * Request code shared by checkPermissions and onRequestPermissionsResult; the result handler
	 * reacts only to this value.
	 */
	public final static int PERMISSIONS_REQUEST_WRITE_CONTACTS = 200;
	
	ListView contactMain;
	File file;
	FMSClearableEditText editTextSearch;
	/**
	 * Static so closeScreen can reach the screen; onCreate sets it to each new instance, so it
	 * points at the most recently created one and is never cleared after that one is destroyed.
	 */
	static Context mContext;
	HashMap<Integer, Integer> pageArray;
	HashMap<Integer, Integer> seachArray;
	ProgressDialog progress = null;
	
	/**
	 * Finishes whichever instance last ran onCreate; before any onCreate, mContext is null and
	 * this call throws NullPointerException.
	 */
	public static void closeScreen() {
		((ContactsActivity) mContext).finish();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_main_layout);
		ApplicationPDB.configActivity(this);
		setTitle("Contacts");
		
		mContext = this;
		
		Intent receivedInt = this.getIntent();
		// Both extras are read through getExtras(), so launching without extras throws here; path
		// and cid are passed on to loadJson below.
		String path = (String) receivedInt.getExtras().get("path");
		String cid = receivedInt.getExtras().getString("UniqueID");
		
		File compnonentContent = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), cid);
		
		InputStream contactsStream = null; 
		
		try {
			if (compnonentContent.exists()) {
				file = new File(compnonentContent, "contacts.json");
				contactsStream = new FileInputStream(file);
			} else {
				String brandName = AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName();
				contactsStream = getAssets().open("components/Contacts/data/contacts." + brandName + ".json");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (contactsStream != null) {
				try {
					contactsStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// loadJson reads and parses synchronously but only queues its result on
		// internetCheckHandler; the message is handled after onCreate returns, which is why the
		// progress dialog created below already exists when handleMessage hides it.
		ContactsInitialiserManager.getInstance(mContext).loadJson(path, cid, internetCheckHandler);
		
		progress = new ProgressDialog(this);
		progress.setMessage("Loading...");
		progress.setCancelable(false); 
		progress.show();
		
		editTextSearch = (FMSClearableEditText) findViewById(R.id.SearchFild);
		
		editTextSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			public void afterTextChanged(Editable s) {
				// Reads the current box text; each edit rebuilds all sections from scratch, and an
				// empty box lists every contact.
				makeArray(editTextSearch.getText().toString());
			}
		});
		
		View close_btn = findViewById(R.id.ImageButton01_Document);
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		contactMain = (ListView) findViewById(R.id.contactMain);
		contactMain.setCacheColorHint(0);
		contactMain.setDividerHeight(0);
		contactMain.requestChildFocus(contactMain.getChildAt(0), editTextSearch);
		contactMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// While permissions are missing, the tap only triggers the dialog or the system
				// request, so the user must tap again after granting; the keyboard also stays
				// open.
				if (checkPermissions()) {
					// Only rows tagged with a ContactsItem open details; any other row just hides
					// the keyboard.
					if (v.getTag() != null && v.getTag() instanceof ContactsItem) {
						ContactsItem itLk = (ContactsItem) v.getTag();
						String[] toPass = getChildText(itLk);
						openDescription(toPass, itLk.getID());
					}
					
					hideVirtualKeyboard(v);
				}
			}
		});
	}
	
	/**
	 * Called from onStart so the search box gets focus and an implicit keyboard request each time
	 * the screen becomes visible; does nothing if onCreate has not set the field.
	 */
	public void requestFocusForEditText() {
		if (editTextSearch == null)
			return;
		
		editTextSearch.setFocusableInTouchMode(true);
		editTextSearch.setFocusable(true);
		editTextSearch.requestFocus();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	protected void onPause() {
		// The dialog is dismissed when the screen pauses; a loading message handled later still
		// calls hide on this same dialog.
		if (progress != null) {
			progress.dismiss();
		}
		super.onPause();
	}

	/**
	 * Order is fixed and becomes the data extra: company 0, phone 1, toll-free 2, email 3, city 4,
	 * address1 5, state 6, zip 7, fax 8, firstName 9; reordering changes what each index means to
	 * the detail screen.
	 */
	public String[] getChildText(ContactsItem childDT) {
		String[] groupToPass = { childDT.getCompany(), childDT.getPhone(), childDT.getTollfreePhone(),
				childDT.getEmail(), childDT.getCity(), childDT.getAddress1(), childDT.getState(), childDT.getZip(),
				childDT.getFax(), childDT.getfirstName() };
		
		return groupToPass;
	}
	
	public void hideVirtualKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * arrayPosition receives the contact's ID, its position in the source JSON, not its row in the
	 * list. The two maps come from the manager's latest makeArray call, so they describe the list
	 * as filtered at the moment of the tap.
	 */
	public void openDescription(String[] customerArray, int arrayPosition){
		Intent myIntent = new Intent(ContactsActivity.this, ContactDescriptionActivity.class);
		myIntent.putExtra("data", customerArray);
		myIntent.putExtra("id", arrayPosition);
		myIntent.putExtra("array", ContactsInitialiserManager.getInstance(mContext).getPageArray());
		myIntent.putExtra("seach", ContactsInitialiserManager.getInstance(mContext).getSeachArray());
		startActivity(myIntent);
	}
	
	@Override
	protected void onDestroy() {
		// Hides the keyboard using the search box's window token before the screen goes away.
		hideVirtualKeyboard(editTextSearch);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		requestFocusForEditText();
	}
	
	/**
	 * Created in a field initializer on the main thread, so its messages run on the UI thread.
	 * arg1 of 1 means the data loaded; any other value shows msg.obj as the error text, and an
	 * exception such as a null msg.obj only hides the dialog.
	 */
	Handler internetCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.arg1 == 1) {
					makeArray("");
					progress.hide();
				} else {
					progress.hide();
					AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(
							mContext, "Error", msg.obj.toString());
				}
			} catch (Exception e) {
				progress.hide();
			}
		}
	};
	
	/**
	 * The manager replaces its section lists on every rebuild, so they are fetched after
	 * instance.makeArray, and a new adapter is set each time instead of updating the old one.
	 */
	void makeArray(String searchStr) {
		ContactsInitialiserManager instance = ContactsInitialiserManager.getInstance(mContext);
		
		instance.makeArray(searchStr);
		
		ABGroupedAdapter itemContentAdapter = getItemContentAdapter(ContactsActivity.this,
				ContactsInitialiserManager.getInstance(mContext).getGroupDT(),
				ContactsInitialiserManager.getInstance(mContext).getChildData());

		contactMain.setAdapter(itemContentAdapter);
	}
	
	/**
	 * Builds one adapter section per header, each backed by a ContactListAdapterItems over that
	 * section's contacts, with a custom header row per section.
	 */
	public ABGroupedAdapter getItemContentAdapter(final Context context, ArrayList<String> headers,
			ArrayList<ArrayList<ContactsItem>> childrens) {
		
		ABGroupedAdapter adapter = new ABGroupedAdapter() {
			@Override
		    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) 
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				RelativeLayout rl_view = null;
				FMSTextView tv = null;
				// Inflates only when there is no recycled view; a recycled header already holds
				// both child views, so only the lookups are repeated.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.contacts_header_letter, null, false);
					rl_view = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListItemView);
					rl_view.setPadding(0, 0, 0, 0);
					tv = (FMSTextView) convertView.findViewById(R.id.TextViewHeaderTitle);
				} else {
					tv = (FMSTextView) convertView.findViewById(R.id.TextViewHeaderTitle);
					rl_view = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListItemView);
				}
				
				// An empty caption collapses the header by hiding its text; otherwise the letter
				// is shown.
				if (caption.length() == 0) {
					convertView.setPadding(0, 0, 0, 0);
					rl_view.setPadding(0, 0, 0, 0);
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(caption);
					rl_view.setPadding(0, 0, 0, 0);
					tv.setVisibility(View.VISIBLE);
				}
				return convertView;
		    }
		};
		
		// headers and children lists are parallel: one header per section
		int sectionIndex = 0;
		// Sections are added in the order of childrens; if headers is shorter, headers.get throws
		// IndexOutOfBoundsException.
		for (ArrayList<ContactsItem> item : childrens) {
			
			String am = headers.get(sectionIndex);
			adapter.addSection(am, new ContactListAdapterItems(context, item));
			sectionIndex++;
		}
		
		return adapter;
	}
	
	/**
	 * Returns true only when READ_CONTACTS and WRITE_CONTACTS are both granted. If a rationale
	 * should be shown for either, an error dialog appears and no request is made; otherwise both
	 * are requested and the answer arrives in onRequestPermissionsResult. Both refusal paths
	 * return false, so the caller drops the tap.
	 */
	protected boolean checkPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
				ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
			
			AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(
					mContext,
					getString(R.string.dialog_title_error),
					getString(R.string.contacts_permissions_denied)
			);
			
			return false;
		} else {
			
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
					PERMISSIONS_REQUEST_WRITE_CONTACTS);
			
			return false;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_CONTACTS:
				
				// Needs at least two results, both granted; a cancelled request delivers an empty
				// array and so also shows the denial dialog. On success nothing else runs, so the
				// tapped contact is not opened.
				if (!(grantResults.length > 1
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					
					AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(
							mContext,
							getString(R.string.dialog_title_error),
							getString(R.string.contacts_permissions_denied)
					);
				}
				
				break;
		}
	}
}
