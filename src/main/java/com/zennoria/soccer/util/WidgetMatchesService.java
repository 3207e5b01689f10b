/*
 * Supplies a home-screen widget's collection with a WidgetMatchesAdapter built from this service
 * and the binding intent.
 */
package com.zennoria.soccer.util;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.zennoria.soccer.adapter.WidgetMatchesAdapter;

public class WidgetMatchesService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetMatchesAdapter(this, intent);
	}

}
