/*
 * Shows a tablet list of a rich-text document's titled sections and reports a tapped row straight
 * to a delegate. newInstance reads the titles into sectionPairs once. onCreateView inflates or
 * reuses the layout, then binds a fixed adapter and the click handler. There is no search bar
 * here, labels may wrap and use the default text size, and a tap reaches the delegate at once with
 * no back navigation first.
 */
package pelsaTra.vReader.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSPair;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;

public class VR2TabletSectionListFragment extends BaseFragment {
    
    private VR2RichtextDocument document;
    /**
     * Holds titled sections only, in canonical order; first is the canonical-list index and second
     * is the raw title.
     */
    private FMSPair[] sectionPairs;
    private VR2SectionSelectViewControllerDelegate delegate;

    private vReaderActivity activity;
    private ListView listView;
    private View inflateView;

    public static VR2TabletSectionListFragment newInstance(VR2RichtextDocument document, pelsaTra_2 component) {
        VR2TabletSectionListFragment instance = (VR2TabletSectionListFragment) BaseFragment.newInstance(VR2TabletSectionListFragment.class, component);
        instance.document = document;
        // Pair i holds canonical index i. For titles "Intro", "" and "Ch 1", displayCount is 2 and
        // sectionPairs becomes (0, Intro), (2, Ch 1).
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
        // j moves only on a kept pair, so the array of size displayCount fills exactly.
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

        // An earlier view that is still attached is detached and reused; otherwise a fresh view is
        // inflated and the activity reference is taken again.
        if (inflateView != null && inflateView.getParent() != null) {
            ((ViewGroup) inflateView.getParent()).removeView(inflateView);
        } else {
            activity = (vReaderActivity) getActivity();
            LayoutInflater inflater1 = LayoutInflater.from(activity);
            ViewGroup root = null;
            inflateView = inflater1.inflate(R.layout.vreader_tablet_sectionlist_activity, root, false);
        }

        listView = (ListView) inflateView.findViewById(R.id.section_list);


        listView.setAdapter((new ListAdapter() {
            public int getCount() {
                return sectionPairs.length;
            }

            public Object getItem(int position) {
                // Whitespace runs collapse to one space, so "Part\n  One" becomes "Part One".
                return ((String) sectionPairs[position].second).replaceAll(
                        "\\s+", " ");
            }

            public long getItemId(int position) {
                return (long) position;
            }

            public View getView(int position, View convertView,
                                ViewGroup parent) {
                String sectionTitle = (String) getItem(position);

                // A new label is built per call and convertView is ignored. No line limit or text
                // size is set, so long titles wrap.
                FMSTextView label = new FMSTextView(activity);

                label.setEnabled(true);
                label.setText(sectionTitle);
                label.setTextColor(0xff000000);

                label.setPadding(10, 10, 10, 10);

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

            // Observers are dropped, so the rows never change after newInstance.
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
                    // This passes the canonical-list index, not the row position; the delegate
                    // runs immediately in the click callback with null as the second argument.
                    Integer sectionId = (Integer) sectionPairs[position].first;
                    delegate.sectionSelectViewControllerDidSelectSection(sectionId, null);
                }
            }

        });

        listView.requestFocus();
        return inflateView;
    }


    public void setDelegate(VR2SectionSelectViewControllerDelegate delegate) {
        this.delegate = delegate;
    }

}
