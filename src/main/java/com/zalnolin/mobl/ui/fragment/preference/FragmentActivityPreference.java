/*
 * Builds the account screen: a line showing whether an ACOG member is signed in, with their expiry
 * date and a logout button, and a radio list of languages whose choice is saved to the default
 * preferences. onCreate wires the logout button and the language list once. showMember refreshes
 * the member views on each resume and after each logout.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.utils.LocaleManager;

import org.zalnorix.acog.ACOGMember;

/**
 * The Account tab: the ACOG member signed in (components that need one sign in through
 * ACOGPrelaunch) with a button to log out, and the app's language, which LocaleManager applies
 * from the next start.
 */
public class FragmentActivityPreference extends FMSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity_preference);
		// getSupportActionBar can return null, so the bar is hidden only when one exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		findViewById(R.id.account_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ACOGMember.member().logout();
				// Refreshing right after logout hides the expiry and logout views, because
				// isTokenExist now reports no token.
				showMember();
			}
		});

		String saved = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, LocaleManager.kSavedLanguage);
		// An empty saved value means no language was chosen, so the device's language is used
		// instead; e.g. saved "" on a French device gives "fr", which checks the button tagged
		// "fr".
		String current = saved.length() > 0 ? saved : getResources().getConfiguration().locale.getLanguage();
		String[] codes = getResources().getStringArray(R.array.account_language_codes);
		String[] names = getResources().getStringArray(R.array.account_language_names);
		RadioGroup languages = (RadioGroup) findViewById(R.id.account_language);
		// codes and names are read as parallel arrays by index, so names needs at least as many
		// entries as codes.
		for (int i = 0; i < codes.length; i++) {
			RadioButton button = new RadioButton(this);
			// A distinct id per button lets the group keep a single check and lets
			// findViewById(checkedId) find the button.
			button.setId(View.generateViewId());
			button.setText(names[i]);
			button.setTag(codes[i]);
			languages.addView(button);
			button.setChecked(codes[i].equals(current));
		}
		// The listener is attached after the loop, so checking the current language above saves
		// nothing.
		languages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the tag's language code is saved; the running resources keep their locale.
				FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, LocaleManager.kSavedLanguage,
						(String) group.findViewById(checkedId).getTag());
			}
		});
	}

	/** A component may have signed the member in or out since the tab was last shown. */
	@Override
	protected void onResume() {
		super.onResume();
		showMember();
	}

	private void showMember() {
		ACOGMember member = ACOGMember.member();
		boolean signedIn = member.isTokenExist();
		((TextView) findViewById(R.id.account_member)).setText(signedIn
				? getString(R.string.account_signed_in_as, member.username())
				: getString(R.string.account_not_signed_in));
		TextView expiry = (TextView) findViewById(R.id.account_expiry);
		expiry.setText(getString(R.string.account_member_expiry, member.memberExpiry()));
		// The expiry text is filled even when signed out, but it is shown only while a token
		// exists.
		expiry.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		findViewById(R.id.account_logout).setVisibility(signedIn ? View.VISIBLE : View.GONE);
	}
}
