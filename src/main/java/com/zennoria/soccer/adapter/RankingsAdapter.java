/*
 * Fills a ListView with a ranking fetched as JSON. getValues builds a query from a criterion and
 * the tournament and hands it to SoccerProvider, which answers through onJSONRetrieved or
 * onJSONFailed. Both callbacks clear the shared syncing flag, so only one request is outstanding
 * at a time. A parsed response replaces items, redraws the list and scrolls it to the top, and
 * getView turns each JSONObject into a ranking row.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingsAdapter extends BaseAdapter implements JSONAsyncActivity{

	private final int tournament;
	/**
	 * Request id passed to syncJSON and checked in onJSONRetrieved, so a response carrying any
	 * other id is ignored.
	 */
	private final int RANKING_ADAPTER_VALUES = 1;
	
	private SoccerProvider provider;
	private LayoutInflater inflator;
	private JSONArray items;
	/**
	 * True while a request is outstanding; getValues does nothing until one of the callbacks
	 * resets it.
	 */
	private Boolean syncing;
	/**
	 * Criterion of the last request; null until the first getValues call, and recalc then falls
	 * back to Goals.
	 */
	public String dato;
	
	private ListView list;
	
	/**
	 * Constructor.
	 * @param context
	 */
	public RankingsAdapter(Context context, ListView parentListView, int tournament) {
		inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		provider = new SoccerProvider(context, new Bundle());
		this.tournament = tournament;
		syncing = false;
		dato = null;
		list = parentListView;
	}
	
	/**
	 * Recuperacion de valores para el criterio indicado.
	 */
	public void getValues(String dato){
		// A request is skipped while one is pending, and also when the criterion is unchanged and
		// rows are already loaded. For example, asking for Goals again after it has loaded does
		// nothing, but asking for it while the list is empty fetches it again. A null dato throws
		// here.
		if(!syncing && (!dato.equals(this.dato) || getCount() == 0)){
			this.dato = dato;
			syncing = true;
			String query;
			// The criterion is appended as given, and the t parameter is left empty.
			query = "s=rnk&d="+dato+"&to="+tournament+"&t=";
			provider.syncJSON(this, RANKING_ADAPTER_VALUES, query);
		}
	}
	
	/**
	 * Vuelve a recalcular sobre el ultimo criterio seleccionado
	 */
	public void recalc(){
		getValues(dato == null ? "Goals" : dato);
	}

	/**
	 * Trabajo asincrono con las respuestas recibidas
	 */
	@Override
	public void onJSONFailed(int requestId, String urlOrError) {
		syncing = false;
	}
	
	@Override
	public void onJSONRetrieved(int requestId, String response) {
		if (requestId == RANKING_ADAPTER_VALUES){
			try {
				// A response that fails to parse leaves the previous items in place, and the
				// finally block still clears syncing so a later request can start.
				items = new JSONArray(response);
			    this.notifyDataSetChanged();
			    if (list != null)
			    	list.setSelection(0);
			   
			} catch (JSONException e) {
				e.printStackTrace();
			}finally {
				syncing = false;
			}
		}
	}

	/*
	 * Adapter 
	 * -------------
	 */

	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();		
	}


	@Override
	public Object getItem(int position) {
		try {
			// An index outside the array, or an entry that is not an object, is logged and yields
			// null.
			return items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflator.inflate(R.layout.ranking_list_item,null);
		Resources res = parent.getContext().getResources();
		JSONObject item = (JSONObject)getItem(position);
		try {
			TextView positionText = (TextView)convertView.findViewById(R.id.rankingPosicion);
			// The displayed rank is one-based, so position 0 shows 1, and SoccerUtils.rankingBox
			// picks its background colour from the position.
			positionText.setText(""+(position+1));
			positionText.setBackgroundColor(SoccerUtils.rankingBox(parent.getContext(), position));
			((TextView)convertView.findViewById(R.id.rankingNombre)).setText(item.getString("nombre"));
			((ImageView)convertView.findViewById(R.id.rankingBandera)).setImageResource(SoccerUtils.flagId(parent.getContext(), item.getString("pais")));
			((TextView)convertView.findViewById(R.id.rankingValor)).setText(item.getString("valor").replace(".", ","));
			((TextView)convertView.findViewById(R.id.rankingEquipo)).setText((!item.getString("nombre_equipo").equals("")?item.getString("nombre_equipo")+" / ":"")+item.getString("partidos")+" " + res.getString(R.string.lined_matches).toLowerCase());
			ImageView iv = ((ImageView)convertView.findViewById(R.id.rankingFoto));
			// Only the first row loads a player picture. Every other row gets the theme's
			// empty-player image and has both image tags reset to 0, because a recycled view may
			// still carry the tags of a first row.
			if(position == 0)
				SoccerUtils.setImageViewPlayerPicture(iv, item.getInt("id_jugador"));
			else{
				iv.setImageResource(SoccerUtils.getThemeResource(convertView.getContext(), R.attr.emptyPlayer));
				iv.setTag(R.integer.tagImageViewProcessed, 0);
				iv.setTag(R.integer.tagImageViewToProcess, 0);
			}
			
			// The divider is hidden on the last row: with 5 items, position 4 satisfies 4 >= 4.
			convertView.findViewById(R.id.rankingDivider).setVisibility(position >= this.getCount()-1?View.GONE:View.VISIBLE);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
}
