/*
 * Shows one contact's details, which arrive as a String array in the launching Intent, and lets
 * the user dial, send email, step to neighbouring contacts and copy the shown contact into the
 * device address book. onCreate reads the extras, fills the views and wires every listener. The
 * arrow buttons use seachArray to turn contactId into a position and pageArray to turn that
 * position into an index in the list from ContactsInitialiserManager; setContentByPosition then
 * refills the views. Pressing the add button copies the view texts into the *S fields, and
 * addContact later reads them to build one batch of ContentProviderOperations. Whether that button
 * is enabled depends on a lookup in the device contacts by phone number, toll-free number or name.
 */
package org.zalvatec.component.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class ContactDescriptionActivity extends PoppedActivity {

	public static final int PERMISSIONS_REQUEST_WRITE_CONTACTS = 200;

	/**
	 * Created on the first addContact call and reused by later calls.
	 */
	private ProgressDialog progress;
	FMSButton addBtn;

	FMSTextView companyText;
	FMSTextView phoneText;
	FMSTextView tallText;
	FMSTextView emailText;
	FMSTextView address1;
	FMSTextView city;
	FMSTextView state;
	FMSTextView zip;
	FMSTextView fax;

	RelativeLayout EmLay;
	RelativeLayout phoneL;
	RelativeLayout FaxLay;
	RelativeLayout AddressLay;
	RelativeLayout tall_l;

	Context mContext;
	ContactsObject contacts;
	/**
	 * Key into seachArray for the contact on screen; it starts as the "id" extra and is replaced
	 * whenever the arrows move to another contact.
	 */
	int contactId;
	/**
	 * Maps a position to an index in contacts.getContactList(); onCreate replaces this empty map
	 * with the "array" extra.
	 */
	HashMap<Integer, Integer> pageArray = new HashMap<Integer, Integer>();
	/**
	 * Maps a contact ID to its position; the arrow handlers keep positions within 0..size()-1. It
	 * is replaced by the "seach" extra.
	 */
	HashMap<Integer, Integer> seachArray = new HashMap<Integer, Integer>();

	/**
	 * Snapshot of the view texts, taken when the add button is pressed and read by addContact
	 * after the user confirms. For brands other than "aoa" only companyS and emailS are assigned,
	 * so the other fields stay null and addContact skips their rows.
	 */
	private String companyS;
	private String emailS;
	private String tallS;
	private String cityS;
	private String zipS;
	private String stateS;
	private String address1S;
	private String phoneS;
	private String faxS;

	/**
	 * 1 makes the close button finish only this screen; any other value, including the default 0
	 * used when the extra is absent, also calls ContactsActivity.closeScreen().
	 */
	private int closeSelf = 0;

	/**
	 * Looks up device contacts whose display name exactly equals name and returns true if at least
	 * one row matches. The cursor is closed in the finally block on both return paths.
	 */
	public static boolean contactExistsbyName(Context context, String name) {

		ContentResolver resolver = context.getContentResolver();
		// The name is bound as a selection argument, so quotes in it cannot change the query.
		String[] whereArgs = { name };
		String where = "DISPLAY_NAME  = ?";
		Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				null, where, whereArgs, null);

		try {
			if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Wires the whole screen. The "id" and "data" extras are unboxed and indexed directly, so the
	 * caller must supply them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_details);
		ApplicationPDB.configActivity(this);

		setTitle("Contact FeedbackDetailsV2");

		String[] data;
		mContext = this;

		Intent upcomingIntent = getIntent();
		// Must be an Integer; it is the key the arrow buttons look up in seachArray.
		contactId = (Integer) upcomingIntent.getExtras().get("id");

		// closeSelf keeps its default 0 unless the extra is present.
		if (upcomingIntent.getExtras() == null
				|| !upcomingIntent.getExtras().containsKey("closeSelf")) {
		} else {
			closeSelf = (Integer) upcomingIntent.getExtras().get("closeSelf");
		}

		pageArray = (HashMap<Integer, Integer>) upcomingIntent.getExtras()
				.get("array");
		seachArray = (HashMap<Integer, Integer>) upcomingIntent.getExtras()
				.get("seach");

		contacts = ContactsInitialiserManager
				.getInstance(mContext)
				.getAllContacts();

		EmLay = (RelativeLayout) this.findViewById(R.id.Email);
		FaxLay = (RelativeLayout) this.findViewById(R.id.Fax);
		AddressLay = (RelativeLayout) this.findViewById(R.id.Address);
		phoneL = (RelativeLayout) this.findViewById(R.id.Phone);
		tall_l = (RelativeLayout) this.findViewById(R.id.Tall);

		// Index layout of the data extra: 0 company, 1 phone, 2 toll-free, 3 email, 4 city, 5
		// street address, 6 state, 7 zip, 8 fax, 9 the name shown when the company is empty.
		data = (String[]) upcomingIntent.getExtras().get("data");

		companyText = (FMSTextView) this.findViewById(R.id.companyText);
		// A null or empty company shows data[9] instead.
		if (data[0] != null && !data[0].equals("")) {
			companyText.setText(data[0]);
		} else {
			companyText.setText(data[9]);
		}

		phoneText = (FMSTextView) this.findViewById(R.id.phoneText);
		phoneText.setText(data[1]);

		tallText = (FMSTextView) this.findViewById(R.id.tallText);
		tallText.setText(data[2]);

		emailText = (FMSTextView) this.findViewById(R.id.emailText);
		setEmail(data[3]);

		// Only the "aoa" brand looks up the address and fax views and shows the phone, toll-free,
		// address and fax rows. For other brands city, address1, state, zip and fax stay null, so
		// any code that touches them must also sit behind this brand check.
		final String brandName = AbsTargetFactory.getAbsInstance()
				.getDelegateActions().getBrandName();
		if (brandName.equals("aoa")) {
			city = (FMSTextView) this.findViewById(R.id.city);
			address1 = (FMSTextView) this.findViewById(R.id.address1);
			state = (FMSTextView) this.findViewById(R.id.state);
			zip = (FMSTextView) this.findViewById(R.id.zip);
			setAddress(data[5], data[4], data[6], data[7]);
			fax = (FMSTextView) this.findViewById(R.id.fax);
			setFax(data[8]);
		} else {
			AddressLay.setVisibility(View.GONE);
			phoneL.setVisibility(View.GONE);
			tall_l.setVisibility(View.GONE);
			FaxLay.setVisibility(View.GONE);
		}

		// Dials whatever phoneText currently shows, so after paging it uses the new contact's
		// number.
		this.findViewById(R.id.Phone).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startDialActivity(v.getContext(), "tel:"
								+ phoneText.getText().toString());

					}
				});

		this.findViewById(R.id.Tall).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						startDialActivity(v.getContext(), "tel:"
								+ tallText.getText().toString());
					}

				});

		EmLay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startEmailAction(mContext, emailText.getText().toString());
			}

		});

		addBtn = (FMSButton) this.findViewById(R.id.addBtn);
		// The initial button state is decided from the phone number in data[1].
		initContactAddButton(data[1]);

		// Snapshots the fields first and only then asks for confirmation; addContact runs only if
		// the user taps Yes.
		final View.OnClickListener addListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				companyS = companyText.getText().toString();
				emailS = emailText.getText().toString();
				if (brandName.equals("aoa")) {
					tallS = tallText.getText().toString();
					cityS = city.getText().toString();
					stateS = state.getText().toString();
					address1S = address1.getText().toString();
					zipS = zip.getText().toString();
					phoneS = phoneText.getText().toString();
					faxS = fax.getText().toString();
				}

				showAddContactMessage(mContext,
						"Are you sure you want to add "
								+ companyText.getText().toString()
								+ " to your contacts?");
			}
		};
		addBtn.setOnClickListener(addListener);

		findViewById(R.id.headerBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.ImageButton01_Document).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						if (closeSelf != 1) {
							ContactsActivity.closeScreen();
						}

						finish();
					}
				});

		findViewById(R.id.ImageButton04_Document).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// no more elements on left side
						if (seachArray.get(contactId) <= 0) {
							return;
						}
						// go to previous element
						int positionAfterUpdate = seachArray.get(contactId) - 1;

						setContentByPosition(positionAfterUpdate);
					}
				});
		findViewById(R.id.ImageButton05_Document).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// no more elements on right side
						if (seachArray.get(contactId) >= seachArray.size() - 1) {
							return;
						}
						// go to next element
						int positionAfterUpdate = seachArray.get(contactId) + 1;
						setContentByPosition(positionAfterUpdate);
					}
				});
	}

	/**
	 * Chooses which key to look up: a non-empty phone number first. Otherwise it hides the phone
	 * row and tries the toll-free text, then the company text. If none of these is available, the
	 * add button stays enabled.
	 */
	private void initContactAddButton(String phoneNumber2) {
		if (phoneNumber2 != null && !phoneNumber2.equals("")) {
			setVisibleForContactButton(contactExists(this, phoneNumber2));
		} else {
			phoneL.setVisibility(View.GONE);
			if (!tallText.getText().equals("")) {
				setVisibleForContactButton(contactExists(this, tallText
						.getText().toString()));
			} else if (!companyText.getText().equals("")) {
				setVisibleForContactButton(contactExistsbyName(this, companyText
						.getText().toString()));
			} else {
				setVisibleForContactButton(false);
			}
		}

	}

	/**
	 * true means the contact already exists, so the button is disabled and labelled accordingly;
	 * false enables adding.
	 */
	private void setVisibleForContactButton(boolean visible) {
		if (visible) {
			addBtn.setText("Already In Contact List");
			addBtn.setClickable(false);
			addBtn.setEnabled(false);
		} else {
			addBtn.setText("Add To Contact");
			addBtn.setClickable(true);
			addBtn.setEnabled(true);
		}
	}

	/**
	 * Encodes the number into the PhoneLookup filter URI, so the provider's phone-number matching
	 * decides the result, and returns true if any row comes back. The cursor is closed in finally.
	 */
	public boolean contactExists(Context context, String number) {

		Log.v(FMSApplication.APP_LOG_TAG, "NUMBER: = " + number);
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	/**
	 * Fills the screen from the contact at pageArray.get(position). A null company falls back to
	 * the first name. Updating contactId makes the next arrow press start from the new position.
	 */
	private void setContentByPosition(int positionAfterUpdate) {
		if (null == ((ContactsItem) contacts.getContactList().get(
				pageArray.get(positionAfterUpdate))).getCompany()) {
			companyText.setText(((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getfirstName()
					.toString());
		} else {
			companyText.setText(((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getCompany()
					.toString());
		}
		// An empty email hides the email row.
		setEmail(((ContactsItem) contacts.getContactList()
				.get(pageArray.get(positionAfterUpdate))).getEmail().toString());
		final String brandName = AbsTargetFactory.getAbsInstance()
				.getDelegateActions().getBrandName();
		// The same brand check as onCreate, because the address and fax views exist only for
		// "aoa".
		if (brandName.equals("aoa")) {
			phoneText.setText(((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getPhone()
					.toString());
			tallText.setText(((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getTollfreePhone()
					.toString());

			setAddress(((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getAddress1()
					.toString(), ((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getCity()
					.toString(), ((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getState()
					.toString(), ((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getZip()
					.toString());
			setFax(((ContactsItem) contacts.getContactList()
					.get(pageArray.get(positionAfterUpdate))).getFax()
					.toString());
		}
		contactId = ((ContactsItem) contacts.getContactList().get(pageArray.get(positionAfterUpdate)))
				.getID();

		// Refreshes the add button for the newly shown contact's phone number.
		initContactAddButton(((ContactsItem) contacts.getContactList()
				.get(pageArray.get(positionAfterUpdate))).getPhone());

	}

	/**
	 * ACTION_DIAL only opens a dialer with the number filled in and places no call. Any failure
	 * while starting it shows an error dialog.
	 */
	protected void startDialActivity(Context context, String sUrl) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(sUrl));
			startActivity(Intent.createChooser(callIntent, "Phone call..."));
		} catch (Exception e) {
			showMessageWindow(context, "Error",
					"Your device does not support phone calling");
		}
	}

	/**
	 * A null or empty address clears and hides the email row and disables it, so its click
	 * listener cannot fire.
	 */
	private void setEmail(String mailto) {
		if (mailto != null && mailto.length() > 0) {
			emailText.setText(mailto);
			EmLay.setEnabled(true);
			EmLay.setVisibility(View.VISIBLE);
		} else {
			emailText.setText("");
			EmLay.setEnabled(false);
			EmLay.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rule as setEmail for the fax row; it relies on the fax view, which is looked up only
	 * for "aoa".
	 */
	private void setFax(String faxNumber) {
		if (faxNumber != null && faxNumber.length() > 0) {
			fax.setText(faxNumber);
			FaxLay.setEnabled(true);
			FaxLay.setVisibility(View.VISIBLE);
		} else {
			fax.setText("");
			FaxLay.setEnabled(false);
			FaxLay.setVisibility(View.GONE);
		}
	}

	/**
	 * The row is shown if any one of the four parts is non-empty. For example, with only zip
	 * "12345" the row stays visible and the other three views get whatever values were passed.
	 */
	private void setAddress(String address, String cityS, String state,
			String zipS) {
		if ((address != null && address.length() > 0)
				|| (cityS != null && cityS.length() > 0)
				|| (state != null && state.length() > 0)
				|| (zipS != null && zipS.length() > 0)) {
			address1.setText(address);
			city.setText(cityS);
			this.state.setText(state);
			zip.setText(zipS);
			AddressLay.setEnabled(true);
			AddressLay.setVisibility(View.VISIBLE);
		} else {
			address1.setText("");
			city.setText("");
			this.state.setText("");
			zip.setText("");
			AddressLay.setEnabled(false);
			AddressLay.setVisibility(View.GONE);

		}
	}

	/**
	 * Sends a text/plain ACTION_SEND with the address in EXTRA_EMAIL, which expects an array; any
	 * failure is silently ignored.
	 */
	protected void startEmailAction(Context context, String sUrl) {
		try {
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			Log.e(FMSApplication.APP_LOG_TAG, "EMAIL: " + sUrl);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sUrl });
			startActivity(Intent.createChooser(emailIntent,
					"Choose Email Client"));
		} catch (Exception e) {
		}
	}

	/**
	 * The single Close button only dismisses the dialog.
	 */
	public void showMessageWindow(Context context, String title, String message) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setMessage(message).setTitle(title);

		alertbox.setNegativeButton("Close", null);

		alertbox.show();
	}

	/**
	 * Only the Yes button leads to addContact; No just dismisses the dialog.
	 */
	public void showAddContactMessage(Context context, String message) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);

		alertbox.setMessage(message).setTitle("Add a contact");

		alertbox.setNegativeButton("No", null);

		alertbox.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						addContact();

					}
				});

		alertbox.show();
	}

	/**
	 * Runs on the UI thread from the dialog click, behind a non-cancelable progress dialog that is
	 * closed at the end on both outcomes. Operation 0 inserts the raw contact with a null account
	 * type and name. Every later insert uses withValueBackReference(..., 0) to take its raw
	 * contact ID from the result of operation 0, so the raw contact insert must stay first in the
	 * list.
	 */
	public void addContact() {
		if (progress == null) {
			progress = new ProgressDialog(mContext);
			progress.setMessage("Loading...");
			progress.setCancelable(false);
		}
		progress.show();

		ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();

		contentProviderOperations
				.add(ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// The display name falls back to a fixed text only when companyS is null; an empty string
		// is stored as is.
		contentProviderOperations
				.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
								0)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								companyS != null ? companyS : "Find a DO Contact")
						.build());

		// Adds a work postal row only if at least one part is non-empty, and stores missing parts
		// as "".
		if ((cityS != null && cityS.length() > 0)
				|| (stateS != null && stateS.length() > 0)
				|| (address1S != null && address1S.length() > 0)
				|| (zipS != null && zipS.length() > 0)) {

			contentProviderOperations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.CITY,
									cityS != null ? cityS : "")
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.REGION,
									stateS != null ? stateS : "")
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.STREET,
									address1S != null ? address1S : "")
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
									zipS != null ? zipS : "")
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
									ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
							.build());
		}

		// Phone is stored as a work number, toll-free as company main and fax as work fax; each
		// row is added only when its text is non-empty.
		if (phoneS != null && phoneS.length() > 0) {
			contentProviderOperations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
									phoneS)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
							.build());
		}

		if (tallS != null && tallS.length() > 0) {
			contentProviderOperations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
									tallS)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)
							.build());
		}

		if (faxS != null && faxS.length() > 0) {
			contentProviderOperations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
									faxS)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
							.build());
		}

		// The email is stored as a work address when present.
		if (emailS != null && emailS.length() > 0) {
			contentProviderOperations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Email.DATA,
									emailS)
							.withValue(
									ContactsContract.CommonDataKinds.Email.TYPE,
									ContactsContract.CommonDataKinds.Email.TYPE_WORK)
							.build());
		}

		// The company is stored as a work organization row. RAW_CONTACT_ID is the same column name
		// for every data kind, so the Event constant still links this row to operation 0.
		if (companyS != null && companyS.length() > 0) {
			contentProviderOperations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
									0)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Organization.DATA,
									companyS)
							.withValue(
									ContactsContract.CommonDataKinds.Organization.TYPE,
									ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
							.build());
		}

		// applyBatch applies the whole list in one call. On success the button is disabled; on
		// failure it is re-enabled so the user can retry, and the error is logged.
		try {
			mContext.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, contentProviderOperations);

			showMessageWindow(mContext, "Add a contact",
					"The contact was added successfully.");
			setVisibleForContactButton(true);
		} catch (Exception e) {
			e.printStackTrace();
			setVisibleForContactButton(false);
			showMessageWindow(mContext, "Add a contact",
					"Unfortunately, the contact could not be added.");
			Log.e(FMSApplication.APP_LOG_TAG,
					"ADD contact: " + e.getMessage());
		}

		progress.cancel();
	}

}
