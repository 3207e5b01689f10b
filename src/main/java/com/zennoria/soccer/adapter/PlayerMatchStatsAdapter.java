/*
 * Shows a player's per-match statistics as a list in which each run of matches for one season and
 * team is preceded by a header row. addAll turns a JSON array into items and flags a header
 * whenever the season/team key changes from the previous row. getItemViewType maps that flag to
 * one of two row layouts, and getView fills either a match row or a header row. A date formatter
 * is created on the first match row drawn and dropped by clear, so it is rebuilt from the current
 * context once the list is emptied.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.soccer.R;
import com.zennoria.soccer.item.PlayerMatchStatsItem;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMatchStatsAdapter extends ArrayAdapter<PlayerMatchStatsItem> {

	/**
	 * Date formatter shared by all match rows; null until the first match row is drawn and reset
	 * by clear.
	 */
	private SoccerDateUtil sdu = null;
	
	@Override
	public void clear() {
		sdu = null;
		super.clear();
	}

	public PlayerMatchStatsAdapter(Context context) {
		// getView is overridden and inflates its own layouts; the layout and field id given here
		// are what ArrayAdapter's own view creation uses.
		super(context, R.layout.pms_summary_list_item,R.id.pmsGoles);
	}
	
	public void addAll(JSONArray jsonArray) {
		if (jsonArray!=null) {
			// Key of the previous row; starting at 0 makes the first row a header unless its own
			// key is 0.
			int id = 0;
			try {
			for (int i = 0; i < jsonArray.length() ; i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				
				// a new season/team combination starts a header row
				Boolean header = id != item.getInt("id_temporada")+(item.getInt("id_equipo")*10000);
				
				// Remembered for the next row; e.g. id_temporada 37 with id_equipo 5 gives 37 +
				// 5*10000 = 50037, so rows of the same season and team share one key.
				id = item.getInt("id_temporada")+(item.getInt("id_equipo")*10000);
				
				
				// For a header, a header item and then a match item are both built from the same
				// JSON row, so the first match of each group still appears as a normal row.
				add(new PlayerMatchStatsItem(jsonArray.getJSONObject(i), header));
				if (header)
					add(new PlayerMatchStatsItem(item, false));
			}
			} catch (JSONException e) {
				// A malformed row stops parsing; items added before it stay in the adapter.
				e.printStackTrace();
			}
		}
	}
	
	public void syncPlayerMatchStats(Activity activity, int id) {
		Bundle params = new Bundle();
		
		// The provider is built with an empty parameter bundle and receives this adapter together
		// with the player id.
		SoccerProvider provider = new SoccerProvider(getContext(),params);
		provider.syncPlayerMatchStats(this,id);
		
	}
	
	@Override
	public int getItemViewType(int position) {
		PlayerMatchStatsItem camp = getItem(position);
		
		// Header items use view type 1 and match rows type 0, the two types declared by
		// getViewTypeCount.
		return (camp.pmsHeader?1:0);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlayerMatchStatsItem camp = getItem(position);

		final Context context = parent.getContext();
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = null;
		int type = getItemViewType(position);
		// A recycled view is reused only if the type tag stored on it at the end of getView equals
		// this row's type; a null convertView compares "" with "0" or "1" and so always inflates.
		Boolean requiresInflate = !("" + (convertView==null?"":convertView.getTag(R.integer.tagViewType))).equals(""+type);

		switch (type) {
			case 0: {
				v = convertView;
				
				if (requiresInflate)
					v = inflater.inflate(R.layout.pms_summary_list_item, null);
				
				TextView shots = (TextView) v.findViewById(R.id.pmsShots);
				shots.setText(camp.get("shots"));
				
				TextView equipo = (TextView) v.findViewById(R.id.pmsEquipo);
				// When nequipo is "1" the row names equipo_2 and shows the home icon; otherwise it
				// names equipo_1 with the away icon.
				equipo.setText(camp.get(camp.get("nequipo").equals("1")?"equipo_2":"equipo_1"));
	
				ImageView homeAway = (ImageView) v.findViewById(R.id.pmsHomeAway);
				homeAway.setImageResource(SoccerUtils.getThemeResource(context, camp.get("nequipo").equals("1")?R.attr.home:R.attr.away));
				
				if (sdu==null) {
					sdu = new SoccerDateUtil(context);
				}
				TextView fecha = (TextView) v.findViewById(R.id.pmsFecha);
				fecha.setText(sdu.dateLocalDate(camp.get("fecha"),camp.get("hora")));
				
				TextView resultado = (TextView) v.findViewById(R.id.pmsResultado);
				// The asterisk is stripped only from the shown text; the background choice still
				// receives the raw result together with the nequipo flag.
				resultado.setText(camp.get("resultado").replace("*", ""));
				v.findViewById(R.id.pmsResultado).setBackgroundResource(SoccerUtils.resultadoBackground(camp.get("resultado"), camp.get("nequipo").equals("1")));

				
				TextView posicion = (TextView) v.findViewById(R.id.pmsPosicion);
				posicion.setText(camp.get("jposicion"));
	
				TextView goles = (TextView) v.findViewById(R.id.pmsGoles);
				goles.setText(camp.get("goles"));
				
				// Same view as goles, cast to the custom text view so the goal count is bold
				// whenever it is not "0".
				SCTextView goles2 = (SCTextView) v.findViewById(R.id.pmsGoles);
				goles2.setTypefaceStyle((!camp.get("goles").equals("0")?Typeface.BOLD:Typeface.NORMAL));

				TextView assists = (TextView) v.findViewById(R.id.pmsAssists);
				assists.setText(camp.get("assists"));
				
				TextView aerial = (TextView) v.findViewById(R.id.pmsAerial);
				aerial.setText(camp.get("aerial"));
				
				TextView touches = (TextView) v.findViewById(R.id.pmsTouches);
				touches.setText(camp.get("touches"));
	
				TextView rating = (TextView) v.findViewById(R.id.pmsRating);
				SoccerUtils.ratingSetCommonTextView(rating, camp.get("rating"), true);
				
				TextView minutosPl = (TextView) v.findViewById(R.id.pmsMinutos);
				
				// Both values must be integer strings; a non-numeric value throws here.
				int min = Integer.valueOf(camp.get("minutos"));
				int tot = Integer.valueOf(camp.get("total"));
				// Players with minutos at least total show no minutes. A "Sub" row with minutos 30
				// and total 90 reads 60' with the in icon; any other position with minutos 70
				// reads 70' with the out icon.
				if (min>=tot) {
					minutosPl.setVisibility(View.INVISIBLE);
				} else {
					minutosPl.setVisibility(View.VISIBLE);
					if (camp.get("jposicion").equals("Sub")) {
						minutosPl.setText( String.valueOf(tot-min) + "'");
						minutosPl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_in, 0, 0, 0);
					} else {
						minutosPl.setText(camp.get("minutos") + "'");
						minutosPl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_out, 0, 0, 0);
					}
				}
				
				// A single yellow takes precedence over a double yellow; with neither, the card
				// icon is hidden.
				int tarjeta = (camp.get("amarilla").equals("1")?R.drawable.ic_16_yellow:(camp.get("doble_amarilla").equals("1")?R.drawable.ic_16_yellow_red:0));
				v.findViewById(R.id.pmsImYellow).setVisibility((tarjeta!=0?View.VISIBLE:View.GONE));
				if (tarjeta!=0)
					((ImageView) v.findViewById(R.id.pmsImYellow)).setImageResource(tarjeta);
				
				// The red card icon shows only when the red did not come from a double yellow,
				// which already has its own icon.
				v.findViewById(R.id.pmsImRed).setVisibility((camp.get("roja").equals("1") && !camp.get("doble_amarilla").equals("1")?View.VISIBLE:View.GONE));
				v.findViewById(R.id.pmsImManOfTheMatch).setVisibility((camp.get("manofthematch").equals("1")?View.VISIBLE:View.GONE));
	
				// The bottom separator appears only when a next row exists and is also a match
				// row, so it is hidden before a header and on the last row.
				v.findViewById(R.id.pmsSeparatorBottom).setVisibility((position<getCount()-1?(getItemViewType(position+1)!=0?View.GONE:View.VISIBLE):View.GONE));
				
				
				
				break;
			}
			case 1: {
				v = convertView;
				if (requiresInflate)
					v = inflater.inflate(R.layout.common_list_item_header, null);

				ImageView flag = (ImageView) v.findViewById(R.id.headerIcon);
				flag.setImageResource(SoccerUtils.flagId(context, camp.get("pais_temporada")));

				v.findViewById(R.id.headerIcon).setVisibility(View.VISIBLE);

				TextView headerText = (TextView) v.findViewById(R.id.headerText);
				headerText.setText(camp.get("nombre_temporada").toUpperCase());
				
				TextView headerTexto2 = (TextView) v.findViewById(R.id.headerExtra);
				headerTexto2.setText(camp.get("equipo"));
				headerTexto2.setVisibility(View.VISIBLE);

				View seasonInfo = v.findViewById(R.id.headerSeasonInfo);
				seasonInfo.setVisibility(View.VISIBLE);
				seasonInfo.setTag(camp.get("id_torneo"));
				
				break;
			}
		}

		// Stored as a string so the requiresInflate check can compare it when the view is reused.
		v.setTag(R.integer.tagViewType, ""+type);
		
		return v;
	}
	
}
