/*
 * Drives the contacts directory under Robolectric. The directory opens from the app start intent,
 * its list is read back as one joined string of section letters and row titles, and search text
 * narrows it. A second scenario taps a contact through the runtime permission request, steps
 * through the detail screen and checks the dial and email chooser intents. It then confirms an add
 * into the device contacts by inspecting the recorded ContentProviderOperation batch. PhoneLookup
 * cursors are stubbed on the ContentResolver first, so each contact's number decides whether it
 * counts as already present.
 */
package org.zalvatec.component.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import host.AppStart;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * setup() runs create, start and resume, so the activity is resumed and its list is filled
     * when this returns.
     */
    private ContactsActivity openDirectory() throws Exception {
        return Robolectric.buildActivity(ContactsActivity.class, AppStart.open("Contacts")).setup().get();
    }

    /** The list as "A|Aaron Smith|..." (section letters and row titles). */
    private static String rows(ContactsActivity directory) {
        // Each row is built with a null convertView, so every position yields a fresh view; an
        // empty adapter gives "" because String.join of no items is empty.
        ListView list = directory.findViewById(R.id.contactMain);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.title);
            // Contact rows carry R.id.title; a row without it is taken as a section header and
            // read from TextViewHeaderTitle, which is how letters like "A" get into the joined
            // string.
            rows.add(String.valueOf((title != null ? title : (TextView) row.findViewById(R.id.TextViewHeaderTitle)).getText()));
        }
        return String.join("|", rows);
    }

    private static void tapRow(ContactsActivity directory, int position) {
        ListView list = directory.findViewById(R.id.contactMain);
        // The row position is passed as both position and id, so a listener keyed on either sees
        // the same value, e.g. 1 for the first contact under header "A".
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void directoryIsSectionedAndSearchFiltersIt() throws Exception {
        ContactsActivity directory = openDirectory();
        String all = "A|Aaron Smith|Alice Morgan|B|Brian Lee|C|Carla Diaz|D|Dana Smith|M|Maria Lopez|P|Paul Grant";
        assertEquals(all, rows(directory));

        TextView search = directory.findViewById(R.id.SearchFild);
        search.setText("smith");
        // Matching ignores case here ("smith" finds "Aaron Smith"), and a letter whose section has
        // no match, such as B or C, is dropped along with it.
        assertEquals("A|Aaron Smith|D|Dana Smith", rows(directory));
        search.setText("zz");
        // With no match, not even a header row remains.
        assertEquals("", rows(directory));
        search.setText("");
        assertEquals(all, rows(directory));
    }

    @Test
    public void contactSteppingDialEmailAndAddToDeviceContacts() throws Exception {
        // An empty cursor for 555-0103 means that number has no device contact, so its add button
        // stays active; 555-0105 gets one row and is treated as already present.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("555-0103")), new RoboCursor());
        RoboCursor existing = new RoboCursor();
        existing.setResults(new Object[][] {{1L, "555-0105", "Dana Smith"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("555-0105")), existing);

        ContactsActivity directory = openDirectory();
        ((TextView) directory.findViewById(R.id.SearchFild)).setText("smith");

        // The first tap asks for the contacts permissions and opens nothing.
        tapRow(directory, 1);
        // Position 1 is the first contact row, under header "A"; without READ_CONTACTS the tap
        // only triggers the permission request, seen as an ACTION_REQUEST_PERMISSIONS activity
        // start.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(directory).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(directory).getNextStartedActivity().getAction());
        // Both permissions are granted at application level, so the second tap on the same row
        // starts the detail activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        tapRow(directory, 1);
        ContactDescriptionActivity detail = Robolectric.buildActivity(ContactDescriptionActivity.class,
                shadowOf(directory).getNextStartedActivity()).setup().get();

        assertEquals("Practice Management", text(detail, R.id.companyText));
        assertEquals("practice@localhost", text(detail, R.id.emailText));
        assertEquals(View.GONE, detail.findViewById(R.id.Phone).getVisibility()); // brand "acog" shows name and email only
        assertEquals("Add To Contact", text(detail, R.id.addBtn));

        // Next and previous step through the search result, in its order.
        detail.findViewById(R.id.ImageButton05_Document).performClick();
        assertEquals("District Offices", text(detail, R.id.companyText));
        assertEquals("districts@localhost", text(detail, R.id.emailText));
        // This entry's number is the stubbed 555-0105, so the lookup row marks it present and the
        // button is disabled.
        assertEquals("Already In Contact List", text(detail, R.id.addBtn));
        assertFalse(detail.findViewById(R.id.addBtn).isEnabled());
        // Pressing next again on the last entry of the two-contact result leaves the detail
        // unchanged.
        detail.findViewById(R.id.ImageButton05_Document).performClick();
        assertEquals("District Offices", text(detail, R.id.companyText));
        detail.findViewById(R.id.ImageButton04_Document).performClick();
        assertEquals("Practice Management", text(detail, R.id.companyText));

        // Phone is GONE for this brand, but performClick still runs its listener, so the dial path
        // is checked anyway.
        detail.findViewById(R.id.Phone).performClick();
        // Dial and email are wrapped in a chooser; the real intent is read back from EXTRA_INTENT.
        Intent dial = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0103", dial.getDataString());
        detail.findViewById(R.id.Email).performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("practice@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Confirming the dialog queues the insert; idling the main looper runs it, so the batch
        // and the result dialog exist before they are read.
        detail.findViewById(R.id.addBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<ContentProviderOperation> batch = shadowOf(detail.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // The result given for op 0, the raw contact insert, carries id 7; resolving with one back
        // reference turns each data row's RAW_CONTACT_ID reference into 7, the last segment of
        // this URI.
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7"))};
        List<String> rows = new ArrayList<>();
        // Op 0 inserts the raw contact and is skipped; every later op is a data row that must
        // point back at it.
        for (ContentProviderOperation op : batch.subList(1, batch.size())) {
            ContentValues values = op.resolveValueBackReferences(rawContact, 1);
            assertEquals(7L, (long) values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            rows.add(values.getAsString(ContactsContract.Data.MIMETYPE) + "=" + values.getAsString(ContactsContract.Data.DATA1));
        }
        // Exactly three data rows, in this order: name, email and organization, with the company
        // used as the name; no phone row is written.
        assertEquals(List.of(
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "=Practice Management",
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "=practice@localhost",
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "=Practice Management"), rows);
        // After a successful add the button switches to the present state, and the latest dialog
        // reports success.
        assertEquals("Already In Contact List", text(detail, R.id.addBtn));
        assertEquals("The contact was added successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
