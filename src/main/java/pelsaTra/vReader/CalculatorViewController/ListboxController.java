/*
 * Lets the user pick one item of a document list from a dialog opened by a button, and publishes
 * that item's value. The dialog lists item texts; a pick is mapped back to a document index, and
 * changeIndexValue then sets value_, the button text and its colour and notifies observers. index_
 * is the only selection state: it is loaded from the document's selected item, replaced by a
 * cached index if one exists, and saved back by onSaveCache.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import java.util.Vector;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class ListboxController extends NumericController implements OnControllerSaveRestoreCache
{
	private VR2CalculatorDocument.Listbox lb;
	/**
	 * The texts shown in the dialog; with the selected-is-label flag the document's selected item
	 * is left out, so dialog rows can differ from document indices.
	 */
	public Vector<String> texts_;
	private int index_;
	private AlertDialog dialog;

	
	public ListboxController(Activity main, VR2CalculatorDocument.Control control,iCalculatorBuildListener listener) 
	{
		super(main, control, listener);
		view= new ControlView(main,new CalculatorButtonView(main, control, listener),listener);
		lb=(VR2CalculatorDocument.Listbox) control;
		 AlertDialog.Builder builder = new AlertDialog.Builder(main);
		 builder.setCancelable(true);
		 // With this flag the default item acts as a label: it becomes the dialog title and is not
		 // offered as a choice.
		 if((lb.GetFlags()&VR2CalculatorDocument.ControlFlags.cfListboxSelectedIsLabel.mask)!=0)
		 {
			 builder.setTitle(new String(lb.GetText(lb.GetSelectedItem())));
		 }
		 
		 texts_=new Vector<String>();
		 for(int i=0;i<lb.GetItemCount();i++)
		 {
			 if((lb.GetFlags()&VR2CalculatorDocument.ControlFlags.cfListboxSelectedIsLabel.mask)!=0 )
			 {
				 if(i!=lb.GetSelectedItem())  texts_.add(new String(lb.GetText(i)));
				 else continue;
			 }
			 else
			 {
				 texts_.add(new String(lb.GetText(i)));
			 }
		 }
		// Runs before the dialog exists, since both calls use only the document and the button
		// view.
		setDefaultValue();
		restoreCache(main.getApplicationContext());
		valid_=true;
		builder.setItems(texts_.toArray(new String[texts_.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				valid_=true;
				String d=texts_.get(which);
				// Falls back to the default item if no text matches, and duplicate texts resolve
				// to the first index with that text. Example: items "A", "B", "C" with item 0 as
				// the label show "B" and "C", so row 1 maps to index 2.
				index_=lb.GetSelectedItem();
				for(int i=0;i<lb.GetItemCount();i++)
				{
					String d1=lb.GetText(i);
					if(d1.equals(d))
					{
						index_=i;
						break;
					}
				}
				changeIndexValue();
			}
		});
		dialog = builder.create();
		((CalculatorButtonView)this.view.view).but.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				dialog.show();
				onFocuseController(v);
			}
		});
	}
	public String text()
	{
		return lb.GetText(index_);
	}
	public void changeIndexValue()
	{
		value_=lb.GetValue(index_);
		((CalculatorButtonView)this.view.view).setText(lb.GetText(index_));
		this.notifyObservers();
		if((lb.GetFlags()&VR2CalculatorDocument.ControlFlags.cfListboxSelectedIsLabel.mask)!=0 )
		{
			// The label item is shown in grey and any other item in black.
			if(index_==lb.GetSelectedItem())  
		  {
			  ((CalculatorButtonView)this.view.view).setTextColor(Color.GRAY);
		  }
			else
			{
				((CalculatorButtonView)this.view.view).setTextColor(Color.BLACK);
			}
		}
		else
		{
			((CalculatorButtonView)this.view.view).setTextColor(Color.BLACK);			
		}
	}

	@Override
	public void setDefaultValue()
	{
		index_= lb.GetSelectedItem();
		changeIndexValue();
	}
	
	@Override
	public void onSaveCache(Context context)
	{
		if(control.getCacheValue()!=null&&control.getCacheValue().length()>0)
		{
			SharedPreferences.Editor spe=context.getSharedPreferences(SHARE_PPREFERENSE_NAME,Context.MODE_PRIVATE).edit();
			// The cache holds the document index, not the dialog row.
			spe.putInt(control.getCacheValue(), index_);
			spe.commit();
		}	
	}
	@Override
	public void restoreCache(Context context) 
	{
		if(control.getCacheValue()!=null&&control.getCacheValue().length()>0)
		{
			SharedPreferences sp =context.getSharedPreferences(SHARE_PPREFERENSE_NAME,Context.MODE_PRIVATE);
			if(sp.contains(control.getCacheValue()))
			{
				this.index_=sp.getInt(control.getCacheValue(), 0);
				changeIndexValue();
			}
		}
	}

}
