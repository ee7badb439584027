/*
 * Lists the entries of an index document, filtered by a search box and grouped into first-letter
 * sections for fast scrolling; tapping an entry launches the document its href names. newInstance
 * stores the index document and onCreateView inflates the layout once and reuses it, then initUI
 * wires the listeners and installs EfficientAdapter. Typed text passes through startSearch, which
 * collapses spaces and calls setFilter. setFilter rebuilds the list of entry indices shown. For an
 * empty filter it also sorts them and rebuilds the sections through process.
 */
package pelsaTra.vReader.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2IndexDocument;
import pelsaTra.vReader.Activities.vReaderActivity;

public class IndexDocumentFragment extends BaseFragment{
    protected vReaderActivity activity;

    private View mInflateView;

    protected ListView listView;
    private VR2IndexDocument document_;
    private FMSClearableEditText searchBox;


    private int selected = -1;

    // resets the list filter and hides the progress dialog
    private Handler handlerSetAdapter = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((EfficientAdapter) listView.getAdapter()).setFilter("");
            activity.hideProgressDialog();
        }
    };


    public static IndexDocumentFragment newInstance(DocumentId documentId, pelsaTra_2 currentComp)
    {
        IndexDocumentFragment fragment = (IndexDocumentFragment) newInstance(IndexDocumentFragment.class, currentComp);

        fragment.document_ = new VR2IndexDocument(documentId);

        return fragment;

    }


    /**
     * The adapter reads entry count and titles only through these hooks, so they define what the
     * list shows.
     */
    protected int getListSize() { return document_.entryCount(); }
	protected String getEntryTitle(int position)
	{ return document_.titleForEntry(position); }
	protected void setTitle()
	{ activity.setLeftFrameTitle(document_.title()); setFragmentTitle(document_.title());}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        // An attached view is detached and reused, keeping the activity from the first call. A
        // view that exists but has no parent is inflated again, like the first time.
        if(mInflateView != null && mInflateView.getParent() != null){
            final ViewGroup parent = (ViewGroup)mInflateView.getParent();
            parent.removeView(mInflateView);
        }else {
            activity = (vReaderActivity)getActivity();
		    mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_index_document_fragment, null, false);
		}

        // initUI runs on every call, so a reused view gets new listeners and a new adapter.
        initUI();

		return mInflateView;
	}

    private void initUI()
    {


        listView = (ListView)  mInflateView.findViewById(R.id.ListView01_Module);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // id comes from getItemId, so it is the entry index, not the row position, and
                // stays right while filtered.
                String href = document_.hrefForEntry((int) id);

                // The part of the href before '#' is parsed as a decimal document id and the part
                // after it is the anchor. For example, "1234#sec2" opens 1234 at "sec2", and
                // "1234" opens it with an empty anchor. A non-numeric id throws
                // NumberFormatException.
                pelsaTra_2.getInstance().launchDocumentWithId(new DocumentId(Integer.parseInt(href.split("#")[0])), href.split("#").length > 1 ? href.split("#")[1] : "" );
            }
        });

        searchBox = (FMSClearableEditText) mInflateView.findViewById(R.id.EditText01_Module);

        initTopAndBottomButtons();


        // A hint is set only when the component gives a non-empty placeholder.
        if (component.getSearchBarPlaceholder().length() > 0)
            searchBox.setHint( component.getSearchBarPlaceholder(), false);

        if (component.hideFilterBox()) {
            ((RelativeLayout) mInflateView.findViewById(R.id.searchLayout_RelativeLayout_SearchContentText)).setVisibility(View.GONE);

        }




        // for search functionality; force the input method type without suggestions
        searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


        // Keeps the keyboard closed when the list first appears.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        searchBox.setListenerRight( new FMSClearableEditText.ListenerRightButtonClick() {

            @Override
            public void didClearText() {
                ((EfficientAdapter)listView.getAdapter()).setFilter("");
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // before is the number of characters just replaced; startSearch uses it to tell a
                // deletion.
                startSearch(s, before);
            }

            private void startSearch(final CharSequence s, final int delete) {

                if(s.toString().trim().length() > 0)
                {
                    String que = s.toString().trim();
                    String newque = "";

                    // collapse runs of spaces into a single space
                    for(int i = 0; i < que.length(); ++i)
                    {
                        char current = que.charAt(i);
                        char previous = ' ';

                        if(newque.length() > 0)
                            previous = newque.charAt(newque.length() - 1);

                        if(previous == ' ' && current == ' ')
                            continue;

                        newque += current;

                    }

                    Log.i(FMSApplication.APP_LOG_TAG, "IndexDocumentFragment: old: " + s.toString().trim() + "; new: " + newque);

                    EfficientAdapter adapter = (EfficientAdapter) listView.getAdapter();
                    adapter.setFilter(newque);
                }else {

                    // An empty or blank query resets the filter when one or more characters
                    // were removed. The clear button resets it separately through didClearText.
                    if(delete > 0) {
                        EfficientAdapter adapter = (EfficientAdapter) listView.getAdapter();
                        adapter.setFilter("");
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // check if the search-editbox is empty
                if (s.toString().trim().length() == 0)
                    s.clear();

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only an Enter key event hides the keyboard; returning false lets the default
                // editor action run.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        ((InputMethodManager) activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return false;
            }
        });

        searchBox.setOnTouchListener( new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

        });

        listView.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide input controls in any case in order not to enter search mode
                ((InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false lets the list still scroll and take clicks after the keyboard is
                // hidden.
                return false;
            }});

        EfficientAdapter adapter = new EfficientAdapter();
        listView.setFastScrollEnabled(true);

        listView.setAdapter(adapter);
        // The empty filter fills every entry index, sorts them and builds the sections.
        adapter.setFilter("");

        listView.requestFocus();




        setTitle();

    }

    @Override
    public void initTopAndBottomButtons(){
        super.initTopAndBottomButtons();
        // The left frame title is the fragment title at this point; setTitle updates it at the end
        // of initUI.
        activity.setupToolbarForIndexDocumentFragment(document_.documentId());
        activity.setLeftFrameTitle( this.getFragmentTitle() );
    }
	
	
	/**
	 * filtered holds entry indices in display order, and row positions map to entries through it.
	 * process fills the inherited positions and sections used for fast-scroll sections.
	 */
	private class EfficientAdapter extends SectionBaseAdapter {
		
		
		private LayoutInflater mInflater;

        public EfficientAdapter() {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(activity);
		}
		
		private List<Integer> filtered = new ArrayList<Integer>();
		
		
		public void setFilter(String search)
		{
			// A new list is made on every call, sized for all entries.
			filtered = new ArrayList<Integer>(getListSize());
			if (search.equals(""))
			{
				// Fast scroll is turned back on and this adapter attached again before every index
				// is added and sorted.
				listView.setFastScrollEnabled(true);
                listView.setAdapter(this);
                for(int i = 0; i <getListSize(); ++i)
					filtered.add(i);
				process();
			}
			else
			{

                // Accents are removed from both query and title, so "e" matches "é". Filtered
                // results are not passed to process, so they keep entry order and the sections
                // from the last full list remain.
                search = stripAccents(search);

				listView.setFastScrollEnabled(false);
				for(int i = 0; i < getListSize(); ++i)
				{
					String title = getEntryTitle(i);
                    title = stripAccents(title);

                    // The old mode matches a case-insensitive substring, and the other mode only a
                    // prefix. For example, "ap" matches "Grape" and "Apple" in the old mode but
                    // only "Apple" in the other.
                    if(component.isVReaderSearchOld())
                    {
						if(search.length() > title.length())
							continue;
						
						if( title.toLowerCase().contains(
								search.toLowerCase()
								))
							filtered.add(i);
						
					}
					else
					{
						// Needed so substring below never runs past the end of a shorter title.
						if(search.length() > title.length())
							continue;
						
						if(search.equalsIgnoreCase(title.substring(0, search.length())))
							filtered.add(i);
						
					}
				}
			}
			notifyDataSetChanged();
		}



		@Override
		public int getCount() {
			return filtered.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row position itself; the entry index comes from getItemId.
			return position;
		}

		@Override
		public long getItemId(int position) {
			if(filtered != null)
				return filtered.get(position);
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid unnecessary calls
			// to findViewById() on each row.

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vreader_moduleactivity_listview, null);

				holder = new ViewHolder();
				holder.textView = (FMSTextView) convertView.findViewById(R.id.TextView01);
                holder.textView.setTextColor(Color.BLACK);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			// Bind the data efficiently with the holder.
			if(filtered != null)
				holder.textView.setText(getEntryTitle(filtered.get(position)));
			else
				holder.textView.setText(getEntryTitle(position));

            return convertView;
		}

		public class ViewHolder {
			public FMSTextView textView;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Arrays.binarySearch needs sections in ascending order, which process gives by
			// sorting titles first. A letter that is not in sections gives a negative result, and
			// an empty title gives 0.
			String title=getEntryTitle(filtered.get(position) );
			
			int retval=0;
			if(title.length()>0)
				retval=Arrays.binarySearch(sections, title.substring(0,1).toUpperCase() );
			
			return retval;
		}

		@Override
		public void process()
		{
			// Sorts entry indices by their titles, ignoring case; a null index is treated as entry
			// 0.
			Collections.sort(filtered, new Comparator<Integer>() {

				@Override
				public int compare(Integer lhs, Integer rhs) {

					if(lhs == null)
						lhs = 0;

					if(rhs == null)
						rhs = 0;

					return getEntryTitle(lhs).compareToIgnoreCase(getEntryTitle(rhs)) ;
				}
			});
			
			
			// positions maps each first letter to its first row. For example, sorted "apple",
			// "Avocado", "banana" give A→0 and B→2, with sections ["A","B"].
			positions = new HashMap<String, Integer>(30);
			
			ArrayList<String> section = new ArrayList<String>(30);
			
			// first upper-case letter of each title starts a section
			for(int i = 0; i < filtered.size() ; ++i)
			{
				String ent = getEntryTitle(filtered.get(i));
				if(ent.length()>0)
				{
					ent=ent.substring(0,1).toUpperCase();
					
					if(positions.get( ent )==null)
					{
						positions.put(ent, i);
						section.add(ent);
					}
				}
			}
			
			sections = new String[section.size()];
			for(int i = 0; i < section.size(); ++i)
				sections[i] = section.get(i);

		}
	}

	/**
	 * NFD splits a letter such as "é" into "e" plus a combining mark, and the regex removes the
	 * mark, so "Café" becomes "Cafe".
	 */
	public static String stripAccents(String s) {
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
		return s;
	}

    @Override
    public void onConfigurationChanged( Configuration newConfig ){

        super.onConfigurationChanged(newConfig);

        // On a change to landscape, focus returns to the list.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            listView.requestFocus();
        }

    }


}
