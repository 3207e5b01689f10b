package com.zennoria.soccer.ad;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

public class Ad {

	/**
	 * Creates the ad view and adds it at the end of adLayout. The caller pauses, resumes and
	 * destroys it with the activity.
	 */
	public static AdView getAdView(Activity activity, LinearLayout adLayout) {
		AdView adView = new AdView(activity);
		adLayout.addView(adView);
		return adView;
	}
}
