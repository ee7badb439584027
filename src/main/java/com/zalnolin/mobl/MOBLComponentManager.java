package com.zalnolin.mobl;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.mobl.utils.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds every component built from MOBL bundles. When one identifier turns up at two locations,
 * the location with the higher ordinal wins. Favourites are stored as boolean preferences keyed
 * "favourites_" plus the component identifier.
 */
public class MOBLComponentManager {
	public static final String UPDATE_FAVOURITES_UI = "UPDATE_FAVOURITES_UI";
	
	// Member variables
	private ArrayList<MOBLComponent> components = new ArrayList<MOBLComponent>();
	private String contentLanguage;
	
	/**
	 * Null until loadFavourites runs; favouriteComponents() and isComponentFavourite() load it on
	 * first use.
	 */
	private ArrayList<MOBLComponent> favouriteComponents;
	
	/**
	 * Find the appropriate class for an MOBL bundle of the specified type.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Class<MOBLComponent> classForComponentInBundle(MOBLBundle bundle) {
		// Type codes with no case below (for example 1 or 2) leave the result null, as does any
		// exception while reading the type.
		Class<MOBLComponent> ret = null;
		try {
			int type = bundle.integerForInfoDictionaryKey(MOBLComponent.kComponentType);
			switch(type) {
			case 0:
				ret = (Class<MOBLComponent>) Class.forName("com.zalnolin.mobl.MOBLUnimplementedComponent");
				break;
			case 6:
				ret = (Class<MOBLComponent>) Class.forName("com.zalnolin.mobl.MOBLPlaceholderComponent");
				break;
			case 4:
				ret = (Class<MOBLComponent>) Class.forName("com.zalnolin.mobl.MOBLIndirectComponent");
				break;
			case 3:
				ret = (Class<MOBLComponent>) Class.forName("com.zalnolin.mobl.MOBLCustomComponent");
				break;
			case 5:
				ret = (Class<MOBLComponent>) Class.forName("com.zalnolin.mobl.MOBLURLComponent");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Refresh the list of MOBL bundles in the specified directory.
	 */
	private synchronized void refreshComponentsInDirectory(Uri directory, ComponentLocation location) {
		if (location == ComponentLocation.ComponentLocationBundled) {
			String path = directory.getPath();
			try {
				// Asset listing takes paths relative to the assets root, so
				// "/android_asset/bundles" becomes "bundles".
				String assetDirectory = path.replaceFirst("/android_asset/", "");
				String[] fileList = FMSApplication.appContext().getAssets().list(assetDirectory);
				for (String fileName: fileList) {
					// Each entry's URL is built under the original directory, so it keeps the
					// "/android_asset/" prefix.
					addOrUpdateComponentAtURL(Uri.withAppendedPath(directory, fileName), location);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			String path = directory.getPath();
			File dir = new File(path);
			// A missing directory, or a path that is a plain file, adds nothing.
			if (dir.isDirectory()) {
				for (File file: dir.listFiles()) {
					addOrUpdateComponentAtURL(Uri.fromFile(file), location);
				}
			}
		}		
	}
	
	/**
	 * Refresh the list of MOBL bundles in all the specified directories.
	 * 
	 * @param directories  Map of directories and corresponding locations
	 */
	public synchronized void refreshComponentsInDirectories(Map<Uri, ComponentLocation> directories) {
		// The winner between duplicate identifiers is decided by location ordinal, not by the
		// order of this map.
		Iterator<Map.Entry<Uri, ComponentLocation>> it = directories.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Uri, ComponentLocation> pair = (Map.Entry<Uri, ComponentLocation>)it.next();
			refreshComponentsInDirectory(pair.getKey(), pair.getValue());
		}
		
		// Customizations are told only once, after every directory has been processed.
		MOBL.config().customizations().componentManagerDidRefreshComponents(this);
	}

	/**
	 * Add or update (if necessary) a MOBL bundle (at some specific location) in MOBLComponentManager.components
	 * 
	 * @param path Path to the MOBL bundle
	 * @param location Location of the MOBL bundle
	 */
	public synchronized MOBLComponent addOrUpdateComponentAtURL(Uri path, ComponentLocation location) {
		// Stays null when an existing component is kept, a bad installed bundle is deleted, or
		// construction fails.
		MOBLComponent bundleComponent = null;
		MOBLBundle bundle = MOBLBundle.bundleWithURLForProduct(path, MOBL.product());
		boolean shouldAdd = false;
		if (bundle != null) {
			String identifier = bundle.stringForInfoDictionaryKey(MOBLComponent.kUniqueID);
			Log.v(FMSApplication.APP_LOG_TAG, "refreshing component with identifier " + identifier + " at location " + location.ordinal());
			MOBLComponent component = componentWithIdentifier(identifier);
			if (component != null) {
				boolean locationMatches = (component.location() == location);
				Log.v(FMSApplication.APP_LOG_TAG, "There is an existing component with this identifier at location " + component.location().ordinal());
				if (!locationMatches) {
					// A higher ordinal means a higher priority, so the existing lower-ordinal
					// entry is dropped.
					if (component.location().ordinal() < location.ordinal()) {
						Log.v(FMSApplication.APP_LOG_TAG, "It is lower priority; deleting it and using this bundle");
						components.remove(component);
						shouldAdd = true;
					}
					else {
						Log.v(FMSApplication.APP_LOG_TAG, "It is higher priority; possibly using it instead");
						Uri oldURL = component.bundle().bundleURL();
						// The higher-priority entry is kept while its bundle still exists on disk.
						// Only when that bundle is gone is this bundle added.
						File f = new File(oldURL.getPath());
						if (f.exists()) {
							Log.v(FMSApplication.APP_LOG_TAG, "Its bundle still exists; definitely using it instead");
						}
						else {
							Log.v(FMSApplication.APP_LOG_TAG, "Its bundle is gone; using this bundle");
							shouldAdd = true;
						}
					}
				}
				else {
					Log.v(FMSApplication.APP_LOG_TAG, "Refreshing it");
					// At the same location the old entry is dropped and rebuilt, so its
					// information matches the bundle now on disk.
					components.remove(component);
					shouldAdd = true;
				}
			}
			else {
				shouldAdd = true;
				Log.v(FMSApplication.APP_LOG_TAG, "There is no existing component with this identifier at location " + location.ordinal());
			}
		} else {
			Log.v(FMSApplication.APP_LOG_TAG, "Component at " + path.toString() + " is missing Info.plist or Info.plist is missing PDAV-UniqueID");
			
			// If there's a bad MOBL bundle in the installed directory, delete it.
			if (location == ComponentLocation.ComponentLocationInstalled) {
				String deletePath = path.getPath();
				// The bundle path is resolved under the app's files directory before deletion.
				File currentBundle = new File(FMSApplication.appContext().getFilesDir(), deletePath);
				StorageFactory.deleteFiles(currentBundle);
			} else {
				shouldAdd = true;
			}
		}
		
		if (shouldAdd) {
			Class<MOBLComponent> classToCreate = classForComponentInBundle(bundle);
			try {
				bundleComponent = classToCreate.newInstance();
				bundleComponent.updateInformationFromBundle(bundle, location);
				// New components take the manager's current language so they match those already
				// loaded.
				bundleComponent.contentLanguage = contentLanguage;
				components.add(bundleComponent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bundleComponent;
	}
	
	/**
	 * Get the MOBLComponent with the specified identifier.
	 * 
	 * @return matching MOBLComponent or null if none found
	 */
	public synchronized MOBLComponent componentWithIdentifier(String identifier) {
		// Returns the first match in list order. A null identifier matches nothing.
		for (MOBLComponent component: components) {
			if (component.identifier().equals(identifier)) {
				return component;
			}
		}
		
		return null;
	}
	
	/**
	 * Lookup MOBLComponent for specified Uri.
	 * 
	 * @return MOBLComponent that implements the url or null if no component installed 
	 */
	public synchronized MOBLComponent componentForURL(Uri url) {
		MOBLComponent ret = null;
		
		// With host "component", the first path segment is the identifier: "/xyz/page" looks up
		// "xyz". Other hosts are matched exactly against each visible component's PDAV-URLHosts,
		// in sort-name order, and the first match wins.
		if (url.getHost().equals("component")) {
			String componentName = url.getPathSegments().get(0);
			ret = componentWithIdentifier(componentName);
		} else {
			ArrayList<MOBLComponent> components = visibleComponents();
			for (int q=0; q<components.size(); q++) {
				final String mHost = url.getHost();
				final MOBLComponent cur = components.get(q);
				final Array urlHosts = (Array) cur.bundle().objectForInfoDictionaryKey(MOBLComponent.kURLHosts);
				if (urlHosts != null) {
					for (int h = 0; h < urlHosts.size(); h++) {
						String urlHost = ((com.zalnolin.fmslib.xml.plist.domain.String) urlHosts.get(h)).getValue();
						if (urlHost.equals(mHost)) {
							ret = cur;
							break;
						}
					}
				}
				
				if (ret != null) {
					break;
				}
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Set language to use for components.
	 */
	public synchronized void setContentLanguage(final String language) {
		// The language applies to existing components here and to later ones when they are added.
		// A null language throws.
		this.contentLanguage = new String(language);
		Iterator<MOBLComponent> i = components.iterator();
		while (i.hasNext()) {
			(i.next()).contentLanguage = new String(language);
		}
	}
	
	/**
	 * Get all known components.
	 * 
	 * @return ArrayList of Components
	 */
	public synchronized ArrayList<MOBLComponent> components() {
		// Returns the internal list itself, so changes to it change the manager.
		return components;
	}
	
	/** Sorts by sort name, then by identifier, so that two components with one sort name both stay. */
	private static final Comparator<MOBLComponent> BY_SORT_NAME = new Comparator<MOBLComponent>() {
		public int compare(MOBLComponent object1, MOBLComponent object2) {
			int result = object1.sortName().compareTo(object2.sortName());
			if (result != 0) {
				return result;
			}
			return object1.identifier().compareTo(object2.identifier());
		}
	};

	/**
	 * Get all components visible to the user.
	 * @return ArrayList of Components
	 */
	public synchronized ArrayList<MOBLComponent> visibleComponents() {
		ArrayList<MOBLComponent> ret;
		
		TreeSet<MOBLComponent> sortedComponents = new TreeSet<MOBLComponent>(BY_SORT_NAME);
		
		for (MOBLComponent component: components) {
			if (component.isVisible()) {
				sortedComponents.add(component);
			}
		}
		
		ret = new ArrayList<MOBLComponent>(sortedComponents);
		return ret;
	}
	
	/**
	 * Get all visible components that are in the specified category
	 * @param categoryName (name must be fetchable by MOBLComponentCategory)
	 * @return ArrayList of components
	 */
	public synchronized ArrayList<MOBLComponent> componentsByCategoryId(String categoryName) {
		ArrayList<MOBLComponent> ret = new ArrayList<MOBLComponent>();
		for (MOBLComponent c: visibleComponents()) {
			if (c.categories().contains(MOBLComponentCategory.fetchComponentCategoryWithIdentifier(categoryName))) {
				ret.add(c);
			}
		}
		
		return ret;
	}
	
	/**
	 * Delete the specified component.
	 */
	public synchronized void deleteComponent(MOBLComponent component) {
		// Non-deletable components are left in the list and on disk.
		if (component.isDeletable()) {
			components.remove(component);
			
			String dirname = component.bundle().bundleURL().getPath();
			File currentBundle = new File(dirname);
			StorageFactory.deleteFiles(currentBundle);
		}
	}
	
	public synchronized void applicationDidBecomeActive() {
	}
	
	// Favourites support
	/**
	 * Add specified component to list of favourites.
	 */
	public synchronized void addToFavourites(MOBLComponent component) {
		favouriteComponents.add(component);
		saveFavourites();
		sendUpdateFavouritesBroadcast();
	}
	
	/**
	 * Remove specified component from list of favourites.
	 */
	public synchronized void removeFromFavourites(MOBLComponent component) {
		favouriteComponents.remove(component);
		saveFavourites();
		sendUpdateFavouritesBroadcast();
	}
	
	/**
	 * Get a list of all components in the favourites list.
	 * @return ArrayList of components
	 */
	public synchronized ArrayList<MOBLComponent> favouriteComponents() {
		if (favouriteComponents == null) {
			loadFavourites();
		}

		ArrayList<MOBLComponent> ret;

		TreeSet<MOBLComponent> sortedComponents = new TreeSet<MOBLComponent>(BY_SORT_NAME);
		
		for (MOBLComponent component: favouriteComponents) {
			if (component.isVisible()) {
				sortedComponents.add(component);
			}
		}

		ret = new ArrayList<MOBLComponent>(sortedComponents);
		return ret;
		
	}

	/**
	 * Save the list of favourites to persistent storage.
	 */
	private synchronized void saveFavourites() {
		String name = FMSPreferences.DEFAULT_PREFERENCES_NAME;
		// The pattern is a regular expression matching every key that starts with "favourites_".
		String pattern = "favourites_" + ".*";
		Set<String> existingKeys = FMSPreferences.keysMatching(FMSPreferences.DEFAULT_PREFERENCES_NAME, pattern);
		Set<String> keysToDelete = new TreeSet<String>();
		Set<String> keysToAdd = new TreeSet<String>();
		
		// Only delete or add keys that don't already match.
		for (String keyName: existingKeys) {
			keyName = keyName.replaceFirst("favourites_", "");
			keysToDelete.add(keyName);
		}
		
		for (MOBLComponent component: favouriteComponents) {
			String identifier = component.identifier();
			if (keysToDelete.contains(identifier)) {
				keysToDelete.remove(identifier);
			}
			else {
				keysToAdd.add(identifier);
			}
		}
		
		for (String identifier: keysToDelete) {
			FMSPreferences.removePreference(name, "favourites_" + identifier);
		}
		
		for (String identifier: keysToAdd) {
			FMSPreferences.setPreferenceBoolean(name, "favourites_" + identifier, true);
		}
	}

	/**
	 * Load the list of favourites from persistent storage.
	 */
	public synchronized void loadFavourites() {
		// Identifiers with no loaded component are skipped and then dropped from storage on the
		// next save. Loading therefore has to follow a component refresh.
		favouriteComponents = new ArrayList<MOBLComponent>();
		String pattern = "favourites_" + ".*";
		Set<String> keysToAdd = FMSPreferences.keysMatching(FMSPreferences.DEFAULT_PREFERENCES_NAME, pattern);
		
		for (String keyName: keysToAdd) {
			keyName = keyName.replaceFirst("favourites_", "");
			MOBLComponent c = componentWithIdentifier(keyName);
			if (c != null) {
				favouriteComponents.add(c);
			}
		}
		
		// The broadcast also fires after loading, so the UI picks up the restored list.
		sendUpdateFavouritesBroadcast();
	}
	
	/**
	 * Determine if the specified component is in the list of favourites.
	 * @return True or False
	 */
	public synchronized boolean isComponentFavourite(MOBLComponent component) {
		if (favouriteComponents == null) {
			loadFavourites();
		}
		return favouriteComponents.contains(component);
	}
	
	public synchronized void sendUpdateFavouritesBroadcast() {
		Intent intent = new Intent(UPDATE_FAVOURITES_UI);
		FMSApplication.appContext().sendBroadcast(intent);
	}
}
