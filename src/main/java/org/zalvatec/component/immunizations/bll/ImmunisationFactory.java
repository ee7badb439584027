/*
 * A process-wide singleton for the immunizations component. On first use it reads the component
 * name, id and base URL from the launching activity's intent and sets up a cache folder; it then
 * loads header, icon and background images from that URL. getInstance also refreshes the shared
 * display metrics on each call. innitVisualViewHead stores the header height that initAppletsIcons
 * subtracts when sizing icons, so it should run first. Image load or decode failures are
 * swallowed, leaving the view unchanged.
 */
package org.zalvatec.component.immunizations.bll;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.io.InputStream;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.immunizations.R;

public class ImmunisationFactory {
    static DisplayMetrics displaymetrics;
    private static int head_height;

    /**
     * Created once from whichever Activity first calls getInstance; later contexts only refresh
     * displaymetrics.
     */
    private static ImmunisationFactory instance;

    private String componentUniqueID = "";

    private String componntName;
    private File componetnCachFolder;

    private MOBLComponent component;
    private Uri componentURL;

    private ImmunisationFactory(Context context) {
        Activity activity = (Activity) context;
        componntName = activity.getIntent().getExtras().getString("componentName");
        componentUniqueID = activity.getIntent().getExtras().getString("UniqueID");

        // Cache folder for the immunizations component
        componetnCachFolder = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), componntName);

        // mkdir creates only the final directory, so the parent path from the delegate must
        // already exist.
        if (!componetnCachFolder.exists()) {
            componetnCachFolder.mkdir();

        }

        // The component is looked up by the intent's UniqueID. componentURL is parsed separately
        // from the componentURL extra and serves as the base for every image path.
        component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(componentUniqueID);
        componentURL = Uri.parse(activity.getIntent().getExtras().getString("componentURL"));


    }

    /**
     * The context must be an Activity, both for the first construction and for reading the current
     * window's metrics.
     */
    public static ImmunisationFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ImmunisationFactory(context);
        }
        displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return instance;
    }

    public String getChachJsonFilePath() {

        return componetnCachFolder.getAbsolutePath() + "/" + "immunizations.json";
    }

    public Bitmap decodedeHeaderImage(Context activity, BitmapFactory.Options options) {

        Configuration config = activity.getResources().getConfiguration();

        String headerImageName = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "immune_header_land.png" : "immune_header.png";

        Uri headerImageUri = Uri.withAppendedPath(componentURL, headerImageName);

        // Any stream or decode exception falls through to return null, which innitVisualViewHead
        // treats as no header.
        try (InputStream is = MOBL.inputStreamForURL(headerImageUri)) {

            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {

        }

        return null;
    }

    public void innitVisualViewHead(Activity activity) {

        ImageView imView = (ImageView) activity.findViewById(R.id.HeaderImage);
        Display display = activity.getWindowManager().getDefaultDisplay();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // options receives the decoded bitmap's size, which makereSize uses to scale the view.
        Bitmap slectedPicture = decodedeHeaderImage(activity, options);
        if (slectedPicture != null) {
            imView.setImageBitmap(slectedPicture);
            makereSize(display, options, imView.getLayoutParams());
            imView.requestLayout();
            imView.invalidate();
        }

        head_height = imView.getHeight();
    }

    public BitmapFactory.Options initAppletsIcons(ImageButton but, int num) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        Uri headerImageUri = Uri.withAppendedPath(componentURL, "imm_" + num + ".png");

        try (InputStream is = MOBL.inputStreamForURL(headerImageUri)) {

            Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
            // Each icon gets a third of the screen height left after the header and a 50dp margin,
            // keeping its aspect ratio. For example, 1920px with a header of 400 and density 2
            // gives (1920-400-100)/3 = 473, and a 200x300 image becomes 315x473.
            float height = (displaymetrics.heightPixels - head_height - 50 * displaymetrics.density) / 3;

            int width = (bmp.getWidth() * (int) height) / bmp.getHeight();
            height = (int) height;
            try {
                Bitmap resized = Bitmap.createScaledBitmap(bmp, width, (int) height, true);
                but.setImageBitmap(resized);
            } catch (OutOfMemoryError err) {
                // On out-of-memory the button keeps its previous image.
                System.gc();

            }
        } catch (Exception e) {

        }

        return options;
    }

    public void setItemBg(ViewGroup bg) {

        // Only the aafp brand gets a tiled background image, but the view is made visible for
        // every brand.
        if (AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName().equals("aafp")) {
            Uri headerImageUri = Uri.withAppendedPath(componentURL, "imm_item_bg.png");

            try (InputStream is = MOBL.inputStreamForURL(headerImageUri)) {
                Bitmap bmp = BitmapFactory.decodeStream(is);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bg.setBackgroundDrawable(bitmapDrawable);

            } catch (Exception e) {

            }
        }

        bg.setVisibility(View.VISIBLE);
    }

    public void makereSize(Display display, BitmapFactory.Options options, ViewGroup.LayoutParams vLayoutParams) {
        // Fits the view to the display width, scaling height by the same ratio. A 540x200 image on
        // a 1080-wide display gives a proportion of 0.5 and a 1080x400 view.
        if (display.getWidth() != options.outWidth) {

            float proportion = (float) options.outWidth / (float) display.getWidth();

            vLayoutParams.width = display.getWidth();

            vLayoutParams.height = (int) (options.outHeight / proportion);
        } else {
            vLayoutParams.width = options.outWidth;
            vLayoutParams.height = options.outHeight;

        }

    }

    public File getComponetnCachFolder() {
        return componetnCachFolder;
    }

    public Uri getComponentURL() {
        return componentURL;
    }

    public void innitVisualViewBody(Activity activity) {

    }

}
