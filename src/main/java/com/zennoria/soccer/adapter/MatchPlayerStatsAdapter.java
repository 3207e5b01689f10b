/*
 * Builds player-statistics rows for a match, grouped by team under header rows, and draws player
 * rows with one of four column sets chosen by tabIndex. syncMatchPlayerStats parses the match
 * JSON, keeps it in jsonMatch, and asks SoccerProvider to load stats for its "id" into this
 * adapter. addAll adds a header whenever "id_equipo" changes, then a player row. The adapter's
 * context must be a MatchPlayersStats activity: addAll finishes it with a toast when the data is
 * null, and calls updated() after a full load. tabIndex must be 0..3 before player rows are drawn.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennoria.SCTextView;
import com.zennoria.soccer.MatchPlayersStats;
import com.zennoria.soccer.R;
import com.zennoria.soccer.item.MatchPlayerStatsItem;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayerStatsAdapter extends ArrayAdapter<MatchPlayerStatsItem>
{
	/**
	 * Match JSON from the last sync; clear() resets it to null.
	 */
	public JSONObject	jsonMatch;
	/**
	 * Chooses the player-row layout in getView. The default of -1 inflates no layout, so a valid
	 * tab must be set first.
	 */
	public int			tabIndex 	= -1;
	
	public MatchPlayerStatsAdapter(Context context)
	{
		super(context, R.layout.mps_summary_list_item, R.id.mpsNombre);
	}

	public MatchPlayerStatsAdapter(Context context, ArrayList<MatchPlayerStatsItem> items)
	{
		super(context, R.layout.mps_summary_list_item, R.id.mpsNombre, items);
	}
	
	@Override
	public void clear()
	{
		// The match data is dropped together with the rows, so a cleared adapter keeps no stale
		// match.
		jsonMatch = null;
		
		super.clear();
	}
	
	public void addAll( JSONArray jArray )
	{	
		// Null data closes the activity and shows a toast; the list is left unchanged.
		if( jArray == null )
		{
			((MatchPlayersStats)getContext()).finish();
			Toast.makeText(getContext(), R.string.message_without_information, Toast.LENGTH_SHORT).show();
		}
		else
		{
			try
			{
				JSONObject jItem;
				String	   teamId = "";
				
				for( int i = 0; i < jArray.length( ); i++ )
				{
					jItem = jArray.getJSONObject( i );

					// Starting from "" makes the first entry open a header. The array must be
					// grouped by team, or a team's header repeats each time its id reappears.
					if( !teamId.equals(jItem.getString("id_equipo")) )
					{
						teamId = jItem.getString("id_equipo");
						add( new MatchPlayerStatsItem( jItem, true  ) ); // Header
					}

					add( new MatchPlayerStatsItem( jItem, false ) ); // Item
				}
				
				((MatchPlayersStats)getContext()).updated();
			}
			catch( Exception e )
			{
				// On a parse error, rows already added remain and updated() is not called.
				e.printStackTrace( );
			}
		}
	}

	public void syncMatchPlayerStats(String matchJson) throws JSONException
	{
		jsonMatch = new JSONObject(matchJson);

		Bundle params = new Bundle( );

		SoccerProvider sp = new SoccerProvider( getContext( ), params );
		// The match id is read as a string and converted; a non-numeric "id" throws before any
		// request is made.
		sp.syncMatchPlayerStats(this, Integer.valueOf(jsonMatch.getString("id")));
	}

	@Override
	public int getViewTypeCount( )
	{
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		MatchPlayerStatsItem mpsi = getItem(position);
		
		// A header maps to type 1 and a player to type 0, within the two types declared above.
		return (mpsi.teamHeader ? 1 : 0);
	}
	
	@Override
	public void notifyDataSetChanged( )
	{
		super.notifyDataSetChanged( );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MatchPlayerStatsItem mpsi = getItem(position);
		View v = null;
		// A fresh view is inflated for every row; convertView is ignored.
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch(getItemViewType(position))
		{
			case 0:  // Player
				// Tabs 0 to 3 select the summary, offensive, defensive and passing layouts.
				switch(tabIndex)
				{
					case 0: v = layoutInflater.inflate(R.layout.mps_summary_list_item, null); break;
					case 1: v = layoutInflater.inflate(R.layout.mps_offensive_list_item, null); break;
					case 2: v = layoutInflater.inflate(R.layout.mps_defensive_list_item, null); break;
					case 3: v = layoutInflater.inflate(R.layout.mps_passing_list_item, null);   break;
				}

				TextView tvName = (TextView)v.findViewById(R.id.mpsNombre);

				tvName.setTag(mpsi.get("id_jugador"));
				tvName.setText(SoccerUtils.shortName(mpsi.get("nombre")));
				
				// The star is attached only for a man of the match; the other drawables are left
				// unset.
				if(mpsi.get("manofthematch").equals("1"))
					tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, SoccerUtils.getThemeResource(getContext(), R.attr.starWhite), 0);
				
				((TextView)v.findViewById(R.id.mpsPosicion)).setText(mpsi.get("jposicion"));
				
				// Only the summary and offensive layouts show shots and assists here. Passing sets
				// assists in its own case.
				if(tabIndex == 0 || tabIndex == 1)
				{
					((TextView)v.findViewById(R.id.mpsShots)).setText(mpsi.get("shots"));
					((TextView)v.findViewById(R.id.mpsAssists)).setText(mpsi.get("assists"));
				}
				
				switch(tabIndex)
				{
					case 0:
						TextView tvGoles = (TextView)v.findViewById(R.id.mpsGoles);
						// Goals shown are "goles" plus "own_goals", so 1 and 1 show "2". Any
						// non-zero total is bold.
						tvGoles.setText(String.valueOf(Integer.valueOf(mpsi.get("goles")) + Integer.valueOf(mpsi.get("own_goals"))));
						((SCTextView)tvGoles).setTypefaceStyle(tvGoles.getText().toString().equals("0") ? Typeface.NORMAL : Typeface.BOLD);
						SoccerUtils.ratingSetCommonTextView((TextView)v.findViewById(R.id.mpsRating), mpsi.get("rating"), false);
						((TextView)v.findViewById(R.id.mpsAerial)).setText(mpsi.get("aerial"));
						((TextView)v.findViewById(R.id.mpsTouches)).setText(mpsi.get("touches"));
						TextView tv = (TextView)v.findViewById(R.id.mpsMinutos);
						int mpsMinutos = Integer.valueOf(mpsi.get("minutos"));
						int mpsTotal   = Integer.valueOf(mpsi.get("total"));
						// Minutes are shown only for partial games. For a "Sub" with total 90 and
						// minutos 25, the row shows "65'" with the in icon, meaning the minute he
						// came on. For a starter with minutos 70, it shows "70'" with the out
						// icon.
						if(mpsMinutos >= mpsTotal)
							tv.setVisibility(View.INVISIBLE);
						else
						{
							tv.setVisibility(View.VISIBLE);
							if(mpsi.get("jposicion").equals("Sub"))
							{
								tv.setText(String.valueOf(mpsTotal - mpsMinutos) + "'");
								tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_in, 0, 0, 0);
							}
							else
							{
								tv.setText(mpsi.get("minutos") + "'");
								tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_out, 0, 0, 0);
							}
						}
						
						// A yellow card takes priority over a double yellow. With neither, the
						// card image is hidden but keeps its space.
						int resYellow = 0;
						if(mpsi.get("amarilla").equals("1"))
							resYellow = R.drawable.box_lu_yellow;
						else if(mpsi.get("doble_amarilla").equals("1"))
							resYellow = R.drawable.box_lu_yellow_red;
						else
							v.findViewById(R.id.mpsImYellow).setVisibility(View.INVISIBLE);
						if(resYellow != 0)
							((ImageView)v.findViewById(R.id.mpsImYellow)).setImageResource(resYellow);
						// The red image appears only for a straight red. A red that comes from a
						// double yellow is already shown by the yellow-red image.
						v.findViewById(R.id.mpsImRed).setVisibility(mpsi.get("roja").equals("1") && !mpsi.get("doble_amarilla").equals("1") ? View.VISIBLE : View.INVISIBLE);
						break;
					
					case 1:
						SoccerUtils.ratingSetCommonTextView((TextView)v.findViewById(R.id.mpsRatingOffensive), mpsi.get("rating_offensive"), false);
						((TextView)v.findViewById(R.id.mpsFouled)).setText(mpsi.get("was_fouled"));
						((TextView)v.findViewById(R.id.mpsDispossessed)).setText(mpsi.get("dispossessed"));
						((TextView)v.findViewById(R.id.mpsTurnOver)).setText(mpsi.get("turnover"));
						((TextView)v.findViewById(R.id.mpsOffsides)).setText(mpsi.get("offsides"));
						((TextView)v.findViewById(R.id.mpsDribbles)).setText(mpsi.get("dribbles"));

						break;
					
					case 2:
						SoccerUtils.ratingSetCommonTextView((TextView)v.findViewById(R.id.mpsRatingDefensive), mpsi.get("rating_defensive"), false);
						((TextView)v.findViewById(R.id.mpsTackles)).setText(mpsi.get("tackles"));
						((TextView)v.findViewById(R.id.mpsInterceptions)).setText(mpsi.get("interceptions"));
						((TextView)v.findViewById(R.id.mpsClearances)).setText(mpsi.get("clearances"));
						((TextView)v.findViewById(R.id.mpsShotsBlocked)).setText(mpsi.get("shots_blocked"));
						((TextView)v.findViewById(R.id.mpsOffsideWon)).setText(mpsi.get("offside_won"));
						((TextView)v.findViewById(R.id.mpsFouls)).setText(mpsi.get("fouls"));
						
						break;
					
					case 3:
						SoccerUtils.ratingSetCommonTextView((TextView)v.findViewById(R.id.mpsRating), mpsi.get("rating"), false);
						((TextView)v.findViewById(R.id.mpsAssists)).setText(mpsi.get("assists"));
						((TextView)v.findViewById(R.id.mpsPass)).setText(mpsi.get("pass"));
						((TextView)v.findViewById(R.id.mpsPassPercent)).setText(mpsi.get("pass_percent"));
						((TextView)v.findViewById(R.id.mpsCrosses)).setText(mpsi.get("crosses"));
						((TextView)v.findViewById(R.id.mpsLongBalls)).setText(mpsi.get("long_balls"));
						((TextView)v.findViewById(R.id.mpsThroughBalls)).setText(mpsi.get("through_balls"));
						
						break;
				}
				
				break;
			
			case 1:  // Header
				v = layoutInflater.inflate(R.layout.common_list_item_header, null);
				
				TextView hv = (TextView)v.findViewById(R.id.headerText);
				// The team name from the header item is shown upper-cased.
				hv.setText(mpsi.get("equipo").toUpperCase());
				
				break;
		}

		return v;
	}
}
