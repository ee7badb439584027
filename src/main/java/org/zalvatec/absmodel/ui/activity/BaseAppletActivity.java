package org.zalvatec.absmodel.ui.activity;

import com.zalnolin.fmslib.ui.FMSActivity;

/** Base activity of the component (applet) screens. */
public class BaseAppletActivity extends FMSActivity {
}
