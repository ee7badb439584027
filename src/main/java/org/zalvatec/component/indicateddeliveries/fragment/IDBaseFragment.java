/*
 * Gives fragments a title that, when the fragment starts, is set on the host activity, which is
 * then told to rebuild its title bar buttons.
 */
package org.zalvatec.component.indicateddeliveries.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.zalvatec.component.indicateddeliveries.activity.IDLauncherActivity;

public class IDBaseFragment extends Fragment {
    /**
     * Empty by default, so a fragment created without newInstance sets an empty title.
     */
    private String mFragmentTitle="";
    /**
     * Builds the fragment through its public no-argument constructor by reflection, then attaches
     * the title and the argument bundle.
     */
    public static IDBaseFragment newInstance(Class<? extends IDBaseFragment> clss, String title, Bundle args) {
        IDBaseFragment f = null;
        try {
            f = clss.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        f.setFragmentTitle(title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The following cast requires the host to be an IDLauncherActivity.
        getActivity().setTitle(getFragmentTitle());
        ((IDLauncherActivity)getActivity()).initTitleBarButtonsSet();

    }
    public String getFragmentTitle() {
        return mFragmentTitle;
    }

    public void setFragmentTitle(String mFragmentTitle) {
        this.mFragmentTitle = mFragmentTitle;
    }
}
