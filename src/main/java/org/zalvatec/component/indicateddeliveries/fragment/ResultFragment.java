/*
 * Shows the result of a delivery-timing calculation as two lists: the conditions the shared
 * ConditionsManager returns as earliest, and a separate list of later conditions when the manager
 * reports any. onCreateView reuses a single inflated view. It then wires the share, restart and
 * disclaimer buttons and fills both lists by resolving each condition id through the manager's
 * model. Rows and the message line read the ResultItem given to setEddResultItem, so it has to be
 * set before onCreateView runs. The restart button clears the manager's checked conditions and
 * saved mode before going back.
 */
package org.zalvatec.component.indicateddeliveries.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDialog;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.Date;

import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;
import org.zalvatec.component.indicateddeliveries.calculators.ResultItem;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsCategory;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsDocument;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsModel;
import org.zalvatec.component.indicateddeliveries.controls.ShareController;

/**
 * ResultFragment inflates the layout which displays the result of the calculation based on the user's input
 * The fragment displays a list that shows the earliest delivery conditions.
 * If there are later delivery conditions, these are listed in a separate list.
 * From here, the user can share the result, return to the input screen or display the disclaimer.
 *
 */

public class ResultFragment extends IDBaseFragment {

    /**
     * Inflated root, kept across onCreateView calls so the same view tree is returned again rather
     * than inflated anew.
     */
    private View mInflateView;
    private Context mContext;

    /**
     * Each list has an outer container and an inner LinearLayout that receives the row views. Only
     * the later container is ever hidden as a whole.
     */
    LinearLayout mEarliestContainer, mEarliestList, mLatestContainer, mLatestList;
    FMSButton mDisclaimerButton, mShareButton, mDoAnotherButton;

    /**
     * Source of the result date used in the earliest rows and of the text shown in the message
     * line.
     */
    ResultItem eddResultItem;

    /**
     * The model resolves condition ids to documents and categories, while the manager supplies the
     * earliest and later id lists.
     */
    ConditionsModel model;
    ConditionsManager manager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        manager = ConditionsManager.getInstance(mContext);
        model = manager.getModel();


