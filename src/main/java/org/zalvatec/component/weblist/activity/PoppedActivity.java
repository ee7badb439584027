/*
 * Base activity that installs a custom title bar and can close several stacked activities in a
 * row. popSomeActivity(n) finishes the current activity with RESULT_OK and keeps n-1 in a static
 * counter shared by all instances. Each parent that gets RESULT_OK in onActivityResult repeats the
 * step with that counter until it reaches zero.
 */
package org.zalvatec.component.weblist.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.component.weblist.R;

public class PoppedActivity extends BaseAppletActivity  {

    protected boolean allowCastomTitle = true;
    
    // statical variable shared between ALL derivation and 
    // and their instances      
    private static int popCount;

    private boolean customTitleSupported;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate( savedInstanceState );
	if (allowCastomTitle)
	    customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

    }

    @Override
    public void setTitle(CharSequence title) {
	// The title layout is installed only on the first setTitle call; the flag is then cleared.
	if (customTitleSupported) {
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.lancher_titlebar);
	    customTitleSupported = false;
	}

	if (allowCastomTitle) {
	    FMSTextView textView = (FMSTextView) findViewById(R.id.TextView01_TitleBar);
	    textView.setBackgroundResource(R.drawable.lancher_tab_gradient_bg);
	    textView.setText(title);
	}
    }
    
    
    /**
     * With 3, this activity finishes and the counter becomes 2. The parent pops with 2 and sets it
     * to 1, the next pops with 1 and sets it to 0, and the fourth gets 0 and stays open, so three
     * activities close.
     */
    public void popSomeActivity( int no ) {
	if (no > 0) {
	    popCount = no - 1;
	    
	    setResult(Activity.RESULT_OK);
	    Log.v( FMSApplication.APP_LOG_TAG, "pop: 1" );
	    finish();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
	super.onActivityResult(requestCode, resultCode, data);

	if ( resultCode == RESULT_OK ) {
	    popSomeActivity( popCount );
	    Log.v( FMSApplication.APP_LOG_TAG, "pop: ok" );
	}
    }

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	
}
