/*
 * Shows the entries of one index of a module as a list that the user can filter by typing, with
 * first-letter sections for fast scrolling, and opens the document behind a tapped entry.
 * newInstance builds the module and index from a navigation entry. onCreateView reuses or inflates
 * the view and then runs initUI, which wires the search box, toolbar buttons and adapter and ends
 * by calling selectIndex. selectIndex stores the index id in the navigation state, creates the
 * Index and passes handlerSetAdapter to its getContent; that handler resets the adapter filter to
 * empty and hides the progress dialog. The adapter keeps the index positions of the visible rows
 * and reports each position as the row's item id, which the click listener uses to look up the
 * entry.
 */
package pelsaTra.vReader.fragments;

import android.app.AlertDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.Index;
import pelsaTra.iface.vReader.IndexEntry;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;
import pelsaTra.iface.vReader.VR2IndexDocument;
import pelsaTra.vReader.Activities.vReaderActivity;

public class ModuleFragment extends BaseFragment
{
    /**
     * Assigned only when the view is first inflated and kept for later onCreateView calls.
     */
    protected vReaderActivity activity;
    protected ListView listView;

    /**
     * The index being shown; selectIndex replaces it, and the list helpers and the item click
     * listener read it.
     */
    private Index index;

    private pelsaTra.iface.vReader.Module module;

    /**
     * Inflated once and kept for the fragment's lifetime, so the same view is returned on every
     * onCreateView.
     */
    private View mInflateView;

    private FMSClearableEditText searchBox;

    /**
     * Pre-checked row of the index chooser dialog; -1 means no row is checked.
     */
    private int selected = -1;

    /**
     * Navigation entry this fragment was built from; selectIndex writes the chosen index id back
     * into it, so the choice stays with the entry.
     */
    protected ModuleNavigationEntry m_state;

    /**
     * The index built here is only a starting value, because initUI calls selectIndex, which
     * builds it again.
     */
    public static ModuleFragment newInstance(ModuleNavigationEntry state, pelsaTra_2 comp) {
        ModuleFragment f = (ModuleFragment)newInstance(ModuleFragment.class,comp);
        
        f.m_state = state;
        f.module = new pelsaTra.iface.vReader.Module(state.module_id_,comp);
        f.index = new Index(state.current_index_, comp);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cached view that still has a parent is detached so it can be returned again; otherwise
        // this is the first creation and the view is inflated. initUI runs in both cases, so
        // listeners and the adapter are rebuilt each time.
        if (mInflateView != null && mInflateView.getParent() != null)
        {
            ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
        } else {
            activity = (vReaderActivity) getActivity();
            mInflateView = LayoutInflater.from(activity).inflate( R.layout.vreader_module_fragment, null, false);
        }
        initUI();

        return mInflateView;
    }

    public pelsaTra.iface.vReader.Module module() {
        return module;
    }

