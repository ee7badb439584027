/*
 * Shows the result of a calculator function in a web view, computed from the current values of
 * other controls. attachSubjects links each function parameter to the input control it names and
 * registers this controller as that control's observer. Each change then calls subjectChanged,
 * which gathers one value per parameter, runs the function through CalculatorEngine and loads the
 * returned HTML into the view. getSabject builds the same page as a string without loading it, and
 * links clicked in the result are handled by DocumentWebViewClient.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.iface.vReader.CalculatorEngine;
import pelsaTra.iface.vReader.CalculatorParams;
import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class OutputController extends AbstractController implements OutputListener 
{

	private VR2CalculatorDocument.Outputbox controlOutput;
	/**
	 * The function id passed to CalculatorEngine.runCalculatorProgram.
	 */
	private int function_;
	private int numParams_;
	/**
	 * Parameter descriptors copied once from the document; each one names a control and a page and
	 * carries a type_ and a property_.
	 */
	private VR2CalculatorDocument.Outputbox.Param[] params_;
	/**
	 * Runs parallel to params_ with one entry per parameter, null where the named control is not
	 * an input.
	 */
	private Vector<InputController> paramControls_;

	public OutputController(Activity main, VR2CalculatorDocument.Control control, final iCalculatorBuildListener listener)
	{
		super(main, control);
		view= new ControlView(main,new CalculatorWebView(main, control, listener),listener);
		controlOutput =(VR2CalculatorDocument.Outputbox) control;
		function_ = controlOutput.GetFunction();
		numParams_ = controlOutput.GetParamCount();
		params_ = new VR2CalculatorDocument.Outputbox.Param[numParams_];
		for(int i=0;i<numParams_;i++)
		{
			params_[i]= controlOutput.GetParam(i);
		}
		isOutput = true;
		
		((CalculatorWebView)this.view.view).view.setOnTouchListener(new View.OnTouchListener()
		{
			float startX=0;
			float startY=0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					startX=event.getX();
					startY=event.getY();
				}
				// A touch that moves less than 10 pixels on each axis between down and up counts
				// as a tap: it hides the keyboard, asks the listener to update the controls and
				// recomputes the output.
				if(event.getAction()==MotionEvent.ACTION_UP)
				{
					float ddx=Math.abs(startX-event.getX());
					float ddy=Math.abs(startY-event.getY());
		    		if(ddx<10 && ddy<10 )
		    		{
		    			InputMethodManager imm = (InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
		    			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    			listener.updateControls();
		    			subjectChanged();
		    		}									
				}
				// Returning false lets the web view handle the touch as usual.
				return false;
			}
		});
	}

	/**
	 * Must run after all pages' controls exist, since parameters are looked up by control and
	 * page. Only input controls are observed; any other control holds its parameter's place as
	 * null, and the output is then never computed.
	 */
	public void attachSubjects(Activity main, iCalculatorBuildListener listener) 
	{
		paramControls_ = new Vector<InputController>();
		for(int i=0;i<numParams_;i++)
		{
			AbstractController b= listener.controlAtIndexOnPage(params_[i].control_, params_[i].page_);
			if(b.isInput)
			{
				InputController vv=(InputController)b;
				vv.addObserver(OutputController.this);
				paramControls_.add(vv);
			}
			else
				paramControls_.add(null);
		}		
	}

	@Override
	public void subjectChanged() 
	{
		CalculatorParams ps = new CalculatorParams(numParams_);		
		for(int i=0;i<numParams_;i++)
		{
			InputController a = paramControls_.get(i);
			// Any unlinked or invalid parameter stops the update and leaves the last page shown.
			if(a==null || !a.valid_)return;
			// Exact class match: the text box supplies its emptiness for type 1 and its text for
			// any other type.
			if(a.getClass().equals(ImprovEditBoxController.class))
			{
				ImprovEditBoxController q = (ImprovEditBoxController) a;
				if(params_[i].type_==1)
				{
					ps.setParam(i, new Boolean(q.empty_));
				}
				else
				{
					ps.setParam(i, q.value_);
				}
			}
			else if(params_[i].type_==0)
			{
				// Type 0 passes a number: property 0 gives the control's value and property 2 its
				// unit coefficient, such as 2.54 for a height in inches; any other property leaves
				// the parameter unset.
				if(params_[i].property_==0)
				{
					NumericController q=(NumericController)a;
					ps.setParam(i, new Double(q.value_));
				}
				else if(params_[i].property_==2)
				{
					NumericWithCoeffController qq=(NumericWithCoeffController) a;
					ps.setParam(i, new Double(qq.coefficient_));
				}
			}
			else if(params_[i].type_==1)
			{
				// Type 1 passes a flag: property 1 gives whether a numeric field is empty, and any
				// other property gives a boolean control's value.
				if(params_[i].property_==1)
				{
					EditableNumericController q=(EditableNumericController)a;
					ps.setParam(i, new Boolean(q.empty_));
				}
				else
				{
					BooleanController q=(BooleanController)a;
					ps.setParam(i, new Boolean(q.value_));
				}
			}
			else
			{
				// Any other type is read as a listbox and passes the text of its chosen item.
				ListboxController q=(ListboxController) a;
				ps.setParam(i, new String(q.text()));
			}
		}
		FMSWebView em = ((CalculatorWebView)this.view.view).view;
		int margin = 5;
		// The margin is 5 pixels unless the app instance asks for calculators to have no margin.
		if(pelsaTra_2.getInstance()!=null  && pelsaTra_2.getInstance().isCalculatorsAssumeZeroMargin())
		{
		margin = 0;
		}
		// The font family comes from the web view's settings and the size from the view's
		// textSize.
		String fontfamaly = em.getSettings().getStandardFontFamily();
		String html ="<html><head>\n<style type=\"text/css\">body{background-color:white;margin:"+
				margin+"px;padding:0;font-family:"+fontfamaly+";font-size:"+((CalculatorWebView)this.view.view).textSize+"px;-webkit-text-size-adjust: none;}</style>\n<meta name=\"viewport\" content=\"width=device-width\"/></head><body id='thedocumentbody'>"+ CalculatorEngine.runCalculatorProgram(function_, ps) +"</body></html>";
		
		((CalculatorWebView)this.view.view).setMyHeight();
		// A new client is set before each load so that link clicks reach DocumentWebViewClient.
		em.setWebViewClient(new DocumentWebViewClient());
		em.loadDataWithBaseURL(null, html, "text/html", "utf-8",null);		
	}
	
	private class DocumentWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			
		    Log.v(FMSApplication.APP_LOG_TAG, "shouldOverrideUrlLoading: " + url);
		    
		    // For a "video:" link the prefix is removed and the rest is opened through a chooser
		    // as video content.
		    if (url.startsWith("video:"))
		    {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        Uri data = Uri.parse( url.replace("video:", ""));
		        i.setDataAndType(data, "video/*");
		        view.getContext().startActivity(Intent.createChooser(i, "Video view"));
		        return true;
		    }

			// Web links load in this same web view; tel: and mailto: links are consumed and
			// nothing else is done.
			if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("http:") || url.startsWith("https:"))
			{
				if (url.startsWith("http:") || url.startsWith("https:")) 
				{
					view.loadUrl(url);
				}
				return true;
			}
			
			// anything else is an internal document link: "<id or name>#<anchor>"
			String documentIdOrName = url.split("#")[0];
			String anchor = "";
			if (url.split("#").length > 1) {
				anchor = new String(url.split("#")[1]);
			}
		
			// Example: "42#intro" parses to 42 and opens document 42 at the anchor "intro", while
			// "guide#top" fails to parse and navigates by the name "guide" with the anchor "top".
			int documentId = -1;

			try 
			{
				documentId = Integer.parseInt(documentIdOrName);
			} 
			catch(Exception e) 
			{
				documentId = -1;
			}
			if(documentId == -1) 
			{
				pelsaTra_2.getInstance().navigateToDocument(documentIdOrName, anchor, null);
			}
			else
			{
				DocumentId id = new DocumentId(documentId);
				pelsaTra_2.getInstance().launchDocumentWithId(id, anchor);
			}
			
			// Returning true tells the web view that the link was handled here.
			return true;
		}		
	}
	
	public FMSWebView getWebViewOutputController()
	{
		return ((CalculatorWebView)this.view.view).view;
	}
	
	/**
	 * Builds the same result page as subjectChanged and returns it instead of loading it, or
	 * returns "" if any parameter is unlinked or invalid. attachSubjects must have run first,
	 * because paramControls_ is only created there. With style set, the body gets no margin and
	 * 14px text.
	 */
	public String getSabject(boolean style)
	{
		CalculatorParams ps = new CalculatorParams(numParams_);		
		for(int i=0;i<numParams_;i++)
		{
			InputController a = paramControls_.get(i);
			if(a==null || !a.valid_)return "";
			if(a.getClass().equals(ImprovEditBoxController.class))
			{
				ImprovEditBoxController q = (ImprovEditBoxController) a;
				if(params_[i].type_==1)
				{
					ps.setParam(i, new Boolean(q.empty_));
				}
				else
				{
					ps.setParam(i, q.value_);
				}
			}
			else if(params_[i].type_==0)
			{
				if(params_[i].property_==0)
				{
					NumericController q=(NumericController)a;
					ps.setParam(i, new Double(q.value_));
				}
				else if(params_[i].property_==2)
				{
					NumericWithCoeffController qq=(NumericWithCoeffController) a;
					ps.setParam(i, new Double(qq.coefficient_));
				}
			}
			else if(params_[i].type_==1)
			{
				if(params_[i].property_==1)
				{
					EditableNumericController q=(EditableNumericController)a;
					ps.setParam(i, new Boolean(q.empty_));
				}
				else
				{
					BooleanController q=(BooleanController)a;
					ps.setParam(i, new Boolean(q.value_));
				}
			}
			else
			{
				ListboxController q=(ListboxController) a;
				ps.setParam(i, new String(q.text()));
			}
		}
		StringBuilder ddf= new StringBuilder();
		ddf.append("<html><head>");
		if(style)
		{
			ddf.append("<style type=\"text/css\">body{background-color:white;margin:0;padding:0;font-family:;font-size:14px;-webkit-text-size-adjust: none;}</style>");
		}
		ddf.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
		ddf.append("</head><body id='thedocumentbody'> ");
		ddf.append(CalculatorEngine.runCalculatorProgram(function_, ps));
		ddf.append("</body></html>");
		return ddf.toString();
	}

	/**
	 * An output has no value of its own to reset.
	 */
	@Override
	public void setDefaultValue() 
	{}
	
	@Override
	public void redrowControllerView(Activity activity, iCalculatorBuildListener listener)
	{
		// Only lays the view out again; the content is recomputed on the next subjectChanged.
		if(view!=null)view.layoutWithViewController(activity, listener);
	}
}
