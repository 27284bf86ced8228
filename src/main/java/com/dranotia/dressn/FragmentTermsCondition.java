/*
 * Shows the terms by opening them in an outside viewer and records the visit. On a fresh create it
 * fires an ACTION_VIEW intent for the terms address. On attach it reports section 4, sets the
 * shared title and sends a screen view.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentTermsCondition extends Fragment {

	public static FragmentTermsCondition newInstance() {
		FragmentTermsCondition fragment = new FragmentTermsCondition();
		return fragment;
	}

	
	public FragmentTermsCondition() {
		
	
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// icicle is null only on first creation, so a restored fragment does not open the page
		// again.
		if (icicle == null) {
			Uri uri = Uri
					.parse("http://www.site.example/terms/");
		    Intent it = new Intent(Intent.ACTION_VIEW,uri);
		    startActivity(it);
		}
	    
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(4);

		MainActivity.mTitle = "Terms and Condition";
		
		// Get tracker.
		Tracker t = ((Application) activity.getApplication()).getTracker(
		    Application.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Terms and Condition");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}
}
