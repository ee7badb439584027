/*
 * Shows the immunisations home screen: a three-by-three grid of nine tiles whose labels and
 * actions come from a JSON list of chapters. onCreate wires the views and calls getImmunisation.
 * When online, that method fetches the chapter JSON; otherwise it loads the cached copy. Either
 * way the data goes to ImmunisationManager, and onImmunisationInint then posts to the handler so
 * buildComponentsGrid can attach one CapterObject to each tile by position. A tap on a tile runs
 * startComponent, which opens an HTML list, calculator, PDF viewer or web alert depending on the
 * chapter type. Separately, editLayoutAccordingToConfiguration hides the grid, waits one second,
 * then resizes it on start and on configuration change.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.squareup.okhttp.Request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.immunizations.R;
import org.zalvatec.component.immunizations.bll.ImmunisationFactory;

/**
 * Relies on the inherited it_is_tab flag to choose the calculator screen, and on allowCastomTitle,
 * which is assigned before the parent's onCreate runs.
 */
public class Immunisation extends PoppedActivity {

    int containerHeight;
    int containerWidth;
    /**
     * Created with the activity, so it is bound to the thread that builds the activity; network
     * callbacks post through it so dialogs and views are touched on that thread.
     */
    Handler handlerpostback = new Handler();
    /**
     * Title labels of the nine tiles, in the order buildComponentsGrid matches against chapter
     * positions: chapter i labels entry i.
     */
    private ArrayList<FMSTextView> textViewButton;
    private ProgressDialog dialogprogress = null;
    public enum ChapterType {
        BASIC,
        CALC,
        PDF,
        ALERT
    }

    /**
     * One chapter parsed from the JSON; it is stored as the tag of its tile's first child and read
     * back when that view is clicked.
     */
    public class CapterObject {
        String title;
        String iconTitle;
        ChapterType type;
        JSONObject jsonContent;
        int             calcType;

