/*
 * Shows a dialog that lists conditions from the shared ConditionsManager model as a
 * multiple-choice list, so the user can tick items and then confirm or clear them. Ticks are first
 * kept in the list's ConditionsAdapter. Only the done button copies them into ConditionsManager,
 * and it keeps only the IDs the model reports as documents, while the clear button empties both
 * stores at once. Either button notifies the optional OnConditionsListener, but only done closes
 * the dialog. onResume sizes the window and places it next to an optional anchor view.
 */
package org.zalvatec.component.indicateddeliveries.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.indicateddeliveries.R;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsAdapter;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;
import org.zalvatec.component.indicateddeliveries.conditions.ConditionsModel;

public class ConditionsDialogFragment extends DialogFragment {

    private FMSButton mConfirmationButton, mClearButton;
    //by default set to false. If fullscreen is true, it covers the whole screen
    private boolean fullscreen=false;
    /**
     * mInflateView is reused across view recreations; source is the optional anchor the window is
     * placed against.
     */
    private View mInflateView, source;
    private ListView mListView;
    /**
     * May be null, in which case changes are applied without any notification.
     */
    private OnConditionsListener listener;
    /**
     * Fetched from ConditionsManager each time the view is built, so the list reflects the
     * manager's current data.
     */
    private ConditionsModel model;

    /**
     * Written by setDialogSize and read by setDialogPosition.
     */
    int width, height;

    /**
     * Called after the conditions have been confirmed or cleared.
     */
    public interface OnConditionsListener {
        void conditionsChanged();
    }

    public void setSourceView(View _source){
        source = _source;
    }

    public void setFullscreen(boolean _fullscreen){
        fullscreen = _fullscreen;
    }

    public void setListener(OnConditionsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must be requested before the dialog installs its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate once; on later calls the cached tree is detached, because a view that has a
        // parent cannot be added again.
        if (mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.id_conditions_layout, container, false);
        } else if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }

        initTitleBar();

        model = ConditionsManager.getInstance(getActivity()).getModel();

        mListView = (ListView)mInflateView.findViewById(R.id.conditionsList);
        // Multiple choice lets each row keep its own checked state, which the click handler reads.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(new ConditionsAdapter(getActivity(), model, mListView));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions index straight into the model's ID tree, so the adapter must show
                // items in that same order.
                String conditionID = (String) model.getObjectIDTree().get(position);
                // ListView has already toggled the row before calling this listener, so this is
                // the row's new state.
                if (((Checkable) view).isChecked()) {
                    ((ConditionsAdapter)mListView.getAdapter()).addCheckedConditions(conditionID);
                }
                else {
                    ((ConditionsAdapter)mListView.getAdapter()).removeCheckedCondition(conditionID);
                }
            }
        });

        // Rounded backgrounds are applied only when the dialog is not fullscreen.
        if (!fullscreen) {
            mInflateView.findViewById(R.id.titlebar).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.id_about_title_rounded_bg));
            mInflateView.findViewById(R.id.conditionsContainer).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.id_about_dialog_bg));
            mInflateView.findViewById(R.id.main_layoyt).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.id_about_dialog_bg));
        }

        return mInflateView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        setDialogSize();
        setDialogPosition();
    }

    private void initTitleBar(){
        mConfirmationButton = (FMSButton) mInflateView.findViewById(R.id.id_titlebar_button_done);
        mConfirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from an empty set so that conditions unticked in the list are dropped
                // from the manager too.
                ConditionsManager.getInstance(getActivity()).clearAllCheckedConditions();
                for (String id : ((ConditionsAdapter)mListView.getAdapter()).getCheckedConditions()) {
                    // IDs the model does not report as documents stay ticked in the adapter but
                    // are never stored in the manager.
                    if (model.isItemDocument(id)){
                        ConditionsManager.getInstance(getActivity()).addCheckedConditions(id);
                    }
                }

                if (listener != null) {
                    listener.conditionsChanged();
                }
                dismiss();
            }
        });

        mClearButton = (FMSButton) mInflateView.findViewById(R.id.id_titlebar_button_clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both stores and refreshes the rows but leaves the dialog open so the user
                // can choose again.
                ConditionsManager.getInstance(getActivity()).clearAllCheckedConditions();
                ((ConditionsAdapter)mListView.getAdapter()).clearAllCheckedConditions();
                ((ConditionsAdapter)mListView.getAdapter()).updateData();
                if (listener != null) {
                    listener.conditionsChanged();
                }
            }
        });

        ((FMSTextView)mInflateView.findViewById(R.id.TextView01_TitleBar)).setText(getActivity().getResources().getText(R.string.id_conditions_title));
    }

    private void setDialogSize() {
        Window window = getDialog().getWindow();

        // Always 150 pixels short of the screen on each axis; a 1080 by 1920 screen gives 930 by
        // 1770.
        width = getResources().getDisplayMetrics().widthPixels - 150;
        height = getResources().getDisplayMetrics().heightPixels - 150;

        // Fills the screen on white; this gravity is replaced by setDialogPosition when an anchor
        // is set.
        if (fullscreen) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.white);
            window.setGravity(Gravity.CENTER);
        } else {
            window.setBackgroundDrawableResource(R.drawable.id_about_dialog_bg);
            window.setLayout(width, height);
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the content behind the dialog to 60 percent.
            params.dimAmount = 0.60f;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Without an anchor the window is centred. With one, its right edge lands 35 dp past the
     * anchor's left edge and its vertical middle 10 dp above the anchor's top. For an anchor at
     * (900, 600), size 930 by 1770 and density 2, x = 900 - 930 + 70 = 40 and y = 600 - 885 - 20 =
     * -305.
     */
    private void setDialogPosition(){
        Window window = getDialog().getWindow();
        if (source == null) {
            window.setGravity(Gravity.CENTER);
            return;
        }

        int[] pos = new int[2];
        source.getLocationOnScreen(pos);
        int x = pos[0];
        int y = pos[1];

        // TOP|LEFT makes x and y absolute offsets from the screen's top-left corner.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = x - width + dpToPx(35);
        layoutParams.y = y - height/2 - dpToPx(10);
        window.setAttributes(layoutParams);
    }

    /**
     * Scales by density and truncates; at density 3, 10 dp becomes 30 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Rounds up, so 75 px at density 2 gives 38 dp.
     */
    private int pxToDp(int px){
        float density = getResources().getDisplayMetrics().density;
        return (int)Math.ceil(px / density);
    }
}
