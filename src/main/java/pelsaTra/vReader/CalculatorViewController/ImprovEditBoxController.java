/*
 * Edits a free-text value for the calculator. value_ holds the field's text; an empty field counts
 * as empty and is valid only when the document allows it. The text is committed and passed to
 * observers when focus leaves the field or the editor action fires.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class ImprovEditBoxController extends EditStringController 
{

	public ImprovEditBoxController(Activity main, VR2CalculatorDocument.Control control,iCalculatorBuildListener listener) {
		super(main, control, listener);
		view= new ControlView(main,new CalculatorEditboxView(main, control, listener),listener);
		((CalculatorEditboxView)view.view).edit.setInputType(InputType.TYPE_CLASS_TEXT);
		VR2CalculatorDocument.ImprovedEditbox eb = (VR2CalculatorDocument.ImprovedEditbox)control;
		valid_when_empty_=(eb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfValidWhenEmpty.mask )!=0;
		if((eb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfHasValue.mask )!=0)
		{
			empty_=false;
			valid_=true;
			// The document value is both shown and kept as value_ until the user edits it.
			value_=eb.GetValue();
			((CalculatorEditboxView)view.view).edit.setText(value_);
		}
		else
		{
			empty_=true;
			valid_=valid_when_empty_;
			value_="";
		}
		((CalculatorEditboxView)view.view).edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus)
				{
					renderValue();
				}
				
			}
		});
		((CalculatorEditboxView)view.view).edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				renderValue();
				// Returning false leaves the editor action to its default handling once rendering
				// is done.
				return false;
			}
		});
	}
	
	private void renderValue()
	{
		this.value_=((CalculatorEditboxView)this.view.view).edit.getText().toString();
		if(value_.equals(""))
		{
			this.empty_=true;
			this.valid_=this.valid_when_empty_;
		}
		else
		{
			valid_=true;
			empty_=false;
		}
		// Observers are told only of valid text, so an empty field that the document does not
		// allow triggers no update.
		if(valid_)this.notifyObservers();		
	}

}
