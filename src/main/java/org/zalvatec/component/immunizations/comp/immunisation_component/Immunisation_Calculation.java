/*
 * Shows a sorted list of vaccine recommendations for one calculation mode, chosen by the "type"
 * extra. onCreate reads the extras, and setConfigurations then picks which controls to show for
 * that mode. Modes with no age list fill the results once through fill_recommend. The other modes
 * build an age spinner whose selection drives update_recommend: it asks the ImmunisationManager
 * singleton for names, sorts them and rebuilds rec_container, and tapping a row opens
 * Immunisation_Html_view. Checked conditions and circumstances live in that singleton, where
 * Immunisation_Choose_CC edits them; onStart redraws them as removable rows, and onDestroy resets
 * them to null.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsDelegateStartApplicationModules;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.immunizations.R;

public class Immunisation_Calculation extends PoppedActivity {

    /**
     * Mode taken from the ordinal in the "type" extra; it is passed to the manager for both the
     * age list and the recommendations.
     */
    private Immunisation_CalculationForTabs.TypeCalcEnum type;
    private Spinner spinnerAge;
    private ArrayList<String> conditions;
    private ArrayList<String> circums;
    private LinearLayout l_cont;
    private LinearLayout l_cont_circum;
    private FMSTextView disc_tv;
    private FMSTextView disc_title;
    private String act_title;
    private CheckBox checkBox_select_all;
    /**
     * cond_ and circum_ are only ever set to true, in update_containers_state, so once a non-empty
     * list has been drawn they stay true and onStart keeps refreshing recommendations.
     */
    private boolean cond_ = false;
    private boolean circum_ = false;
    private String lanchTitle;
    /**
     * Tells the select-all listener whether unchecking means "clear every circumstance" (true) or
     * only a code-driven reset of the box (false).
     */
    private boolean all_selected=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.immunisation_calc);
        set_orientation_according_to_screen();
        int calc_type = 0;


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("title")) {
                act_title = extras.getString("title");

                // lanchTitle is still null at first creation, so it takes the title extra;
                // calc_type is read only when "title" is present, otherwise it stays 0 and the
                // first enum constant is used.
                if (lanchTitle == null || lanchTitle.length() == 0)
                    lanchTitle = act_title;
                calc_type = extras.getInt("type");
            }

        }
        Log.i(FMSApplication.APP_LOG_TAG, "act_title: calc index:" + calc_type);


        setTitle(lanchTitle);
        // Must run before the disclaimer and select-all setup, because the modes without an age
        // list compute their results inside this call.
        setConfigurations(calc_type);
        disc_title = (FMSTextView) findViewById(R.id.disclaimer);
        disc_tv = (FMSTextView) findViewById(R.id.disc_view);

        checkBox_select_all=(CheckBox)findViewById(R.id.checkBox_select_all);
        fillDisclaimer();
        //Go back to the library
        findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                exitComponent();
            }
        });

        ((ViewGroup)checkBox_select_all.getParent()).setVisibility(View.GONE);

        checkBox_select_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking copies the whole circumstances array into the checked list, then
                // redraws the rows and recomputes using the spinner's current age.
                if (isChecked) {
                    all_selected=true;
                    ArrayList<String> array = ImmunisationManager.getInstance(
                            Immunisation_Calculation.this).getCircumsArray();
                    ImmunisationManager.getInstance(Immunisation_Calculation.this).setChecked_Circums(array);
                    update_containers_state();
                    update_recommend("");

                }else{
                    // Only an uncheck made while all_selected is true empties the checked
                    // circumstances; code that resets the box sets all_selected to false first, so
                    // the existing list survives.
                    if(all_selected) {
                        ImmunisationManager.getInstance(
                                Immunisation_Calculation.this).setChecked_Circums(new ArrayList<String>());
                        update_containers_state();
                        update_recommend("");
                    }
                }
            }
        });

    }

    private void setConfigurations(int calc_type) {
        // calc_type must be a valid ordinal of TypeCalcEnum, otherwise the array index throws.
        type = Immunisation_CalculationForTabs.TypeCalcEnum.values()[calc_type];
        switch (type) {
            case AIPVC_MODE_AGE:
                type = Immunisation_CalculationForTabs.TypeCalcEnum.AIPVC_MODE_AGE;
                findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
                make_spinner();

                break;
            case AIPVC_MODE_CHILDREN:
                type = Immunisation_CalculationForTabs.TypeCalcEnum.AIPVC_MODE_CHILDREN;
                findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
                make_spinner();

                break;
            // TYPE and PREGNANCY hide the age and condition controls and never create spinnerAge,
            // so update_recommend, which reads the spinner, is not used in these modes.
            case AIPVC_MODE_TYPE :
                findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
                findViewById(R.id.Age).setVisibility(View.GONE);
                findViewById(R.id.spinnerAge).setVisibility(View.GONE);
                fill_recommend(type);
                break;

            case AIPVC_MODE_PREGNANCY:
                findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
                findViewById(R.id.Age).setVisibility(View.GONE);
                findViewById(R.id.spinnerAge).setVisibility(View.GONE);
                fill_recommend(type);

                break;
            // Profile mode is the only one with condition and circumstance pickers; the picker
            // writes its choices to ImmunisationManager, and onStart redraws them when this screen
            // is back in front.
            case AIPVC_MODE_PROFILE:
                make_spinner();

                findViewById(R.id.add_cond).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent intent = new Intent(Immunisation_Calculation.this,
                                Immunisation_Choose_CC.class);
                        intent.putExtra("chooser", "conditions");
                        startActivityForResult(intent, 1);
                    }
                });

                findViewById(R.id.ImageButtonClear).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageButtonClear).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //clear calculation fields
                        int index;
                        ArrayList<String> stringArray = ImmunisationManager.getInstance(
                                Immunisation_Calculation.this)
                                .getAgesStringArray(type);
                        // The last entry of the age list is the default selection, both here and
                        // in make_spinner.
                        index = stringArray.size() - 1;
                        spinnerAge.setSelection(index);
                        ImmunisationManager.getInstance(Immunisation_Calculation.this)
                                .setChecked_Conditions(null);
                        ImmunisationManager.getInstance(Immunisation_Calculation.this)
                                .setChecked_Circums(null);

                        // all_selected is set to false before unchecking so the listener does not
                        // run its clear branch over lists that were just nulled.
                        if (checkBox_select_all.isChecked()) {
                            all_selected = false;
                            checkBox_select_all.setChecked(false);
                        }
                        // The containers are looked up again because l_cont and l_cont_circum stay
                        // null until a non-empty list has been drawn.
                        l_cont_circum = (LinearLayout) findViewById(R.id.Circum_container);
                        l_cont = (LinearLayout) findViewById(R.id.Conditions_container);

                        l_cont.removeAllViews();
                        l_cont_circum.removeAllViews();
                        findViewById(R.id.Conditions_container).invalidate();
                        findViewById(R.id.Circum_container).invalidate();
                        update_recommend("");


                    }
                });
                findViewById(R.id.add_circum).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent intent = new Intent(Immunisation_Calculation.this,
                                Immunisation_Choose_CC.class);
                        intent.putExtra("chooser", "circums");
                        // select_all is 1 or 0 so that the picker can pre-check every row when
                        // select-all is on.
                        if (checkBox_select_all.isChecked())
                            intent.putExtra("select_all", 1);
                        else
                            intent.putExtra("select_all", 0);

                        startActivityForResult(intent, 1);
                    }
                });

                break;
            default:
                 break;
        }

    }

    private void make_spinner() {
        int index;

        // The ages offered depend on the current mode.
        ArrayList<String> stringArray = ImmunisationManager.getInstance(this).getAgesStringArray(type);
        spinnerAge = (Spinner) findViewById(R.id.spinnerAge);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, stringArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position,
                        convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1))
                        .setTextColor(getResources().getColor(android.R.color.black));
                if (position == getCount()) {

                    ((TextView) view.findViewById(android.R.id.text1)).setText("");
                    ((TextView) view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));

                }
                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAge.setAdapter(adapter);

        AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // The selected row's displayed text is passed on as the age string, so the spinner
                // labels must match what recommendVaccins expects; view can be null, in which case
                // nothing is recomputed.
                if (view != null) {
                    TextView tv = (TextView) view;
                    String item = tv.getText().toString();
                    update_recommend(item);
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };

        spinnerAge.setOnItemSelectedListener(spinnerSelectedListener);

        // Preselecting the last age means the listener reports this selection, which produces the
        // first recommendation list.
        index = stringArray.size() - 1;
        spinnerAge.setSelection(index);

    }

    protected void onStart() {
        super.onStart();

        // On return with select-all on, the sizes are compared: with 5 circumstances and 4 still
        // checked, all_selected becomes false and unchecking keeps the 4; with all 5 checked,
        // all_selected stays true and unchecking runs the listener's clear branch, which empties
        // the list before the redraw below.
        if (checkBox_select_all.isChecked()) {
            ArrayList<String> checked_circums = ImmunisationManager.getInstance(
                    Immunisation_Calculation.this).getChecked_Circums();

            if (checked_circums.size() != ImmunisationManager.getInstance(
                    Immunisation_Calculation.this).getCircumsArray().size()) {
                all_selected = false;
            }

            checkBox_select_all.setChecked(false);
        }

        update_containers_state();

        //update recommend

        if (cond_ || circum_) {
            update_recommend("");
        }
    }

    /**
     * A null item is ignored; an empty item means "reuse the spinner's current selection", which
     * is how the condition and circumstance changes trigger a recompute.
     */
    private void update_recommend(String item) {

        if (item == null)
            return;
        String item_ = item;

        if (item.equals("") && spinnerAge.getSelectedItem() != null)
            item_ = spinnerAge.getSelectedItem().toString();

        ArrayList<String> r=ImmunisationManager.getInstance(
                Immunisation_Calculation.this).recommendVaccins(item_, type);
        // Natural String order, so names sort alphabetically and case-sensitively.
        Collections.sort(r);

        // Every call rebuilds the list from scratch; an empty result clears the rows and makes the
        // container INVISIBLE, which keeps its space in the layout.
        if (r.size() != 0) {
            final LinearLayout r_cont = (LinearLayout) findViewById(R.id.rec_container);
            r_cont.removeAllViews();
            r_cont.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < r.size(); i++) {
                View convertView = inflater.inflate(R.layout.immunisation_recommend_list, null);
                // When there is a single result, its separator view is hidden.
                if (r.size() == 1 || i == r.size())
                    convertView.findViewById(R.id.view_).setVisibility(View.INVISIBLE);
                final FMSTextView tv_des = (FMSTextView) convertView.findViewById(R.id.title);
                tv_des.setText(r.get(i));
                convertView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        Intent intent = new Intent(Immunisation_Calculation.this,
                                Immunisation_Html_view.class);
                        // Both extras carry the row's text; request code 2 identifies the detail
                        // screen.
                        intent.putExtra("recommend", tv_des.getText().toString());
                        intent.putExtra("act_title", tv_des.getText().toString());
                        startActivityForResult(intent, 2);
                    }
                });
                r_cont.addView(convertView);
            }
            findViewById(R.id.rec_container).invalidate();
        } else {
            final LinearLayout r_cont2 = (LinearLayout) findViewById(R.id.rec_container);
            r_cont2.removeAllViews();
            r_cont2.setVisibility(View.INVISIBLE);

        }
    }

    private void fillDisclaimer() {

        // The disclaimer JSON supplies title, HTML text and href; the href is kept as the view's
        // tag for the click handler.
        JSONObject jsDisc = ImmunisationManager.getInstance(Immunisation_Calculation.this).getDisclaimerJson();
        try {
            if (jsDisc != null) {
                disc_title.setText(jsDisc.getString("title"));
                disc_tv.setText(Html.fromHtml(jsDisc.getString("text")));
                disc_tv.setTag(jsDisc.getString("href"));
            } else {
                disc_tv.setVisibility(View.GONE);
                findViewById(R.id.disclaimer).setVisibility(View.GONE);
            }
            // The listener is attached even when there is no JSON, but the view is GONE in that
            // case.
            disc_tv.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    AbsDelegateStartApplicationModules delegate = AbsTargetFactory
                            .getAbsInstance()
                            .getDelegateStartApplicationModules();
                    delegate.startWebInternalWidgetBaseAnimation(Immunisation_Calculation.this,
                            disc_tv.getTag()
                                    .toString());
                }
            });
        } catch (JSONException e) {
            // A missing key throws here: if only "href" is absent, the title and text stay set but
            // the click listener is never attached.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulls the shared selections so that the next opening of this screen starts with no
        // conditions or circumstances.
        ImmunisationManager.getInstance(Immunisation_Calculation.this).setChecked_Conditions(null);
        ImmunisationManager.getInstance(Immunisation_Calculation.this).setChecked_Circums(null);
        ((ViewGroup) findViewById(R.id.rec_container)).removeAllViews();
    }

    /**
     * Rebuilds one removable row per checked condition and per checked circumstance. A null list
     * leaves its container untouched; an empty list clears the container only if it was looked up
     * before.
     */
    public void update_containers_state() {
        //update CONDS
        conditions = ImmunisationManager.getInstance(Immunisation_Calculation.this)
                .getChecked_Conditions();
        if (conditions != null) {
            if (conditions.size() != 0) {
                cond_ = true;
                l_cont = (LinearLayout) findViewById(R.id.Conditions_container);
                l_cont.removeAllViews();
                for (int i = 0; i < conditions.size(); i++) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View convertView = inflater.inflate(R.layout.immunisatoin_container_item,
                            null);
                    final FMSTextView tv_des = (FMSTextView) convertView.findViewById(R.id.title_cond);
                    final ImageView remove = (ImageView) convertView
                            .findViewById(R.id.remove_condition);
                    tv_des.setText(conditions.get(i));

                    // Removal matches by the displayed text: it drops this row and that name from
                    // the manager, then recomputes for the current age.
                    remove.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            l_cont.removeView(convertView);
                            ImmunisationManager.getInstance(Immunisation_Calculation.this).removeChecked_Condition(
                                    tv_des.getText().toString());
                            update_recommend("");
                        }
                    });
                    l_cont.addView(convertView);
                }
            } else{

                if(l_cont!=null)
                    l_cont.removeAllViews();

            }


        }
        findViewById(R.id.Conditions_container).invalidate();

        //update CIRCUMS
        circums = ImmunisationManager.getInstance(Immunisation_Calculation.this)
                .getChecked_Circums();
        if (circums != null) {
            if (circums.size() != 0) {
                circum_ = true;
                l_cont_circum = (LinearLayout) findViewById(R.id.Circum_container);

                l_cont_circum.removeAllViews();
                for (int i = 0; i < circums.size(); i++) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View convertView = inflater.inflate(R.layout.immunisatoin_container_item,
                            null);

                    final FMSTextView tv_des = (FMSTextView) convertView.findViewById(R.id.title_cond);
                    final ImageView remove = (ImageView) convertView
                            .findViewById(R.id.remove_condition);

                    tv_des.setText(circums.get(i));
                    remove.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            l_cont_circum.removeView(convertView);
                            ImmunisationManager.getInstance(Immunisation_Calculation.this)
                                    .removeChecked_Circums(tv_des.getText().toString());
                            update_recommend("");
                            // After a removal not every circumstance is selected, so all_selected
                            // is set to false before unchecking to keep the listener from clearing
                            // the remaining ones.
                            if (checkBox_select_all.isChecked()) {
                                all_selected = false;
                                checkBox_select_all.setChecked(false);
                            }

                        }
                    });

                    l_cont_circum.addView(convertView);
                }
            } else{
                if(l_cont_circum!=null)
                    l_cont_circum.removeAllViews();


            }

        }
        findViewById(R.id.Circum_container).invalidate();

    }

    /**
     * Fills the results once for the modes without ages; only TYPE results are sorted, while
     * pregnancy results keep the manager's order.
     */
    private void fill_recommend(Immunisation_CalculationForTabs.TypeCalcEnum type){

        ArrayList<String>r=null;
        if(type== Immunisation_CalculationForTabs.TypeCalcEnum.AIPVC_MODE_TYPE) {
            r = ImmunisationManager.getInstance(
                    Immunisation_Calculation.this).recommendVaccins();

            Collections.sort(r);
        }else if (type== Immunisation_CalculationForTabs.TypeCalcEnum.AIPVC_MODE_PREGNANCY) {
            r = ImmunisationManager.getInstance(
                    Immunisation_Calculation.this).recommendPregnancyVaccins();
        }


        // Unlike update_recommend, an empty result leaves rec_container as it is.
        if (r.size() != 0) {
            final LinearLayout r_cont = (LinearLayout) findViewById(R.id.rec_container);
            r_cont.removeAllViews();
            r_cont.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < r.size(); i++) {
                View convertView = inflater.inflate(R.layout.immunisation_recommend_list, null);
                if (r.size() == 1 || i == r.size())
                    convertView.findViewById(R.id.view_).setVisibility(View.INVISIBLE);
                final FMSTextView tv_des = (FMSTextView) convertView.findViewById(R.id.title);
                tv_des.setText(r.get(i));
                convertView.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        Intent intent = new Intent(Immunisation_Calculation.this,
                                Immunisation_Html_view.class);
                        intent.putExtra("recommend", tv_des.getText().toString());
                        intent.putExtra("act_title", tv_des.getText().toString());
                        startActivityForResult(intent, 2);
                    }
                });
                r_cont.addView(convertView);
            }
            findViewById(R.id.rec_container).invalidate();
        }

    }
}
