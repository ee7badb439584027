/*
 * Acts as the book component's principal class: initWithComponent copies display settings from the
 * bundle's Info.plist, with fallbacks, and each componentDidLoad* variant reduces to a docref and
 * an optional search term for startReader. startReader publishes this object as the static
 * instance and starts a phone or tablet reader activity; navigation calls then go to whatever
 * activity was handed to setReaderActivity. The database and the CSS/JS container are made on
 * first use and shared by reading, search and HTML export. A search runs wholly in
 * beginSearchWithSearchTerm, which fills a list that pumpSearchResult hands out one at a time
 * until endSearch drops it.
 */
package com.zalnolin.mobl.component;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchHtmlContentInterface;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.MOBLLaunchableComponentInterface;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchableComponentInterface;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.ModuleNavigationEntry;
import pelsaTra.iface.vReader.NavigationEntry;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.iface.vReader.VR2Concordance;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.iface.vReader.VR2WeightedDocumentIdentifier;
import pelsaTra.iface.vReader.Module;
import pelsaTra.vReader.Activities.vReaderActivity;
import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.Activities.vReaderTabletActivity;
import pelsaTra.vReader.Activities.vReaderTabletSeparateSectionsActivity;
import pelsaTra.vReader.ResourceCssJSConteiner;
import pelsaTra.vReader.VR2Database;
import pelsaTra.vReader.controls.HtmlDocumentGenerator;

/**
 * Principal class of a book bundle (vReader). The launched instance is the reader's singleton: it
 * holds the book's database and settings (Info.plist keys "vReader-...") and opens documents in
 * the reader activity. Other instances answer searches from the book's concordance.
 */
public class pelsaTra_2 implements MOBLSearchableComponentInterface, MOBLComponentLaunchHtmlContentInterface {
	/**
	 * Set by startReader and getHtmlContentForURL, cleared by destroyInstance; endSearch compares
	 * against it to decide whether to release the database.
	 */
	private static pelsaTra_2 instance;

	public MOBLComponent component;
	private Activity launchingActivity;
	/**
	 * The activity the navigation methods cast to vReaderActivity; set by setReaderActivity, or to
	 * launchingActivity by getHtmlContentForURL while still null.
	 */
	private Activity readerActivity;
	/**
	 * Created by database() on first use; released only by endSearch on an instance that is not
	 * the published one.
	 */
	private VR2Database database;
	private ResourceCssJSConteiner resourceCssJSConteiner;

	public boolean isHiResImages;
	public String sectionTextColor;
	public String sectionOpenButton;
	public String sectionCloseButton;
	public String sectionGradientStart;
	public String sectionGradientEnd;

	/**
	 * Filled completely by beginSearchWithSearchTerm; null before it and after endSearch, which
	 * pumpSearchResult treats as no more results.
	 */
	private ArrayList<MOBLSearchResult> searchResults;
	private int searchPosition;

	/**
	 * A search hit: a document of the book, opened with the term highlighted.
	 */
	public static class VR2SearchResult extends MOBLSearchResult {
		/**
		 * The docref column of the hit's document row; startReader sends it as the "docref" extra.
		 */
		public final String docref;
		/**
		 * The whole search string as typed, not a single word; sent as the "searchTerm" extra.
		 */
		public final String searchTerm;

		public VR2SearchResult(MOBLComponent component, String category, String text, double weight, String docref, String searchTerm) {
			super(component, category, text, weight);
			this.docref = docref;
			this.searchTerm = searchTerm;
		}
	}

