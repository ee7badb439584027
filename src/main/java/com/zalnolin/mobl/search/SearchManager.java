/*
 * Runs a search over the visible searchable components on a background AsyncTask and keeps the
 * latest results in a process-wide singleton. startSearchTask cancels any running task, records
 * telemetry, resets the flat and per-component result collections and starts a new task. The task
 * pulls results from each component one at a time, merges them under a lock on the manager and
 * notifies the listener after each component and once at the end. searchingState moves to
 * Searching in onPreExecute, then to SearchCompleate after sorting, or back to NotSearching on
 * cancellation.
 */
package com.zalnolin.mobl.search;

import android.os.AsyncTask;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchableComponentInterface;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchManager {
	
	private SearchingState searchingState = SearchingState.NotSearching;
	/**
	 * Flat list of every result from the current search, sorted case-insensitively by text once
	 * the task completes.
	 */
	private List<MOBLSearchResult> searchResultItems;
	private MOBLSearchTerm searchTerm;
	/**
	 * Per-component results in the order components were searched; only components with at least
	 * one result get an entry.
	 */
	private LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> searchResultGroupedComponent;
	private SearchAsyncTask searchAsyncTask;
	private static SearchManager instance;
	private OnSearchInComponentListner onSearchInComponentListner;

	/**
	 * Creates the instance lazily; after destroy, the next call builds a fresh manager with no
	 * term and no results.
	 */
	public static SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}
	
	/**
	 * Cancels any running task before dropping the singleton, so the task's cancellation checks
	 * stop it from merging further results.
	 */
	public static void destroy(){
		if(instance != null){
			instance.stopSearchTask();
		}
		instance = null;
	}

	public List<MOBLSearchResult> getSearchResultItems() {
		return searchResultItems;
	}

	public void setSearchResultItems(List<MOBLSearchResult> searchResultItems) {
		this.searchResultItems = searchResultItems;
	}


	public OnSearchInComponentListner getOnSearchInComponentListner() {
		return onSearchInComponentListner;
	}


	public void setOnSearchInComponentListner(OnSearchInComponentListner onSearchInComponentListner) {
		this.onSearchInComponentListner = onSearchInComponentListner;
	}

	public SearchingState getSearchingState() {
		return searchingState;
	}

	public LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> getSearchResultGroupedComponent() {
		return searchResultGroupedComponent;
	}

	public MOBLSearchTerm searchTerm() {
		return searchTerm;
	}

	/**
	 * A term equal to the current one is ignored, even after the search has finished or been
	 * stopped, because stopSearchTask does not clear searchTerm.
	 */
	public void startSearchTask(MOBLSearchTerm searchTerm) {
		if(searchTerm == null)
			return;
		if(searchTerm.equals(this.searchTerm))
			return;
		
		if(searchAsyncTask != null){
			// Cancels under the same lock the task holds while merging, so cancellation cannot
			// fall between the task's isCancelled check and its addAll.
			synchronized (this) {
				searchAsyncTask.cancel(true);
			}
			searchingState = SearchingState.NotSearching;
		}
		
		this.searchTerm = searchTerm;
		
		// Telemetry dimensions are searchType plus one key per term; for example, terms {"a","b"}
		// give searchType, searchTerm0 and searchTerm1.
		Map<String, String> dim = new LinkedHashMap<String, String>();
		dim.put("searchType", getSearchTypeStringTerm(searchTerm.searchType()));
		String[] terms = searchTerm.terms();
		for(int i = 0; i < terms.length; i++){
			dim.put("searchTerm"+i, terms[i]);
		}
		FMSTelemetry.addEntry("executed search", dim);
		
		// Fresh collections are created before the new task starts, so results from a cancelled
		// task never land in them.
		searchResultItems = new ArrayList<MOBLSearchResult>();
		searchResultGroupedComponent = new LinkedHashMap<MOBLComponent, List<MOBLSearchResult>>();
		searchAsyncTask = new SearchAsyncTask(searchTerm);
		searchAsyncTask.execute();
		
	}

	/**
	 * Uses the enum ordinal as an index into the SearchTypes string array, so that array must have
	 * an entry for every SearchType. It returns an empty string when no array is available.
	 */
	private String getSearchTypeStringTerm(MOBLSearchTerm.SearchType searchType) {
		
		String [] searchTypes = BaseTargetFactory.getInstance().getTargetConfig().getArrayString(R.array.SearchTypes);
		if(searchTypes != null)
			return searchTypes[searchType.ordinal()];
		return "";
	}

	/**
	 * Sets NotSearching even when no task exists; the collected results and the term are kept.
	 */
	public void stopSearchTask() {
		
		if(searchAsyncTask != null){
			searchAsyncTask.cancel(true);
		}
		searchingState = SearchingState.NotSearching;
		
	}
	
	public enum SearchingState{
		NotSearching,
		Searching,
		SearchCompleate
	}
	
	public interface OnSearchInComponentListner{
		public void onSearchStart();
		public void onSearchComponentFinished(List<MOBLSearchResult> moblSearchResults);
		public void onSearchFinished(List<MOBLSearchResult> moblSearchResults);
		public void onSearchRestat();
	}
	
	/**
	 * Inner non-static class, so it reads and writes the enclosing manager's result fields and
	 * listener directly.
	 */
	public class SearchAsyncTask extends AsyncTask<Void, Void, List<MOBLSearchResult>>{
		
		private MOBLSearchTerm searchTerm;
		
		public SearchAsyncTask(MOBLSearchTerm searchTerm) {
			this.searchTerm = searchTerm;
		}

		@Override
		protected void onPreExecute() {
			if(onSearchInComponentListner != null){
				onSearchInComponentListner.onSearchStart();
			}
			searchingState = SearchingState.Searching;
			super.onPreExecute();
		}

		@Override
		protected List<MOBLSearchResult> doInBackground(Void... voids) {
			MOBLComponentManager componentManager = BaseTargetFactory.getInstance().componentManager();
			ArrayList<MOBLComponent> visibleComponents = componentManager.visibleComponents();

			if(visibleComponents != null){
				for (MOBLComponent visibleComponent : visibleComponents) {
					// Cancellation is checked between components and inside the pump loop, so a
					// cancel takes effect without waiting for the remaining components.
					if(isCancelled()){
						return null;
					}
					if(visibleComponent.isSearchable()){
						if(visibleComponent instanceof MOBLSearchableComponentInterface){
							 Log.v(FMSApplication.APP_LOG_TAG, "Component path: "+visibleComponent.name()+": "+ visibleComponent.bundle().bundleURL().toString()) ;  
							 
							MOBLSearchableComponentInterface searchableComponent = (MOBLSearchableComponentInterface) visibleComponent;
							// Each component follows a begin, pump-until-null, end sequence;
							// endSearch runs even when the pump loop stops early on cancellation.
							searchableComponent.beginSearchWithSearchTerm(searchTerm);
							ArrayList<MOBLSearchResult> resultItems = new ArrayList<MOBLSearchResult>();
							while(true){
								if(isCancelled()){
									break;
								}
								MOBLSearchResult result = searchableComponent.pumpSearchResult();
								if(result == null){
									break;
								}
								resultItems.add(result);
							}
							searchableComponent.endSearch();
							
							// Holds the manager lock while merging; a task cancelled before this
							// point returns null and does not merge.
							synchronized (SearchManager.this) {
							if(isCancelled()){
								return null;
							}
							if(searchResultItems == null){
								searchResultItems = new ArrayList<MOBLSearchResult>();
							}
							searchResultItems.addAll(resultItems);
							if(searchResultGroupedComponent == null){
								searchResultGroupedComponent = new LinkedHashMap<MOBLComponent, List<MOBLSearchResult>>();
							}
							// A component with no results gets no map entry, but the listener
							// below is still called with its empty list.
							if(resultItems.size() > 0)
								searchResultGroupedComponent.put(visibleComponent, resultItems);
							}
							// Runs on the background thread, outside the lock, so listener code
							// must not touch views directly.
							if(onSearchInComponentListner != null){
								onSearchInComponentListner.onSearchComponentFinished(resultItems);
							}
						}
					}
				}
			}
			// Returns the manager's own list, not a copy; onPostExecute works on the field and
			// does not use this value.
			return searchResultItems;
		}

		@Override
		protected void onPostExecute(List<MOBLSearchResult> result) {
			// A cancelled task resets the state without sorting or notifying the listener.
			if(isCancelled()){
				searchingState = SearchingState.NotSearching;
				return;
			}
			// Sorts in place on the main thread after all components have merged; for example,
			// "cherry", "Banana", "apple" become "apple", "Banana", "cherry".
			Collections.sort( searchResultItems, new Comparator<MOBLSearchResult>(){
			     public int compare(MOBLSearchResult a, MOBLSearchResult b){
			          return a.text().compareToIgnoreCase(b.text());
			     }
			});
			if(onSearchInComponentListner != null){
				onSearchInComponentListner.onSearchFinished(searchResultItems);
			}
			// Set after onSearchFinished, so the listener still sees Searching during that
			// callback.
			searchingState = SearchingState.SearchCompleate;
			super.onPostExecute(null);
		}
		
	}

}
