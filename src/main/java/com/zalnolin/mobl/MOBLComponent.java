package com.zalnolin.mobl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSKillSwitchClient;
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A component's metadata is read from its bundle by updateInformationFromBundle. The launch runs
 * as a chain of background steps that end in launchCompletion.
 */
public abstract class MOBLComponent {

    /**
     * Key for the component delegate.
     */
    public static final String kComponentDelegate = "MOBL-ComponentDelegate";
    /**
     * Key for the minimum supported OS version.
     */
    public static final String kMinOSVersion = "MOBL-MinOSVersion";


    /**
     * Key for the component's location.
     */
    public static final String kComponentLocation = "Internal-location";
    /**
     * Key for the component's language.
     */
    public static final String kComponentLanguage = "MOBL-ComponentLanguage";

    /**
     * Key for the component's name.
     */
    public static final String kComponentName = "PDAV-ComponentName";

    /**
     * Key for the component's long name.
     */
    public static final String kLongComponentName = "PDAV-LongComponentName";
    /**
     * Key for the component's sort name.
     */
    public static final String kSortComponentName = "PDAV-SortComponentName";
    /**
     * Key for the component's tablet name.
     */
    public static final String kComponentNameTablet = "PDAV-ComponentName~ipad";
    /**
     * Key for the component's bad license behavior.
     */
    public static final String kComponentBadLicenseBehavior = "PDAV-BadLicenseBehavior";

    /**
     * Key for the component's target id.
     */
    public static final String kTargetComponentID = "PDAV-TargetComponent";


    /**
     * Key for the component's prelaunch class.
     */
    public static final String kPrelaunchClass = "MOBL-PrelaunchClass";

    /**
     * Key for the component's icon.
     */
    public static final String kIcon = "CFBundleIconFile";
    /**
     * Key for the component's icon scheme.
     */
    public static final String kComponentIconScheme = "MOBL-iconScheme";

    /**
     * Key for the component's type.
     */
    public static final String kComponentType = "PDAV-ComponentType";
    /**
     * Key for the component's version.
     */
    public static final String kCFBundleVersion = "CFBundleVersion";
    /**
     * Key for the component's hidden flag.
     */
    public static final String kFlagHidden = "PDAV-FlagHidden";
    /**
     * Key for the component's locked flag.
     */
    public static final String kFlagLocked = "PDAV-FlagLocked";
    /**
     * Key for the component's searchable flag.
     */
    public static final String kFlagSearchable = "PDAV-FlagSearchable";
    /**
     * Key for the component's can be deleted flag.
     */
    public static final String kFlagCanBeDeleted = "PDAV-FlagCanBeDeleted";
    /**
     * Key for the component system flag.
     */
    public static final String kFlagSystem = "PDAV-FlagSystem";

    /**
     * Key for the component's flags.
     */
    public static final String kComponentFlags = "PDAV-ComponentFlags";

    public static final String kUniqueID = "PDAV-UniqueID";

    public static final String UPDATE_BADGE_TEXT_UI = "UPDATE_BADGE_TEXT_UI";

    public static final String kComponentGroup = "MOBL-ComponentGroup";

    public static final String kURLHosts = "PDAV-URLHosts";

    /**
     * ComponentTypeUnknown
     */
    public final static int ComponentTypeUnknown = 65535;

    /**
     * ComponentTypeUnimplemented
     */
    public final static int ComponentTypeUnimplemented = 0;
    /**
     * ComponentTypeCustom
     */
    public final static int ComponentTypeCustom = 3;
    /**
     * ComponentTypeIndirect
     */
    public final static int ComponentTypeIndirect = 4;
    /**
     * ComponentTypeURL
     */
    public final static int ComponentTypeURL = 5;
    /**
     * ComponentTypePlaceholder
     */
    public final static int ComponentTypePlaceholder = 6;

    /**
     * The component id.
     */
    private String identifier;
    /**
     * The component name.
     */
    private String name;
    /**
     * The component sort name.
     */
    private String sortName;
    /**
     * The component long name.
     */
    private String longName;
    /**
     * The alternativeNames dictionary.
     */
    private Map<String, String> alternativeNames;
    /**
     * The bad license behavior.
     */
    private int badLicenseBehavior;
    /**
     * The component type.
     */
    private int componentType;
    /**
     * The component location.
     */
    private ComponentLocation location;
    /**
     * The component version.
     */
    private String version;

    /**
     * The component has been initialized from its custom code.
     */
    boolean didFinishInitialization;
    /**
     * The component has been initialized internally.
     */
    boolean didFinishUpdate;

    /**
     * The update count.
     */
    private int updateCount;

    // flags
    private boolean hiddenFlag;
    private boolean lockedFlag;
    private boolean searchableFlag;
    private boolean deletableFlag;
    private boolean killSwitchNotified;
    private UnlaunchableComponentReason killSwitchUnlaunchableReason;


