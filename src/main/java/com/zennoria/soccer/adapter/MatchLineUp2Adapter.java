/*
 * Turns a JSON array of lineup entries into a flat list of rows for a ListView and draws each row.
 * addAll walks the array in order and inserts a team header and a section header whenever
 * "nequipo" changes, a section header whenever "posicion" changes, then one player row.
 * syncMatchLineUp2 stores the two team names used by team headers and hands this adapter to
 * SoccerProvider to load the lineup for a match. getView picks one of three layouts from each
 * item's teamHeader value (0 player, 1 team header, 2 section header), and player rows look at the
 * next row's type to decide on their separator.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.item.MatchLineUp2Item;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchLineUp2Adapter extends ArrayAdapter<MatchLineUp2Item>
{
	private Context context;
	private String equipo1;
	private String equipo2;

	/**
	 * Hash of the string form of the last array loaded, so that receiving identical data again
	 * skips the rebuild; 0 means nothing is recorded, so a result that hashes to 0 is never
	 * skipped.
	 */
	private int		lastHashPrior	= 0;

	public MatchLineUp2Adapter(Context context, String equipo1, String equipo2)
	{
		super(context, R.layout.match_lineup2_list_item, R.id.mlu2Nombre);
		this.context = context;
		// Team names are upper-cased here, while syncMatchLineUp2 later stores them as passed.
		this.equipo1 = equipo1.toUpperCase();
		this.equipo2 = equipo2.toUpperCase();
	}

	public MatchLineUp2Adapter(Context context, ArrayList<MatchLineUp2Item> items)
	{
		super(context, R.layout.match_lineup2_list_item, R.id.mlu2Nombre, items);
		this.context = context;
	}

	public void addAll( JSONArray jArray )
	{
		// A null array hashes to 0 and still clears the list; the loop's NullPointerException is
		// then caught, leaving the list empty.
		int currentHash = (jArray == null ? 0 : jArray.toString( ).hashCode( ) );

		if( lastHashPrior != 0 && lastHashPrior == currentHash )
			return;
		else
			lastHashPrior = currentHash;

		clear( );

		// Starting at 0 and "" makes the first entry open a team header, provided its "nequipo" is
		// not 0.
		String posName = "";
		int	   equipo = 0;

		try
		{
			for( int i = 0; i < jArray.length( ); i++ )
			{
				JSONObject jItem = jArray.getJSONObject( i );

				// Headers depend on the array being grouped by team, then by position. For
				// example, with entries (team 1, starter), (team 1, starter), (team 1,
				// substitute), (team 2, starter), this produces: team header, section header,
				// player, player, section header, player, team header, section header, player.
				// Ungrouped data would repeat headers.
				if( equipo != jItem.getInt ( "nequipo" ) )
				{
					add( new MatchLineUp2Item( jItem, 1 ) ); // Header Team
					add( new MatchLineUp2Item( jItem, 2 ) ); // Header Lined up
				}
				else if( !jItem.getString( "posicion" ).trim( ).equals( posName ) )
					add( new MatchLineUp2Item( jItem, 2 ) ); // Header Lined up

				add( new MatchLineUp2Item( jItem, 0 ) ); // Player

				equipo  = jItem.getInt( "nequipo" );
				posName = jItem.getString( "posicion" ).trim( );
			}
		}
		catch( Exception e )
		{
			// A parse failure keeps the rows added before the bad entry.
			e.printStackTrace( );
		}
	}

	public void syncMatchLineUp2( int matchId, String equipo1, String equipo2 )
	{
		this.equipo1 = equipo1;
		this.equipo2 = equipo2;

		Bundle params = new Bundle( );

		SoccerProvider sp = new SoccerProvider( getContext( ), params );
		sp.syncMatchLineUp2( this, matchId );
	}

	@Override
	public int getViewTypeCount( )
	{
		// Three types, matching the teamHeader values 0, 1 and 2 returned by getItemViewType.
		return 3;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The item's teamHeader is used directly as the view type, so it must lie in 0..2.
		return getItem(position).teamHeader;
	}

	@Override
	public void notifyDataSetChanged( )
	{
		super.notifyDataSetChanged( );
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MatchLineUp2Item lineUp = getItem(position);
		View v = null;

		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		switch(getItemViewType(position))
		{
			case 0: 
				// A new view is inflated on every call; convertView is not reused.
				v = layoutInflater.inflate(R.layout.match_lineup2_list_item, null);
				
				((TextView)v.findViewById(R.id.mlu2Nombre)).setText(lineUp.get("nombre"));
				
				// If no flag is found, the flag is hidden with INVISIBLE, so its space is kept and
				// names stay aligned.
				try
				{
					((ImageView)v.findViewById(R.id.mlu2Bandera)).setImageResource(SoccerUtils.flagId(context, lineUp.get("pais")));
					v.findViewById(R.id.mlu2Bandera).setVisibility(View.VISIBLE);
				}
				catch(Exception e)
				{
					v.findViewById(R.id.mlu2Bandera).setVisibility(View.INVISIBLE);
				}

				TextView tvRating = (TextView)v.findViewById(R.id.mlu2Rating);
				// A rating of "0" removes the rating view entirely.
				if(lineUp.get("rating").equals("0"))
					tvRating.setVisibility(View.GONE);
				else
					SoccerUtils.ratingSetCommonTextView(tvRating, lineUp.get("rating"), true);
				
				v.findViewById(R.id.mlu2MoM).setVisibility(lineUp.get("mom").equals("1") ? View.VISIBLE : View.GONE);
				
				// If the "acciones" text is not valid JSON, the badges keep their layout state and
				// only the stack trace is printed.
				try
				{
					JSONArray jsonAcciones = new JSONArray(lineUp.get("acciones")); 
					String    accion;
						
    				TextView tvSubstIn = (TextView)v.findViewById(R.id.mlu2SubstIn);
    				TextView tvSubstOut= (TextView)v.findViewById(R.id.mlu2SubstOut);
    				TextView tvYellow  = (TextView)v.findViewById(R.id.mlu2Yellow);
    				TextView tvRed     = (TextView)v.findViewById(R.id.mlu2Red);
    				TextView tvGoal    = (TextView)v.findViewById(R.id.mlu2Goal);
    				TextView tvOwnGoal = (TextView)v.findViewById(R.id.mlu2OwnGoal);
    				TextView tvPenalty = (TextView)v.findViewById(R.id.mlu2Penalty);
    				
					// INVISIBLE serves as a marker for "no event yet". Badges that no action turns
					// VISIBLE are switched to GONE after the loop, so only events that happened
					// take space.
					tvSubstIn.setVisibility(View.INVISIBLE);
    				tvSubstOut.setVisibility(View.INVISIBLE);
    				tvYellow.setVisibility(View.INVISIBLE);
    				tvRed.setVisibility(View.INVISIBLE);
    				tvGoal.setVisibility(View.INVISIBLE);
    				tvOwnGoal.setVisibility(View.INVISIBLE);
    				tvPenalty.setVisibility(View.INVISIBLE);

					for(int j = 0; j < jsonAcciones.length(); j++)
					{
						accion = jsonAcciones.getJSONObject(j).getString("accion");
						
						// An action with blank text ends the scan, so any later actions are
						// ignored.
						if(accion.trim().equals(""))
							break;
						
						if(accion.equals("goal"))
						{
							tvGoal.setVisibility(View.VISIBLE);
							// Goals accumulate minutes. Starting from empty text, goals at 12 and
							// 67 give "12'" and then "12' 67'"; trim removes the leading space of
							// the first append.
							tvGoal.setText((tvGoal.getText().toString() + " " + jsonAcciones.getJSONObject(j).getString("minuto") + "'").trim());
							tvGoal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ball, 0, 0, 0);
						}
						
						if(accion.equals("owngoal"))
						{
							tvOwnGoal.setVisibility(View.VISIBLE);
							tvOwnGoal.setText((tvOwnGoal.getText().toString() + " " + jsonAcciones.getJSONObject(j).getString("minuto") + "'").trim());
							tvOwnGoal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_owngoal, 0, 0, 0);
						}

						if(accion.equals("penalty-goal") || accion.equals("penalty"))
						{
							tvPenalty.setVisibility(View.VISIBLE);
							tvPenalty.setText((tvPenalty.getText().toString() + " " + jsonAcciones.getJSONObject(j).getString("minuto") + "'").trim());
							tvPenalty.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_penalty, 0, 0, 0);
						}
						
						// Substitution and card badges show a single minute: a later action of the
						// same kind overwrites the earlier one.
						if(accion.equals("subst-in"))
						{
							tvSubstIn.setVisibility(View.VISIBLE);
							tvSubstIn.setText(jsonAcciones.getJSONObject(j).getString("minuto") + "'");
						}

						if(accion.equals("subst-out"))
						{
							tvSubstOut.setVisibility(View.VISIBLE);
							tvSubstOut.setText(jsonAcciones.getJSONObject(j).getString("minuto") + "'");
						}
						
						if(accion.equals("yellow"))
						{
							tvYellow.setVisibility(View.VISIBLE);
							tvYellow.setText(jsonAcciones.getJSONObject(j).getString("minuto") + "'");
						}
						
						// Second yellow and straight red share one badge and differ only in icon;
						// the last such action decides both the icon and the minute.
						if(accion.equals("secondyellow") || accion.equals("red"))
						{
							tvRed.setVisibility(View.VISIBLE);
							if(accion.equals("secondyellow"))
								tvRed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_16_yellow_red, 0, 0, 0);
							else
								tvRed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_16_red,        0, 0, 0);
							tvRed.setText(jsonAcciones.getJSONObject(j).getString("minuto") + "'");
						}
					}
					
					if(tvSubstIn.getVisibility() == View.INVISIBLE)
						tvSubstIn.setVisibility(View.GONE);
					if(tvSubstOut.getVisibility() == View.INVISIBLE)
						tvSubstOut.setVisibility(View.GONE);
					if(tvYellow.getVisibility() == View.INVISIBLE)
						tvYellow.setVisibility(View.GONE);
					if(tvRed.getVisibility() == View.INVISIBLE)
						tvRed.setVisibility(View.GONE);
					if(tvGoal.getVisibility() == View.INVISIBLE)
						tvGoal.setVisibility(View.GONE);
					if(tvOwnGoal.getVisibility() == View.INVISIBLE)
						tvOwnGoal.setVisibility(View.GONE);
					if(tvPenalty.getVisibility() == View.INVISIBLE)
						tvPenalty.setVisibility(View.GONE);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}

    			// The separator is hidden on the last row and before a team header. Checking the
    			// last position first keeps getItemViewType from being called past the end.
    			v.findViewById(R.id.imSeparador).setVisibility(position == getCount()-1 || getItemViewType(position+1) == 1 ? View.GONE : View.VISIBLE);
				
				break;

			case 1:  // Header
				v = layoutInflater.inflate(R.layout.match_average_list_item_header, null);
				
				TextView hv = (TextView)v.findViewById(R.id.headerText);
				// A "nequipo" of "1" shows the first team's name; any other value shows the
				// second.
				hv.setText(lineUp.get("nequipo").equals("1")? equipo1 : equipo2);
				hv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				hv.setPadding(0, hv.getPaddingTop(), 0, hv.getPaddingBottom());
				
				// The first row has no top separator.
				v.findViewById(R.id.headerTopSep).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				
				break;

			case 2:  // Header Type
				v = layoutInflater.inflate(R.layout.match_lineup2_list_item_header2, null);

				Resources res = context.getResources();
				TextView  tv  = (TextView)v.findViewById(R.id.headerText);

				// An exact "substitute" selects the substitutes title; every other position shows
				// the lined-up title. Unlike addAll, this value is not trimmed before comparing.
				tv.setText(lineUp.get("posicion").equals("substitute") ?
						res.getString(R.string.substitutes) :
						res.getString(R.string.linedup));
				
				break;
		}

		return v;
	}
}
