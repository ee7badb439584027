/*
 * Builds the home screen of the EDD calculator and routes each tap to a calculator, an info page
 * or an about dialog. The layout is inflated once and the same view is returned on later
 * onCreateView calls, with its table widened and all click handlers attached again. Each
 * calculator button puts a UIUtility.Calculators ordinal under "type" in a Bundle, builds a titled
 * CalculatorFragment, asks the host activity to show it in its left frame, and logs a telemetry
 * entry. The about buttons open an AboutDialogFragment on a bundled HTML asset through
 * showAboutDialogFragment.
 */
package org.zalvatec.component.eddcalculator.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.MOBL;

import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.activity.EddCalculatorLauncherActivity;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class HomeFragment extends EddBaseFragment{
	
	/**
	 * Host activity, set only on first inflation; every handler casts it to
	 * EddCalculatorLauncherActivity, so the fragment must be hosted by that activity or the casts
	 * throw ClassCastException.
	 */
	private Context mContext;
	/**
	 * Root view cached across onCreateView calls, so the same view instance is returned each time
	 * the fragment's view is rebuilt.
	 */
	private View mInflateView;
	
	/**Main logic of the fragment: view of the fragment is inflating*/
	public View  onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {		 
	        super.onCreate(savedInstanceState);	        

			// The first call inflates; a later call reuses the cached view and detaches it from
			// its previous parent, because Android refuses to add a view that already has a parent
			// to the new container.
			if (mInflateView == null) { 			
				mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.edd_home_layout, null, false);
				mContext=getActivity();
			} else if (mInflateView != null && mInflateView.getParent() != null) {
				((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
			}
			
			//Table layout:
			UIUtility.makeProperContentWidth(mContext, mInflateView.findViewById(R.id.edd_home_layout)); 
			
			// Runs on every onCreateView; each setOnClickListener replaces the earlier listener on
			// the cached view, so handlers are not stacked.
			setupUIListeners();			
			
	        return mInflateView;	
	    }
	
	/**
	 * Attaches one click handler to each home-screen button: five calculator buttons plus
	 * "calculate now", one link opener and five about buttons; all handlers read mContext, so it
	 * must be set first.
	 */
	private void setupUIListeners(){
		
		//LMP calculation:
		mInflateView.findViewById(R.id.edd_calc_lmp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fresh arguments per tap; "type" carries the calculator kind as an enum ordinal,
				// so reordering the Calculators constants changes the int sent for each button.
				Bundle params = new Bundle();
		    	params.putInt("type", UIUtility.Calculators.LMP.ordinal());
		    	
		    	// Fragment class, localized title and arguments go to the shared factory; the
		    	// result is then placed in the activity's left frame.
		    	EddBaseFragment fragment = CalculatorFragment.newInstance(CalculatorFragment.class, 
		    			getString(R.string.lmp_calc_title), params);
		    	
		    	((EddCalculatorLauncherActivity) mContext).makeTransactionInLeftFrame(fragment);
		    	
		    	//Telemetry
		    	FMSTelemetry.addEntry("edd_based_on_lmp", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		//Calculation base on Assisted Reproductive Technology (ART):
		mInflateView.findViewById(R.id.edd_calc_art).setOnClickListener(new View.OnClickListener() {
			
			// Same flow as the LMP button, with the ART ordinal, title and telemetry key.
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
		    	params.putInt("type", UIUtility.Calculators.ART.ordinal());
		    	EddBaseFragment fragment = CalculatorFragment.newInstance(CalculatorFragment.class, 
		    			getString(R.string.art_calc_title),params);
		    	
		    	((EddCalculatorLauncherActivity) mContext).makeTransactionInLeftFrame(fragment);
		    	
		    	//Telemetry
		    	FMSTelemetry.addEntry("edd_based_on_art", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		//Gestational age for a target date:
		mInflateView.findViewById(R.id.edd_calc_date_gest).setOnClickListener(new View.OnClickListener() {
			
			// Same flow, with the DAY_GEST ordinal, the date-to-gestation title and its own
			// telemetry key.
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
		    	params.putInt("type", UIUtility.Calculators.DAY_GEST.ordinal());
		    	EddBaseFragment fragment = CalculatorFragment.newInstance(CalculatorFragment.class, 
		    			getString(R.string.date_gest_calc_title),params);
		    	
		    	((EddCalculatorLauncherActivity) mContext).makeTransactionInLeftFrame(fragment);
		    	
		    	//Telemetry
		    	FMSTelemetry.addEntry("ga_for_a_target_date", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		//Target date for a gestational age:
		mInflateView.findViewById(R.id.edd_calc_gest_date).setOnClickListener(new View.OnClickListener() {
			
			// Same flow, with the GEST_DAY ordinal and the gestation-to-date title.
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
		    	params.putInt("type", UIUtility.Calculators.GEST_DAY.ordinal());
		    	EddBaseFragment fragment = CalculatorFragment.newInstance(CalculatorFragment.class, 
		    			getString(R.string.gest_date_calc_title),params);
		    	
		    	((EddCalculatorLauncherActivity) mContext).makeTransactionInLeftFrame(fragment);
		    	
		    	//Telemetry
		    	FMSTelemetry.addEntry("target_date_for_a_ga", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");

			}
		});
		
		//Calculation base on ultrasound fetal measure:
		mInflateView.findViewById(R.id.edd_calc_ultra).setOnClickListener(new View.OnClickListener() {
			
			// Same flow, with the ULTRA ordinal and the ultrasound title.
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
		    	params.putInt("type", UIUtility.Calculators.ULTRA.ordinal());
		    	EddBaseFragment fragment = CalculatorFragment.newInstance(CalculatorFragment.class, 
		    			getString(R.string.ultra_calc_title),params);
		    	
		    	((EddCalculatorLauncherActivity) mContext).makeTransactionInLeftFrame(fragment);
		    	//Telemetry
		    	FMSTelemetry.addEntry("edd_based_on_ultrasound", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		//Committee opinion link:
		mInflateView.findViewById(R.id.edd_calc_comitee_link).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	// Opens the opinion link through the shared utility; the second argument is passed
            	// as given.
            	UIUtility.openLink(mContext, false);
            	
		    	//Telemetry
		    	FMSTelemetry.addEntry("edd_opinion_shown", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		//Calculation base on actual gestational age:
		mInflateView.findViewById(R.id.add_home_button_calc_now).setOnClickListener(new View.OnClickListener() {
			
			// Same flow as the other calculator buttons, with the EDD ordinal and edd_calc_title.
			@Override
			public void onClick(View v) {
				Bundle params = new Bundle();
		    	params.putInt("type", UIUtility.Calculators.EDD.ordinal());
		    	EddBaseFragment fragment = CalculatorFragment.newInstance(CalculatorFragment.class, 
		    			getString(R.string.edd_calc_title), params);
		    	
		    	((EddCalculatorLauncherActivity) mContext).makeTransactionInLeftFrame(fragment);
		    	
		    	//Telemetry
		    	FMSTelemetry.addEntry("edd_calculate_now", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
			}
		});
		
		//On screen  ON THIS SCREEN BASED ON YOUR LMP" :         
		mInflateView.findViewById(R.id.edd_about_button_calc_lmp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Path points into the app's bundled assets; the folder name contains a space and
				// is used as written. The tapped button itself is passed as the dialog anchor.
				showAboutDialogFragment("file:///android_asset/components/EDD Calculator/edd_about_lpm.html",
						mInflateView.findViewById(R.id.edd_about_button_calc_lmp));
			}
		});

		//On screen  ON THIS SCREEN BASED ON ULTRASOUND MEASURES" :
		mInflateView.findViewById(R.id.edd_about_button_calc_ultra).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				showAboutDialogFragment("file:///android_asset/components/EDD Calculator/edd_about_ultrasound.html",
						mInflateView.findViewById(R.id.edd_about_button_calc_ultra));
			}
		});

		//On screen  ON THIS SCREEN BASED ON ART" :			
		mInflateView.findViewById(R.id.edd_about_button_calc_art).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showAboutDialogFragment("file:///android_asset/components/EDD Calculator/edd_about_art.html",
						mInflateView.findViewById(R.id.edd_about_button_calc_art));
			}
		});

		//On screen  ON THIS SCREEN "DATE OF DELIVERY FOR A" :
		mInflateView.findViewById(R.id.edd_about_button_date_gest).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				showAboutDialogFragment("file:///android_asset/components/EDD Calculator/edd_about_target_date.html",
						mInflateView.findViewById(R.id.edd_about_button_date_gest));
			}
		});

		//On screen  ON THIS SCREEN "GESTATIONAL AGE FOR A" :
		mInflateView.findViewById(R.id.edd_about_button_gest_date).setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {				
				showAboutDialogFragment("file:///android_asset/components/EDD Calculator/edd_about_gestation_age.html",
						mInflateView.findViewById(R.id.edd_about_button_gest_date));
			}
		});
	}
	
	/**
	 * Shows the about page at url in a dialog owned by the activity's support FragmentManager,
	 * then records one telemetry entry per dialog shown.
	 */
	private void showAboutDialogFragment(String url,View sourceView){
		FragmentManager fm = ((EddCalculatorLauncherActivity)mContext)
					.getSupportFragmentManager();
		AboutDialogFragment dialog = new AboutDialogFragment();
		dialog.setUrl(url);
		// Only tablets anchor the dialog to the tapped view; on other device classes the source
		// view is never set.
		if(MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet)
			dialog.setSourceView(sourceView);
		// Shown under a fixed tag, so every about dialog from this screen shares one tag in the
		// manager.
		dialog.show(fm, "mAboutDialogFragment");
		FMSTelemetry.addEntry("edd_about_shown", "3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");
	}

}
