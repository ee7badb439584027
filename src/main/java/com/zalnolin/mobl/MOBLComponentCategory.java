/*
 * Loads component categories from a bundled JSON asset into one shared static list the first time
 * a static lookup needs it, and hands out fresh lists ordered by either of two sort keys. Each
 * category is filled from one JSON object by updateWithDictionary, which marks it refreshed only
 * when every required key parsed, and createCategoriesListFromJSON keeps just those. Titles are
 * picked by the device language, both at load time and again on each title() call. Icons are
 * copied from the assets into the files directory, scaled to the requested size and saved as PNG
 * in a per-category cache folder, so a later request for the same size decodes the cached file
 * instead.
 */
package com.zalnolin.mobl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MOBLComponentCategory {

    private String identifier;
    private String title;
    private int sort;
    private int searchFilterSort;
    private Boolean usableForSearchFilter;
    /**
     * Colors are kept as packed ARGB ints produced by Color.parseColor.
     */
    private int titleGradientStart;
    private int titleGradientEnd;
    private int openCategoryTitleColor;
    /**
     * Language code to title map, kept so title() can pick the title again when the device
     * language changes.
     */
    private JSONObject titles;

    public static interface ImageGenerationCallback {
        void run(Bitmap image);
    }

    /**
     * Boxed, so it stays null until updateWithDictionary reaches its last step and sets it to
     * true.
     */
    private Boolean hasBeenRefreshed;

    public String identifier() {
        return this.identifier;
    }

    /**
     * Looks up the current device language on every call and overwrites the stored title when
     * titles has that key; with titles holding only en and de and a French device, the lookup
     * throws and the last stored title is returned.
     */
    public String title() {
        Context context = FMSApplication.appContext();
        Configuration cfg = context.getResources().getConfiguration();
        Locale locale = cfg.locale;

        try {
            this.title = titles.getString(locale.getLanguage());
        } catch (Exception e) {
            // keep the previous title when no translation exists for the locale
        }

        return this.title;
    }

    /**
     * Boxed so the comparators below can use equals and compareTo on the value.
     */
    public Integer sort() {
        return this.sort;
    }

    public Boolean usableForSearchFilter() {
        return this.usableForSearchFilter;
    }

    public int titleGradientStart() {
        return this.titleGradientStart;
    }

    public int titleGradientEnd() {
        return this.titleGradientEnd;
    }

    public Integer searchFilterSort() {
        return this.searchFilterSort;
    }

    public int openCategoryTitleColor() {
        return this.openCategoryTitleColor;
    }

    public Boolean hasBeenRefreshed() {
        return this.hasBeenRefreshed;
    }

    /**
     * Shared by every static method; it is filled lazily and is replaced each time
     * createCategoriesListFromJSON runs.
     */
    private static ArrayList<MOBLComponentCategory> categoriesList;
    /**
     * Returns a new ArrayList on each call, so callers can reorder or trim it without touching the
     * shared list; sort values 3, 1, 3 come back as 1, 3, 3 with both 3s kept.
     */
    public static ArrayList<MOBLComponentCategory> categoriesList() {
        if (categoriesList == null) {
            createCategoriesListFromJSON();
        }

        // equal sort values never compare as 0, so the set keeps all of them
        final class ValueComparator implements Comparator<MOBLComponentCategory> {
            public int compare(MOBLComponentCategory a, MOBLComponentCategory b) {
                if (a.sort().equals(b.sort())) {
                    return 1;
                } else {
                    return a.sort().compareTo(b.sort());
                }
            }
        }

        TreeSet<MOBLComponentCategory> sortedSet = new TreeSet<MOBLComponentCategory>(new ValueComparator());
        sortedSet.addAll(categoriesList);

        ArrayList<MOBLComponentCategory> newArr = new ArrayList<MOBLComponentCategory>();
        Iterator<MOBLComponentCategory> iter = sortedSet.iterator();
        while (iter.hasNext()) {
            MOBLComponentCategory category = iter.next();
            newArr.add(category);

        }

        return newArr;
    }

    /**
     * Same lazy load, but ordered by searchFilterSort and keeping only categories whose
     * usableForSearchFilter is true.
     */
    public static ArrayList<MOBLComponentCategory> searchFilterCategoriesList() {

        if (categoriesList == null) {
            createCategoriesListFromJSON();
        }

        final class ValueComparator implements Comparator<MOBLComponentCategory> {
            public int compare(MOBLComponentCategory a, MOBLComponentCategory b) {
                // As in categoriesList(), returning 1 on a tie keeps every category that shares a
                // filterSort value.
                if (a.searchFilterSort().equals(b.searchFilterSort())) {
                    return 1;
                } else {
                    return a.searchFilterSort().compareTo(b.searchFilterSort());
                }
            }
        }

        TreeSet<MOBLComponentCategory> sortedSet = new TreeSet<MOBLComponentCategory>(new ValueComparator());
        sortedSet.addAll(categoriesList);

        ArrayList<MOBLComponentCategory> newArr = new ArrayList<MOBLComponentCategory>();
        Iterator<MOBLComponentCategory> iter = sortedSet.iterator();
        while (iter.hasNext()) {
            MOBLComponentCategory category = iter.next();
            // Comparing against Boolean.TRUE also rejects a null flag without unboxing.
            if (Boolean.TRUE.equals(category.usableForSearchFilter())) {
                newArr.add(category);
            }
        }

        return newArr;
    }

    /**
     * Any missing key, an unrecognised color string or no title for the device language throws
     * into the catch, which leaves the fields read so far in place and hasBeenRefreshed null.
     */
    public void updateWithDictionary(JSONObject dictionary) {

        try {

            identifier = dictionary.getString("identifier");
            titles = dictionary.getJSONObject("titles");

            Context context = FMSApplication.appContext();
            Configuration cfg = context.getResources().getConfiguration();
            Locale locale = cfg.locale;

            title = titles.getString(locale.getLanguage());
            sort = dictionary.getInt("sort");
            usableForSearchFilter = dictionary.getBoolean("usableForSearchFilter");

            titleGradientStart = Color.parseColor(dictionary.getString("titleGradientStart"));
            titleGradientEnd = Color.parseColor(dictionary.getString("titleGradientEnd"));
            // The only optional key; when it is absent the given hex string is parsed instead.
            openCategoryTitleColor = Color.parseColor(dictionary.optString("openCategoryTitleColor", "#FF0000"));

            // Read from the JSON key filterSort, which is what searchFilterSort() returns.
            searchFilterSort = dictionary.getInt("filterSort");

            // Set last so it becomes true only when every earlier read succeeded.
            hasBeenRefreshed = true;

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    // copies the bundled icon from the assets into the files directory on first use
    private String pathForOriginalIcon() {
        Context context = FMSApplication.appContext();
        File file = context.getFilesDir();
        String path = this.identifier + ".png";

        File destFile = new File(file, path);

        // An existing copy is reused as is, so the asset is copied at most once per file name.
        if (!destFile.exists()) {

            try {

                String originalPath = "files/" + path;

                InputStream is = context.getAssets().open(originalPath);

                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                FileOutputStream fos = new FileOutputStream(destFile);
                fos.write(buffer);
                fos.close();

            } catch (Exception e) {

                e.printStackTrace();
            }

        }
        // The path is returned even when the copy failed; decoding it then gives null.
        return destFile.getAbsolutePath();

    }

    /**
     * Builds cacheDir/identifier/WxH.category.bitmap and creates the identifier folder when
     * needed; for example, 120 by 80 gives a file named 120x80.category.bitmap.
     */
    private String pathForCachedIcon(int width, int height) {

        Context context = FMSApplication.appContext();
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, this.identifier);
        String fileSizeName = String.format("%dx%d.category.bitmap", width, height);

        if (!file.exists())
            file.mkdirs();

        File sc = new File(file, fileSizeName);

        return sc.getAbsolutePath();
    }

    /**
     * Decodes the copied asset, stretches it to exactly width by height without keeping the aspect
     * ratio, and writes it to that size's cache path before returning it.
     */
    private Bitmap generateImage(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = height;
        options.outWidth  = width;

        String filepath = pathForOriginalIcon();

        Bitmap image = BitmapFactory.decodeFile(filepath, options);
        if (image != null) {
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        try {
            String cachePath = pathForCachedIcon(width, height);
            FileOutputStream fos = new FileOutputStream(cachePath);
            try {
                // PNG is lossless, so the quality argument of 0 has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 0, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        return image;
    }

    /**
     * Serves the cached bitmap for this exact size when it exists, otherwise builds and caches it;
     * the callback runs directly on the calling thread and is skipped when null.
     */
    public void generateImage(int width, int height, ImageGenerationCallback callback) {

        String cachePath = pathForCachedIcon(width, height);
        File imgFile = new  File(cachePath);

        if (imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap image = BitmapFactory.decodeFile(cachePath, options);
            if (callback != null) {
                callback.run(image);
            }
        } else {
            Bitmap image = generateImage(width, height);
            if (callback != null) {
                callback.run(image);
            }
        }

    }



    /**
     * Reads the whole stream as UTF-8 text in 1024-char chunks without closing it; a null stream
     * gives an empty string, which the JSONObject constructor then rejects.
     */
    private static String getJSONFromInputStream(InputStream inputStream) throws IOException {

        String str = "";

        if (inputStream != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            int readCnt = 0;

            Reader reader = new InputStreamReader(inputStream, "utf-8");
            while ((readCnt = reader.read(buffer)) > 0)
                writer.write(buffer, 0, readCnt);

            str = writer.toString();

        }

        return str;
    }

    /**
     * Linear search by exact identifier after the lazy load; returns null when nothing matches,
     * including for a null argument.
     */
    public static MOBLComponentCategory fetchComponentCategoryWithIdentifier(String identifier) {

        if(categoriesList == null)
            createCategoriesListFromJSON();

        for(MOBLComponentCategory category: categoriesList) {

            if(category.identifier.equals(identifier)) {
                return category;
            }

        }

        return null;
    }


    /**
     * Replaces the shared list before reading, so after a read or parse failure callers get an
     * empty or partial list rather than null, and the lazy loaders do not try again.
     */
    public static void createCategoriesListFromJSON() {

        categoriesList = new ArrayList<MOBLComponentCategory>();

        try {

            JSONObject object = null;
            JSONArray categories = null;

            Uri uri = Uri.parse("file:///android_asset/files/component-categories.json");
            InputStream inputStream = MOBL.inputStreamForURL(uri);

            try {

                try {
                    object = new JSONObject(getJSONFromInputStream(inputStream));
                    categories = object.getJSONArray("categories");

                    for (int i = 0; i < categories.length(); i++) {

                        JSONObject insideObject = categories.getJSONObject(i);

                        MOBLComponentCategory category = new MOBLComponentCategory();
                        // updateWithDictionary catches its own failures, so an entry it could not
                        // fill (a missing key, or no title in the device's language) is left out.
                        category.updateWithDictionary(insideObject);

                        if (Boolean.TRUE.equals(category.hasBeenRefreshed()))
                            categoriesList.add(category);
                    }
                }  finally {
                    // Closing in finally releases the stream even when parsing throws.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
