package com.zalnolin.mobl.ui.activity;

import com.zalnolin.fmslib.ui.FMSActivity;

/**
 * Base of the launcher's screens that have the support action bar (getSupportActionBar).
 */
public class BaseActionBarActivity extends FMSActivity {
}
