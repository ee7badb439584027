/*
 * Hosts the EDD calculator screens. Fragments replace each other in the main container and each is
 * kept on the back stack. A separate bottom frame slides in to show a link fragment, with a mask
 * over the main frame that closes it on tap. The title and the title-bar buttons follow the type
 * of fragment currently in the main container. Back first closes the bottom frame if it is open.
 * Otherwise it pops the stack, and the activity finishes once the stack is empty.
 */
package org.zalvatec.component.eddcalculator.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.component.eddcalculator.R;
import org.zalvatec.component.eddcalculator.controls.TitleBarHolder;
import org.zalvatec.component.eddcalculator.fragment.AboutDialogFragment;
import org.zalvatec.component.eddcalculator.fragment.EddBaseFragment;
import org.zalvatec.component.eddcalculator.fragment.HomeFragment;
import org.zalvatec.component.eddcalculator.fragment.OpenLinkFragment;
import org.zalvatec.component.eddcalculator.utils.UIUtility;

public class EddCalculatorLauncherActivity extends BaseAppletActivity {

    protected RelativeLayout mainFrame;
    /**
     * Overlay above the main frame. It is visible and clickable only while the bottom frame is
     * shown, and a tap on it closes that frame.
     */
    protected RelativeLayout mainFrameMask;
    protected RelativeLayout bottomFrame;

    protected TitleBarHolder titleBar;

