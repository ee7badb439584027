/*
 * Shows a phone-sized list of a rich-text document's titled sections, with an optional in-document
 * search bar, and reports a tapped row to a delegate. newInstance reads the section titles once
 * into sectionPairs. onCreateView then inflates or reuses the layout, binds a fixed adapter over
 * that array and wires the click handler. setDelegate and setSearchController must be called
 * before the view is created or a row is tapped, because both handlers read those fields directly.
 */
package pelsaTra.vReader.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSPair;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;
import pelsaTra.vReader.controls.inDocumentSearch.InDocumentSearchController;

public class VR2PhoneSectionListFragment extends BaseFragment {
    
    private VR2RichtextDocument document;
    /**
     * Holds titled sections only, in canonical order; first is the index in the canonical section
     * list and second is the raw title.
     */
    private FMSPair[] sectionPairs;
    private InDocumentSearchController searchController;
    private VR2SectionSelectViewControllerDelegate delegate;

    private vReaderActivity activity;
    private ListView listView;
    private View inflateView;

    public static VR2PhoneSectionListFragment newInstance(VR2RichtextDocument document, pelsaTra_2 component) {
        VR2PhoneSectionListFragment instance = (VR2PhoneSectionListFragment) BaseFragment.newInstance(VR2PhoneSectionListFragment.class, component);
        instance.document = document;
        // Pair i holds canonical index i and its title. For titles "Intro", "" and "Ch 1",
        // displayCount ends at 2 and sectionPairs becomes (0, Intro), (2, Ch 1), so row 1 maps
        // back to canonical index 2.
        FMSPair[] pairs = new FMSPair[document.getCanonicalSectionList_().size()];
        int displayCount = 0;
        for (int i = 0; i < pairs.length; i++) {
            String title = document.titleForSection((Integer) document.getCanonicalSectionList_().get(i));
            pairs[i] = new FMSPair(i, title);
            if (title.length() > 0) {
                displayCount++;
            }
        }
        // Keep only sections that have a non-empty title
        instance.sectionPairs = new FMSPair[displayCount];
        // j advances only when a pair is kept, so it ends equal to displayCount and the new array
        // fills without gaps.
        for (int i = 0, j = 0; i < pairs.length; i++) {
            if (((String) pairs[i].second).length() > 0) {
                instance.sectionPairs[j++] = pairs[i];
            }
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the component singleton no view is produced.
        if (pelsaTra_2.getInstance() == null)
            return null;

        // A view kept from an earlier call is detached from its old parent so it can be returned
        // again. If it is absent or already detached, a fresh one is inflated and the activity
        // reference is taken again.
        if (inflateView != null && inflateView.getParent() != null) {
            ((ViewGroup) inflateView.getParent()).removeView(inflateView);
        } else {
            activity = (vReaderActivity) getActivity();
            LayoutInflater inflater1 = LayoutInflater.from(activity);
            ViewGroup root = null;
            inflateView = inflater1.inflate(R.layout.vreader_phone_sectionlist_fragment, root, false);
        }

        listView = (ListView) inflateView.findViewById(R.id.section_list);


        listView.setAdapter((new ListAdapter() {
            public int getCount() {
                return sectionPairs.length;
            }

            public Object getItem(int position) {
                // Runs of whitespace, line breaks included, collapse to one space, so "Part\n
                // One" becomes "Part One".
                return ((String) sectionPairs[position].second).replaceAll(
                        "\\s+", " ");
            }

            public long getItemId(int position) {
                return (long) position;
            }

            public View getView(int position, View convertView,
                                ViewGroup parent) {
                String sectionTitle = (String) getItem(position);

                // A new label is built on every call and convertView is not reused; the text stays
                // on one line and is cut with an ellipsis.
                FMSTextView label = new FMSTextView(activity);

                label.setEnabled(true);
                label.setText(sectionTitle);
                label.setTextColor(0xff000000);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                label.setPadding(10, 10, 10, 10);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setSingleLine();

                return label;
            }

            public int getItemViewType(int position) {
                return 0;
            }

            public int getViewTypeCount() {
                return 1;
            }

            public boolean hasStableIds() {
                return true;
            }

            public boolean isEmpty() {
                return false;
            }

            // Observers are dropped, so the list is never told of changes and the rows stay as
            // newInstance left them.
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            }

            public boolean areAllItemsEnabled() {
                return true;
            }

            public boolean isEnabled(int position) {
                return true;
            }

            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            }
        }));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (delegate != null) {
                    // This is the canonical-list index stored by newInstance, not the row
                    // position.
                    Integer sectionId = (Integer) sectionPairs[position].first;
                    // Back handling runs first. The delegate is called 500 ms later through a
                    // Handler on the current thread's looper, with null as the second argument.
                    activity.onBackPressed();

                    new Handler().postDelayed(() -> delegate.sectionSelectViewControllerDidSelectSection(sectionId, null), 500);
                }
            }

        });

        listView.requestFocus();
        // The flag defaults to true when absent; when it is on, setSearchController must already
        // have been called.
        if (MOBL.getBooleanFromAppDictionary("vreader/document/inDocumentSearchEnabled", true))
            searchController.initSearchContainer(inflateView);
        else
            inflateView.findViewById(R.id.searchLayout_Sections).setVisibility(View.GONE);

        return inflateView;
    }


    public void setSearchController(InDocumentSearchController searchController) {
        this.searchController = searchController;
    }

    public void setDelegate(VR2SectionSelectViewControllerDelegate delegate) {
        this.delegate = delegate;
    }
}
