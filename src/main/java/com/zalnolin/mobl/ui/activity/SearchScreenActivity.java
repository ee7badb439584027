/*
 * Activity for a search screen: a text field, an optional category filter bar, an optional
 * quick-search panel and a list of results held by the shared SearchManager. Typed text is
 * trimmed, space-collapsed and accent-stripped before startSearchTask is called. SearchManager
 * reports back through onSearchStart and onSearchFinished, which hop to the UI thread and fill
 * ComponentsSearchAdapter. The listener is attached in onResume and detached in onStop, and a
 * search that finishes while detached is replayed on resume. The filter bar marks its selected
 * button by disabling it, and applyFilter rebuilds the list from the manager's results for that
 * category.
 */
package com.zalnolin.mobl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentCategory;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentLaunchMethodSearchResult;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Registers itself as the SearchManager listener only while started, so callbacks never touch the
 * views of a stopped screen.
 */
@SuppressLint("DefaultLocale")
@SuppressWarnings("deprecation")
public class SearchScreenActivity extends BaseActionBarActivity implements
        SearchManager.OnSearchInComponentListner {
    
    /**
     * Bundle key for the current field text; onCreate reads it back to restart the search after
     * the activity is recreated.
     */
    private static String SEARCH_TERM_KEY = "SEARCH_TERM_KEY";
    
    private FMSClearableEditText editTextSearch = null;
    
    private ListView listView;
    
    private FMSActivityIndicator activityIndicator = null;
    
    /**
     * Kept so the anonymous Runnable in onSearchStart can pass the activity as a Context, since
     * plain this there would be the Runnable.
     */
    private Activity currActivity = this;
    
    private SearchManager searchManager;
    
    /**
     * Starts as SearchTypeAll. The quick-search text watcher switches it to SearchTypeQuick, and
     * explicit search actions switch it back. It decides whether the keyboard is hidden and which
     * progress indicator is shown.
     */
    private MOBLSearchTerm.SearchType searchType = MOBLSearchTerm.SearchType.SearchTypeAll;
    
    private LinearLayout searchFilterContainer;
    
    private Button buttonClose;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View contentView = layoutInflater.inflate(R.layout.lancher_search_screen_layout, null);
        searchManager = SearchManager.getInstance();
        
        // The root is made focusable in touch mode before it asks for focus, so it can take focus
        // when set as the content view.
        contentView.setFocusableInTouchMode(true);
        setContentView(contentView);
        contentView.requestFocus();
        
        // The action bar is hidden; the layout supplies its own close button.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
        
        // Search is triggered by a search URL
        Bundle extras = getIntent().getExtras();
        // A launching intent may carry a URI string whose first path segment is used as the search
        // term; a URI with no path segments starts nothing.
        if (extras != null && extras.containsKey("dataString")) {
            Uri uri = Uri.parse(extras.getString("dataString"));
            if (uri.getPathSegments().size() > 0) {
                String term = uri.getPathSegments().get(0);
                restoreSearchManagerState(term);
            }
        }
        
        // The saved term is restored after the URI term, so when both exist the saved one starts
        // the later search.
        if (savedInstanceState != null) {
            restoreSearchManagerState(savedInstanceState.getString(SEARCH_TERM_KEY));
        }
        
        // Must be read before initSearchEditText, initQuickSearchDataContainer and
        // displaySearchResult, because all three branch on it.
        hasQuickSearch = MOBL.config().booleanForKey("search/HasQuickSearch", false);
        
        listView = (ListView) findViewById(R.id.list);
        
        listView.setFastScrollEnabled(true);
        // Hides the keyboard first, then launches the component behind the tapped result; adapter
        // items are MOBLSearchResult objects.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
                MOBLSearchResult searchResult = (MOBLSearchResult) listView.getAdapter().getItem(
                    position);
                openSearchResult(searchResult);
            }
        });
        
        initSearchFilterContainer();
        
        // initSearchEditText must run before initQuickSearchDataContainer, which reads the field's
        // text to decide the panel's visibility.
        initSearchEditText();
        
        initQuickSearchDataContainer();
        
        initProgressDialog();
        
        // Refills the field from a term the manager already holds. When quick search is on, the
        // watcher is already attached, so text of three or more characters also starts a quick
        // search here. Finished results are shown at once; a running search is shown by
        // initProgressDialog and arrives through onSearchFinished.
        if (searchManager.searchTerm() != null) {
            editTextSearch.setText(searchManager.searchTerm().searchString());
            
            if (searchManager.getSearchingState() == SearchManager.SearchingState.SearchCompleate) {
                displaySearchResult();
            }
        }
        buttonClose = (Button) findViewById(R.id.buttonClose);
        // Stops any running search, then defers to the hosting parent's back handling when the
        // screen is embedded, or finishes otherwise.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SearchManager.getInstance().stopSearchTask();
                if (getParent() != null) {
                    getParent().onBackPressed();
                } else {
                    finish();
                }
                
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only non-empty text is saved. With an empty field the key is absent, getString yields
        // null, and restoreSearchManagerState does nothing.
        if (editTextSearch.getText().length() != 0) {
            savedInstanceState.putString(SEARCH_TERM_KEY, editTextSearch.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
        
    }
    
    /**
     * Clears the previous results before starting, so stale items are not mixed into the new
     * search. It uses the current searchType and searchStrategy, whose field initializers have
     * already run when onCreate calls this.
     */
    private void restoreSearchManagerState(String term) {
        if (term == null) {
            return;
        }
        searchManager.setSearchResultItems(new ArrayList<MOBLSearchResult>());
        searchManager.startSearchTask(new MOBLSearchTerm(prepareSearchTerm(term), searchType,
                searchStrategy));
    }
    
    /**
     * Set in onStop when a search is still running. While stopped, the listener is detached and no
     * onSearchFinished can arrive, so onResume delivers it by hand once the manager reports
     * completion.
     */
    private boolean searchFinishPending = false;
    
    @Override
    protected void onResume() {
        super.onResume();
        if (searchManager != null) {
            searchManager.setOnSearchInComponentListner(this);
            // A search that completed while the screen was stopped is shown now.
            if (searchFinishPending
                    && searchManager.getSearchingState() == SearchManager.SearchingState.SearchCompleate) {
                searchFinishPending = false;
                onSearchFinished(searchManager.getSearchResultItems());
            }
        }
    }
    
    @Override
    protected void onStop() {
        
        if (searchManager != null) {
            // Recomputed on every stop, so the flag never carries over from an earlier stop. If
            // the search is still running at resume, the reattached listener receives the finish
            // normally.
            searchFinishPending = searchManager.getSearchingState() == SearchManager.SearchingState.Searching;
            searchManager.setOnSearchInComponentListner(null);
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.i(FMSApplication.APP_LOG_TAG, "SearchActivity: on destroy");
        hideVirtualKayBord(editTextSearch);
        // The shared SearchManager is torn down together with this screen, after the keyboard is
        // dismissed.
        SearchManager.destroy();
        
        if (activityIndicator != null) {
            activityIndicator.hide();
            activityIndicator = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Focus goes to the decor view first and then to the search field, which also asks for the
        // soft keyboard.
        getWindow().peekDecorView().setFocusableInTouchMode(true);
        getWindow().peekDecorView().requestFocus();
        
        requestFocusForEditText();
    }
    
    /**
     * Returns silently when the field has not been bound yet. Otherwise it focuses the field and
     * requests the keyboard with SHOW_IMPLICIT.
     */
    public void requestFocusForEditText() {
        if (editTextSearch == null) {
            return;
        }
        editTextSearch.setFocusableInTouchMode(true);
        editTextSearch.setFocusable(true);
        editTextSearch.requestFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public void hideVirtualKayBord(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    @Override
    public void onBackPressed() {
        // When hosted inside a parent activity, the parent handles back so that the whole
        // container responds, not just this child.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Hands the result's component to the target's component loader, wrapped in a search-result
     * launch method, with this activity as the launching context.
     */
    public void openSearchResult(MOBLSearchResult searchResult) {
        MOBLComponent component = searchResult.component();
        BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component,
                new MOBLComponentLaunchMethodSearchResult(searchResult), this);
    }
    
    /**
     * Empty text after preparation (e.g. only spaces) gets the shake animation and starts nothing.
     * Quick searches keep the keyboard open so typing can continue; full searches hide it. Results
     * are cleared before the task starts.
     */
    public void searchOnClick() {
        String searchString = prepareSearchTerm(editTextSearch.getText().toString());
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.lancher_shake);
        if (searchString.length() == 0) {
            editTextSearch.setAnimation(shake);
        } else {
            if (searchType != MOBLSearchTerm.SearchType.SearchTypeQuick) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
            }
            searchManager.setSearchResultItems(new ArrayList<MOBLSearchResult>());
            searchManager.startSearchTask(new MOBLSearchTerm(searchString, searchType,
                    searchStrategy));
        }
    }
    
    /**
     * Example: "  café   menu " is trimmed and collapsed to "café menu", then accent-stripped to
     * "cafe menu".
     */
    private String prepareSearchTerm(String cvalue) {
        String value = trimString(cvalue);
        value = stripAccents(value);
        return value;
    }
    
    private boolean hasQuickSearch = false;
    
    private LinearLayout quickSearchDataContainer;
    
    private TextView quickSearchTextLabel;
    
    private TextView quickSearchSearchForTextLabel;
    
    private LinearLayout quickSearchSearchForContainer;
    
    private ProgressBar quickSearchSpinner;
    
    /**
     * Quick mode shows the "search for" row and the "go to" label; a full search hides the row and
     * relabels the panel as search results.
     */
    private void setQuickSearchContainerState() {
        if (searchType == MOBLSearchTerm.SearchType.SearchTypeQuick) {
            quickSearchSearchForContainer.setVisibility(View.VISIBLE);
            quickSearchSearchForTextLabel.setVisibility(View.VISIBLE);
            quickSearchTextLabel.setText(R.string.search_screen_go_to);
            
        } else {
            quickSearchTextLabel.setText(R.string.search_screen_search_result);
            quickSearchSearchForContainer.setVisibility(View.GONE);
            quickSearchSearchForTextLabel.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Null gives "". After the ends are trimmed, runs of the space character collapse to one; tabs
     * and other whitespace are kept. Trace for "a␠␠b": 'a' is appended, the first space is
     * appended, the second space is skipped because the last char is a space, then 'b' gives "a
     * b".
     */
    public String trimString(String string) {
        if (string == null)
            return "";
        string = string.trim();
        String result = "";
        if (string.length() > 0) {
            char lastChar;
            char currentChar;
            for (int i = 0; i < string.length(); i++) {
                currentChar = string.charAt(i);
                if (result.length() > 0) {
                    lastChar = result.charAt(result.length() - 1);
                    if (lastChar == ' ' && currentChar == ' ') {
                        continue;
                    } else {
                        result = result + currentChar;
                    }
                } else {
                    result = result + currentChar;
                }
            }
        }
        return result;
    }
    
    /**
     * NFD splits a letter like "é" into "e" plus a combining acute mark, and the regex drops every
     * character in the combining diacritical marks block, leaving "e".
     */
    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }
    
    @Override
    public void onSearchStart() {
        // Runs on the UI thread. Quick searches, or a missing indicator, use the small inline
        // spinner instead of the full indicator. A fresh empty adapter replaces the old one, so
        // earlier results vanish before new ones are appended.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (activityIndicator != null && searchType != MOBLSearchTerm.SearchType.SearchTypeQuick) {
                    activityIndicator.show();
                } else {
                    quickSearchSpinner.setVisibility(View.VISIBLE);
                }
                listView.setAdapter(new ComponentsSearchAdapter(currActivity,
                        android.R.layout.simple_list_item_1));
                // This line enables fast scroll
                listView.setFastScrollEnabled(true);
            }
        });
    }
    
    @Override
    public void onSearchFinished(List<MOBLSearchResult> resultList) {
        // The resultList argument is not used; displaySearchResult reads the results from the
        // manager instead. Both progress indicators are hidden afterwards.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                displaySearchResult();
                if (activityIndicator != null) {
                    activityIndicator.hide();
                }
                quickSearchSpinner.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Copies the manager's results and sorts them by MOBLSearchResult's natural order. It appends
     * them to the current adapter, creating one if onSearchStart never ran (e.g. from onCreate). A
     * toast is shown when the copy is empty. applyFilter then narrows the list to the selected
     * category.
     */
    private void displaySearchResult() {
        if (hasQuickSearch) {
            setQuickSearchContainerState();
        }
        if (searchManager.getSearchResultItems() != null) {
            List<MOBLSearchResult> groupedResult = new ArrayList<MOBLSearchResult>(
                    searchManager.getSearchResultItems());
            Collections.sort(groupedResult);
            if (listView.getAdapter() == null) {
                listView.setAdapter(new ComponentsSearchAdapter(SearchScreenActivity.this,
                        android.R.layout.simple_list_item_1));
            }
            if (!groupedResult.isEmpty()) {
                ((ComponentsSearchAdapter) listView.getAdapter()).addAll(groupedResult);
            } else {
                Toast.makeText(SearchScreenActivity.this, getString(R.string.search_no_matches),
                        Toast.LENGTH_SHORT).show();
            }
            applyFilter();
        }
    }
    
    /**
     * Splits results into those whose locale-lowercased text starts with the lowercased search
     * term and all others, and returns the first group before the second. Example: term "pri" puts
     * "Printer" before "Sprint". Order within each group is input order, since no sort is applied
     * here. Each LinkedHashSet drops duplicate results.
     */
    private List<MOBLSearchResult> groupRecordsByNameAndSortedByScoreDescending(
            List<MOBLSearchResult> searchResultItems) {
        HashMap<String, LinkedHashSet<MOBLSearchResult>> getNamesOfPerfectResult = new HashMap<String, LinkedHashSet<MOBLSearchResult>>();
        LinkedHashSet<MOBLSearchResult> ms;
        String searchObject;
        String searchTerm = searchManager.searchTerm().searchString().toLowerCase(
                BaseTargetFactory.getInstance().localeManager.getLocale());
        
        for (MOBLSearchResult item : searchResultItems) {
            searchObject = item.text().toLowerCase(
                    BaseTargetFactory.getInstance().localeManager.getLocale());
            if (searchObject.startsWith(searchTerm)) {
                ms = getNamesOfPerfectResult.get("first");
                if (ms == null) {
                    ms = new LinkedHashSet<MOBLSearchResult>();
                    getNamesOfPerfectResult.put("first", ms);
                }
                ms.add(item);
            } else {
                ms = getNamesOfPerfectResult.get("second");
                if (ms == null) {
                    ms = new LinkedHashSet<MOBLSearchResult>();
                    getNamesOfPerfectResult.put("second", ms);
                }
                ms.add(item);
            }
        }
        
        ArrayList<MOBLSearchResult> items = new ArrayList<MOBLSearchResult>();
        
        if (getNamesOfPerfectResult.containsKey("first")) {
            items.addAll(getNamesOfPerfectResult.get("first"));
        }
        
        if (getNamesOfPerfectResult.containsKey("second")) {
            items.addAll(getNamesOfPerfectResult.get("second"));
        }
        
        return items;
    }
    
    private void initQuickSearchDataContainer() {
        quickSearchDataContainer = (LinearLayout) findViewById(R.id.quickSearchDataContainer);
        quickSearchTextLabel = (TextView) findViewById(R.id.quickSearchTextLabel);
        quickSearchSearchForTextLabel = (TextView) findViewById(R.id.quickSearchSearchForTextLabel);
        quickSearchSearchForContainer = (LinearLayout) findViewById(R.id.quickSearchSearchForContainer);
        quickSearchSpinner = (ProgressBar) findViewById(R.id.quickSearchSpinner);
        // The panel stays hidden until quick search is enabled and the field holds text.
        if (!hasQuickSearch || editTextSearch.getText().toString().length() == 0) {
            quickSearchDataContainer.setVisibility(View.GONE);
        } else {
            quickSearchDataContainer.setVisibility(View.VISIBLE);
        }
    }
    
    private void initSearchEditText() {
        editTextSearch = (FMSClearableEditText) findViewById(R.id.EditTextClerableSearch);
        // The left icon and the keyboard's search action both run a full search. The right icon
        // only stops the running task.
        editTextSearch.setListenerLeft(new View.OnClickListener() {
            public void onClick(View v) {
                searchType = MOBLSearchTerm.SearchType.SearchTypeAll;
                searchOnClick();
            }
        });
        editTextSearch.setListenerRight(() -> SearchManager.getInstance().stopSearchTask());
        editTextSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.v(FMSApplication.APP_LOG_TAG, "OnEditorAction: action" + actionId);
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideVirtualKayBord(v);
                    searchType = MOBLSearchTerm.SearchType.SearchTypeAll;
                    searchOnClick();
                }
                // Returning false lets the default editor-action handling continue after the
                // search starts.
                return false;
            }
        });
        if (hasQuickSearch) {
            // Every change that leaves three or more characters stops the running search and
            // starts a new quick one. Typing "prin" therefore searches at "pri" and again at
            // "prin".
            editTextSearch.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() >= 3) {
                        SearchManager.getInstance().stopSearchTask();
                        searchType = MOBLSearchTerm.SearchType.SearchTypeQuick;
                        updateSearchForList();
                        searchOnClick();
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Whitespace-only text is cleared, so the field never holds just spaces.
                    if (s.toString().trim().length() == 0) {
                        s.clear();
                    }
                }
            });
        }
    }
    
    /**
     * Rebuilds the single "search for <term>" row from the prepared field text; tapping the row
     * runs a full search for the same text. An empty term hides the row, but the row is still
     * inflated.
     */
    private void updateSearchForList() {
        String searchTerm = prepareSearchTerm(editTextSearch.getText().toString());
        if (searchTerm.length() != 0) {
            quickSearchDataContainer.setVisibility(View.VISIBLE);
            quickSearchTextLabel.setVisibility(View.VISIBLE);
            quickSearchSearchForContainer.setVisibility(View.VISIBLE);
            quickSearchSearchForTextLabel.setVisibility(View.VISIBLE);
        } else {
            quickSearchSearchForContainer.setVisibility(View.GONE);
            quickSearchSearchForTextLabel.setVisibility(View.GONE);
        }
        
        quickSearchSearchForContainer.removeAllViews();
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchForItemView = vi.inflate(R.layout.lancher_search_search_for_item, null);
        TextView searchTermTextView = (TextView) searchForItemView.findViewById(R.id.tv_term);
        searchTermTextView.setText(searchTerm);
        searchForItemView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                searchType = MOBLSearchTerm.SearchType.SearchTypeAll;
                searchOnClick();
            }
        });
        quickSearchSearchForContainer.addView(searchForItemView);
        
    }
    
    /**
     * Only its initial value is used; no code here assigns it again.
     */
    private MOBLSearchTerm.SearchStrategy searchStrategy = MOBLSearchTerm.SearchStrategy.SearchStrategyDefault;
    
    /**
     * Shown at once when the manager already reports a running search, e.g. one started earlier in
     * onCreate.
     */
    private void initProgressDialog() {
        activityIndicator = new FMSActivityIndicator(this, null, null);
        if (searchManager.getSearchingState() == SearchManager.SearchingState.Searching) {
            activityIndicator.show();
        }
    }
    
    private void initSearchFilterContainer() {
        searchFilterContainer = (LinearLayout) findViewById(R.id.searchFilterContainer);
        // The bar appears only in the Rainier container mode and when the "search/HasFilterBar"
        // config key is true; otherwise it stays empty and getFilterView finds nothing.
        if (MOBL.moblMode() != MOBL.MOBLMode.MOBLModeRainierContainer
                || (!MOBL.config().booleanForKey("search/HasFilterBar", false)) == true) {
            searchFilterContainer.setVisibility(View.GONE);
            return;
        }
        searchFilterContainer.setVisibility(View.VISIBLE);
        
        ArrayList<MOBLComponentCategory> searchFilterList = MOBLComponentCategory
                .searchFilterCategoriesList();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One shared LayoutParams with weight 1 gives every button an equal share of the width.
        params.weight = 1;
        params.height = (int) getResources().getDimensionPixelSize(R.dimen.searchfilter_height);
        // Add the "All" button to the front
        Button allButton = new Button(this);
        // Segmented look: "All" uses the left-rounded shape when categories follow, and the fully
        // rounded shape when it is alone.
        if (searchFilterList.size() != 0) {
            allButton.setBackgroundResource(R.drawable.rainier_left_rounded_button_selector);
        } else {
            allButton.setBackgroundResource(R.drawable.rainier_single_rounded_button_selector);
        }
        
        allButton.setLayoutParams(params);
        allButton.setText(getResources().getString(R.string.search_screen_all));
        allButton.setAllCaps(false);
        // Starts disabled, which marks it as the selected filter. Its null tag means "no
        // category".
        allButton.setId(R.id.searchFilterContainer + 101);
        allButton.setEnabled(false);
        allButton.setTypeface(Typeface.SANS_SERIF);
        allButton.setTextColor(getResources().getColor(R.color.rainier_button_light_color));
        allButton.setTag(null);
        allButton.setOnClickListener(searchFilterClickListener);
        searchFilterContainer.addView(allButton);
        for (MOBLComponentCategory category : searchFilterList) {
            Button button = new Button(this);
            // The last category gets the right-rounded shape and the others the middle shape.
            // Example: with two categories the buttons are All (left), A (middle), B (right).
            if (searchFilterList.indexOf(category) == searchFilterList.size() - 1) {
                button.setBackgroundResource(R.drawable.rainier_right_rounded_button_selector);
            } else {
                button.setBackgroundResource(R.drawable.rainier_middle_rounded_button_selector);
            }
            
            button.setLayoutParams(params);
            button.setText(category.title());
            button.setAllCaps(false);
            // Button ids are offset from the container id by each category's sort value, or by 101
            // for "All".
            button.setId(R.id.searchFilterContainer + category.searchFilterSort());
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.rainier_button_dark_color));
            button.setTypeface(Typeface.SANS_SERIF);
            button.setTag(category);
            button.setOnClickListener(searchFilterClickListener);
            searchFilterContainer.addView(button);
            
        }
    }
    
    View.OnClickListener searchFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection is updated first, because applyFilter finds the chosen category by looking
            // for the disabled button.
            setSearchFilterButtonsState(v);
            applyFilter();
        }
    };
    
    /**
     * Exactly the clicked child becomes disabled with light text, and all others are re-enabled
     * with dark text. A disabled button cannot be clicked again, so the selected filter cannot be
     * re-sent.
     */
    private void setSearchFilterButtonsState(View clickedView) {
        for (int i = 0; i < searchFilterContainer.getChildCount(); i++) {
            if (searchFilterContainer.getChildAt(i).equals(clickedView)) {
                searchFilterContainer.getChildAt(i).setEnabled(false);
                ((Button) searchFilterContainer.getChildAt(i)).setTextColor(getResources()
                        .getColor(R.color.rainier_button_light_color));
            } else {
                searchFilterContainer.getChildAt(i).setEnabled(true);
                ((Button) searchFilterContainer.getChildAt(i)).setTextColor(getResources()
                        .getColor(R.color.rainier_button_dark_color));
            }
        }
        
    }
    
    // return the selected (disabled) filter view if it exists
    private View getFilterView() {
        // Returns the first disabled child. When the bar was never filled it has no children, so
        // the result is null and no filtering happens.
        for (int i = 0; i < searchFilterContainer.getChildCount(); i++) {
            if (searchFilterContainer.getChildAt(i).isEnabled() == false) {
                return searchFilterContainer.getChildAt(i);
            }
        }
        return null;
    }
    
    /**
     * Does nothing without an adapter or a selected button. "All" sends a null constraint, which
     * lists every result; a category sends its identifier.
     */
    private void applyFilter() {
        if (listView.getAdapter() != null) {
            View v = getFilterView();
            if (v != null) {
                Filter filter = ((ComponentsSearchAdapter) listView.getAdapter()).getFilter();
                MOBLComponentCategory category = (MOBLComponentCategory) v.getTag();
                if (v.getTag() == null) {
                    filter.filter(null);
                } else {
                    filter.filter(category.identifier());
                }
            }
        }
    }
    
    /**
     * Its filter ignores the adapter's own items and rebuilds the list from SearchManager's
     * results each time, so filtering never loses items hidden by an earlier filter.
     */
    private class ComponentsSearchAdapter extends ArrayAdapter<MOBLSearchResult> {
        private LayoutInflater mInflater;
        
        class ViewHolder {
            TextView title;
            
            TextView subtitle;
            
            ImageView icon;
            
            MOBLComponent component;
            
            MOBLSearchResult searchResult;
        }
        
        /**
         * Android runs performFiltering on a background thread and publishResults on the UI
         * thread. Because of that, publishing is what clears and refills the adapter.
         */
        private class SearchResultFilter extends Filter {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                addAll((ArrayList<MOBLSearchResult>) results.values);
            }
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Returns an empty list when the manager has no grouped-by-component map, even if
                // plain result items exist.
                FilterResults filterResults = new FilterResults();
                List<MOBLSearchResult> filtered = new ArrayList<MOBLSearchResult>();
                LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> filterItems = searchManager
                        .getSearchResultGroupedComponent();
                if (filterItems == null) {
                    filterResults.count = 0;
                    filterResults.values = new ArrayList<MOBLSearchResult>();
                    return filterResults;
                }
                List<MOBLSearchResult> list = new ArrayList<MOBLSearchResult>(
                        searchManager.getSearchResultItems());
                Collections.sort(list);
                // A non-empty constraint is lowercased and resolved to a category. Items whose
                // component lists that category are kept, in sorted order. A null or empty
                // constraint returns the whole sorted list.
                if (constraint != null && constraint.length() != 0) {
                    CharSequence value = constraint.toString().toLowerCase();
                    for (int i = 0; i < list.size(); i++) {
                        MOBLSearchResult item = list.get(i);
                        if (item.component().categories()
                                .contains(MOBLComponentCategory.fetchComponentCategoryWithIdentifier(
                                        value.toString())) == true) {
                            filtered.add(item);
                        }
                        
                    }
                    filterResults.count = filtered.size();
                    filterResults.values = filtered;
                } else {
                    filterResults.count = list.size();
                    filterResults.values = list;
                }
                return filterResults;
            }
        }
        
        /**
         * The resource id only satisfies the superclass; rows are inflated by getView below.
         */
        public ComponentsSearchAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        
        /**
         * ArrayAdapter.addAll exists only from API 11, so older systems fall back to adding one
         * item at a time.
         */
        @Override
        public void addAll(Collection<? extends MOBLSearchResult> collection) {
            // use addAll() method if OS version is more or equal 11
            if (Build.VERSION.SDK_INT >= 11) {
                super.addAll(collection);
            } else {
                for (MOBLSearchResult item : collection) {
                    super.add(item);
                }
            }
        }
        
        @Override
        public Filter getFilter() {
            // A new filter is made on each call, so every applyFilter uses a fresh instance.
            return new SearchResultFilter();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag; only a new row is inflated
            // and has its text colours set.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rainier_launcher_search_result, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.title
                        .setTextColor(convertView.getContext().getResources()
                                .getColor(R.color.lancherTextColor));
                holder.subtitle
                        .setTextColor(convertView.getContext().getResources()
                                .getColor(R.color.lancherTextColor));
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            MOBLSearchResult item = getItem(position);
            MOBLComponent component = item.component();
            holder.icon.setVisibility(View.VISIBLE);
            // Asks for the icon best matching a 29-unit size for search results and rounds its
            // corners. The app icon drawable is used when none matches.
            Bitmap icon = component.icon().imageWithBestMatchForSize(29.0F,
                    MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeSearchResult, MOBL.product());
            if (icon != null) {
                holder.icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap(icon));
            } else {
                holder.icon.setImageBitmap(BitmapFactory.decodeResource(convertView.getContext()
                        .getResources(), R.drawable.icon));
            }
            
            // Any run of whitespace, including newlines, becomes a single space so each title
            // reads as one line.
            String title = item.text().replaceAll("\\s+", " ");
            holder.title.setText(title);
            // The subtitle shows the result's category when it has one, and the component name
            // otherwise.
            if (item.category() != null) {
                holder.subtitle.setText(item.category());
            } else {
                holder.subtitle.setText(component.name());
            }
            holder.component = component;
            holder.searchResult = item;
            
            return convertView;
        }
        
    }
    
    /**
     * Per-component completion is not shown; only the overall start and finish drive the list.
     */
    @Override
    public void onSearchComponentFinished(List<MOBLSearchResult> result) {
        
    }
    
    @Override
    public void onSearchRestat() {
        
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning true without calling super keeps the system search UI from opening over this
        // screen.
        return true;
        
    }
}
