package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner, which needs Google's ad servers: an empty view
 * that shows no ad.
 */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