        // The first call inflates without attaching. On later calls the cached view may still sit
        // in the previous container, and Android refuses to add a view that already has a parent,
        // so it is detached first.
        if(mInflateView == null){
            mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.id_result_layout, null, false);
            mContext = getActivity();
        }
        else if(mInflateView != null && mInflateView.getParent() != null){
            ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
        }

        // These run on every onCreateView, so listeners and list contents are rebuilt against the
        // manager's current state each time.
        initButtons();
        initEarliestList();
        initLatestList();

        initEgaText();

        return mInflateView;
    }

    private void initEgaText(){
        // The message is filled only when a result exists and its age string is non-empty;
        // otherwise the layout's own text stays.
        if(eddResultItem != null && !eddResultItem.getGestAgeString().isEmpty()){
            final FMSTextView egaResultText = (FMSTextView)mInflateView.findViewById(R.id.id_ega_result);
            egaResultText.setText(String.format(getString(R.string.id_result_msg), eddResultItem.getGestAgeString()));
        }
    }

    private void initButtons(){

        mShareButton = (FMSButton)mInflateView.findViewById(R.id.id_share);
        mShareButton.setTextColor(mContext.getResources().getColor(android.R.color.white));
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing is offered only on KitKat (API 19) or later; on older versions the tap
                // has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    // A confirmation dialog comes first. Only the OK button creates the PDF and
                    // opens the share dialog; cancel passes no listener and just closes.
                    FMSDialog.showDialogWithCustomTheme(mContext, R.style.RainierDialogStyle,
                            mContext.getString(R.string.id_accept_share_dialog_msg),

                            mContext.getString(R.string.id_accept_share_dialog_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The PDF is built from the current eddResultItem, and its
                                    // returned path is what the share dialog sends.
                                    final String path = ShareController.createSharablePDF(mContext, eddResultItem);
                                    ShareController.showShareDialog(mContext, path);
                                    dialog.dismiss();
                                }
                            },

                            mContext.getString(R.string.favourites_remove_dialog_cancel),
                            null);

                }

            }
        });

        mDoAnotherButton = (FMSButton)mInflateView.findViewById(R.id.id_do_another);
        mDoAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the checked conditions and setting saved mode to -1 resets the shared
                // manager before going back, so the input screen does not keep the selections
                // behind this result.
                ConditionsManager.getInstance(mContext).clearAllCheckedConditions();
                ConditionsManager.getInstance(mContext).setSavedMode(-1);
                getActivity().onBackPressed();
            }
        });

        mDisclaimerButton = (FMSButton)mInflateView.findViewById(R.id.id_disclaimer);
        // Opens the bundled disclaimer HTML asset in the host's about dialog; the cast requires
        // the host activity to be an IDLauncherActivity.
        mDisclaimerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((IDLauncherActivity) getActivity()).showAboutDialogFragment("file:///android_asset/components/Indicated Deliveries/id_disclaimer_result.html", null, getString(R.string.id_menu_disclaimer), false, false);
            }
        });
    }

    private void initEarliestList(){
        mEarliestContainer = (LinearLayout)mInflateView.findViewById(R.id.earliestContainer);
        mEarliestList = (LinearLayout)mInflateView.findViewById(R.id.earliestList);
        fillEarliestList();
    }

    private void initLatestList(){
        mLatestContainer = (LinearLayout)mInflateView.findViewById(R.id.latestContainer);
        mLatestList = (LinearLayout)mInflateView.findViewById(R.id.latestList);

        // getLatestConditions takes the earliest ids as input. When it returns none, the whole
        // later section is hidden instead of being shown empty.
        if(manager.getLatestConditions(manager.getEarliestConditions()).size() > 0){
            fillLatestList();
        }
        else{
            mLatestContainer.setVisibility(View.GONE);
        }
    }

    //region Methods that generate the earliest delivery conditions list

    public void fillEarliestList(){
        // Rows are inflated and filled immediately, but they are only attached to the list in the
        // posted runnable below.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ArrayList<View> viewArray = new ArrayList<>();

        final ArrayList<String> conditionIds = manager.getEarliestConditions();

        for(final String conditionId: conditionIds){

            final View listItem = inflater.inflate(R.layout.id_result_list_item_earliest, null);
            // Every row but the last gets a separator: for ids [a, b, c], a and b have index 0 and
            // 1, while c has index 2, which equals size - 1. Because indexOf finds the first
            // match, a duplicate of the last id gives both copies a separator.
            final Boolean displaySeparator = conditionIds.indexOf(conditionId) == conditionIds.size() - 1 ?
                    Boolean.FALSE : Boolean.TRUE;
            setEarliestViewData(conditionId, listItem, displaySeparator);
            viewArray.add(listItem);

        }

        // Attaching is posted to the list's UI queue. removeAllViews runs first, so a repeated
        // fill replaces the rows instead of appending to them.
        mEarliestList.post(new Runnable() {
            @Override
            public void run() {
                mEarliestList.removeAllViews();

                for (View listItem : viewArray) {
                    mEarliestList.addView(listItem);
                }
            }
        });
    }

    /**
     * Ids that do not resolve to a ConditionsDocument leave the row as inflated, with no texts set
     * and no info listener; only the separator visibility is applied.
     */
    private void setEarliestViewData(String conditionId, View item, final boolean displaySeparator){
        final FMSTextView conditionsTitle = (FMSTextView)item.findViewById(R.id.title);
        final FMSTextView conditionsSubtitle = (FMSTextView)item.findViewById(R.id.subtitle);
        final FMSButton infoButton = (FMSButton)item.findViewById(R.id.info);
        final View separatorView = item.findViewById(R.id.separator);
        separatorView.setVisibility(displaySeparator ? View.VISIBLE : View.GONE);

        Object obj = model.getItemById(conditionId);
        if (obj instanceof ConditionsDocument) {
            final ConditionsDocument document = (ConditionsDocument)obj;
            final ConditionsCategory parent = model.getItemCategory(conditionId);

            // A parent category that is not the root prefixes the title, as in "Category:
            // Condition"; conditions directly under the root show their condition text alone.
            if(parent != null && !model.isItemRootCategory(parent.getId())){
                conditionsTitle.setText(parent.getTitle() + ": " + document.getCondition());
            }
            else{
                conditionsTitle.setText(document.getCondition());
            }

            Date calendarDate = eddResultItem.getResultDate();
            // With both timings the subtitle is the week range plus a second line of dates
            // computed from the result date. With only a start timing, the additional info is
            // shown, then a copy in which the start value is replaced by the computed dates and "
            // weeks" is dropped. For example, "34 weeks or later" with start "34" becomes "<dates>
            // or later". An end timing without a start falls through to the plain additional info.
            if(!document.getStartTiming().isEmpty() && !document.getEndTiming().isEmpty()){

                conditionsSubtitle.setText(document.getStartTiming() + " weeks - " + document.getEndTiming() + " weeks" +
                        "\n" + ConditionsManager.calculateDatesForConditions(document, calendarDate));
            }
            else if(!document.getStartTiming().isEmpty()){
                final String possibleDatesText = document.getAdditionalInfo()
                        .replace(document.getStartTiming(), ConditionsManager
                                .calculateDatesForConditions(document, calendarDate))
                        .replace(" weeks", "");

                conditionsSubtitle.setText(document.getAdditionalInfo() +
                        "\n" + possibleDatesText);
            }
            else{
                conditionsSubtitle.setText(document.getAdditionalInfo());
            }

            // The info button opens the document's details in the about dialog under the details
            // title.
            infoButton.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v) {
                    ((IDLauncherActivity)getActivity()).showAboutDialogFragment(document.getDetails(), null, getString(R.string.id_title_details), false, true);
                }
            });
        }
    }

    //endregion

    //region Methods that generate the latest delivery conditions list (if they occur)

    public void fillLatestList(){
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ArrayList<View> viewArray = new ArrayList<>();

        // Recomputes the same later ids that initLatestList already checked for emptiness.
        final ArrayList<String> conditionIds = manager.getLatestConditions(manager.getEarliestConditions());

        for(final String conditionId: conditionIds){

            // Later rows use their own layout and get no separator handling.
            final View listItem = inflater.inflate(R.layout.id_result_list_item_later, null);
            setLatestViewData(conditionId, listItem);
            viewArray.add(listItem);

        }

        mLatestList.post(new Runnable() {
            @Override
            public void run() {
                mLatestList.removeAllViews();
                for (View listItem : viewArray) {
                    mLatestList.addView(listItem);
                }
            }
        });
    }

    /**
     * Uses the same title rule as earliest rows. The subtitle is only the week range or the
     * additional info, with no calendar dates, so eddResultItem is not read here.
     */
    private void setLatestViewData(String conditionId, View item){
        final FMSTextView conditionsTitle = (FMSTextView)item.findViewById(R.id.title);
        final FMSTextView conditionsSubtitle = (FMSTextView)item.findViewById(R.id.subtitle);
        final FMSButton infoButton = (FMSButton)item.findViewById(R.id.info);

        Object obj = model.getItemById(conditionId);
        if (obj instanceof ConditionsDocument) {
            final ConditionsDocument document = (ConditionsDocument)obj;
            final ConditionsCategory parent = model.getItemCategory(conditionId);

            if(parent != null && !model.isItemRootCategory(parent.getId())){
                conditionsTitle.setText(parent.getTitle() + ": " + document.getCondition());
            }
            else{
                conditionsTitle.setText(document.getCondition());
            }


            if(!document.getStartTiming().isEmpty() && !document.getEndTiming().isEmpty()){

                conditionsSubtitle.setText(document.getStartTiming() + " weeks - " + document.getEndTiming() + " weeks");
            }
            else{
                conditionsSubtitle.setText(document.getAdditionalInfo());
            }

            infoButton.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v) {
                    ((IDLauncherActivity)getActivity()).showAboutDialogFragment(document.getDetails(), null, getString(R.string.id_title_details), false, true);
                }
            });
        }
    }

    //endregion

    public void setEddResultItem(ResultItem item){
        // Only the stored reference changes; already-built rows keep their text until the lists
        // are filled again.
        eddResultItem = item;
    }

    /**
     * Converts dp to pixels using the display density and truncates the result. For example, 10 dp
     * at density 2.0 gives 20 px, and 1 dp at density 1.5 gives 1.5, stored as 1.
     */
    private static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
