/*
 * Caches the inflated view and its child views for one row of a match list, either a header or a
 * match line. The first constructor inflates a layout chosen by row type and finds only the views
 * that type uses, leaving the rest null. The second constructor wraps a view that already holds a
 * match-row layout. Callers read the public fields to fill in text, shields and visibility without
 * repeating the view lookups.
 */
package com.zennoria.soccer.item;

import android.app.LauncherActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.soccer.R;

public class MatchesItem extends LauncherActivity.ListItem {
	
	/**
	 * Row type; items built from an existing view get 0.
	 */
	public final int matchHeader;
	
	/**
	 * Root of the row; it must be set before any child lookup.
	 */
	public View layout = null;
	public View header2 = null;
	
	public ImageView escudo1 = null;
	public ImageView escudo2 = null;
	/**
	 * Found only by getViewsMatch, so they stay null for type -1 rows, as do tiempoContainer and
	 * partidoContainer.
	 */
	public ImageView defEscudo1 = null;
	public ImageView defEscudo2 = null;
	public SCTextView equipo1 = null;
	public SCTextView equipo2 = null;
	public TextView resultado = null;
	public TextView hora = null;
	public TextView headerText = null;
	public TextView headerExtra = null;
	public TextView tiempo = null;
	public View tiempoContainer = null;
	public View separador = null;
	public TextView rojas1 = null;
	public TextView rojas2 = null;
	public View partidoContainer = null;

	/**
	 * Values 1 and 2 inflate the two header layouts and fill only headerText and headerExtra.
	 * Other values inflate a match row; -1 looks up fewer of its views and keeps the shields.
	 */
	public MatchesItem(int matchHeader, LayoutInflater inflater, Boolean shields) {
     	this.matchHeader = matchHeader;
     	if (matchHeader == 1) {
     		layout = inflater.inflate(R.layout.common_list_item_header, null);
         	headerText = (TextView)layout.findViewById(R.id.headerText);
        	headerExtra = (TextView)layout.findViewById(R.id.headerExtra);
     	}
     	else if (matchHeader == 2) {
     		layout = inflater.inflate(R.layout.common_list_item_header2, null);
         	headerText = (TextView)layout.findViewById(R.id.headerText);
        	headerExtra = (TextView)layout.findViewById(R.id.headerExtra);
        }
        else if (matchHeader == -1) {
        	layout = inflater.inflate(R.layout.matches_list_item, null);
        	header2 = layout.findViewById(R.id.partidoGroupValue2);
        	escudo1 = (ImageView)layout.findViewById(R.id.partidoEscudo1);
         	escudo2 = (ImageView)layout.findViewById(R.id.partidoEscudo2);
         	equipo1 = (SCTextView)layout.findViewById(R.id.partidoEquipo1);
         	equipo2 = (SCTextView)layout.findViewById(R.id.partidoEquipo2);
         	resultado = (TextView)layout.findViewById(R.id.partidoResultado);
         	hora = (TextView)layout.findViewById(R.id.partidoHora);
         	tiempo = (TextView)layout.findViewById(R.id.partidoMinuto);
         	separador = layout.findViewById(R.id.imSeparador);
         	
         	rojas1 = (TextView)layout.findViewById(R.id.partidoRojas1);
         	rojas2 = (TextView)layout.findViewById(R.id.partidoRojas2);
        }
        else {
        	layout = inflater.inflate(R.layout.matches_list_item, null);
        	getViewsMatch();
         	// Only this branch reads shields, and it is unboxed, so it must not be null here;
         	// false hides both team shields.
         	if (!shields) {
         		escudo1.setVisibility(View.GONE);
         		escudo2.setVisibility(View.GONE);
         	}
       }
     }
     
     /**
      * Looks up every match-row child, including the default shields and containers that the type
      * -1 branch skips. layout must already hold a matches_list_item view.
      */
     private void getViewsMatch() {
    	 header2 = layout.findViewById(R.id.partidoGroupValue2);
     	escudo1 = (ImageView)layout.findViewById(R.id.partidoEscudo1);
     	escudo2 = (ImageView)layout.findViewById(R.id.partidoEscudo2);
     	defEscudo1 = (ImageView)layout.findViewById(R.id.partidoDefEscudo1);
     	defEscudo2 = (ImageView)layout.findViewById(R.id.partidoDefEscudo2);
     	equipo1 = (SCTextView)layout.findViewById(R.id.partidoEquipo1);
     	equipo2 = (SCTextView)layout.findViewById(R.id.partidoEquipo2);
     	resultado = (TextView)layout.findViewById(R.id.partidoResultado);
     	hora = (TextView)layout.findViewById(R.id.partidoHora);
     	tiempo = (TextView)layout.findViewById(R.id.partidoMinuto);
     	tiempoContainer = layout.findViewById(R.id.partidoMinutoContainer);
     	separador = layout.findViewById(R.id.imSeparador);
     	rojas1 = (TextView)layout.findViewById(R.id.partidoRojas1);
     	rojas2 = (TextView)layout.findViewById(R.id.partidoRojas2);
     	partidoContainer = layout.findViewById(R.id.partidoContainer);
     }
     
     /**
      * Builds a type 0 item around an existing match-row view, for example a reused one, and runs
      * the full lookup so all match fields are set.
      */
     public MatchesItem(View view) {
    	this.matchHeader = 0;
      	this.layout = view;
       	getViewsMatch();
     }
}
