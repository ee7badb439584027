package org.zalvatec.absmodel.ui.activity;

/** Base activity of the component screens made of fragments. */
public class BaseAppletFragmentActivity extends BaseAppletActivity {
}