    /**
     * The icon scheme.
     */
    private int iconScheme;

    // plist checksum
    private String infoPlistChecksum;

    /**
     * The component language.
     */
    public String contentLanguage;

    private String badgeText;


    // --------------
    // Launch control
    // --------------

    /**
     * The launch method.
     */
    protected MOBLComponentLaunchMethod launchMethod;
    /**
     * The component loader.
     */
    protected MOBLComponentLoaderInterface loader;
    /**
     * The completion to run after a successful launch or on error.
     */
    protected LaunchCompletion launchCompletion;
    /**
     * The launch options.
     */
    protected Map<String, Object> launchOptions;
    /**
     * The launch flags.
     */
    protected Map<String, Object> launchFlags;

    /**
     * The unlaunch completion to run after a successful launch or on error.
     */
    protected UnlaunchCompletion unlaunchCompletion;
    /**
     * The unlaunch options.
     */
    protected Map<String, Object> unlaunchOptions;

    private MOBLMemberInterface member;

    /**
     * 0 means no minimum OS version.
     */
    Integer minOSVersion = 0;

    private MOBL.MOBLMode moblMode;

    // the component's internal mechanics
    // those are safe to ignore from the launching context
    private int currentLaunchStep;
    /**
     * Non-null only while a launch is in progress.
     */
    private ArrayList<Runnable> launchSteps;

    /**
     * Private array of categories this component belongs to.
     */
    ArrayList<MOBLComponentCategory> categories;

    private MOBLBundle bundle;
    private Uri bundleURL;
    private long bundleModificationDate;

    /**
     * Return the component's unique identifier.
     *
     * @return the component's unique identifier.
     */
    public String identifier()
    {
        return identifier;
    }

    /**
     * Return the component's name.
     *
     * @return the component's name.
     */
    public String name()
    {
        // The displayed name follows the current locale language and falls back to the plain name.
        String currentLanguage = BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage();
        String nameForCurrentLanguage = alternativeNameForLanguage(currentLanguage);
        return nameForCurrentLanguage;
    }

    /**
     * Return the component's sort name.
     *
     * @return the component's sort name.
     */
    public String sortName()
    {
        return sortName;
    }

    /**
     * Return the component's long name.
     *
     * @return the component's long name.
     */
    public String longName()
    {
        return longName;
    }

    /**
     * Return the component's alternative names, keyed by alternative name key.
     *
     * @return the component's alternative names.
     */
    public Map<String,String> alternativeNames()
    {
        return alternativeNames;
    }

    /**
     * Return the component's alternative name key for a given language.
     *
     * @return the component's alternative name key for a given language.
     */
    public static String alternativeNameKey(String language) {
        // For example, "de" gives "PDAV-ComponentName-de".
        return kComponentName + "-" + language;
    }

    /**
     * Return the component's alternative name for a given language.
     *
     * @return the component's alternative name for a given language.
     */
    public String alternativeNameForLanguage(String lang)
    {
        // With no alternative names, or an empty or missing entry for the language, the plain name
        // is used.
        if (alternativeNames == null) {
            return name;
        }
        String alternativeName = alternativeNames.get(alternativeNameKey(lang));
        if ((alternativeName == null) || (alternativeName.isEmpty())) {
            alternativeName = name;
        }
        return alternativeName;
    }



    /**
     * Return the component's bad license behavior flag.
     *
     * @return the component's bad license behavior flag.
     */
    public int badLicenseBehavior() {
        return badLicenseBehavior;
    }

    /**
     * Return the component's type.
     *
     * @return the component's type.
     */
    public int componentType()
    {
        return componentType;
    }

    /**
     * Return the component's location.
     *
     * @return the component's location.
     */
    public ComponentLocation location()
    {
        return location;
    }

    /**
     * Return the component's version.
     *
     * @return the component's version.
     */
    public String version()
    {
        return version;
    }



    // --------
    // Category
    // --------