    /**
     * Passed to Index.getContent in selectIndex. Setting an empty filter lists every entry of the
     * index and rebuilds its sections, then the progress dialog opened in selectIndex is closed.
     */
    private Handler handlerSetAdapter = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            ((EfficientAdapter)listView.getAdapter()).setFilter("");
            activity.hideProgressDialog();
        }
    };

    private void initUI()
    {
        listView = (ListView)mInflateView.findViewById(R.id.ListView01_Module);
        searchBox = (FMSClearableEditText)mInflateView.findViewById(R.id.EditText01_Module);

        initTopAndBottomButtons();

        // If setModule reports failure, the fragment leaves through the activity's back handling
        // and skips the rest of the setup.
        if(!setModule(module.moduleId()))
        {
            activity.onBackPressed();
            return;
        }
        
        // The component placeholder replaces the layout's hint only when it is not empty.
        if(component.getSearchBarPlaceholder().length() > 0)
        {
          searchBox.setHint(component.getSearchBarPlaceholder(), false);
          
        }

        if(component.hideFilterBox())
        {
            ((RelativeLayout)mInflateView.findViewById(R.id.searchLayout_RelativeLayout_SearchContentText)).setVisibility(View.GONE);
        }

        searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The right-hand clear button shows the full list again.
        searchBox.setListenerRight(() -> ((EfficientAdapter) listView.getAdapter()).setFilter(""));

        searchBox.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s)
            {
                // Drop input that consists only of whitespace
                if(s.toString().trim().length() == 0)
                    s.clear();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                startSearch(s, before);
            }

            // Collapses each run of spaces in the trimmed query to one space, so "ab   c" is
            // filtered as "ab c". An all-whitespace entry is cleared by afterTextChanged, and that
            // clear comes back here with before > 0, which resets the list.
            private void startSearch(CharSequence s, int before)
            {
                int i;
                String trim = s.toString().trim();
                int trimLength = trim.length();
                if(trimLength > 0) {
                    String exclusive = "";
                    // Exclusive of duplicate spaces
                    for(i = 0; i < trim.length(); i++){
                        char c = trim.charAt(i);
                        // A space is dropped only when the last kept character is also a space.
                        if((exclusive.length() > 0) && (exclusive.charAt(exclusive.length()-1) == ' ') && (c == ' ')){ ;
                        } else {
                            exclusive = exclusive + c;
                        }
                    }
                    Log.i(FMSApplication.APP_LOG_TAG,"ModuleFragment: old: "+trim+"; new: "+exclusive);
                    ((EfficientAdapter)listView.getAdapter()).setFilter(exclusive);
                } else {
                    if(before > 0) //When the current length is 0, only do setFilter when characters were removed
                        ((EfficientAdapter)listView.getAdapter()).setFilter("");
                }

            }
        });
        // Enter hides the keyboard; returning false leaves the default editor action handling in
        // place.
        searchBox.setOnEditorActionListener((v, actionId, event) ->{
            if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            return false;});

        searchBox.setOnTouchListener((v, event) -> false);

        ModuleList l = new ModuleList(component);
        Log.v(FMSApplication.APP_LOG_TAG, "ModuleList size = " + l.size());
        
        // With a single module the activity's index button is hidden, otherwise it is shown.
        if (l.size() == 1)
        {
            activity.hideButton(activity.indexButton());
         }
        else
      	{
            activity.showButton(activity.indexButton());
        }
        
        // Touching the list hides the keyboard; returning false lets scrolling and clicks go on as
        // usual.
        listView.setOnTouchListener((v, event) -> {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return false;});

        // The adapter starts with no rows; they appear when the loaded index resets the filter
        // through handlerSetAdapter.
        EfficientAdapter e = new EfficientAdapter(l);

        

        listView.setFastScrollEnabled(true);

        listView.setAdapter(e);

        listView.requestFocus();

        // Restores the index saved in the navigation entry; without one it uses the id at position
        // 0 of the module list.
        if(m_state != null) {
            selectIndex( m_state.current_index_);
        } else {
            selectIndex( l.moduleIdForIndex(0));
        }
    }

    @Override
    public void initTopAndBottomButtons() {
        super.initTopAndBottomButtons();
        activity.setupToolbarForModuleFragment();

        // With a single index in the module, the indexes button is hidden.
        int indexCount = module.indexCount();
        selected = module.moduleId()-1;

        ImageView indexesButton = activity.indexesButton();
        if(indexesButton != null) {
            if (indexCount == 1) {
                activity.hideButton(indexesButton);
            } else {
                activity.showButton(indexesButton);
            }
        }

        activity.setLeftFrameTitle(getFragmentTitle());
    }


    /**
     * Replaces the module, records an "opened a module" telemetry entry with the book creator id
     * and module id, sets up the indexes button and installs the list click handler. Every path in
     * this method returns true.
     */
    protected boolean setModule(int moduleId)
    {
        module = new pelsaTra.iface.vReader.Module(moduleId, component);

        LinkedHashMap<String, String> telemetry = new LinkedHashMap<String, String>();
        telemetry.put("bookCreatorId", String.valueOf(component.getBookCreatorID()));
        telemetry.put("moduleId", String.valueOf(moduleId));

        component.addComponentTelemetryEntry("opened a module", telemetry);

        int indexCount = module.indexCount();
        selected = module.moduleId()-1;

        ImageView indexesButton = activity.indexesButton();
        if(indexesButton != null) {
            if (indexCount == 1)
            {
                activity.hideButton(indexesButton);
            }
            else
            {
                activity.showButton(indexesButton);
                // This button changes the index list
                indexesButton.setOnClickListener(view -> {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.vreader_select_Index);
                    // Builds the titles of all indexes of the module and sets selected to the
                    // position of the current index, so the dialog opens with it checked; if none
                    // matches, the earlier value is kept.
                    String[] candidates = new String[module.indexCount()];
                    for(int i = 0; i < candidates.length; i++)
                    {
                        Index ind = new Index(module.indexIdForIndex(i), component);
                        candidates[i] = new String(ind.title());
                        if(ind.equals(index))
                            selected = i;
                    }
                    builder.setSingleChoiceItems(candidates, selected, (dialog, which) -> {
                        // When the user selects a button
                        selectIndex(module.indexIdForIndex(which));
                        selected = module.indexIdForIndex(which) - 1;
                        dialog.dismiss();
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
        }

        // id is the entry's position in the index (from getItemId), not the row number, so a click
        // still reaches the right entry while a filter is active. If the filter leaves entries 4
        // and 9, tapping the second row gives id 9.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            IndexEntry entry = index.entryForIndex((int)id);
            if(entry!=null) {
                int targetCount = entry.targetCount();
                // More than one target opens a chooser dialog, a single target is launched at
                // once, and an entry with no targets is only logged.
                if (targetCount > 1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.vreader_choose_Document);
                    String[] choices = new String[targetCount];
                    for (int i = 0; i < choices.length; i++) {
                        DocumentId doc = entry.targetAtIndex(i);
                        switch (doc.GetType()) {
                            case dtImageDocument:
                                choices[i] = new VR2ImageDocument(doc).title();
                            case dtIndexDocument:
                                choices[i] = new VR2IndexDocument(doc).title();
                            case dtCalculatorDocument:
                                choices[i] = new VR2CalculatorDocument(doc).title();
                                break;
                            default:
                                break;
                        }

                        // The label is set from the document's own title, with its category in
                        // parentheses when it has one, such as "Title (Category)".
                        VR2Document d = new VR2Document(doc);
                        if (d.categoryName() == null || d.categoryName().length() == 0) {
                            choices[i] = new VR2Document(doc).title();
                        } else {
                            choices[i] = new VR2Document(doc).title() + " (" + d.categoryName() + ")";
                        }
                    }
                    // When the user selects a button
                    builder.setItems(choices, (dialog, which) -> {
                        dialog.dismiss();
                        DocumentId result = entry.targetAtIndex(which);
                        component.launchDocumentWithId(result, "");
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else if (targetCount == 1)
                {
                    DocumentId result = entry.targetAtIndex(0);
                    component.launchDocumentWithId(result, "");
                }
                else
                {
                    Log.d("ModuleFragment.onItemClickListener", "component:" + component.component.identifier() + " module:" + module.moduleId() + " index:" + index.title() + " position:" + position + " id:" + id);
                }
            }
        });

        return true;
    }

    protected void setTitle()
    {
        activity.setLeftFrameTitle(index.title());
        setFragmentTitle(index.title());
    }

    /**
     * The progress dialog is shown before loading so handlerSetAdapter can close it. The title is
     * updated at once, even though the list fills only when the content message arrives.
     */
    protected void selectIndex(int indexId)
    {
        activity.showProgressDialog();
        if(m_state != null)
            m_state.current_index_ = indexId;

        index = new Index(indexId, component);
        index.getContent(handlerSetAdapter);

        setTitle();
    }
    
    protected int getListSize() {
      // Returns 0 until an index exists, so the adapter loops run zero times.
      return index != null ? index.size() : 0;
    }
    
    protected String getEntryTitle(int position) {
      return index.entryForIndex(position).title();
    }
    
    protected String getEntryFlattenedTitle(int position) {
        return index.entryForIndex(position).getFlattenedTitle();
    }

    /**
     * NFD splits each accented letter into a base letter plus combining marks, and the marks are
     * then removed, so "é" becomes "e".
     */
    static public String stripAccents(String s) 
    {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }
    
    /**
     * filtered holds the index positions of the visible rows, in display order.
     */
    private class EfficientAdapter extends SectionBaseAdapter
    {
    	private LayoutInflater mInflater;
        
        private ModuleList ml;
        private List<Integer> filtered;

        public EfficientAdapter(ModuleList l)
        {
        	mInflater = LayoutInflater.from(activity);
        	ml = l;
        	filtered = new ArrayList<Integer>();
        }
        
        public class ViewHolder
        {
            public FMSTextView textView;
        }
        
        public void setFilter(String s)
        {
            String filter = stripAccents(s).toLowerCase();
            int     fsize = filter.length();
            // The filter is lower-cased and stripped of accents, and the row list is rebuilt from
            // scratch on every call.
            filtered = new ArrayList<Integer>(getListSize());
            
            // Setting the adapter again returns the list to its unfiltered state. process then
            // sorts the rows and rebuilds the sections.
            if(fsize == 0)
            { // Empty filter: list every entry and rebuild the sections.
            	listView.setFastScrollEnabled(true);
                listView.setAdapter(this);
                for(int i = 0; i < getListSize(); i++)
                {
                    filtered.add(i);
                }
                process();
            }
            else
            // Filter text
            {
                // Sections are rebuilt only for the full list, so fast scroll is switched off
                // while a filter is active.
                listView.setFastScrollEnabled(false);
                if ( component.isVReaderSearchOld())
                {
                  // Old mode matches anywhere in the accent-stripped, lower-cased title: the
                  // filter "cafe" matches "Décaféiné", which normalizes to "decafeine".
                  for( int i = 0; i < getListSize(); ++i )
                  {
                    String t = getEntryTitle(i);
                    if( fsize <= t.length() &&
                        stripAccents(t).toLowerCase().contains( filter ) )
                      filtered.add(i);
                  }
                }
                else
                {
                  // New mode matches only prefixes. A stored flattened title is checked with
                  // startsWith exactly as stored. With no flattened title, the first fsize
                  // characters of the raw title are compared ignoring case but not accents, so the
                  // filter "ebola" does not match "Ébola".
                  for(int i = 0; i < getListSize(); i++)
                  {
                    String t = getEntryFlattenedTitle(i);
                    if ((t == null) || t.isEmpty()) { //Replace with original (but not normalized) title
                      t = getEntryTitle(i);
                      if(fsize <= t.length() &&
                        filter.equalsIgnoreCase(t.substring( 0, fsize )))
                        filtered.add(i);
                    } else {
                      if(t.startsWith(filter))
                        filtered.add(i);
                    }
                  }
                }
            }
            // Rows are redrawn from the new filtered list.
            notifyDataSetChanged();
        }

		@Override
		public int getCount() 
		{
            return filtered.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		/**
		 * Returns the index position of the row, which the item click listener relies on.
		 */
		@Override
		public long getItemId(int position) 
		{
            if(filtered != null) {
          					return filtered.get(position);
                            } else {
                                return position;
                            }
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
            ViewHolder holder;
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.vreader_moduleactivity_listview, null);
                holder = new ViewHolder();
                holder.textView = (FMSTextView) convertView.findViewById(R.id.TextView01);
                holder.textView.setTextColor(Color.BLACK);
                convertView.setTag(holder);
            } 
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row text comes from the index entry at the stored position, not from the row number.
            if(filtered != null)
        		holder.textView.setText(getEntryTitle(filtered.get(position)));
            else
    			holder.textView.setText(getEntryTitle(position));
            return convertView;
		}

    /**
     * Looks up the title's upper-cased first letter in sections; an empty title maps to section 0,
     * and a letter not in sections gives -1.
     */
    @Override
    public int getSectionForPosition(int position) {
      String title = getEntryTitle(filtered.get(position));
      return (title.length() > 0) ? Arrays.asList(sections).indexOf(title.substring(0, 1).toUpperCase()) : 0;
    }

    /**
     * Unless the module list has its own sort order, rows are sorted by title ignoring case;
     * otherwise index order is kept. Each distinct upper-cased first letter then becomes a section
     * that points to its first row. For example, "apple", "Avocado", "Banana" give sections A and
     * B, with A at row 0 and B at row 2. Empty titles get no section.
     */
    @Override
    public void process() {
      if(!ml.supportsSortOrderField)
      {
        Collections.sort(filtered, (arg0, arg1) -> {
          // A null position is compared as position 0.
          arg0 = arg0 == null ? 0 : arg0;
          arg1 = arg1 == null ? 0 : arg1;
          return getEntryTitle(arg0).compareToIgnoreCase(getEntryTitle(arg1));
        });
      }
      
      // positions maps each section letter to the row where that section starts.
      positions = new HashMap<String, Integer>(30);
      ArrayList<String> sectionsArr = new ArrayList<String>(30);
      
      for(int i = 0; i < filtered.size(); i++)
      {
          String title = getEntryTitle(filtered.get(i));
          if(title.length() > 0) 
          {
              String title_holder = title.substring(0, 1).toUpperCase();
              if(positions.get(title_holder) == null)
              {
                  positions.put(title_holder, new Integer(i));
                  sectionsArr.add(title_holder);
              }
          }
      }

      sections = new String[sectionsArr.size()];
      for(int i = 0; i < sectionsArr.size(); i++)
          sections[i] = sectionsArr.get(i);
    }
		
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration config) {	
	    super.onConfigurationChanged(config);	    
	    
	    // In landscape the list is given focus again.
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	listView.requestFocus();
	    	
	    }
	}
}
