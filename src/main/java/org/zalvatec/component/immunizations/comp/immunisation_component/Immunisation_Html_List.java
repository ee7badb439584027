/*
 * Shows the content entries stored under the title passed in the launching intent, and opens the
 * chosen entry in an HTML or PDF viewer activity. onCreate reads the "title" and "lanchTitle"
 * extras and asks ImmunisationManager for the entry array under that title. When the array holds
 * exactly one entry, that entry opens at once and this screen closes. Otherwise the ListView is
 * filled with the basic content names, and a tapped row's position is used directly as an index
 * into the same contents array by startContentItem.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.component.immunizations.R;

public class Immunisation_Html_List extends PoppedActivity {
	private String title_text;
	private JSONArray contents;
	private String lanchTitle;
	List<String> title = new ArrayList<String>();
	ArrayAdapter  listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(org.zalvatec.component.immunizations.R.layout.immunisation_laws_and_regs);

        set_orientation_according_to_screen();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("title")) {
        		title_text = b.getString("title");
        		lanchTitle = b.getString("lanchTitle");
        		// lanchTitle falls back to title_text when the extra is missing or empty, so the
        		// header and the viewer's act_title reuse the list title.
        		if (null == lanchTitle || lanchTitle.length() == 0) {
        			lanchTitle = title_text;
        		}
            }
        }
        findViewById(R.id.ImageButtonLibrary).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitComponent();
			}
		});
        setTitle(lanchTitle);
        
        ListView lv = (ListView) findViewById(R.id.laws_egs_list);

        contents = ImmunisationManager.getInstance(this).getContentContents(title_text);
        // With a single entry the list is skipped: the entry opens and finish() drops this screen,
        // so Back from the viewer returns to the screen before it.
        if (contents.length() == 1) {
        	try {
				startContentItem(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	finish();
        }
        else
        {
        	title = ImmunisationManager.getInstance(this).getBasicContents(title_text);        
	        if(title != null) {
        		// Each name string is bound into the R.id.title view of the immunisatoin_list row
        		// layout.
        		listAdapter = new ArrayAdapter<String>(this, org.zalvatec.component.immunizations.R.layout.immunisatoin_list, org.zalvatec.component.immunizations.R.id.title, title);
	        	lv.setAdapter(listAdapter);
	        }
	        
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					try {
						startContentItem(pos);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
        } 
	}
	/**
	 * Chooses the viewer from the entry's "type": "html" passes its "html" value as htmlItem, and
	 * "pdf" passes its "basename". A missing key throws JSONException, which both callers catch
	 * and only print.
	 */
	private void startContentItem(int i) throws JSONException {
    	JSONObject o = contents.getJSONObject(i);
    	String type = o.getString("type");
    	Intent launchimmInt = null;
		if(type.equals("html")) {
    	    launchimmInt = new Intent(this, Immunisation_Html_view.class);
    	    launchimmInt.putExtra("htmlItem", o.getString("html"));
    	} else if(type.equals("pdf")) {
    		launchimmInt = new Intent(this, ImmunisationPdfView.class);
    		launchimmInt.putExtra("basename", o.getString("basename"));
    	}

		launchimmInt.putExtra("act_title", lanchTitle);
	    startActivityForResult(launchimmInt, 1);
    }
}