	public static pelsaTra_2 getInstance() {
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	/**
	 * Must run before any setting getter, since setting and stringSetting read component.bundle().
	 * Returns itself so the call can be chained.
	 */
	public MOBLSearchableComponentInterface initWithComponent(MOBLComponent component, Activity activity) {
		this.component = component;
		this.launchingActivity = activity;
		isHiResImages = setting("vReader-HiResImages");
		sectionTextColor = stringSetting("vReader-SectionTextColor", "#000000");
		sectionOpenButton = stringSetting("vReader-SectionOpenButton", "section_open_button");
		sectionCloseButton = stringSetting("vReader-SectionCloseButton", "section_close_button");
		sectionGradientStart = stringSetting("vReader-SectionGradientStart", "#FFFFFF");
		sectionGradientEnd = stringSetting("vReader-SectionGradientEnd", "#C0C0C0");
		return this;
	}

	/**
	 * False for an absent key or any value other than <true/>, since booleanForInfoDictionaryKey
	 * tests only for True.
	 */
	private boolean setting(String key) {
		return component.bundle().booleanForInfoDictionaryKey(key);
	}

	/**
	 * The fallback covers a key that is absent or not a string; with no vReader-SectionTextColor
	 * the colour is "#000000".
	 */
	private String stringSetting(String key, String fallback) {
		String value = component.bundle().stringForInfoDictionaryKey(key);
		return value != null ? value : fallback;
	}

	// ---------------- launch ----------------

	public void componentDidLoad() {
		startReader(null, null);
	}

	public void componentDidLoadWithURL(Uri url) {
		// The last path segment is taken as the docref: a URL ending in /doc/abc12 opens document
		// abc12.
		startReader(url.getLastPathSegment(), null);
	}

	public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {
		// A bookmark location without docRef yields null, so no docref extra is sent.
		startReader((String) bookmark.location.get("docRef"), null);
	}

	public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) {
		// Results from other components carry no docref, so they fall back to a plain launch.
		if (searchResult instanceof VR2SearchResult)
			startReader(((VR2SearchResult) searchResult).docref, ((VR2SearchResult) searchResult).searchTerm);
		else
			startReader(null, null);
	}