    /**
     * Return the array of categories this component belongs to.
     *
     * @return the array of categories this component belongs to.
     */
    public ArrayList<MOBLComponentCategory> categories() {
        // Created lazily, so this method never returns null.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    /**
     * Return the MOBL bundle for the component.
     *
     * @return  the MOBL bundle for the component.
     */
    public MOBLBundle bundle() {
        // The bundle is created once from bundleURL, so bundleURL must already be set by
        // updateInformationFromBundle.
        if (bundle == null) {
            bundle = MOBLBundle.bundleWithURLForProduct(bundleURL, MOBL.product());
        }
        return bundle;
    }

    /**
     * Return the URL for the component.
     *
     * @return the URL for the component.
     */
    public Uri bundleURL() {
        return bundleURL;
    }

    // ----------------
    // Component State
    // ----------------

    /**
     * Return the preference name for the component.
     *
     * @return the preference name for the component.
     */
    private String preferencesName() {
        // Override preferences are stored per identifier, so identifier must be set before any
        // override is read or written.
        String preferencesName = "componentPrefs_" + identifier();
        return preferencesName;
    }

    /**
     * Private getter.
     *
     * @return the hidden override flag.
     */
    private boolean hiddenOverrideFlag() {
        return FMSPreferences.preferenceExists(preferencesName(), kFlagHidden);
    }
    /**
     * Private getter.
     *
     * @return the hidden override flag value.
     */
    private boolean hiddenOverrideFlagValue() {
        return FMSPreferences.preferenceBoolean(preferencesName(), kFlagHidden);
    }
    /**
     * Private setter.
     *
     * @param flag The new hidden override flag value.
     */
    private void setHiddenOverrideFlagValue(boolean flag) {
        FMSPreferences.setPreferenceBoolean(preferencesName(), kFlagHidden, flag);
    }

    /**
     * Private getter.
     *
     * @return the deletable override flag.
     */
    private boolean deletableOverrideFlag() {
        return FMSPreferences.preferenceExists(preferencesName(), kFlagCanBeDeleted);
    }

    /**
     * Private getter.
     *
     * @return the deletable override flag value.
     */
    private boolean deletableOverrideFlagValue() {
        return FMSPreferences.preferenceBoolean(preferencesName(), kFlagCanBeDeleted);
    }

    /**
     * Private setter.
     *
     * @param flag The new deletable override flag value.
     */
    private void setDeletableOverrideFlagValue(boolean flag) {
        FMSPreferences.setPreferenceBoolean(preferencesName(), kFlagCanBeDeleted, flag);
    }

    /**
     * Return whether the component is locked.
     *
     * @return Whether the component is locked.
     */
    public Boolean isLocked() {
        return lockedFlag;
    }

    /**
     * Return whether the component is hidden.
     *
     * @return Whether the component is hidden.
     */
    public boolean isHidden()
    {
        // A stored preference overrides the bundle flag, and that includes a stored false.
        if (hiddenOverrideFlag()) {
            return hiddenOverrideFlagValue();
        }
        return hiddenFlag;
    }

    /**
     * Set whether the component is hidden.
     *
     * @param hidden The new value for the component hidden flag.
     */
    public void setHidden(boolean hidden)
    {
        // The preference is only written when the effective value changes. Once written, it keeps
        // overriding the bundle flag until clearHiddenOverride is called.
        if (isHidden() != hidden) {
            setHiddenOverrideFlagValue(hidden);
        }
    }

    /**
     * Clear the hidden override flag.
     */
    void clearHiddenOverride() {
        FMSPreferences.removePreference(preferencesName(), kFlagHidden);
    }

    /**
     * Return whether the component is searchable.
     *
     * @return Whether the component is searchable.
     */
    public boolean isSearchable() {
        return searchableFlag;
    }

    /**
     * Return whether the component is deletable.
     *
     * @return Whether the component is deletable.
     */
    public boolean isDeletable() {
        // Bundled components are never deletable, whatever override is stored.
        if (location == ComponentLocation.ComponentLocationBundled) {
            return false;
        }
        if (deletableOverrideFlag()) {
            return deletableOverrideFlagValue();
        }
        return deletableFlag;
    }

    /**
     * Set whether the component is deletable.
     *
     * @param deletable The new value for the component deletable flag.
     */
    public void setDeletable(boolean deletable)
    {
        // For a bundled component isDeletable stays false, so setDeletable(true) stores an
        // override that has no effect.
        if (isDeletable() != deletable) {
            setDeletableOverrideFlagValue(deletable);
        }
    }

    /**
     * Clear the deletable override flag.
     */
    public void clearDeletableOverride() {
        FMSPreferences.removePreference(preferencesName(), kFlagCanBeDeleted);
    }

    /**
     * Return whether the component is visible.
     *
     * @return Whether the component is visible.
     */
    public Boolean isVisible() {
        // minOSVersion is compared to the Android API level; 0 or null means no minimum. For
        // example, a value of 21 hides the component on API 19.
        if ((minOSVersion != null) && (minOSVersion > 0)) {
            if (Build.VERSION.SDK_INT < minOSVersion) {
                return false;
            }
        }
        Boolean visible = true;
        if (isHidden()) {
            visible = false;
        } else if (language != null && !language.equals(contentLanguage)) {
            // content in another language than the current content language is not shown
            visible = false;
        }
        return visible;

    }

    /**
     * The language of the component.
     */
    private String language;

    // ----------
    // Appearance
    // ----------

    private MOBLComponentIcon icon;

    /**
     * Return the icon for the component.
     *
     * @return The icon for the component.
     */
    public MOBLComponentIcon icon() {
        // The icon is created once; later changes to iconScheme or bundleURL do not replace it.
        if (icon == null) {
            icon = new MOBLComponentIcon(bundleURL(), iconScheme);
        }
        return icon;
    }

    // -------------
    // License Logic
    // -------------

    public MOBLComponentLicense license() {
        // TODO (Android): Do we really need to hide exception here?
        try {
            // Any exception while building the license yields null, so callers must check for
            // null.
            return new MOBLComponentLicense(this);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // ----------------------
    // Documents and Bookmark
    // ----------------------

    /**
     * The URL for the component's user documents.  The URL's last path
     * component specifies the relative path to the user documents inside
     * the document directory.
     * <p>
     * This convention allows the host to ensure a component does not
     * access the documents of any other component (short of trying deliberately).
     *
     * @return The URL for the component's user documents.
     */
    public Uri urlForDocuments() {
        // Each component gets a subdirectory named by its identifier. The directory is only
        // created for file URLs, and mkdirs also returns false when the directory already exists.
        Uri documentsURL = Uri.withAppendedPath(MOBL.urlForDocuments(), identifier());
        // Ensure the directory exists.
        if (documentsURL.getScheme().equals("file")) {
            File file = new File(documentsURL.getPath());
            file.mkdirs();
        }
        return documentsURL;
    }

    /**
     * Returns the bookmark for the given location. If the given location doesn't have a bookmark, this
     * method will return null.
     *
     * @return the bookmark for the given location, or null if it doesn't exist.
     */
    public MOBLBookmark bookmarkForLocation(Map location) {
        MOBLBookmark match = null;

        // The first bookmark whose location map equals the given one is returned, in date-sorted
        // order.
        Iterator<MOBLBookmark> bookmarks = MOBLBookmark.getBookmarksForComponentId(this.identifier(), MOBLBookmark.SORT_BY_DATE).iterator();

        while (bookmarks.hasNext()) {
            MOBLBookmark bookmark = bookmarks.next();
            if (bookmark.location.equals(location)) {
                match = bookmark;
                break;
            }
        }

        return match;

    }

    /**
     * Adds a new bookmark to this component.
     *
     * @param title - the bookmark display title
     * @param location - the bookmark location dictionary
     */
    public void addBookmarkWithTitleAndLocation(String title, Map location) {
        MOBLBookmark newBookmark = new MOBLBookmark();
        newBookmark.title = title;
        newBookmark.location = location;
        newBookmark.dateAdded = new Date();
        newBookmark.numberOfOpens = 0;
        newBookmark.component = this;
        newBookmark.saveBookmarkToRealm();
    }

    /**
     * Remove the given bookmark from this component. Calling this method with a bookmark not associated with
     * this component has undefined results.
     *
     * @param bookmark
     */
    public void removeBookmark(MOBLBookmark bookmark) {
        MOBLBookmark.removeBookmarkFromRealm(bookmark);
    }

    // ---------
    // Metadata
    // ---------

    /**
     * Computes the MD5 checksum of a stream and closes it.
     *
     * @return The hexadecimal MD5 checksum, or null if MD5 is not available.
     */
    private static String calculateMD5(InputStream inputStream)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MD5", "Exception while getting digest", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try
        {
            // Reading stops at end of stream (-1) and also on a read of 0 bytes.
            while ((read = inputStream.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest read as a positive number. toString(16) drops leading
            // zeros, so a digest whose first byte is 0x0f prints only 31 hex digits. The padding
            // below restores the leading '0' to reach 32.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        }
        catch (IOException e)
        {
            // I/O failures become unchecked. The caller catches them and leaves infoPlistChecksum
            // unchanged.
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                Log.e("MD5", "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Update the component information from the component bundle.
     *
     * @param bundle The component bundle.
     */
    public void updateInformationFromBundle(MOBLBundle bundle, ComponentLocation location) {
        // Update the bundle meta data first.
        bundleURL = bundle.bundleURL();

        // component invariant parameters
        name = bundle.stringForInfoDictionaryKey(kComponentName);
        // Missing sort and long names fall back to the plain name.
        sortName = bundle.stringForInfoDictionaryKey(kSortComponentName);
        if (sortName == null) {
            sortName = name;
        }
        longName = bundle.stringForInfoDictionaryKey(kLongComponentName);
        if (longName == null) {
            longName = name;
        }


        // Only the "fr" alternative name is read from the bundle, stored under
        // "PDAV-ComponentName-fr".
        String altName = bundle.stringForInfoDictionaryKey(alternativeNameKey("fr"));
        if (altName != null) {
            alternativeNames = new HashMap<>();
            alternativeNames.put(alternativeNameKey("fr"), altName);
        }

        // When the key is absent, badLicenseBehavior keeps its current value, which starts at 0.
        if (bundle.objectForInfoDictionaryKey(kComponentBadLicenseBehavior) != null) {
            badLicenseBehavior = bundle.integerForInfoDictionaryKey(kComponentBadLicenseBehavior);
        }

        Uri plistURL = bundle.infoPlistURL();
        String scheme = plistURL.getScheme();
        String absolutePath = plistURL.getPath();
        // A modification date is only taken for file URLs; other schemes leave it unchanged.
        if (scheme.equals("file")) {
            bundleModificationDate = new File(absolutePath).lastModified();
        }

        minOSVersion = bundle.integerForInfoDictionaryKey(kMinOSVersion);

        hiddenFlag = bundle.booleanForInfoDictionaryKey(kFlagHidden);
        lockedFlag = bundle.booleanForInfoDictionaryKey(kFlagLocked);
        searchableFlag = bundle.booleanForInfoDictionaryKey(kFlagSearchable);
        deletableFlag = bundle.booleanForInfoDictionaryKey(kFlagCanBeDeleted);

        // When the key is absent, iconScheme keeps its current value.
        if (bundle.objectForInfoDictionaryKey(kComponentIconScheme) != null) {
            iconScheme = bundle.integerForInfoDictionaryKey(kComponentIconScheme);
        }
        identifier = bundle.stringForInfoDictionaryKey(kUniqueID);

        // invariant component
        componentType = bundle.integerForInfoDictionaryKey(kComponentType);

        // If the plist cannot be opened or read, the error is only logged and the checksum keeps
        // its previous value.
        try (InputStream inputStream = MOBL.inputStreamForURL(plistURL)) {
            infoPlistChecksum = calculateMD5(inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // component varying parameters
        // this is the content language
        language = bundle.stringForInfoDictionaryKey(kComponentLanguage);

        this.location = location;

        version = bundle.stringForInfoDictionaryKey(kCFBundleVersion);

        // Categories are rebuilt on every update, so reloading the same bundle does not duplicate
        // entries.
        categories = null;
        Array componentCategories = (Array)bundle.objectForInfoDictionaryKey("MOBL-Categories");
        if (null != componentCategories) {
            Iterator<? extends PListObject> categoriesIterator = componentCategories.iterator();
            while (categoriesIterator.hasNext()) {
                // Each array entry must be a plist String; any other element type throws
                // ClassCastException.
                String catIdentifier = ((com.zalnolin.fmslib.xml.plist.domain.String)categoriesIterator.next()).getValue();
                MOBLComponentCategory category = MOBLComponentCategory.fetchComponentCategoryWithIdentifier(catIdentifier);
                // Unknown category identifiers are logged and skipped rather than failing the
                // update.
                if (category != null) {
                    this.addCategoriesObject(category);
                } else {
                    Log.w(FMSApplication.APP_LOG_TAG, "Component " + identifier + ": cannot find category with identifier " + catIdentifier);
                }
            }
        }

		// This warns only when the bundle lists no categories; it does not warn when every lookup
		// failed.
		if (null == componentCategories || componentCategories.size() == 0) {
			Log.w(FMSApplication.APP_LOG_TAG, "Warning: component " + name + " has no categories");
		}

		// Counts every bundle update, including reloads of the same bundle.
		updateCount++;
    }


    /**
     * Internal method for component to update again after its available
     * properties have changed.
     *
     * @param manager
     */
    void finishInitialization( MOBLComponentManager manager) {
        didFinishInitialization = true;
    }

    /**
     * Internal method for component to update again after its available
     * properties have changed.
     *
     * @param manager
     */
    void finishUpdate( MOBLComponentManager manager) {
        didFinishUpdate = true;
    }

    private void addCategoriesObject(MOBLComponentCategory category) {
        if (null == categories) {
            categories = new ArrayList<MOBLComponentCategory>();
        }
        categories.add(category);
    }


    // --------
    // Metadata
    // --------

    public String getAboutAsString()
    {
        return getMetadataAsString(ComponentMetadata.ComponentMetadataAbout);
    }

    public String getLicenseAsString()
    {
        return getMetadataAsString(ComponentMetadata.ComponentMetadataLicense);
    }

    public String getDisclaimerAsString()
    {
        return getMetadataAsString(ComponentMetadata.ComponentMetadataDisclaimer);
    }

    public String getTOSAsString()
    {
        return getMetadataAsString(ComponentMetadata.ComponentMetadataTOS);
    }

    public String getPrivacyAsString()
    {
        return getMetadataAsString(ComponentMetadata.ComponentMetadataPrivacy);
    }

    private String getMetadataAsString(ComponentMetadata metadata) {
        String resource = null;
        switch (metadata)
        {
            case ComponentMetadataAbout:
                resource = "about.html";
                break;
            case ComponentMetadataLicense:
                resource = "licensetext.html";
                break;
            case ComponentMetadataDisclaimer:
                resource = "disclaimer.html";
                break;
            case ComponentMetadataTOS:
                resource = "tos.html";
                break;
            case ComponentMetadataPrivacy:
                resource = "privacy.html";
                break;
            default:
                return "";
        }

        // Lines are rejoined with "\n", so non-empty output always ends with a newline. A missing
        // or unreadable resource yields "".
        StringBuffer buff = new StringBuffer();

		// Load to string in try w/resources
        Uri metadataURL = Uri.withAppendedPath(bundle().bundleURL(), resource);
        String pString = "";
		try (InputStream inputStream = MOBL.inputStreamForURL(metadataURL))
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                buff.append(line + "\n");
            }
            pString = buff.toString();
        } catch (Exception ex) {
			return "";
		}
		return pString;
    }



    // ---------------
    // Launch / Unlaunch
    // ---------------

    /**
     * Validate the component's license and abort if it does not pass.
     * @return The launch failure reason or UnlaunchableComponentReason#componentUnlaunchableNotUnlaunchable otherwise.
     */
    UnlaunchableComponentReason checkLicenseValidity() {
        Log.i(FMSApplication.APP_LOG_TAG, "Checking license validity of " + identifier);

        UnlaunchableComponentReason unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
        // Only locked components are validated; an unlocked component is always reported as
        // launchable.
        if (isLocked()) {
            switch (license().validate())
            {
                case LicenseValidationResultUnknownError:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseOfUnknownReason;
                    break;
                case LicenseValidationResultOK:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
                    break;
                case LicenseValidationResultMissingPlist:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseMissingLicensePlist;
                    break;
                case LicenseValidationResultBadPlistSignature:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseBadLicensePlistSig;
                    break;
                case LicenseValidationResultIncorrectDeviceId:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseIncorrectDeviceIdInLicense;
                    break;
                case LicenseValidationResultIncorrectComponentId:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseIncorrectComponentIdInLicense;
                    break;
                case LicenseValidationResultSubscriptionExpired:
                    // An expired trial is reported separately from an expired subscription, so the
                    // user can be told which one ran out.
                    if (license().licenseType() == LicenseTypes.LicenseTypeTrial) {
                        unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseTrialExpired;
                    }
                    else {
                        unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseSubscriptionExpired;
                    }
                    break;
                case LicenseValidationResultMissingPlistSignature:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseMissingLicensePlistSig;
                    break;
                case LicenseValidationResultMissingPublicKey:
                    unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseMissingPublicKeyForLicense;
                    break;
            }

            Log.i(FMSApplication.APP_LOG_TAG, "unlaunchableReason " + unlaunchableReason);

        }
        else
        {
            Log.i(FMSApplication.APP_LOG_TAG, "Component is not locked; assuming that license is valid");
        }

        return unlaunchableReason;
    }

    /**
     * Perform pre-launch checks.
     */
    public void runLaunchSequence() {

        // The license is checked first. The kill switch is only queried when the license allows
        // the launch, so a bad license never triggers a network query or an alert.
        UnlaunchableComponentReason unlaunchableReason;
        unlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;

        // first validate that license is allowing this component to launch
        unlaunchableReason = checkLicenseValidity();

        // then call kill switch to know if this component should be allowed to launch
        // the kill switch may also return an abort reason
        if (unlaunchableReason == UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
            unlaunchableReason = checkKillSwitch();
        }

        // nothing prevents the launch, so we run this component
        if (unlaunchableReason == UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
            Log.i(FMSApplication.APP_LOG_TAG, "Launching component " + name);
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("componentId", identifier);
            // The version is only added to the telemetry data when it is non-empty.
            if (version != null && version.length() != 0) {
                data.put("componentVersion", version);
            }
            FMSTelemetry.addEntry("component launched", identifier, data);

            // Step order: prelaunch class, trial warning, TOS, license, disclaimer, then finalize.
            // Any step may abort, and the steps after it are then skipped.
            launchSteps = new ArrayList<Runnable>();
            launchSteps.add(this::runPrelaunch);
            launchSteps.add(this::displayTrialWarning);
            launchSteps.add(() -> {
                showMetadata(ComponentMetadata.ComponentMetadataTOS);
            });
            launchSteps.add(() -> {
                showMetadata(ComponentMetadata.ComponentMetadataLicense);
            });
            launchSteps.add(() -> {
                showMetadata(ComponentMetadata.ComponentMetadataDisclaimer);
            });

            launchSteps.add(this::finalLaunchStep);
            // The index is reset for each launch, because the same component may be launched
            // again.
            currentLaunchStep = 0;
            performNextLaunchStep();
        } else {
            abortLaunchWithReason(unlaunchableReason);
        }
    }

    void runPrelaunch() {
        String className = bundle().stringForInfoDictionaryKey(kPrelaunchClass);
        if ((className != null) && (className.length() > 0)) {
            try {
                // The bundle's class name is only looked up inside the prelaunch package. A
                // failure to find it, instantiate it or cast it aborts the launch with
                // PrelaunchClassIsMissing.
                Class cls = Class.forName("com.zalnolin.mobl.component.prelaunch." + className);
                Object obj = cls.newInstance();
                MOBLComponentPrelaunchInterface prelaunch = (MOBLComponentPrelaunchInterface) obj;
                prelaunch.setComponent(this);
                // The prelaunch completion decides whether the chain continues. It needs loader,
                // which launchWithMethod sets before the sequence starts.
                prelaunch.prelaunchWithCompletion(unlaunchableReason -> {
                    if (unlaunchableReason != UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
                        abortLaunchWithReason(unlaunchableReason);
                    } else {
                        performNextLaunchStep();
                    }
                }, loader.launchingActivity());
            } catch (Exception ex) {
                abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableBecausePrelaunchClassIsMissing);
            }
        } else {
            performNextLaunchStep();
        }
    }

    void displayTrialWarning() {
        // license() returns null when the license cannot be built; that case counts as not a
        // trial.
        boolean isComponentTrial = license() != null && license().licenseType() == LicenseTypes.LicenseTypeTrial;
        if (isComponentTrial) {
            loader.alertUserAboutTrialComponent(this, unlaunchableReason -> {
                if (unlaunchableReason != UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
                    abortLaunchWithReason(unlaunchableReason);
                } else {
                    performNextLaunchStep();
                }
            });
        } else {
            performNextLaunchStep();
        }
    }

    /**
     * Metadata is not shown yet; this step only advances the chain.
     */
    void showMetadata(ComponentMetadata metadata) {
        // TODO (iOS): Show metadata to the user.
        performNextLaunchStep();
    }

    void finalLaunchStep() {
        finalizeLaunch();
    }

    void finalizeLaunch() {
        // Clearing the list turns any later performNextLaunchStep call into a no-op.
        launchSteps = null;
        // The completion runs on a fresh thread, never on the thread that ran the last step.
        new Thread(() -> launchCompletion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable)).start();
    };

    /**
     * Launch steps form a chain. Each step runs on a new thread and must call either
     * performNextLaunchStep or abortLaunchWithReason exactly once when it is done. A null step
     * list means the launch was aborted or already finalized, so late callbacks do nothing.
     */
    void performNextLaunchStep() {

        if(this.launchSteps != null) {
            if (currentLaunchStep < this.launchSteps.size()) {
                // run the next step in our flow
                Runnable step = launchSteps.get(currentLaunchStep);
                // The index is advanced before the thread starts, so the step's own call to
                // performNextLaunchStep moves on to the next step instead of re-running this one.
                currentLaunchStep++;
                new Thread(step).start();
            } else {
                // Running past the end finalizes the launch. Normally the last entry is
                // finalLaunchStep, which nulls the list first, so this branch is not reached.
                finalLaunchStep();
            }
        }
    };

    /**
     * Launch the creator logic for the component.
     */
    public void launchWithMethod(
            MOBLComponentLaunchMethod method,
            MOBLComponentLoaderInterface loader,
            LaunchCompletion completion,
            Map<String, Object> options
    ) {
        this.launchMethod = method;
        // A null completion is replaced by a no-op, so later code can call launchCompletion
        // without a null check.
        if (completion != null) {
            this.launchCompletion = completion;
        } else {
            this.launchCompletion = reason -> {
                // Do nothing.
            };
        }
        this.loader = loader;
        // Options are copied into a new map, so options must not be null. This method returns at
        // once, and the launch sequence runs on a new thread.
        this.launchOptions = new HashMap<String, Object>(options);

        (new Thread(() -> runLaunchSequence())).start();
    }

    /**
     * Unlaunch the creator logic for the component.
     */
    public void unlaunchWithCompletion(
            UnlaunchCompletion completion,
            Map<String, Object> options
    ) {

        if (completion != null) {
            this.unlaunchCompletion = completion;
        } else {
            this.unlaunchCompletion = () -> {
            };
        }

        // Options are copied, so options must not be null.
        this.unlaunchOptions = new HashMap<String, Object>(options);

        // Unlaunch order: subclass work, telemetry, clearing the loader, then the caller's
        // completion. All of it runs on a background thread.
        new Thread(() -> {
            // run the actual un-launch that may be implemented by subclasses first
            performUnlaunch();

            // send telemetry
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("componentId", identifier);
            FMSTelemetry.addEntry("component exited", identifier, data);

            this.loader = null;
            this.unlaunchCompletion.completion();
        }).start();
    }

   /**
    * This runs on a background thread; subclasses must move any UI work to the UI thread
    * themselves.
    */
   void performUnlaunch() {
        // Override by subclasses to perform the actual unlaunch work.
    }

    /**
     * Abort the designated launch.
     */
    public void abortLaunchWithReason(UnlaunchableComponentReason reason)
    {
        new Thread(() -> {
            // Clearing the steps stops any step still running from chaining further. The loader is
            // cleared only after the completion runs, so the completion can still use it.
            launchSteps = null;
            launchCompletion.completion(reason);
            loader = null;
        }).start();
    }

    // --------------
    // Component Data
    // --------------

    public void setBadgeText(String text) {
        if (this.badgeText != text) {
            this.badgeText = text;
            // notify the UI that the badge text has changed
            Intent intent = new Intent(UPDATE_BADGE_TEXT_UI);
            // The broadcast carries no data; receivers read badgeText() themselves.
            Context context = FMSApplication.appContext();
            context.sendBroadcast(intent);
        }
    }

    public String badgeText() {
        return this.badgeText;
    }

    public MOBLMemberInterface member() {
        return member;
    }

    public void setMember(MOBLMemberInterface member) {
        this.member = member;
    }

    public void setMoblMode(MOBL.MOBLMode moblMode) {
        this.moblMode = moblMode;
    }

    public MOBL.MOBLMode getMoblMode() {
        // Without a per-component mode, the global MOBL mode applies.
        if (moblMode == null) {
            return MOBL.moblMode();
        }

        return moblMode;
    }


    /**
     * Perform the kill switch check and return whether to launch or not.
     *
     * @return the unlaunchable reason or UnlaunchableComponentReason#componentUnlaunchableNotUnlaunchable otherwise.
     */
    public UnlaunchableComponentReason checkKillSwitch() {
        // Both fields are reset on every check, so the result of an earlier launch never carries
        // into this one.
        killSwitchUnlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;
        killSwitchNotified = false;
        MOBLComponent component = this;

        FMSKillSwitchClient killSwitch = new FMSKillSwitchClient(null, identifier(), version(), MOBL.config().stringForKey("CFBundleIdentifier"), null);

        // query the kill switch service and see if this component should launch or not
        synchronized (this) {
            // The query is issued while this thread holds the component's monitor. A callback on
            // another thread therefore cannot set the flag and call notifyAll until wait() below
            // releases the monitor, so no notification can be lost. A callback that runs on this
            // same thread re-enters the monitor, sets the flag first, and the loop below never
            // waits.
            killSwitch.query(identifier(), new FMSKillSwitchCompletion() {

                @Override
                public void result(Object userData, FMSKillSwitchResponse response) {
                    switch (response.action()) {
                        case ok:
                            // kill switch allows us to continue
                            // we notify application to continue on its way
                            synchronized (component) {
                                killSwitchNotified = true;
                                component.notifyAll();
                            }
                            break;
                        case kill:
                            // log it and refuse the launch
                            Log.d("MOBLComponent", "Killswitch returned .kill for component " + component.identifier());
                            synchronized (component) {
                                killSwitchUnlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseKillSwitchPreventedLaunch;
                                killSwitchNotified = true;
                                component.notifyAll();
                            }
                            break;
                        case alert:
                            // we show the message and let the user click through it
                            // once clicked through, the launch continues
                            loader.launchingActivity().runOnUiThread(() -> {
                                // The alert is built and shown on the UI thread. Its dismiss
                                // callback wakes the launch thread, which then continues with the
                                // reason still set to not-unlaunchable.
                                response.alert(loader.launchingActivity(), () -> {
                                    synchronized (component) {
                                        killSwitchNotified = true;
                                        component.notifyAll();
                                        response.alert().dismiss();
                                    }

                                }).show();
                            });

                            break;
                        case abort:
                            // we show the message and let the user click through it,
                            // but the launch is prevented once it is dismissed
                            killSwitchUnlaunchableReason = UnlaunchableComponentReason.componentUnlaunchableBecauseKillSwitchPreventedLaunch;
                            // The abort reason is recorded before the alert is shown. The waiting
                            // thread only returns it after the user dismisses the alert and the
                            // flag is set.
                            loader.launchingActivity().runOnUiThread(() -> {
                                response.alert(loader.launchingActivity(), () -> {
                                    synchronized (component) {
                                        killSwitchNotified = true;
                                        component.notifyAll();
                                        response.alert().dismiss();
                                    }
                                }).show();
                            });
                            break;
                    }
                }

                @Override
                public void error(Object userData, FMSKillSwitchClient.Errors errorCode) {

                    // A service error releases the waiting thread without changing the reason, so
                    // an error lets the launch proceed.
                    synchronized (component) {
                        killSwitchNotified = true;
                        component.notifyAll();
                    }
                }
            });

            // The flag is re-checked after every wake-up, so spurious wake-ups and interrupts just
            // lead back into wait(). This thread is blocked until a callback sets the flag under
            // the same monitor. That is why runLaunchSequence runs on its own thread rather than
            // the caller's.
            while (!killSwitchNotified) {
                try {
                    // block until the kill switch callback notifies us
                    this.wait();
                } catch (Throwable e) {
                    // we don't really care about being interrupted,
                    // we just want to wait for the kill switch response to come in
                    // either via a response or an error
                }
            }
            return killSwitchUnlaunchableReason;
        }
    }


}
