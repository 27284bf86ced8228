/*
 * Shows the second how-it-works page. It inflates a fixed layout with no listeners or state and
 * logs a screen view named "How it works_2" on attach.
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

public class FragmentHowto2 extends Fragment {

	/**
	 * Takes no arguments and sets no Bundle, so each instance is identical and nothing needs
	 * restoring.
	 */
	public static FragmentHowto2 newInstance() {
			FragmentHowto2 fragment = new FragmentHowto2();
			return fragment;
		}

		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	View rootView = inflater.inflate(
                R.layout.fragment_howto2, container, false);
        return rootView;
    }
	
	/**
	 * The host's application must be the package's Application class. The screen name is set
	 * before the send so that the hit carries it.
	 */
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        Tracker t = ((Application)activity.getApplication()).getTracker(
				Application.TrackerName.APP_TRACKER);

				// Set screen name.
				t.setScreenName("How it works_2");

				// Send a screen view.
				t.send(new HitBuilders.AppViewBuilder().build());
	}
}
