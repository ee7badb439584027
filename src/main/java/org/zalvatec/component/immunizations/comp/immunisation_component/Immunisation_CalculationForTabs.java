/*
 * Shows vaccine recommendations in one of five modes, picked by the integer "type" extra that
 * onCreate passes to setConfigurations. The age, children and profile modes build an age picker,
 * condition and circumstance pickers (makeViewAccordingConfig, then init_checked_containers) and
 * their "checked" twin rows. The pregnancy and type modes list recommendations straight away
 * through fill_recommend. Selections are stored in ImmunisationManager, not in the activity, and
 * each change calls update_recommend_vaccines, which asks the manager again and rebuilds the list.
 * Tapping a recommendation loads its HTML into a web view whose links MyWebViewClient routes, and
 * onDestroy clears the stored selections.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.immunizations.R;

public class Immunisation_CalculationForTabs extends PoppedActivity {

	/**
	 * The "type" extra is turned into a mode by ordinal (values()[key]), so 0 is AGE, 1 PROFILE, 2
	 * PREGNANCY, 3 TYPE and 4 CHILDREN; reordering these constants changes which screen each
	 * caller gets, and a key outside 0..4 throws.
	 */
	public enum TypeCalcEnum {
		AIPVC_MODE_AGE ,  // AIPVC mode = 0
		AIPVC_MODE_PROFILE ,  
		AIPVC_MODE_PREGNANCY ,
		AIPVC_MODE_TYPE ,
		AIPVC_MODE_CHILDREN ;
	}

	private String act_title;
	/**
	 * Condition names from the manager; init_checked_containers reads this list too, so
	 * makeViewAccordingConfig must fill it first.
	 */
	private ArrayList<String> title;
	private ArrayList<String> title_circums;
	/**
	 * Holds the circumstances not yet chosen; each row has a hidden twin with the same tag in
	 * checked_circums_layout, and choosing one hides the row and shows its twin.
	 */
	private LinearLayout circum_container;
	private LinearLayout condition_container;

	private FMSTextView disc_title;
	private FMSTextView disc_tv;

	/**
	 * Holds one twin row per circumstance, built hidden by init_checked_containers; only the
	 * chosen ones are made visible.
	 */
	private LinearLayout checked_circums_layout;

	private LinearLayout checked_condition_layout;

	private TypeCalcEnum type;

	private String lanchTitle;

	private FMSTextView spinnerAge;

	/**
	 * Tells the select-all listener whether an uncheck should reset every circumstance. Code that
	 * unchecks the box itself (clear button, removing one chosen circumstance) sets it to false
	 * first, so the listener leaves the other rows alone.
	 */
	private boolean all_selected = true;

	private CheckBox checkBox_select_all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.immunisation_calc_for_tabs);
		set_orientation_according_to_screen();

		// With no extras, or no "title" key, the key stays 0 and the screen opens in AGE mode.
		int type_key = 0;
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			if( extras.containsKey("title")){
				act_title = extras.getString("title");
				lanchTitle = extras.getString("lanchTitle");
				// An empty launch title falls back to the plain title.
				if(lanchTitle.length() == 0){
					lanchTitle = act_title;
				}
				type_key = extras.getInt("type");
			}
		}

		setTitle(lanchTitle);

		disc_title = (FMSTextView) findViewById(R.id.disclaimer);
		disc_tv = (FMSTextView) findViewById(R.id.disc_view);		

		checkBox_select_all = (CheckBox)findViewById(R.id.checkBox_select_all);


		this.checked_circums_layout = (LinearLayout)findViewById(R.id.Circum_container);
		this.checked_condition_layout = (LinearLayout)findViewById(R.id.Conditions_container);



		// Must run before the listeners below, because in list-building modes it creates
		// circum_container and the twin layouts that the select-all listener touches.
		setConfigurations(type_key);	
		fillDisclaimer();


		findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitComponent();
			}
		});



		checkBox_select_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking stores the full circumstance list as chosen, hides the unchosen
				// container and shows every twin row, then refreshes with the same "Select..."
				// placeholder the age selector starts with.
				if(isChecked){
					all_selected = true;
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).setChecked_Circums(
							ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).getCircumsArray());
					circum_container.setVisibility(View.GONE);
					checked_circums_layout.setVisibility(View.VISIBLE);
					for (int i = 0; i < checked_circums_layout.getChildCount(); i++) {
						checked_circums_layout.getChildAt(i).setVisibility(View.VISIBLE);
					}
					for (int i = 0; i < circum_container.getChildCount(); i++) {
						circum_container.getChildAt(i).setVisibility(View.GONE);
					}

					update_recommend_vaccines("Select..."); 
				}
				else{
					// Only a user uncheck after a check gets here with all_selected true; it
					// clears the chosen circumstances and moves every row back to the unchosen
					// container.
					if(all_selected){
						ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).setChecked_Circums(
								null);
						circum_container.setVisibility(View.VISIBLE);
						for (int i = 0; i < checked_circums_layout.getChildCount(); i++) {
							checked_circums_layout.getChildAt(i).setVisibility(View.GONE);
						}

						for (int i = 0; i < circum_container.getChildCount(); i++) {
							circum_container.getChildAt(i).setVisibility(View.VISIBLE);
						}
						update_recommend_vaccines("Select..."); 
					}
				}


			}
		});

	}

	private void setConfigurations(int key) {
		// Each case shows or hides panels; only PROFILE keeps the condition/circumstance area and
		// wires the add and clear buttons, while PREGNANCY and TYPE hide the age selector and fill
		// the list without any input.
		type = TypeCalcEnum.values()[key];
		switch (type) {
		case AIPVC_MODE_AGE:
			this.findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
			findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
			findViewById(R.id.imm_select_circ).setVisibility(View.GONE);
			findViewById(R.id.imm_web).setVisibility(View.GONE);
			findViewById(R.id.imun_webView).setVisibility(View.VISIBLE);
			makeViewAccordingConfig();
			break;
		case AIPVC_MODE_PROFILE:
			findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
			findViewById(R.id.imm_select_circ).setVisibility(View.GONE);
			findViewById(R.id.imm_web).setVisibility(View.GONE);
			findViewById(R.id.imun_webView).setVisibility(View.VISIBLE);
			makeViewAccordingConfig();
			findViewById(R.id.add_cond).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					show_conditions_to_add();
				}
			});
			findViewById(R.id.ImageButtonClear).setVisibility(View.VISIBLE);
			findViewById(R.id.ImageButtonClear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clear puts the profile back to its start: age placeholder, no conditions or
					// circumstances in the manager, every row back in the unchosen containers. It
					// then opens the age picker and refreshes the list.
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).getAgesStringArray(type);
					spinnerAge.setText("Select...");
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).setChecked_Conditions(null);
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).setChecked_Circums(null);
					// all_selected is set to false before the uncheck, so the listener's reset
					// branch does not run a second time on top of this handler.
					if(checkBox_select_all.isChecked()){
						all_selected = false;
						checkBox_select_all.setChecked(false);
					}
					circum_container.setVisibility(View.VISIBLE);
					condition_container.setVisibility(View.VISIBLE);
					for(int i =0;i<checked_condition_layout.getChildCount();i++){
						checked_condition_layout.getChildAt(i).setVisibility(View.GONE);
					}
					for(int i =0;i<checked_circums_layout.getChildCount();i++){
						checked_circums_layout.getChildAt(i).setVisibility(View.GONE);
					}
					for(int i =0;i<condition_container.getChildCount();i++){
						condition_container.getChildAt(i).setVisibility(View.VISIBLE);
					}
					for(int i =0;i<circum_container.getChildCount();i++){
						circum_container.getChildAt(i).setVisibility(View.VISIBLE);
					}
					spinnerAge.performClick();
					update_recommend_vaccines("Select..."); 

				}
			});

			findViewById(R.id.add_circum).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					show_circums_to_add();
				}
			});
			break;
		case AIPVC_MODE_PREGNANCY:
			this.findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
			this.findViewById(R.id.Age).setVisibility(View.GONE);
			findViewById(R.id.spinnerAge).setVisibility(View.GONE);
			findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
			findViewById(R.id.imm_select_circ).setVisibility(View.GONE);
			findViewById(R.id.imm_select_age).setVisibility(View.GONE);
			fill_recommend(type);
			break;
		case AIPVC_MODE_TYPE:
			this.findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
			this.findViewById(R.id.Age).setVisibility(View.GONE);
			findViewById(R.id.spinnerAge).setVisibility(View.GONE);
			findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
			findViewById(R.id.imm_select_circ).setVisibility(View.GONE);
			findViewById(R.id.imm_select_age).setVisibility(View.GONE);
			fill_recommend(type);
			break;
		case AIPVC_MODE_CHILDREN:
			this.findViewById(R.id.Cond_and_circum).setVisibility(View.GONE);
			findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
			findViewById(R.id.imm_select_circ).setVisibility(View.GONE);
			findViewById(R.id.imm_web).setVisibility(View.GONE);
			findViewById(R.id.imun_webView).setVisibility(View.VISIBLE);
			makeViewAccordingConfig();
			break;
		default:
			break;
		}
	}

	/**
	 * The four panels (condition picker, circumstance picker, age picker, web view) are shown one
	 * at a time; each show_ method makes one visible and hides the other three.
	 */
	protected void show_conditions_to_add() {
		findViewById(R.id.imm_select_cond).setVisibility(View.VISIBLE);
		findViewById(R.id.imm_web).setVisibility(View.GONE);	
		findViewById(R.id.imm_select_circ).setVisibility(View.GONE);	
		findViewById(R.id.imm_select_age).setVisibility(View.GONE);	
	}

	protected void show_circums_to_add() {
		findViewById(R.id.imm_select_circ).setVisibility(View.VISIBLE);
		findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
		findViewById(R.id.imm_web).setVisibility(View.GONE);	
		findViewById(R.id.imm_select_age).setVisibility(View.GONE);	

	}

	protected void show_web() {
		findViewById(R.id.imm_select_circ).setVisibility(View.GONE);
		findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
		findViewById(R.id.imm_web).setVisibility(View.VISIBLE);	
		findViewById(R.id.imm_select_age).setVisibility(View.GONE);	

	}

	/**
	 * Builds the three pickers in order: age rows, condition rows, circumstance rows, then the
	 * twin rows in init_checked_containers. spinnerAge is assigned first because
	 * update_recommend_vaccines("") reads its text.
	 */
	private void makeViewAccordingConfig() {
		ArrayList<String> ages = ImmunisationManager.getInstance(this).getAgesStringArray(type);
		spinnerAge = (FMSTextView )findViewById(R.id.spinnerAge);
		spinnerAge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.imm_select_age).setVisibility(View.VISIBLE);
				findViewById(R.id.imm_web).setVisibility(View.GONE);
				findViewById(R.id.imm_select_cond).setVisibility(View.GONE);
				findViewById(R.id.imm_select_circ).setVisibility(View.GONE);

			}
		});

		LinearLayout layout = (LinearLayout)findViewById(R.id.imm_age_container);
		layout.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The loop stops one short, so the last string from getAgesStringArray gets no row; for
		// example, five ages give four rows.
		for(int i=0; i< ages.size() - 1 ;i++){
			View convertView = inflater.inflate(R.layout.immunisation_simple_age_item, null);
			final FMSTextView tv = (FMSTextView ) convertView.findViewById(R.id.textView_age);
			tv.setText(ages.get(i));
			tv.setTextSize(14);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					spinnerAge.setText(tv.getText().toString());
					Log.v(FMSApplication.APP_LOG_TAG,"Presed: "+tv.getText().toString());
					// The tapped age text goes to the manager as the query, together with the
					// current mode.
					update_recommend_vaccines(tv.getText().toString());
				}
			});

			layout.addView(convertView);
		}
		findViewById(R.id.imm_age_container).invalidate();
		// Fills the list once with the placeholder age before the user picks one.
		update_recommend_vaccines("Select..."); 

		title = ImmunisationManager.getInstance(this).getConditionsArray();
		condition_container = (LinearLayout) findViewById(R.id.imm_condition_container);
		condition_container.removeAllViews();


		LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(title != null && title.size()>0){
			for(int i=0; i< title.size() ;i++){
				final View convertView = inflater1.inflate(R.layout.immunisation_item_tabs, null);
				final FMSTextView tv_desc = (FMSTextView ) convertView.findViewById(R.id.title);
				tv_desc.setText(title.get(i));
				tv_desc.setTextSize(12);
				convertView.findViewById(R.id.cond_image);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Choosing a condition stores it in the manager, hides its picker row and
						// shows the twin row with the same tag.
						ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).addChecked_Conditions(tv_desc.getText().toString());
						convertView.setVisibility(View.GONE);
						// Counts hidden rows; once every condition is chosen (for example 3 of 3)
						// the whole picker is hidden.
						int counter = 0;
						for(int i =0; i< condition_container.getChildCount();i++){
							if(condition_container.getChildAt(i).getVisibility() ==View.GONE){
								counter++;
							}
						}
						if(counter == condition_container.getChildCount()){
							condition_container.setVisibility(View.GONE);
						}
						Log.v(FMSApplication.APP_LOG_TAG,"counter: "+counter);
						for(int j=0; j<checked_condition_layout.getChildCount();j++){
							if((checked_condition_layout.getChildAt(j).getTag().toString()).equals(tv_desc.getText())){
								checked_condition_layout.getChildAt(j).setVisibility(View.VISIBLE);
							}
						}
						checked_condition_layout.setVisibility(View.VISIBLE);
						// An empty string makes update_recommend_vaccines keep the age now shown
						// in the selector.
						update_recommend_vaccines("");
					}
				});
				// The tag is the condition name; the twin rows and removal handlers find this row
				// by matching it.
				convertView.setTag(tv_desc.getText());
				condition_container.addView(convertView);
			}
		}
		findViewById(R.id.imm_condition_container).invalidate();

		circum_container = (LinearLayout) findViewById(R.id.imm_circum_container);
		circum_container.removeAllViews();
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		title_circums = ImmunisationManager.getInstance(this).getCircumsArray();
		if(title_circums != null &&  title_circums.size()>0){
			for(int i=0; i< title_circums.size() ;i++){
				final View convertView = inflater2.inflate(R.layout.immunisation_item_tabs, null);
				final FMSTextView tv_desc = (FMSTextView ) convertView.findViewById(R.id.title);
				tv_desc.setText(title_circums.get(i));
				tv_desc.setTextSize(12);
				convertView.findViewById(R.id.cond_image);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).addChecked_Circums(tv_desc.getText().toString());
						convertView.setVisibility(View.GONE);
						int counter = 0;
						for(int i =0; i<circum_container.getChildCount();i++){
							if(circum_container.getChildAt(i).getVisibility() ==View.GONE){
								counter++;
							}
						}
						// Same rule as for conditions: the picker hides once all circumstance rows
						// are hidden.
						if(counter == circum_container.getChildCount()){
							circum_container.setVisibility(View.GONE);
						}
						for(int j=0; j<checked_circums_layout.getChildCount();j++){

							if(checked_circums_layout.getChildAt(j).getTag().toString().equals(tv_desc.getText().toString())){
								checked_circums_layout.getChildAt(j).setVisibility(View.VISIBLE);
							}
						}
						checked_circums_layout.setVisibility(View.VISIBLE);
						update_recommend_vaccines("");

					}
				});
				convertView.setTag(tv_desc.getText().toString());
				circum_container.addView(convertView);
			}
		}
		findViewById(R.id.imm_circum_container).invalidate();
		// Runs last because it builds twin rows from the title and title_circums lists filled
		// above.
		init_checked_containers();
	}

	private void update_recommend_vaccines(String text) {
		// A null text leaves the list unchanged.
		if(text != null){
			// an empty text means: keep the age currently shown in the selector
			if(text.equals("")){
				text = spinnerAge.getText().toString();
			}
			ArrayList<String> rec = ImmunisationManager.getInstance(this).recommendVaccins(text, type);
			// Results are sorted alphabetically, so the order does not depend on the manager.
			Collections.sort(rec);

			if(rec.size()!=0){
				final LinearLayout recc = (LinearLayout)findViewById(R.id.rec_container);
				recc.removeAllViews();
				recc.setVisibility(View.VISIBLE);

				LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for(int i=0; i< rec.size() ;i++){
					final View convertView = inflater1.inflate(R.layout.immunisation_recommend_list, null);
					// A one-item list has its divider view hidden.
					if(rec.size() == 1 || i == rec.size()){
					convertView.findViewById(R.id.view_).setVisibility(View.INVISIBLE);
					}
					final FMSTextView tv = (FMSTextView) convertView.findViewById(R.id.title);
					tv.setText(rec.get(i));
					tv.setTextSize(12);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showREcommendVaccine(tv.getText().toString());
							// Clearing every row to white before highlighting the tapped one
							// leaves exactly one row marked.
							for(int i = 0;i<recc.getChildCount();i++){
								recc.getChildAt(i).setBackgroundColor(Color.WHITE);	
							}
							convertView.setBackgroundColor(Color.parseColor(getString(R.color.imm_rec_color)));	
						}
					});
					recc.addView(convertView);
				}
				findViewById(R.id.rec_container).invalidate();
			}
			else{
				LinearLayout recc = (LinearLayout)findViewById(R.id.rec_container);
				recc.removeAllViews();
				// INVISIBLE rather than GONE keeps the container's space in the layout when
				// nothing is recommended.
				recc.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Swaps the selection prompt for the web panel and loads the manager's HTML for the chosen
	 * vaccine. Because the base URL is null, links only work through MyWebViewClient.
	 */
	private void showREcommendVaccine(String title) {
		findViewById(R.id.select_Vacinns).setVisibility(View.GONE);;
		FMSWebView webView = (FMSWebView) findViewById(R.id.imun_webView);
		webView.setVisibility(View.VISIBLE);
		show_web();
		String html = ImmunisationManager.getInstance(this).getHtmlRecommend(title);
		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setDefaultFontSize(12);
		webView.getSettings().setSupportZoom(false);
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);



	}

	/**
	 * Builds one hidden, name-tagged twin row for every condition and circumstance; the picker
	 * rows reveal these by tag, and tapping a twin undoes the choice.
	 */
	public void init_checked_containers(){
		checked_condition_layout = (LinearLayout)findViewById(R.id.Conditions_container);
		checked_condition_layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=0; i< title.size() ;i++){

			final View convertView = inflater.inflate(R.layout.immunisatoin_container_item, null);
			final FMSTextView tv_des = (FMSTextView ) convertView.findViewById(R.id.title_cond);
			tv_des.setText(title.get(i));
			tv_des.setTextSize(12);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Un-choosing a condition hides the twin, removes it from the manager, shows
					// the picker row with the matching tag again, refreshes the list and opens the
					// condition picker.
					convertView.setVisibility(View.GONE);
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).removeChecked_Condition(tv_des.getText().toString());
					condition_container.setVisibility(View.VISIBLE);
					for(int i=0;i<condition_container.getChildCount();i++){
						if((condition_container.getChildAt(i).getTag().toString()).equals(tv_des.getText().toString())){
							condition_container.getChildAt(i).setVisibility(View.VISIBLE);
						}
					}
					update_recommend_vaccines("");
					show_conditions_to_add();
				}
			});
			convertView.setTag(tv_des.getText().toString());
			convertView.setVisibility(View.GONE);
			checked_condition_layout.addView(convertView);	
		}
		findViewById(R.id.Conditions_container).invalidate();
		// The twin container stays hidden until a picker row sets it visible.
		findViewById(R.id.Conditions_container).setVisibility(View.GONE);

		// Reloads the circumstance list from the manager instead of reusing the field.
		title_circums = ImmunisationManager.getInstance(this).getCircumsArray();
		checked_circums_layout = (LinearLayout)findViewById(R.id.Circum_container);
		checked_circums_layout.removeAllViews();
		LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=0; i< title_circums.size() ;i++){

			final View convertView = inflater1.inflate(R.layout.immunisatoin_container_item, null);
			final FMSTextView tv_desc = (FMSTextView ) convertView.findViewById(R.id.title_cond);
			tv_desc.setText(title_circums.get(i));
			tv_desc.setTextSize(12);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removing one circumstance while select-all is checked unchecks the box with
					// all_selected false, so the other chosen circumstances stay chosen.
					if(checkBox_select_all.isChecked()){
						all_selected = false;
						checkBox_select_all.setChecked(false);
					}

					convertView.setVisibility(View.GONE);
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).removeChecked_Circums(tv_desc.getText().toString());
					ImmunisationManager.getInstance(Immunisation_CalculationForTabs.this).getChecked_Circums();
					for(int i=0; i<circum_container.getChildCount();i++){
						Log.i(FMSApplication.APP_LOG_TAG,"conteiner tag:"+circum_container.getChildAt(i).getTag()+"; text:"+tv_desc.getText());
						if(circum_container.getChildAt(i).getTag().toString().equals(tv_desc.getText().toString())){
							circum_container.getChildAt(i).setVisibility(View.VISIBLE);
						}
					}
					circum_container.setVisibility(View.VISIBLE);
					update_recommend_vaccines("");
					show_circums_to_add();
				}
			});
			convertView.setTag(tv_desc.getText().toString());
			convertView.setVisibility(View.GONE);
			checked_circums_layout.addView(convertView);
		}
		findViewById(R.id.Circum_container).invalidate();
		findViewById(R.id.Circum_container).setVisibility(View.GONE);


	}




	/**
	 * Used only by PREGNANCY and TYPE, which have no inputs. TYPE results are sorted; pregnancy
	 * results keep the manager's order.
	 */
	private void fill_recommend(TypeCalcEnum type2) {
		ArrayList<String> rec = null;
		if(type2 == TypeCalcEnum.AIPVC_MODE_TYPE)
		{
			rec = ImmunisationManager.getInstance(this).recommendVaccins();
			Collections.sort(rec);

		}
		else if(type2 == TypeCalcEnum.AIPVC_MODE_PREGNANCY)
		{
			rec = ImmunisationManager.getInstance(this).recommendPregnancyVaccins();
		}
		// An empty result builds no rows and leaves the container as the layout set it.
		if(rec.size()!=0){
			final LinearLayout recc = (LinearLayout)findViewById(R.id.rec_container);
			recc.removeAllViews();
			recc.setVisibility(View.VISIBLE);
			LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(int i=0; i< rec.size() ;i++){
				final View convertView = inflater1.inflate(R.layout.immunisation_recommend_list, null);
				if(rec.size() == 1 || i == rec.size()){
				convertView.findViewById(R.id.view_).setVisibility(View.INVISIBLE);
				}
				final FMSTextView tv = (FMSTextView) convertView.findViewById(R.id.title);
				tv.setText(rec.get(i));
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showREcommendVaccine(tv.getText().toString());
						for(int i = 0;i<recc.getChildCount();i++){
							// Unlike update_recommend_vaccines, rows here go back to the selector
							// drawable rather than plain white before the tapped row is
							// highlighted.
							recc.getChildAt(i).setBackgroundResource(R.drawable.imm_recommend_selector);
						}
						convertView.setBackgroundColor(Color.parseColor(getString(R.color.imm_rec_color)));
					}
				});
				recc.addView(convertView);
			}
			findViewById(R.id.rec_container).invalidate();
		}

	}

	private void fillDisclaimer(){
		// The disclaimer JSON supplies a title, HTML text and an href, which is kept in the text
		// view's tag for the click handler.
		JSONObject data =  ImmunisationManager.getInstance(this).getDisclaimerJson();
		try {
			if(data != null){
				disc_title.setText(  data.getString("title"));
				disc_tv.setText(  Html.fromHtml( data.getString("text")) );
				disc_tv.setTag(data.getString("href"));
			}else{
				// With no disclaimer data both disclaimer views are hidden, but the click listener
				// is still attached.
				disc_tv.setVisibility(View.GONE);
				findViewById(R.id.disclaimer).setVisibility(View.GONE);
			}
			// A JSONException from a missing key skips this listener, so the disclaimer text then
			// does nothing when tapped.
			disc_tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
					startWebInternalWidgetBaseAnimation(Immunisation_CalculationForTabs.this, disc_tv.getTag().toString());		
				}
			});


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Selections live in ImmunisationManager rather than in this activity, so they are cleared
		// here and the next screen starts with none chosen.
		ImmunisationManager.getInstance(this).setChecked_Conditions(null);
		ImmunisationManager.getInstance(this).setChecked_Circums(null);
		 ViewGroup v = (ViewGroup)findViewById(R.id.rec_container);
		 v.removeAllViews();
	}
	
	/**
	 * Takes over every link in the recommendation HTML: tel opens the dialer chooser, mailto opens
	 * a send chooser, and http/https are fetched first to pick a viewer.
	 */
	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading( WebView view,
				final String url_to_load) {
			Log.v(FMSApplication.APP_LOG_TAG,"shouldOverrideUrlLoading: "+url_to_load);
			// Any other scheme is neither opened nor loaded, because the method still returns
			// true.
			if (url_to_load.startsWith("tel:") || url_to_load.startsWith("mailto:") || url_to_load.startsWith("http:") ||  url_to_load.startsWith("https:")){
				if (url_to_load.startsWith("tel:")){
					try
					{
						final Intent intent = new Intent( Intent.ACTION_DIAL , Uri.parse( url_to_load ) );
						startActivity( Intent.createChooser(intent, "Phone call...") );

					}
					catch ( Exception e )
					{
						// If no activity can take the dial intent, an error dialog is shown
						// instead.
						AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
						startErrorDialog(Immunisation_CalculationForTabs.this, getResources().getString(R.string.title_error), getResources().getString(R.string.dialog_error_tel));
					}
				}else if (url_to_load.startsWith("mailto:")){
					try
					{

						final Intent intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "text/plain" );
						// The "mailto:" prefix and any "?" query are stripped so EXTRA_EMAIL gets only the address
						// part.
						intent.putExtra( Intent.EXTRA_EMAIL , new String[] {url_to_load.replace("mailto:", "").split("\\?")[0]} );
						startActivity( Intent.createChooser( intent, getString( R.string.device_choose_email_client ) ) );
					}
					catch ( Exception e )
					{
						AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
						startErrorDialog(Immunisation_CalculationForTabs.this, getResources().getString(R.string.title_error), getResources().getString(R.string.dialog_error_email));					}
				}
				else if (url_to_load.startsWith("http:") ||  url_to_load.startsWith("https:")){

					// fetch the link first to decide by its content type whether it opens in the PDF reader or the web widget
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {

								Request.Builder  builder = new Request.Builder  ();
								builder.url(url_to_load);
								final Request request = builder.build();
								OkHttpClient client = new OkHttpClient();

								Response response = client.newCall(request).execute();
								// On an unsuccessful response nothing opens, and the body is still
								// closed below.
								if (response.isSuccessful()) {

									final String contentType = response.header("Content-Type");

									// The viewer is started on the UI thread, not on the network
									// thread.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// Only the media type before any ";" is checked:
											// "application/pdf; charset=binary" gives
											// "application/pdf", which ends with "/pdf". A missing
											// header counts as not PDF.
											boolean isPdf = (contentType != null && (contentType.split(";")[0].trim().endsWith("/pdf")))? true : false;
											if( isPdf ){

												Intent request_intent = new Intent(Immunisation_CalculationForTabs.this, JReaderSimpleListActivity.class);
												request_intent.putExtra("url", url_to_load);
												request_intent.putExtra("title", getTitle());
												startActivity(request_intent);

											}else{	
												AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
												startWebInternalWidgetBaseAnimation(Immunisation_CalculationForTabs.this, url_to_load);
											}
										}

									});



								}
								response.body().close();

							} catch (Exception e) {
								// Network or parsing failures are only printed, so the tap seems
								// to do nothing.
								e.printStackTrace(); 
							} 

						}
					}).start();



				}

			}
			// Returning true for every URL keeps the WebView itself from ever leaving the loaded
			// HTML.
			return true;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);


		}

	}

}
