/*
 * Keeps a weight entry field in pounds plus ounces, kilograms or grams, and turns its text into
 * value_ for the calculator's observers. The constructor builds the two-button view and loads
 * defaults from the document control's flags, then any cached entry, then wires the unit and ounce
 * pickers to setCoeffIndex and setOzIndex. Each of those, like focus loss and the editor action,
 * ends in renderValue, which re-reads the text and adds the ounce fraction only in pounds.
 * onSaveCache and restoreCache keep the number, the unit and the ounces under keys built from the
 * control's cache name.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class WeightboxController extends NumericWithCoeffController implements OnControllerSaveRestoreCache
{
	/**
	 * The same control object passed to the constructor, cast to Weightbox so its flags, value and
	 * units can be read.
	 */
	private VR2CalculatorDocument.Weightbox wb;
	
	public int coeffIndex_; // 0 == lb, 1 == kg ... 2 == g 
	public int ozIndex_; // 0 ... 15
	
	public boolean showGrams_;
	
	private AlertDialog dialogCoeff;
	private AlertDialog dialogOz;
	
	
	 public WeightboxController(final Activity activity, VR2CalculatorDocument.Control w, final iCalculatorBuildListener delegate) 
	 {
		 super(activity, w, delegate);
		 
		 view = new ControlView(activity, new CalculatorEditTwoButtonView(activity, w, delegate), delegate);
		 wb = (VR2CalculatorDocument.Weightbox)w;
		 
		 // Must run before the unit dialog is built below, because it sets showGrams_, which
		 // decides whether "g" is offered.
		 setDefaultValue();
		 restoreCache(activity.getApplicationContext());
		
		 ((CalculatorEditTwoButtonView)view.view).edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		 {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					renderValue();
				}
			}
		 });
		 
		 ((CalculatorEditTwoButtonView)view.view).edit.setOnEditorActionListener(
				 (TextView v, int actionId, KeyEvent event) ->
				 {   
					 renderValue();
		        	 InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			         imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        
			         return true;
				 });
		 
		 // dialog units
		 {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	        alert.setCancelable(true);
	        alert.setTitle("Weight");
	        String[] strings;	        
	        if(!showGrams_){
	        	strings = new String[]{"lb", "kg"};
	        }
	        else {
	        	strings = new String[]{"lb", "kg", "g"};
	        }
	        		 
	        // The picked row index becomes coeffIndex_ directly, so the order lb, kg, g must match
	        // the branches in setCoeffIndex.
	        alert.setItems(strings, new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		setCoeffIndex(which);
	        	}
	        });
	        
	     	dialogCoeff = alert.create();
		 }
		 
		 // dialog oz
		 {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	        alert.setCancelable(true);
	        alert.setTitle("Weight");
	        
	        // Row i is "i oz", so the picked index is the ounce count 0 to 15.
	        String[] ozStrings = new String[16]; 
	        
	        for (int i = 0; i < ozStrings.length; i++) 
	        {
	        	ozStrings[i] = ""+i+" oz";
			}
	        
	        
	        alert.setItems(ozStrings, new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		setOzIndex(which);
	        	}
	        });
	        
	        dialogOz = alert.create();
		 }
		 
		 ((CalculatorEditTwoButtonView)view.view).buttonFirst.setOnClickListener( new View.OnClickListener() 
			{
			    @Override public void onClick(View v) 
			    {
			    	dialogCoeff.show();
			    	onFocuseController(v);
			    }
			});
		 
		 ((CalculatorEditTwoButtonView)view.view).buttonSecond.setOnClickListener( new View.OnClickListener() 
		{
		    @Override public void onClick(View v) 
		    {
		    	dialogOz.show();
		    	onFocuseController(v);
		    }
		});
		 
		 ((CalculatorEditTwoButtonView)view.view).setTextColor(Color.BLACK);
	 }
	 
	public void renderValue() 
	{
		try
		{
			// Text that doesn't parse as a double, including empty text, falls into the catch and
			// counts as empty.
			value_ = Double.parseDouble( ((CalculatorEditTwoButtonView)view.view).edit.getText().toString());
			valid_ = true;
			empty_ = false;
		}
		catch (NumberFormatException e)  // empty
		{
			value_ = 0;
			empty_ = true;
			valid_ = valid_when_empty_;
		}
		
		if(valid_){
			// Ounces only count in pounds: "2" with ozIndex_ 12 gives 2 + 12/16 = 2.75.
			if(coeffIndex_ == 0){
				value_ += ((double)ozIndex_)/16.0; 
			}
			
			notifyObservers();
		}
		
		((CalculatorEditTwoButtonView)view.view).changeCoordinates();
		notifyObservers();
	}
	
	public void setCoeffIndex(int index){
		int temp = coeffIndex_;
		coeffIndex_ = index;
		
		String text;
		// coefficient_ becomes 2.2 for lb, 1.0 for kg and 1000.0 for any other index, so an index
		// outside 0 and 1 is treated as grams.
		if(index == 0){
			coefficient_ = 2.2;
			text = "lb";
			
			// Coming back to pounds from another unit refreshes the ounce label, which is not
			// shown meanwhile.
			if(temp != 0){
				((CalculatorEditTwoButtonView)view.view).setSecondText(ozIndex_+" oz");
			}
			
		}
		else if(index == 1){
			coefficient_ = 1.0;
			text = "kg";
		}
		else{
			coefficient_ = 1000.0;
			text = "g";
		}
		
		((CalculatorEditTwoButtonView)view.view).setFirstText(text);
		
		((CalculatorEditTwoButtonView)view.view).buttonSecond.setVisibility(index ==0?View.VISIBLE:View.INVISIBLE);
		renderValue();
		((CalculatorEditTwoButtonView)view.view).changeCoordinates();
	}
	
	public void setOzIndex(int index){
		ozIndex_ = index;
		((CalculatorEditTwoButtonView)view.view).setSecondText(ozIndex_+" oz");
		renderValue();
	}
	
	
	@Override
	public void setDefaultValue() 
	{
		// Both flags are bits in the control's flag mask.
		valid_when_empty_ = ((wb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfValidWhenEmpty.mask) != 0);  
		showGrams_ = ((wb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfWeightboxShowGrams.mask) != 0);  
		coeffIndex_ = 0;
		ozIndex_ = 0;
		
		if((wb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfHasValue.mask) != 0)
		{
			valid_ = true;
			empty_ =  false;
			value_ = wb.GetValue();
			// A stored zero shows an empty field; the renderValue calls in setCoeffIndex and
			// setOzIndex below then re-parse that empty text, so empty_ ends true and valid_ ends
			// as valid_when_empty_.
			if(value_ == 0){
				((CalculatorEditTwoButtonView)view.view).edit.setText( "");
			}
			else{
				((CalculatorEditTwoButtonView)view.view).edit.setText( formatValue(value_));
			}
		}
		else 
		{
			empty_ = true;
			valid_ = valid_when_empty_;
			((CalculatorEditTwoButtonView)view.view).edit.setText( "");
		}
		
		// Each of these two calls ends in renderValue, so value_ is re-derived from the text that
		// was just set.
		setCoeffIndex(wb.GetUnits());
		setOzIndex(0);
	}
	
	public void changeCoordinates() {
		((CalculatorEditTwoButtonView)view.view).changeCoordinates();
	}
	
	@Override
	public void redrowControllerView(Activity activity, iCalculatorBuildListener delegate) {
		super.redrowControllerView(activity, delegate);
		renderValue();
	}

	@Override
	public void onSaveCache(Context ss) {
		if (control.getCacheValue()!=null && control.getCacheValue().length() > 0){
			String key = control.getCacheValue();
			
			SharedPreferences settings_ = ss.getSharedPreferences(SHARE_PPREFERENSE_NAME, 0);
			
			SharedPreferences.Editor ed = settings_.edit();
			// A zero value removes only the value key; the unit and ounce entries stay, but
			// restoreCache ignores them because it checks the value key first.
			if(value_ != 0){
				// In lb the ounce fraction is taken off: 2.75 with 12 oz is stored as "2.0". Ounces
				// survive only through the separate ozIndex entry.
				ed.putString(key, String.valueOf( coeffIndex_ == 0 ? value_ - ((double)ozIndex_)/16.0 : value_));
			
				ed.putInt(key+"_vr2_coeffIndex", coeffIndex_);
				ed.putInt(key+"_vr2_ozIndex", ozIndex_);
	
				ed.commit();
			}
			else{
				ed.remove(key);
				ed.commit();
			}
		}
	}

	@Override
	public void restoreCache(Context ss) {
		if (control.getCacheValue()!=null && control.getCacheValue().length() > 0){
			String key = control.getCacheValue();
			
			SharedPreferences settings_ = ss.getSharedPreferences(SHARE_PPREFERENSE_NAME, 0);
			
			// Restores only when the value key exists, so a removed entry leaves the defaults from
			// setDefaultValue in place.
			if(settings_.contains(control.getCacheValue())){
				value_ = Double.valueOf( settings_.getString(key,""));
				coeffIndex_ = settings_.getInt(key+"_vr2_coeffIndex", 0);
				ozIndex_ = settings_.getInt(key+"_vr2_ozIndex", 0);
		
				if(value_ == 0){
					((CalculatorEditTwoButtonView)view.view).edit.setText("");
				}
				else{
					((CalculatorEditTwoButtonView)view.view).edit.setText( formatValue(value_));
				}

				setCoeffIndex(coeffIndex_);
				// Runs last, so its renderValue adds the saved ounces back onto the stored
				// whole-pound number, for example "2.0" with 12 oz gives 2.75.
				setOzIndex(ozIndex_);
			}
		}
	}
	
	
}
