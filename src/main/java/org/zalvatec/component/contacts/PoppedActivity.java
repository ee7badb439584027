/*
 * Closes a run of stacked activities and styles its own title bar. popSomeActivity finishes this
 * activity with RESULT_OK and stores the remaining count in a static field. An activity that
 * started it for a result then gets RESULT_OK in onActivityResult and repeats the step with that
 * count until the count reaches zero.
 */
package org.zalvatec.component.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;

public class PoppedActivity extends BaseAppletActivity {

   /**
    * Static, so every instance reads it. The count left behind by a finishing activity is
    * therefore visible to the activity beneath it.
    */
   private static int popCount;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The action bar is hidden in every mode except MOBLModeRainierContainer.
      if (MOBL.moblMode() != MOBL.MOBLMode.MOBLModeRainierContainer) {
	      final ActionBar actionBar = getSupportActionBar();
	      if (actionBar != null) {
	         actionBar.hide();
	      }
      }
	}

	@Override
	public void setTitle(CharSequence title) {
		// Besides setting the text, this also gives the title bar's parent layout the gradient
		// background.
		final FMSTextView headline = (FMSTextView) findViewById(R.id.TextView01_TitleBar);
		((ViewGroup)headline.getParent()).setBackgroundResource(
		      R.drawable.lancher_title_gradient_bg);
      headline.setText(title);
	}
	
	/**
	 * For example, popSomeActivity(2) stores 1 and finishes. The caller below gets RESULT_OK and
	 * calls popSomeActivity(1), which stores 0 and finishes. The next caller calls
	 * popSomeActivity(0), which does nothing. A value of zero or less finishes nothing.
	 */
	public void popSomeActivity(int popNumber) {
      if (popNumber > 0) {
         popCount = popNumber - 1;
         setResult(RESULT_OK);
         finish();
      }
	}

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_OK) {
         popSomeActivity(popCount);
      }
   }

	@Override
	public boolean onSearchRequested() {
	  // search is disabled for this activity
      return false;
	}
}
