/*
 * Hosts the web list detail layout in an applet fragment activity, calling
 * ApplicationPDB.configActivity both before and after the content view is set.
 */
package org.zalvatec.component.weblist.activity;

import android.os.Bundle;

import com.zalnolin.fmslib.bll.ApplicationPDB;

import org.zalvatec.absmodel.ui.activity.BaseAppletFragmentActivity;
import org.zalvatec.component.weblist.R;

public class DetailViewActivity extends BaseAppletFragmentActivity {

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationPDB.configActivity(this);
        setContentView(R.layout.web_list_detail_view_fragment);
        ApplicationPDB.configActivity(this);
    }

}