	/**
	 * Opens the reader that fits the device, at the document with the docref when one is given.
	 */
	private void startReader(String docref, String searchTerm) {
		// Published before the activity starts, so getInstance already returns this object when
		// the reader runs.
		instance = this;
		// Phones always get vReaderPhoneActivity; on tablets vReader-SeparateSections picks
		// between the two tablet activities.
		Class<? extends vReaderActivity> readerClass = vReaderPhoneActivity.class;
		if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet)
			readerClass = setting("vReader-SeparateSections") ? vReaderTabletSeparateSectionsActivity.class : vReaderTabletActivity.class;
		// Started from the launching activity, which initWithComponent must have set.
		Intent intent = new Intent(launchingActivity, readerClass);
		if (docref != null)
			intent.putExtra("docref", docref);
		if (searchTerm != null)
			intent.putExtra("searchTerm", searchTerm);
		launchingActivity.startActivity(intent);
	}

	public void setReaderActivity(Activity activity) {
		readerActivity = activity;
	}

	public Activity readerActivity() {
		return readerActivity;
	}

	/**
	 * One VR2Database per instance, shared by reading, search and HTML export until endSearch
	 * releases it.
	 */
	public VR2Database database() {
		if (database == null)
			database = new VR2Database(this);
		return database;
	}

	public ResourceCssJSConteiner getResourceCssJSConteiner() {
		if (resourceCssJSConteiner == null)
			resourceCssJSConteiner = new ResourceCssJSConteiner();
		return resourceCssJSConteiner;
	}

	/**
	 * The book's version (book table); 17 and later keep section text in files.
	 */
	public int getBookVersion() {
		// Parses the version text: "17" gives 17, while a non-numeric value or any failure while
		// reading gives 0.
		try {
			return Integer.parseInt(new VR2Book(this).version());
		} catch (Exception e) {
			return 0;
		}
	}

	public int getBookCreatorID() {
		return new VR2Book(this).creatorId();
	}

	public void addComponentTelemetryEntry(String event, Map<String, String> parameters) {
		// Every telemetry entry is tagged with this component's identifier.
		FMSTelemetry.addEntry(event, component.identifier(), parameters);
	}

	// ---------------- navigation ----------------

	public void launchDocumentWithId(DocumentId documentId, String anchor) {
		// The cast needs a vReaderActivity from setReaderActivity; when the id has no entry, the
		// navigation stack stays as it is.
		vReaderActivity activity = (vReaderActivity) readerActivity;
		NavigationEntry entry = activity.entryForDocumentId(documentId, anchor);
		if (entry != null)
			activity.pushNavigationEntry(entry);
	}

	public void launchModuleWithid(int moduleId) {
		Module module = new Module(moduleId, this);
		// A module with no indexes is ignored; otherwise the entry for its first index, position
		// 0, is pushed.
		if (module.indexCount() > 0)
			((vReaderActivity) readerActivity).pushNavigationEntry(new ModuleNavigationEntry(moduleId, module.indexIdForIndex(0)));
	}

	/**
	 * The page of the rich-text document whose docref is the URL's last path segment, all its
	 * sections in one page (as printed), for another component to show (EDD Calculator's link).
	 */
	public void getHtmlContentForURL(Uri url, LaunchHtmlCallback callback) {
		// Published as the static instance, as startReader does, before the page is built.
		instance = this;
		// The document reads its section files through the reader's activity; with no reader open,
		// the asking activity serves.
		if (readerActivity == null)
			readerActivity = launchingActivity;
		DocumentId id = documentIdForDocref(url.getLastPathSegment());
		// Only dtDocument ids produce a page; an unknown docref or another type goes to onError
		// with the segment. Both callbacks run synchronously on the calling thread.
		if (id != null && id.GetType() == DocumentId.DocumentType.dtDocument)
			callback.onComplite(HtmlDocumentGenerator.buildAllHtmlForPrint(launchingActivity, new VR2RichtextDocument(id)));
		else
			callback.onError("No document " + url.getLastPathSegment());
	}

	/**
	 * Opens the document with the docref.
	 */
	public void navigateToDocument(String docRef, String anchor, Object sender) {
		// An unknown docref does nothing.
		DocumentId id = documentIdForDocref(docRef);
		if (id != null)
			launchDocumentWithId(id, anchor);
	}

	/** The id of the book's document with the docref, or null. */
	private DocumentId documentIdForDocref(String docRef) {
		// The docref is bound as a query argument; if several rows share it, the first one
		// returned wins.
		Cursor cursor = database().database().rawQuery("SELECT document_id FROM document WHERE docref = ?", new String[] { docRef });
		DocumentId id = cursor.moveToFirst() ? new DocumentId(cursor.getInt(0)) : null;
		// Closed on both outcomes, found or not.
		cursor.close();
		return id;
	}

	/**
	 * A pdav:// link opens the component it names, inside the app.
	 */
	public void launchExternalHyperlink(Uri url) {
		// The reader activity is the context the loader launches from.
		BaseTargetFactory.getInstance().getComponentLoader().externalLinkLaunchComponentInside(url, readerActivity);
	}

	// ---------------- settings (Info.plist "vReader-..." keys) ----------------

	public boolean dontSaveStack() { return setting("vReader-DontSaveStack"); }
	/**
	 * Each of these getters reads Info.plist on every call; an absent key means false.
	 */
	public boolean get_vReader_SectionsCanAllBeClosed() { return setting("vReader-SectionsCanAllBeClosed"); }
	public boolean disableHyphenation() { return setting("vReader-DisableHyphenation"); }
	public boolean isVreaderSectionOldStyle() { return setting("vReader-SectionOldStyle"); }
	public boolean isCalculatorsAssumeZeroMargin() { return setting("vReader-CalculatorsAssumeZeroMargin"); }
	public boolean isShowHamburgerAlertIfNeeded() { return setting("vReader-ShowHamburgerAlert"); }
	public boolean isVReaderShareButtonEnable() { return setting("vReader-ShareButtonEnable"); }
	public boolean hideFilterBox() { return setting("vReader-HideFilterBox"); }
	public boolean hideIndexButton() { return setting("vReader-HideIndexButton"); }
	public boolean hideNotesButton() { return setting("vReader-HideNotesButton"); }
	public boolean disableBookmarks() { return setting("vReader-DisableBookmarks"); }
	public boolean isVReaderSearchOld() { return setting("vReader-SearchOld"); }
	public boolean isVReaderAnimationEnable() { return setting("vReader-AnimationEnable"); }
	public boolean isVReaderLFCanHideInLandscape() { return setting("vReader-LFCanHideInLandscape"); }
	public boolean isVReaderLFCanHideInPortrait() { return setting("vReader-LFCanHideInPortrait"); }
	/**
	 * Unlike stringSetting, no fallback: null when the key is absent.
	 */
	public String getiPadHomepage() { return component.bundle().stringForInfoDictionaryKey("vReader-iPadHomepage"); }
	public String getSearchBarPlaceholder() { return stringSetting("vReader-SearchBarPlaceholder", ""); }

	// ---------------- search ----------------

	/**
	 * Quick searches look in the index entry titles; the others in the concordance, each word's
	 * weights summed per document. "All" and "Exact" keep the documents that have every word.
	 */
	public void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm) {
		// Resets the list and its position, so a new search drops any results not yet pumped.
		searchResults = new ArrayList<MOBLSearchResult>();
		searchPosition = 0;
		VR2Concordance concordance = new VR2Concordance(component.bundle(), database());
		// Insertion-ordered, so results come out in the order documents were first found.
		LinkedHashMap<Integer, Double> weights = new LinkedHashMap<Integer, Double>();
		HashMap<Integer, String> quickTitles = new HashMap<Integer, String>();
		if (searchTerm.searchType() == MOBLSearchTerm.SearchType.SearchTypeQuick) {
			for (VR2WeightedDocumentIdentifier hit : concordance.quickSearchForWord(searchTerm.searchString())) {
				// Repeated hits for a document keep only the first weight and title.
				if (!weights.containsKey(hit.documentid)) {
					weights.put(hit.documentid, hit.weight);
					quickTitles.put(hit.documentid, hit.getQuickSearchTitle());
				}
			}
		} else {
			// Any unites the words' documents; the other non-quick types intersect them.
			boolean every = searchTerm.searchType() != MOBLSearchTerm.SearchType.SearchTypeAny;
			boolean first = true;
			// Each word is lower-cased with Locale.ROOT and looked up on its own.
			for (String word : searchTerm.searchString().toLowerCase(Locale.ROOT).split(" ")) {
				LinkedHashMap<Integer, Double> found = new LinkedHashMap<Integer, Double>();
				ArrayList<VR2WeightedDocumentIdentifier> hits = concordance.weightedDocumentIdsForWord(word);
				// A word with no concordance entry leaves found empty; in every-word mode that
				// empties the whole result.
				if (hits != null)
					for (VR2WeightedDocumentIdentifier hit : hits)
						found.put(hit.documentid, hit.weight);
				// From the second word on, documents this word lacks are dropped before its
				// weights are added.
				if (every && !first)
					weights.keySet().retainAll(found.keySet());
				// Trace for All with "heart rate": heart gives {4:1.0, 9:2.0}, rate gives {9:0.5,
				// 12:3.0}; retain leaves {9:2.0}, merge makes {9:2.5}. With Any the result is
				// {4:1.0, 9:2.5, 12:3.0}.
				for (Map.Entry<Integer, Double> e : found.entrySet())
					if (first || !every || weights.containsKey(e.getKey()))
						weights.merge(e.getKey(), e.getValue(), Double::sum);
				first = false;
			}
		}
		for (Map.Entry<Integer, Double> e : weights.entrySet()) {
			// One lookup per document; an id with no row is skipped, so there can be fewer results
			// than hits.
			Cursor c = database().database().rawQuery("SELECT docref, title FROM document WHERE document_id = ?", new String[] { String.valueOf(e.getKey()) });
			if (c.moveToFirst()) {
				// Quick searches show the index-entry title; the others show the document table's
				// title.
				String title = quickTitles.containsKey(e.getKey()) ? quickTitles.get(e.getKey()) : c.getString(1);
				// The category is the component's name, and the full search string is kept for
				// highlighting.
				searchResults.add(new VR2SearchResult(component, component.name(), title, e.getValue(), c.getString(0), searchTerm.searchString()));
			}
			c.close();
		}
	}

	public MOBLSearchResult pumpSearchResult() {
		// Null both before a search and after the last result, which ends the caller's pump loop.
		if (searchResults == null || searchPosition >= searchResults.size())
			return null;
		return searchResults.get(searchPosition++);
	}

	public void endSearch() {
		searchResults = null;
		// The published instance keeps its database for the open reader; only a search-only
		// instance releases it.
		if (database != null && this != instance) {
			database.release();
			database = null;
		}
	}

	// ---------------- component life ----------------

	public void setOperationMode(MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {
	}

	/**
	 * This and the remaining lifecycle callbacks do nothing for this component.
	 */
	public void applicationDidBecomeActive() {
	}

	public Map componentCapabilities() {
		// A new empty map on each call: no capabilities are declared.
		return new HashMap();
	}

	public void componentWasUpdatedByComponentManager(MOBLComponentManager componentManager) {
	}

	public void componentWillUnload() {
	}

	public void componentWasAddedToComponentManager(MOBLComponentManager componentManager) {
	}

	public String titleForNotificationViewButton() {
		return null;
	}

	public void processRemoteNotification(Map notificationInfo) {
	}

	public void openURL(Uri url) {
	}
}