    /**
     * Assigned to the mask only after the bottom frame has finished appearing, and removed again
     * when that frame hides.
     */
    View.OnClickListener sideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideLinkFragment(R.anim.hide_link);
        }
    };

    @Override
    public void setTitle(CharSequence title) {
        final FMSTextView headline = (FMSTextView) findViewById(R.id.TextView01_TitleBar);
        headline.setText(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edd_launcher_layout);
        if (MOBL.moblMode() != MOBL.MOBLMode.MOBLModeRainierContainer) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        // openFirstFragment only queues a fragment transaction, so the frame fields below are set
        // before the bottom frame is ever shown.
        ApplicationPDB.configActivity(this);

        titleBar = new TitleBarHolder(this);

        initBaseUI();
        openFirstFragment();

        mainFrame = (RelativeLayout) findViewById(R.id.main_frame_layout);
        bottomFrame = (RelativeLayout) findViewById(R.id.bottom_frame_layout);
        // The link frame starts hidden; showLinkFragment and hideLinkFragment toggle it with
        // animations.
        bottomFrame.setVisibility(View.GONE);
        findViewById(R.id.edd_calc_comitee_link_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLinkFragment(R.anim.hide_link);
            }
        });

        mainFrameMask = (RelativeLayout) findViewById(R.id.main_frame_mask);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the title in step with whichever fragment is on top, for example after returning
        // from another activity.
        EddBaseFragment fragment = (EddBaseFragment) getSupportFragmentManager()
                .findFragmentById(R.id.FrameLayoutContainer);
                           
        if (fragment != null) {        
            setTitle(fragment.getFragmentTitle());
        }
    }

    private void openFirstFragment() {
        // On the first launch only, the About page is shown full screen before Home, and the
        // first-open flag is then stored so later launches skip it. The Home fragment is pushed
        // every time.
        if (UIUtility.isEddCalculatorFirstOpen(this)) {
            showAboutDialogFragment(
                    "file:///android_asset/components/EDD Calculator/about.html",
                    true
            );
            UIUtility.setEddCaclulatorFirstOpen(this);

        }
        makeTransactionInLeftFrame(
                HomeFragment.newInstance(HomeFragment.class, getString(R.string.edd_calc_home_title), new Bundle()));
    }

    private void initBaseUI() {

        findViewById(R.id.edd_button_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Every fragment placed here is added to the back stack, the first Home fragment included.
     * That is why onBackPressed finishes the activity once the stack is empty instead of leaving a
     * blank container.
     */
    public void makeTransactionInLeftFrame(EddBaseFragment fragment) {
        // Transaction with addition to back stack.
        getSupportFragmentManager().beginTransaction();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.FrameLayoutContainer, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    public void makeTransactionInBottomFrame(EddBaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Not added to the back stack, so Back never pops it. onBackPressed hides the bottom frame
        // instead. The tag is the fragment's class name.
        transaction.replace(R.id.bottomFrameContainer, fragment, fragment.getClass().getName());
        transaction.commit();
        showLinkFragment();
    }

    @Override
    public void onBackPressed() {
        if (bottomFrame.getVisibility() == View.VISIBLE) {
            hideLinkFragment(R.anim.hide_link);
        } else {
            super.onBackPressed();
            // After popping the last entry, including the initial Home fragment, the container
            // would be empty, so the activity closes.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        }
    }

    /**
     * Home shows only About. An OpenLinkFragment shows only Close. Every other fragment shows Back
     * and About. About is wired to the current fragment in both cases where it is visible.
     */
    public void initTitleBarButtonsSet() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            EddBaseFragment fragment = (EddBaseFragment) fragmentManager.findFragmentById(R.id.FrameLayoutContainer);
            if (fragment instanceof HomeFragment) {
                titleBar.getBackButton().setVisibility(View.GONE);
                titleBar.getAboutButton().setVisibility(View.VISIBLE);
                titleBar.getCloseButton().setVisibility(View.GONE);
                titleBar.setupAboutButtonOnClick(this, fragment);
            } else if (fragment instanceof OpenLinkFragment) {
                titleBar.getAboutButton().setVisibility(View.GONE);
                titleBar.getBackButton().setVisibility(View.GONE);
                titleBar.getCloseButton().setVisibility(View.VISIBLE);
            } else {
                titleBar.getAboutButton().setVisibility(View.VISIBLE);
                titleBar.getBackButton().setVisibility(View.VISIBLE);
                titleBar.getCloseButton().setVisibility(View.GONE);
                titleBar.setupAboutButtonOnClick(this, fragment);
            }
        }
    }

    public void showAboutDialogFragment(String url, boolean isFullscreen) {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        AboutDialogFragment mAboutDialogFragment = new AboutDialogFragment();
        mAboutDialogFragment.setUrl(url);
        mAboutDialogFragment.setFullscreen(isFullscreen);
        mAboutDialogFragment.show(mFragmentManager, "mAboutDialogFragment");
        // Records a telemetry entry each time the dialog is shown.
        FMSTelemetry.addEntry("edd_about_shown","3C76EA04-E798-4BD3-BD8D-6A2F6BDDF998");

    }

    public void startHomeFragment() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        // With more than one entry, it pops synchronously down to the bottom entry; for example, 3
        // entries pop 2. With zero or one entry, it pushes a new HomeFragment instead.
        if (mFragmentManager.getBackStackEntryCount() > 1) {
            while (mFragmentManager.getBackStackEntryCount() > 1) {
                mFragmentManager.popBackStackImmediate();    
            }
        } else {
            makeTransactionInLeftFrame(
                    HomeFragment.newInstance(HomeFragment.class, getString(R.string.edd_calc_home_title), new Bundle()));
        }
    }

    public void showLinkFragment() {
        if (bottomFrame.getVisibility() == View.GONE) {
            bottomFrame.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(EddCalculatorLauncherActivity.this, R.anim.show_link);
            bottomFrame.setAnimation(anim);
            bottomFrame.setVisibility(View.VISIBLE);

            // After 300 ms, the mask is enabled only if the frame is still visible. A hide during
            // that delay therefore leaves the mask off.
            mainFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bottomFrame.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    mainFrameMask.setOnClickListener(sideListener);
                    mainFrameMask.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    /**
     * Does nothing unless the frame is visible. The caller picks the exit animation, and every
     * call in this class passes R.anim.hide_link.
     */
    public void hideLinkFragment(int animId) {
        if (bottomFrame.getVisibility() == View.VISIBLE) {
            bottomFrame.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(EddCalculatorLauncherActivity.this, animId);
            bottomFrame.setAnimation(anim);
            bottomFrame.setVisibility(View.GONE);

            mainFrameMask.setOnClickListener(null);
            mainFrameMask.setVisibility(View.GONE);
        }
    }
}