        /**
         * title and type are required; if either is missing the JSONException is only printed and
         * the remaining fields keep their defaults, so a missing type leaves type null and
         * startComponent ignores the chapter.
         */
        public CapterObject(JSONObject json) {
            jsonContent = json;
            try {
                title = json.getString("title");
                if (json.has("iconTitle")) {
                    iconTitle = json.getString("iconTitle");
                } else {
                    iconTitle = "";
                }
                // A type string other than the four known ones also leaves type null.
                String typeString = json.getString("type");
                if (typeString.equals("basic")) {
                    type = ChapterType.BASIC;
                } else if (typeString.equals("pdf")) {
                    type = ChapterType.PDF;
                } else if (typeString.equals("alert")) {
                    type = ChapterType.ALERT;
                } else if (typeString.equals("calc")) {
                    type = ChapterType.CALC;
                }
                // An explicit calculatorMode wins; otherwise the mode is guessed from the title in
                // this order, so a title containing both Age and Type gets 0, and a title matching
                // none keeps the int default 0.
                if (json.has("calculatorMode")) {
                    calcType = json.getInt("calculatorMode");
                } else {
                    if (title.contains("Age")) {
                        calcType = 0;
                    } else if (title.contains("Pregnancy")) {
                        calcType = 1;
                    } else if (title.contains("Profile")) {
                        calcType = 2;
                    } else if (title.contains("Type")) {
                        calcType = 3;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the parent's
        // onCreate runs.
        allowCastomTitle=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.immunisation_main);
        // Called first so the factory instance exists before the header and body set-up below uses
        // it.
        ImmunisationFactory.getInstance(this);
        set_orientation_according_to_screen();
        //init Header and body widget
        ImmunisationFactory.getInstance(Immunisation.this).innitVisualViewHead(Immunisation.this);
        ImmunisationFactory.getInstance(Immunisation.this).innitVisualViewBody(Immunisation.this);
        textViewButton = new ArrayList<FMSTextView>();
        //init title text's View of Body Btns
        textViewButton.add((FMSTextView)findViewById(R.id.textView_by_age));
        textViewButton.add((FMSTextView)findViewById(R.id.textView_for_preg));
        textViewButton.add((FMSTextView)findViewById(R.id.textView_by_prof));
        textViewButton.add((FMSTextView)findViewById(R.id.textView_by_type));
        textViewButton.add((FMSTextView) findViewById(R.id.textView_laws_regs));
        textViewButton.add((FMSTextView) findViewById(R.id.textView_readTools));
        textViewButton.add((FMSTextView)findViewById(R.id.textView_faqs));
        textViewButton.add((FMSTextView)findViewById(R.id.textView_resourc));
        textViewButton.add((FMSTextView)findViewById(R.id.textView_alert));
        //init ProgressDialog
        dialogprogress = new ProgressDialog(this);
        // Not cancelable, and the key listener below also consumes the first press of the search
        // key, so the loading dialog stays until code dismisses it.
        dialogprogress.setCancelable(false);
        dialogprogress.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        //init btn Library
        init_btns();
        // Started last, after the dialog and tile lists exist, because the load path uses both.
        getImmunisation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The grid is re-measured on each start as well as on configuration change.
        editLayoutAccordingToConfiguration();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    /**
     * Forwards a click on a grid cell to its first child, the view that configurateComponents
     * gives the chapter tag and listener, so cell and icon open the same chapter.
     */
    public void clickOnGridItem(View v) {
        ((ViewGroup) v).getChildAt(0).performClick();
    }
    /**
     * Hides the grid and, after a one-second delay, reads the container's measured size, derives a
     * square cell size, applies it to all nine tiles and shows the grid again.
     */
    public void editLayoutAccordingToConfiguration(){
        final LinearLayout table_Calc = (LinearLayout)findViewById(R.id.table_Calc);
        table_Calc.setVisibility(View.INVISIBLE);
        table_Calc.measure(View.MeasureSpec.AT_MOST , View.MeasureSpec.AT_MOST);
        table_Calc.invalidate();
        table_Calc.requestLayout();
        ImmunisationFactory.getInstance(Immunisation.this).innitVisualViewHead(Immunisation.this);
        table_Calc.postDelayed(new Runnable() {
            @Override
            public void run() {

                // summWidth holds the measured height and summHeight the measured width. A 3 by 3
                // grid must fit both, so each cell is a third of the smaller side: a container 900
                // wide and 600 tall gives min(300, 200) = 200.
                int summWidth = table_Calc.getMeasuredHeight();
                int summHeight = table_Calc.getMeasuredWidth();
                int itemSize = Math.min(summHeight / 3, summWidth / 3);
                // Only this brand keeps the support strip; in landscape its height is taken out of
                // the vertical space for the grid.
                if (AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName().equals("aafp")){
                    FMSTextView immSupport = ((FMSTextView)findViewById(R.id.Imm_support));
                    // Measured with an unspecified width so the result is the strip's unwrapped
                    // one-line width and its height.
                    immSupport.measure(View.MeasureSpec.makeMeasureSpec(summHeight, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                            .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // If the unwrapped strip is wider than the height value, it gets two line
                        // heights, and those plus 5 px are removed: for a 1200 by 700 container
                        // and a 40 px line, summWidth = 700 - 80 - 5 = 615 and itemSize = min(400,
                        // 205) = 205.
                        if (immSupport.getMeasuredWidth() > summWidth) {
                            summWidth = table_Calc.getMeasuredHeight() - immSupport.getMeasuredHeight() * 2 - 5;
                            summHeight = table_Calc.getMeasuredWidth();
                            itemSize = Math.min(summHeight / 3, summWidth / 3);
                            LinearLayout.LayoutParams lp_immSupport = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp_immSupport.height = immSupport.getMeasuredHeight() * 2;
                            immSupport.setLayoutParams(lp_immSupport);
                        } else {
                            // Otherwise one line height plus 2 px is reserved and the strip is one
                            // line tall.
                            summWidth = table_Calc.getMeasuredHeight() - immSupport.getMeasuredHeight() - 2;
                            summHeight = table_Calc.getMeasuredWidth();
                            itemSize = Math.min(summHeight / 3, summWidth / 3);
                            LinearLayout.LayoutParams lp_immSupport = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp_immSupport.height = immSupport.getMeasuredHeight();
                            immSupport.setLayoutParams(lp_immSupport);
                        }
                    }else{
                        // In portrait the strip gets its measured height plus 2 px and the cell
                        // size is not reduced.
                        LinearLayout.LayoutParams lp_immSupport = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp_immSupport.height =  immSupport.getMeasuredHeight()+ 2;
                        immSupport.setLayoutParams(lp_immSupport);
                    }

                }else{
                    // Other brands hide the strip entirely.
                    findViewById(R.id.support_layout).setVisibility(View.GONE);
                }

                //init title text's View of icons Btns
                FMSTextView pattern = new FMSTextView(Immunisation.this);
                pattern.setLines(2);
                pattern.setText(R.string.immunisaton_read_tools);
                pattern.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                pattern.measure(View.MeasureSpec.makeMeasureSpec(itemSize, View.MeasureSpec.AT_MOST), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                boolean isLand=false;
                // isLand is true when the height value is below the width value, after any
                // reduction above.
                if (summWidth<summHeight){
                    isLand=true;
                }
                int height = pattern.getMeasuredHeight();
                BitmapFactory.Options optionsPattern = new BitmapFactory.Options();

                ImageButton imm_item0=(ImageButton)findViewById(R.id.Imm_applet_0);
                ImmunisationFactory fm = ImmunisationFactory.getInstance(Immunisation.this);
                // initAppletsIcons sets the icon for tile 0 and returns bitmap options whose
                // outWidth and outHeight are used below as the icon's aspect ratio.
                BitmapFactory.Options options0 = fm.initAppletsIcons(imm_item0,0);
                setLayoutParamsForItemGrid(itemSize, imm_item0,options0,isLand,height);
                // The same three steps repeat for tiles 0 to 8; applet view i must belong to the
                // same cell as title view i.
                fm.setItemBg((ViewGroup) imm_item0.getParent());


                ImageButton imm_item1=(ImageButton)findViewById(R.id.Imm_applet_1);
                BitmapFactory.Options options1 = fm.initAppletsIcons(imm_item1,1);
                setLayoutParamsForItemGrid(itemSize, imm_item1,options1,isLand,height);
                fm.setItemBg((ViewGroup) imm_item1.getParent());


                ImageButton imm_item2=(ImageButton)findViewById(R.id.Imm_applet_2);
                BitmapFactory.Options options2 = fm.initAppletsIcons(imm_item2,2);
                setLayoutParamsForItemGrid(itemSize, imm_item2,options2,isLand,height);
                fm.setItemBg((ViewGroup) imm_item2.getParent());

                ImageButton imm_item3=(ImageButton)findViewById(R.id.Imm_applet_3);
                BitmapFactory.Options options3 = fm.initAppletsIcons(imm_item3,3);
                setLayoutParamsForItemGrid(itemSize, imm_item3,options3,isLand,height);
                fm.setItemBg((ViewGroup) imm_item3.getParent());

                ImageButton imm_item4=(ImageButton)findViewById(R.id.Imm_applet_4);
                BitmapFactory.Options options4 = fm.initAppletsIcons(imm_item4,4);
                setLayoutParamsForItemGrid(itemSize, imm_item4,options4,isLand,height);
                fm.setItemBg((ViewGroup) imm_item4.getParent());

                ImageButton imm_item5=(ImageButton)findViewById(R.id.Imm_applet_5);
                BitmapFactory.Options options5 = fm.initAppletsIcons(imm_item5,5);
                setLayoutParamsForItemGrid(itemSize, imm_item5,options5,isLand,height);
                fm.setItemBg((ViewGroup) imm_item5.getParent());

                ImageButton imm_item6=(ImageButton)findViewById(R.id.Imm_applet_6);
                BitmapFactory.Options options6 = fm.initAppletsIcons(imm_item6,6);
                setLayoutParamsForItemGrid(itemSize, imm_item6,options6,isLand,height);
                fm.setItemBg((ViewGroup) imm_item6.getParent());

                ImageButton imm_item7=(ImageButton)findViewById(R.id.Imm_applet_7);
                BitmapFactory.Options options7 = fm.initAppletsIcons(imm_item7,7);
                setLayoutParamsForItemGrid(itemSize, imm_item7,options7,isLand,height);
                fm.setItemBg((ViewGroup) imm_item7.getParent());

                ImageButton imm_item8=(ImageButton)findViewById(R.id.Imm_applet_8);
                BitmapFactory.Options options8 = fm.initAppletsIcons(imm_item8,8);
                setLayoutParamsForItemGrid(itemSize, imm_item8,options8,isLand,height);
                fm.setItemBg((ViewGroup) imm_item8.getParent());

                LinearLayout support_layout = (LinearLayout) findViewById(R.id.support_layout);

                InputStream is = null;
                // Tiled background for the support strip, loaded from the component's base URL;
                // any failure to open or decode is ignored and the strip keeps its current
                // background.
                Uri u = Uri.withAppendedPath(ImmunisationFactory.getInstance(Immunisation.this).getComponentURL(), "imm_item_bg.png");
                try {
                    is = MOBL.inputStreamForURL(u);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    BitmapDrawable background = new BitmapDrawable(bitmap);
                    background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    support_layout.setBackgroundDrawable(background);

                } catch (Exception e) {
                } finally {
                    // The stream is closed whatever happens, and a failure to close is ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception e) {
                    }
                }
                // Made visible only after every size is set, so the grid stays hidden while it is
                // being resized.
                table_Calc.setVisibility(View.VISIBLE);
            }
        },1000);

    }

    /**
     * Sizes one tile: the cell becomes size by size, and the icon height follows its width by the
     * image ratio, y = x * outHeight / outWidth.
     */
    private void setLayoutParamsForItemGrid(int size, ImageButton view, BitmapFactory.Options options, boolean is_Land,int patternHeight) {
        // In landscape the label height plus 15 px is taken from the icon width: size 200, label
        // 40 and a 100 by 80 image give x = 145 and y = 145 / 1.25 = 116.
        if (is_Land) {
            int x = size - patternHeight - 15;
            int y = (int) (x / ((float) options.outWidth / (options.outHeight * 1f)));

            ((ImageButton) view).getLayoutParams().width = x;
            ((ImageButton) view).getLayoutParams().height = y;

            ((ViewGroup) view.getParent()).getLayoutParams().width = size;
            ((ViewGroup) view.getParent()).getLayoutParams().height = size;
            // Needed because the layout params were changed in place rather than set anew, so the
            // parent would not otherwise lay out again.
            view.getParent().requestLayout();

        } else {
            // In portrait the icon starts 10 px smaller than the cell, then loses half the label
            // height from both width and height: size 200, label 40 and a square image give 190 by
            // 190, set as 170 by 170.
            int x = size - 10;
            int y = (int) (x / ((float) options.outWidth / (options.outHeight * 1f)));
            ((ImageButton) view).getLayoutParams().width = x - patternHeight/2;
            ((ImageButton) view).getLayoutParams().height = y - patternHeight/2;
            ((ViewGroup) view.getParent()).getLayoutParams().width = size;
            ((ViewGroup) view.getParent()).getLayoutParams().height = size;
            view.getParent().requestLayout();
        }
    }

    /**
     * The library button finishes this activity, returning to the screen beneath it.
     */
    public void init_btns(){

        findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Immunisation.this.finish();
            }
        });
    }

    /**
     * Dispatches on chapter type; a chapter whose type was missing or unknown does nothing.
     */
    private void startComponent(CapterObject capterObject) {
        if (capterObject.type == null) return;
        switch (capterObject.type) {
            case BASIC:
                startBaseComponent(capterObject);
                break;
            case CALC:
                startCalcComponent(capterObject);
                break;
            case PDF:
                startPDFComponent(capterObject);
                break;
            case ALERT:
                startWebComponent();
                break;
        }
    }

    private void startBaseComponent(CapterObject capterObject) {
        Intent intent = new Intent(this, Immunisation_Html_List.class);
        intent.putExtra("title", capterObject.title);
        intent.putExtra("lanchTitle", capterObject.iconTitle);
        // All chapter screens are started with request code 1.
        startActivityForResult(intent, 1);
    }

    private void startCalcComponent(CapterObject capterObject) {
        // it_is_tab, inherited from the parent, selects the tablet calculator; both calculator
        // screens receive the same title, label and calcType extras.
        if (it_is_tab) {
            Intent cIntent = new Intent(this, Immunisation_CalculationForTabs.class);
            cIntent.putExtra("title", capterObject.title);
            cIntent.putExtra("lanchTitle", capterObject.iconTitle);
            cIntent.putExtra("type", capterObject.calcType);
            startActivityForResult(cIntent, 1);
        } else {
            Intent cIntent = new Intent(this, Immunisation_Calculation.class);
            cIntent.putExtra("title", capterObject.title);
            cIntent.putExtra("lanchTitle", capterObject.iconTitle);
            cIntent.putExtra("type", capterObject.calcType);
            startActivityForResult(cIntent, 1);
        }
    }

    private void startPDFComponent(CapterObject capterObject) {
        Intent intent = new Intent(this, ImmunisationPdfView.class);
        // optString yields an empty basename when the chapter has none, instead of throwing.
        intent.putExtra("basename", capterObject.jsonContent.optString("basename"));
        intent.putExtra("act_title", capterObject.title);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the first URL of the first contents entry of chapter 8, the ninth chapter, matching
     * the alert tile. No manager data or empty contents shows the no-alert dialog; contents
     * without urls do nothing; any exception, such as fewer than nine chapters, is only printed.
     */
    private void startWebComponent() {
        try {
            if (ImmunisationManager.getInstance(this).getImmunisation() != null) {
                JSONObject object = ImmunisationManager.getInstance(this).getImmunisation().getJSONArray("chapters").getJSONObject(8);

                if(object.optJSONArray("contents") != null && object.getJSONArray("contents").length()>0) {
                    JSONObject jSONObject = object.getJSONArray("contents").getJSONObject(0);
                    JSONArray alertUrls = jSONObject.optJSONArray("urls");
                    if(alertUrls != null){
                        AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startWebInternalWidgetBaseAnimation(Immunisation.this, alertUrls.getString(0));
                    }
                }else {
                    AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(this, this.getString(R.string.immunisaton_no_alert), this.getString(R.string.immunisaton_no_alert_msg));
                }

            }

            else {
                AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(this, this.getString(R.string.immunisaton_no_alert), this.getString(R.string.immunisaton_no_alert_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the handler because it is called from the network callback; it dismisses the
     * loading dialog and, if the manager holds data, builds the tiles from its chapters array,
     * otherwise leaves the tiles as they are.
     */
    private void onImmunisationInint(){
        handlerpostback.post(new Runnable() {
            @Override
            public void run() {
                if ((dialogprogress != null) && dialogprogress.isShowing()) {
                    dialogprogress.dismiss();
                }
                if (ImmunisationManager.getInstance(Immunisation.this).getImmunisation() != null) {
                    try {
                        buildComponentsGrid(ImmunisationManager.getInstance(Immunisation.this).getImmunisation().getJSONArray("chapters"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    /**
     * Same thread hop as onImmunisationInint, but shows an error dialog with the given title and
     * message.
     */
    public void onImmunisationError(final String title, final String error){
        handlerpostback.post(new Runnable() {
            @Override
            public void run() {
                if (dialogprogress.isShowing()) {
                    dialogprogress.dismiss();
                }
                (AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()).startErrorDialog(Immunisation.this, title, error);
            }
        });
    }


    /**
     * Compares dotted versions part by part as numbers, treating missing parts as 0: 2.10 against
     * 2.9 gives 1 because 10 > 9, and 1.2 against 1.2.0 gives 0. Returns -1, 0 or 1.
     */
    private static int versionCompare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? versionPart(pa[i]) : 0;
            long nb = i < pb.length ? versionPart(pb[i]) : 0;
            if (na != nb) return na < nb ? -1 : 1;
        }
        return 0;
    }

    /**
     * Reads only the leading digits of a part, so 3b gives 3 while b3 or an empty part gives 0; a
     * very long digit run wraps around under long overflow.
     */
    private static long versionPart(String s) {
        long n = 0;
        for (int k = 0; k < s.length() && Character.isDigit(s.charAt(k)); k++) {
            n = n * 10 + (s.charAt(k) - '0');
        }
        return n;
    }

    /**
     * Online, it shows the loading dialog and requests the chapter JSON, then stores it or falls
     * back to the cache. Offline, it loads only the cache. Both paths end by posting
     * onImmunisationInint or an error dialog.
     */
    private void getImmunisation() {
        if (ImmunisationManager.getInstance(this).isOnline(this)) {
            dialogprogress.show();
            dialogprogress.setMessage(getString(R.string.dialog_loading));
            String url = null;
            // The endpoint comes from the target delegate for the immunizations component.
            url = AbsTargetFactory.getAbsInstance().getDelegateActions().getComponentActiveUrl(this, "immunizations");


            Request immunisation_Component = new Request.Builder()
                    .url(url)
                    .header("Content-Encoding", "gzip")
                    .addHeader("CONNECTION", "keep-alive")
                    .addHeader("Content-Type", "application/json; charset=UTF-8")
                    .addHeader("X-Accept", "application/json")
                    .build();

            OkhttpClientServerFactory okClient = new OkhttpClientServerFactory();
            okClient.sendRequest(immunisation_Component, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {
                    String jsonString = null;
                    try {
                        jsonString = OkhttpClientServerFactory.getJsonFromInputStream(inputStream);
                        // An empty body counts as a failure and goes through onImmunisationError,
                        // which also dismisses the dialog.
                        if (jsonString.length() == 0) {
                            throw new Exception("Empty response");
                        }
                    } catch (Exception e) {
                        onImmunisationError(getString(R.string.title_error), e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                    JSONObject content = null;
                    try {
                        content = new JSONObject(jsonString);
                        // If the callback thread has been interrupted, the parsed data is dropped
                        // and nothing further runs, so no update is posted.
                        if (Thread.currentThread().isInterrupted()) return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unparseable JSON falls back to the cached copy, then builds the grid as
                    // usual.
                    if (content == null) {
                        ImmunisationManager.getInstance(Immunisation.this).readJsonfromFile();
                        onImmunisationInint();
                    } else {
                        String versionName = "";
                        String minAppVersion = "";
                        try {
                            minAppVersion = content.getString("minAppVersion");
                            // versionName is read only after minAppVersion succeeds, so a missing
                            // minAppVersion also leaves versionName empty; if only the package
                            // lookup fails, versionName stays empty and counts as 0, rejecting any
                            // minAppVersion with a nonzero part.
                            versionName = Immunisation.this.getPackageManager().getPackageInfo(Immunisation.this.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // New data is stored and cached only when minAppVersion is at or
                        // below versionName, compared part by part as numbers. A missing
                        // minAppVersion stays "", which counts as 0, so that data is always
                        // accepted. Otherwise the cached copy is reloaded.
                        if (versionCompare(minAppVersion, versionName) <= 0) {
                            // Written to the cache file before being set in memory, so later
                            // offline launches can read the same data back.
                            ImmunisationManager.getInstance(Immunisation.this).writeJsonToFile(jsonString);
                            ImmunisationManager.getInstance(Immunisation.this).setImmunisation(content);
                        } else {
                            ImmunisationManager.getInstance(Immunisation.this).readJsonfromFile();
                        }
                        onImmunisationInint();
                    }
                }
                @Override
                public void onResponseReceivedError(final String errorMessage) {
                    // Transport errors only dismiss the dialog and show the message on the handler
                    // thread; this path does not load the cached copy.
                    handlerpostback.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogprogress.isShowing()) {
                                dialogprogress.dismiss();
                            }
                            (AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()).startErrorDialog(Immunisation.this, getString(R.string.title_error), errorMessage);
                        }
                    });
                }
            });

        } else {
            // Offline: if nothing is cached an error dialog appears, but the grid build is still
            // posted; it builds only if the manager holds data.
            if (ImmunisationManager.getInstance(this).readJsonfromFile() == null) {
                (AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()).startErrorDialog(this, getString(R.string.title_error), getString(R.string.error_connection));
            }
            onImmunisationInint();
            dialogprogress.dismiss();

        }

    }

    /**
     * Parses each chapter and configures tile i from chapter i; the array is expected to hold at
     * most nine entries, as index i selects one of the nine title views. A malformed entry stops
     * the loop, leaving earlier tiles configured and later ones untouched.
     */
    public void buildComponentsGrid(JSONArray json) {
        List<CapterObject> chapters = new ArrayList<CapterObject>();
        if (json != null) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject object = json.getJSONObject(i);
                    CapterObject capterObject = new CapterObject(object);
                    chapters.add(capterObject);
                    configurateComponents(capterObject, i);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Makes tile i visible and labels it with iconTitle when non-empty, else title. The chapter
     * becomes the tag of the tile's first child, whose listener reads the tag at click time, so a
     * tile opens the chapter last assigned to it.
     */
    public void configurateComponents(CapterObject capterObject, int i) {
        LinearLayout ll = (LinearLayout) textViewButton.get(i).getParent();
        ll.setVisibility(View.VISIBLE);
        if (capterObject.iconTitle != null && capterObject.iconTitle.length() > 0) {
            textViewButton.get(i).setText(capterObject.iconTitle);
        } else textViewButton.get(i).setText(capterObject.title);

        ll.getChildAt(0).setTag(capterObject);
        ll.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startComponent((CapterObject) v.getTag());
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        editLayoutAccordingToConfiguration();
    }
}
