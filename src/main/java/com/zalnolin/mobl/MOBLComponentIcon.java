/*
 * Finds the best bitmap for a component icon inside a bundle location, given a target width in
 * points, a purpose and a product name. imageWithBestMatchForSize builds candidate file names from
 * the icon scheme number given to the constructor, a screen-density suffix and the width
 * thresholds, tries them in order through imageWithFilename, and falls back to a fixed list of
 * product-specific and generic names when none decodes. Every lookup stops at the first file that
 * decodes. Separately, gridIconEffect reads the grid icon effect from a bundled plist once and
 * keeps it in a static field for later calls.
 */
package com.zalnolin.mobl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MOBLComponentIcon {
    
    
    public enum IconEffects {
        IconEffectUnknown,
        IconEffectNone,
        IconEffectGradient,
        IconEffectGloss,
        IconEffectStandard,
        IconEffectLast
    }
    /**
     * Unknown means not read yet; the first call to gridIconEffect() replaces it, so later calls
     * never see Unknown again.
     */
    private static IconEffects gridIconEffect = IconEffects.IconEffectUnknown;
    
    public enum ComponentIconPurpose {
        ComponentIconPurposeGrid,
        ComponentIconPurposeSearchResult,
        ComponentIconPurposeBookmark,
        ComponentIconPurposeOther
    }

    /**
     * Chooses the naming branch in imageWithBestMatchForSize; 0, 1 and 2 each have their own
     * names, and any other value goes straight to the fallback list.
     */
    private int iconScheme;

    private Uri bundleURL;
    private HashMap cachedImages;
    private HashMap iconFilenames;

    /**
     * Static, so setting it through one instance changes it for every instance.
     */
    private static String Product;
    static final String ComponentIconOptionProductName = "ComponentIconOptionProductName";

    /**
     * Product is overwritten only when the key is present; other keys are ignored.
     */
    void setAppearanceOptions(Map<String, String> options) {
        if( options.containsKey(ComponentIconOptionProductName) ) {
            Product = options.get(ComponentIconOptionProductName);
        }
    }

    /**
     * Widths in points used as upper bounds: up to 29 counts as a search icon, up to 57 as a phone
     * grid icon and up to 90 as a tablet grid icon.
     */
    public final static float kSearchIconSize = 29;
    public final static float kiPhoneGridIconSize = 57;
    public final static float kiPadGridIconSize = 90;

    public MOBLComponentIcon(Uri bundleURL, int type) {
        this.bundleURL = bundleURL;
        this.iconScheme = type;
        
        cachedImages = new HashMap();

    }

    /**
     * Resolves filename against bundleURL and decodes it; every failure gives null, and each
     * caller tests that null to move on to the next candidate name.
     */
    private Bitmap imageWithFilename(String filename) {

        InputStream inputStream = null;
        Uri uri = Uri.withAppendedPath(this.bundleURL, filename);
        Bitmap image = null;

        try {
            
            inputStream = MOBL.inputStreamForURL(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;

            image = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

        } catch (Exception e) {
            // a missing or unreadable file yields no image
        } finally {

            try {

                if (inputStream != null)
                    inputStream.close();

            } catch (Exception e) {
                // closing failures do not affect the decoded image
            }

        }

        return image;
    }

    /**
     * Tries the 24 patterns in order with product in place of %s and stops at the first that
     * decodes; returns null only when all of them fail.
     */
    private Bitmap findIconFromFallbacksForProduct(String product) {
        // List of filename patterns to try in making this fallback. These
        // should all
        // be the same format string. %s indicates the product name.
        String filenamePatterns[] = new String[] {
            "largeicon-%s@2x.png", "largeicon-%s.png", "icon-%s@2x~ipad.png",
            "icon-%s@2x~iphone.png", "icon-%s~ipad.png", "searchicon-%s@2x.png",
            "icon-%s~iphone.png", "searchicon-%s.png", "Icon.%s@2x~ipad.png",
            "icon.%s@2x~ipad.png", "Icon.%s@2x.png", "icon.%s@2x.png",
            "Icon.%s~ipad.png", "icon.%s~ipad.png", "Icon.%s.png", "icon.%s.png",
            // Finally, even though these do not have the product name in them
            // as a
            // precaution we include them at the end, well past the usual cases.
            // Better
            // to have something.
            "Icon@2x~ipad.png", "icon@2x~ipad.png", "Icon@2x.png",
            "icon@2x.png", "Icon~ipad.png", "icon~ipad.png", "Icon.png",
            "icon.png"

        };

        Bitmap image = null;

            for (String filenamePattern : filenamePatterns) {

                // Patterns without %s ignore the extra argument, and a null product is written as
                // the text null.
                String filename = String.format(filenamePattern, product);

                Log.d(FMSApplication.APP_LOG_TAG, "Looking for icon file with name " + filename);
                image = this.imageWithFilename(filename);
                if (image != null) {
                    Log.d(FMSApplication.APP_LOG_TAG, "Using icon with name " + filename);
                    break;
                }

            }

        return image;
    }

    /**
     * Picks a file name order from iconScheme, then from the width against the size constants,
     * with schemes 1 and 2 also using purpose; each later attempt runs only while no image has
     * been found. Every scheme ends in findIconFromFallbacksForProduct on a miss, so the result is
     * null only when that list also fails.
     */
    public Bitmap imageWithBestMatchForSize(float widthPoints, ComponentIconPurpose purpose, String product) {
        String filename = null;
        String scaleSuffix = "";
        String purposeString = null;


        Bitmap image = null;

        double scale = MOBL.screenDensity();

        // A density above 1 adds a suffix rounded up, so 1.5 gives @2x and 3.0 gives @3x; at 1 or
        // below the names carry no suffix.
        if (scale > 1)

        {
            scaleSuffix = String.format("@%.0fx", Math.ceil(scale));
        }



        switch (this.iconScheme) {
            case 0: {
                if (widthPoints <= kSearchIconSize) {

                    filename = "Icon-small." + product + scaleSuffix + ".png";
                    image = this.imageWithFilename(filename);
                    if(image == null) {
                        filename = "icon-small." + product + scaleSuffix + ".png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename =  "Icon-small" + scaleSuffix + ".png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename =  "icon-small" + scaleSuffix + ".png";
                        image = this.imageWithFilename(filename);
                    }

                    // Only the small-icon branch also tries unscaled product names and the plain
                    // Icon.png and icon.png.
                    if(image == null) {
                        filename =  "Icon." + product + ".png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename =  "icon." + product + ".png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename =  "Icon.png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null)
                        image = this.imageWithFilename("icon.png");

                }
                else if (widthPoints <= kiPhoneGridIconSize) {

                    filename = "Icon." + product + scaleSuffix + ".png";
                    image = this.imageWithFilename(filename);

                    if(image == null) {
                        filename =  "icon." + product + scaleSuffix + ".png";
                        image = this.imageWithFilename(filename);

                    }

                    if(image == null) {
                        filename =  "Icon" + scaleSuffix + ".png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename =  "icon" + scaleSuffix + ".png";
                        image = this.imageWithFilename(filename);
                    }

                }
                else {

                    filename = "Icon." + product + scaleSuffix + "~ipad.png";
                    image = this.imageWithFilename(filename);
                    if(image == null) {
                        filename = "icon." + product + scaleSuffix + "~ipad.png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename = "Icon" + scaleSuffix + "~ipad.png";
                        image = this.imageWithFilename(filename);
                    }

                    if(image == null) {
                        filename = "icon" + scaleSuffix + "~ipad.png";
                        image = this.imageWithFilename(filename);
                    }
                }
            }
            break;

            case 1: {

                // Scheme 1 maps grid, bookmark and other purposes to iphone, ipad or large names
                // by width, while search results try the scaled search name and then the unscaled
                // one.
                switch(purpose) {

                    case ComponentIconPurposeGrid:
                    case ComponentIconPurposeBookmark:
                    case ComponentIconPurposeOther:
                        if (widthPoints <= kiPhoneGridIconSize) {
                            filename = String.format("icon-%s%s~iphone.png", product, scaleSuffix);
                            image = this.imageWithFilename(filename);
                        }
                        else if (widthPoints <= kiPadGridIconSize) {
                            filename = String.format("icon-%s%s~ipad.png", product, scaleSuffix);
                            image = this.imageWithFilename(filename);
                        }
                        else {
                            // Above 90 points a large icon is preferred, with the tablet icon as
                            // the second choice.
                            filename = String.format("largeicon-%s%s.png", product, scaleSuffix);
                            image = this.imageWithFilename(filename);
                            if(image == null) {
                                filename = String.format("icon-%s%s~ipad.png", product, scaleSuffix);
                                image = this.imageWithFilename(filename);
                            }
                        }

                        break;

                    case ComponentIconPurposeSearchResult:
                        filename = String.format("searchicon-%s%s.png", product, scaleSuffix);
                        image = imageWithFilename(filename);
                        if (image == null) {
                            filename = String.format("searchicon-%s.png", product);
                            image = imageWithFilename(filename);
                        }
                        break;

                }// switch


                // Still in scheme 1, every purpose then falls back to the large icon, first with
                // the density suffix and then without it.
                if (image == null) {
                    filename = String.format("largeicon-%s%s.png", product, scaleSuffix);
                    image = imageWithFilename(filename);
                }
                if (image == null) {
                    filename = String.format("largeicon-%s.png", product);
                    image = imageWithFilename(filename);
                }

            }
            break;

            case 2: {

                switch (purpose) {
                    case ComponentIconPurposeGrid:
                        purposeString = "GridIcon";
                        break;
                    case ComponentIconPurposeSearchResult:
                        purposeString = "SearchIcon";
                        break;
                    case ComponentIconPurposeBookmark:
                        purposeString = "BookmarkIcon";
                        break;
                    case ComponentIconPurposeOther:
                        purposeString = "LargeIcon";
                        break;
                    default:
                        purposeString = null;
                        break;
                }

                filename = purposeString + "-" + product + scaleSuffix + ".png";
                image = imageWithFilename(filename);
                if (image == null) {
                    filename = purposeString + "-" + product + ".png";
                    image = imageWithFilename(filename);
                }

            }
            break;

        };


        // Reached by every scheme, and by any unknown scheme number, whenever no image was found.
        if( image == null ) {

            image = findIconFromFallbacksForProduct(product);

        }


        return image;

    }

    /**
     * Reads grid/iconGradientEffect from the bundled config.plist on the first call only and keeps
     * the result for all later calls.
     */
    public static IconEffects gridIconEffect() {
        if(gridIconEffect == IconEffects.IconEffectUnknown)
        {

            InputStream inputStream = null;
            try {
                // Set before reading, so a missing file, a missing key or a non-string value all
                // leave the effect at None.
                gridIconEffect = IconEffects.IconEffectNone;

                inputStream = MOBL.inputStreamForURL(Uri
                        .parse("file:///android_asset/files/config.plist"));
                PListFile plist = PListFile.PList(inputStream);

                PListObject obj = ((Dict) plist.getRootElement())
                        .getConfigurationObject("grid/iconGradientEffect");
                if (obj != null
                        && obj instanceof com.zalnolin.fmslib.xml.plist.domain.String) {
                    String effectName = ((com.zalnolin.fmslib.xml.plist.domain.String) obj)
                            .getValue();
                    // Matching is exact and case-sensitive: standard and gloss map to their
                    // effects, and any other text, such as Gloss, gives None.
                    if (effectName.equals("standard"))
                        gridIconEffect = IconEffects.IconEffectStandard;
                    else if (effectName.equals("gloss"))
                        gridIconEffect = IconEffects.IconEffectGloss;
                    else
                        gridIconEffect = IconEffects.IconEffectNone;

                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    // closing failures do not affect the effect already chosen
                }
            }

        }

        return gridIconEffect;
    }


}
