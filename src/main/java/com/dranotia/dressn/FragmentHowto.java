/*
 * Shows the first how-it-works page. It only inflates a fixed layout, keeps no state, sets no
 * listeners, and reports a screen view named "How it works_1" when attached.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentHowto extends Fragment {

	public static FragmentHowto newInstance() {
			FragmentHowto fragment = new FragmentHowto();
			return fragment;
		}

	/**
	 * Public and assigned nowhere in this class, so it stays null unless set from outside.
	 */
	public NavigationDrawerFragment mNavigationDrawerFragment;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View rootView = inflater.inflate(
                R.layout.fragment_howto, container, false);
        return rootView;
    }

	/**
	 * The host's application must be the package's Application class or the cast throws. One
	 * screen view is sent per attach, not per view rebuild.
	 */
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        Tracker t = ((Application)activity.getApplication()).getTracker(
				Application.TrackerName.APP_TRACKER);

				// Set screen name.
				t.setScreenName("How it works_1");

				// Send a screen view.
				t.send(new HitBuilders.AppViewBuilder().build());
	}
	
}
