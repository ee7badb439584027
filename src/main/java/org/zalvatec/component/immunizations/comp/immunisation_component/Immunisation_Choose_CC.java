/*
 * Lets the user tick conditions or circumstances, depending on the "chooser" extra, and stores the
 * ticked names in the ImmunisationManager singleton when Back is pressed; Immunisation_Calculation
 * reads them again in its onStart. CondListAdapter builds every row view up front from the
 * manager's full and checked lists, or checks them all when select_all is 1. It keeps those views,
 * so the checkbox state lives in them until getCheckedItemPositions collects the ticked names in
 * list order.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

import org.zalvatec.component.immunizations.R;

public class Immunisation_Choose_CC extends PoppedActivity {
    private ArrayList<String> title;
    private ArrayList<String> checked = new ArrayList<String>();
    CondListAdapter listAdapter;
    /**
     * Defaults to "" so the string comparisons work when the extra is missing; in that case no
     * adapter is created and onBackPressed stores nothing.
     */
    private String choos_what = "";
    /**
     * -1 means the caller sent no select_all flag, so rows are checked only from the saved list.
     */
    private int select_all = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.immunisation_condition_list);
        set_orientation_according_to_screen();
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lancher_titlebar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("chooser")) {
                choos_what = extras.getString("chooser");

            }
        }

        if (extras != null) {

            if (extras.containsKey("select_all")) {
                select_all = extras.getInt("select_all");

            }
        }


        if (choos_what.equals("conditions")) {
            setTitle(R.string.immunisaton_sel_cond);
            title = ImmunisationManager.getInstance(Immunisation_Choose_CC.this).getConditionsArray();

            final ListView lv = (ListView) findViewById(R.id.condition_list);

            listAdapter = new CondListAdapter(Immunisation_Choose_CC.this, true, select_all);
            lv.setAdapter(listAdapter);

        } else if (choos_what.equals("circums")) {
            setTitle(R.string.immunisaton_sel_circum);
            // The adapter constructor reassigns title from conds_, so for "circums" the rows come
            // from getCircumsArray.
            title = ImmunisationManager.getInstance(Immunisation_Choose_CC.this).getConditionsArray();

            final ListView lv = (ListView) findViewById(R.id.condition_list);

            listAdapter = new CondListAdapter(Immunisation_Choose_CC.this, false, select_all);
            lv.setAdapter(listAdapter);
        }

        findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                exitComponent();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The saved list holds names, not positions, and it replaces the manager's previous
        // selection.
        if (choos_what.equals("conditions")) {
            ImmunisationManager.getInstance(Immunisation_Choose_CC.this).setChecked_Conditions(
                    listAdapter.getCheckedItemPositions());
        } else if (choos_what.equals("circums")) {
            ImmunisationManager.getInstance(Immunisation_Choose_CC.this).setChecked_Circums(
                    listAdapter.getCheckedItemPositions());
        }
    }


    /**
     * Row views are created once in the constructor and returned as they are from getView, so
     * checkbox states survive scrolling and can be read back on exit.
     */
    private class CondListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        ArrayList<View> views;

        /**
         * conds_ true selects the conditions lists, false the circumstances lists.
         */
        public CondListAdapter(Context context, Boolean conds_, int select_all) {

            mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            views = new ArrayList<View>();
            ArrayList<String> checked=null;
            if(conds_){
                title = ImmunisationManager.getInstance(Immunisation_Choose_CC.this)
                              .getConditionsArray();
                checked = ImmunisationManager.getInstance(Immunisation_Choose_CC.this)
                                                                      .getChecked_Conditions();
            }else {
                title = ImmunisationManager.getInstance(Immunisation_Choose_CC.this)
                        .getCircumsArray();
                checked = ImmunisationManager.getInstance(Immunisation_Choose_CC.this)
                        .getChecked_Circums();
            }
            for (int i = 0; i <( title.size()); i++) {

                final View convertView = mInflater.inflate(R.layout.immunisatoin_cond_item, null);
                FMSTextView tv_des = (FMSTextView) convertView.findViewById(R.id.title);
                tv_des.setText(title.get(i));
                final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cond_checkBox);

                // select_all equal to 1 checks every row whatever was saved; otherwise a row is
                // checked when its name appears in the saved list.
                if (select_all == 1)
                    cb.setChecked(true);
                else if (checked != null) {
                    if (checked.contains(title.get(i))) {
                        cb.setChecked(true);
                    }
                }

                // Tapping anywhere on the row toggles its checkbox.
                convertView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        if (cb.isChecked()) {
                            cb.setChecked(false);
                        } else {
                            cb.setChecked(true);
                        }
                    }
                });
                // The tag holds the checkbox so getCheckedItemPositions can read it without a view
                // lookup.
                convertView.setTag(cb);
                views.add(convertView);
            }

        }

        public int getCount() {

            return views.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions past the end return null instead of throwing.
            return views.size() > position ? views.get(position) : null;
        }

        public Object getItem(int position) {

            return views.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        private void clear() {

            views.clear();
        }


        /**
         * Index i of views matches index i of title, so with titles [A, B, C] and B and C ticked
         * the result is [B, C].
         */
        public ArrayList<String> getCheckedItemPositions() {
            ArrayList<String> result = new ArrayList<String>();

            CheckBox cb;
            for (int i = 0; i < views.size(); i++) {
                cb = (CheckBox) views.get(i).getTag();

                if (cb.isChecked()) {

                    result.add(title.get(i));
                }

            }
            return result;
        }
    }
}
