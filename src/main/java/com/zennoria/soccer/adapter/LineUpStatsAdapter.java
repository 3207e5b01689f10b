/*
 * Feeds a list of comparison rows, one per statistic key, each showing two values as numbers and
 * as horizontal bars. setData must run before the list draws: it splits the comma-separated key
 * list "k" and keeps the object "v". That object holds an "A|N" string for each key, which getItem
 * parses into two integers. getView shows each pair in tenths, turns it into bar weights using the
 * per-key maximum and offset tables, and highlights the larger value.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONObject;

public class LineUpStatsAdapter extends BaseAdapter {

	/**
	 * Per-key value strings; null together with keys when no data is set.
	 */
	private JSONObject values;
	/**
	 * Row order; getCount and every position index go through this array.
	 */
	private String[] keys;
	
	public void setData(JSONObject data){
		// An absent or empty "k" clears both fields, so getCount returns 0 and the list shows
		// nothing. If parsing fails, keys may already hold the new list while values keeps its
		// earlier object.
		if (data.optString("k").equals("")){
			values = null;
			keys = null;
		}
		else{
			try {
				keys = data.getString("k").split(",");
				values = data.getJSONObject("v");
			} 
			catch (Exception e) {			
				//No se puede parsear data
			}
		}
	}
	
	@Override
	public int getCount() {
		return keys == null? 0:keys.length;
	}

	//Devuelve array de integer con valor A y N
	@Override
	public Integer[] getItem(int arg0) {
		if (values == null)
			return null;
		// The stored string holds both raw integers separated by a pipe, escaped because split
		// takes a regex; "175|160" gives {175, 160}.
		String [] val = values.optString(keys[arg0]).split("\\|");
		return new Integer[] {Integer.valueOf(val[0]), Integer.valueOf(val[1])};		 
	}

	/**
	 * Valores maximos definidos a mano
	 */
	private int getMaxValue(String key){
		//Valores "maximos" arbitrarios para las barras
		//Al definirlas con un valor menor, mejoramos el efecto de la barras
		//Por defecto 100		
		if (key.equals("gc"))
			return 25;
		if (key.equals("gs"))
			return 10;
		if (key.equals("dh"))
			return 190;
		if (key.equals("dt"))
			return 50;
		if (key.equals("mp"))
			return 800;
		if (key.equals("aa"))
			return 5;
		if (key.equals("ag"))
			return 5;
		if (key.equals("ty"))
			return 8;
		if (key.equals("tr"))
			return 1;
		if (key.equals("tf"))
			return 20;
		if (key.equals("tm"))
			return 2500;
		if (key.equals("ta"))
			return 40;
		
		return 100;
	}
	
	/**
	 * Lower bound removed before scaling, in the same whole units as getMaxValue, so the bars for
	 * a key only measure the span above it; keys not listed start at 0.
	 */
	private int getOffset(String key){
		if (key.equals("gc"))
			return 0;
		if (key.equals("gs"))
			return 0;
		if (key.equals("dh"))
			return 150;
		if (key.equals("dt"))
			return 0;
		if (key.equals("mp"))
			return 0;
		if (key.equals("aa"))
			return 0;
		if (key.equals("ag"))
			return 0;
		if (key.equals("ta"))
			return 14;
		
		return 0;
	}
	
	private int getDecimals(String key){
		// Listed keys get one decimal and the rest none; the surrounding commas force a whole-key
		// match, so a key that is only part of a listed key does not match.
		return ",gs,dt,aa,ag,ty,tr,ta,".contains(","+key+",")? 1:0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view below is set on each call rather than only when the row
		// is inflated.
		if (convertView == null){
			//LayoutInflater (impresora) a partir del request linealayout
			LayoutInflater lf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = lf.inflate(R.layout.match_lineup_stats_item, parent, false);
		}
		
		Integer [] value = getItem(position);

		//Resources
		Resources res = parent.getResources();
		// The label comes from a string resource named after the key; a few keys also get a
		// qualifier appended from a second resource.
		int idKey = res.getIdentifier("lineupstat_" + keys[position], "string", "com.zennoria.pro.soccer");
		
		TextView msDato = (TextView) convertView.findViewById(R.id.msDato);
		switch (idKey){
		case R.string.lineupstat_gc:
		case R.string.lineupstat_gs:
			msDato.setText(res.getString(idKey) + " (" + res.getString(R.string.goalkeeper)+")");
			break;
		case R.string.lineupstat_dh:
			msDato.setText(res.getString(idKey) + " (" + res.getString(R.string.defender)+")");
			break;
		case R.string.lineupstat_tm:
			msDato.setText(res.getString(idKey) + " (" + res.getString(R.string.lineupstats_gk_excluded)+")");
			break;
			
		default:
			msDato.setText(idKey);
			break;
		}
		
		//
		//Valores A y N
		//
		TextView msBarraValor1 =(TextView) convertView.findViewById(R.id.msBarraValor1);
		TextView msBarraValor2 =(TextView) convertView.findViewById(R.id.msBarraValor2);
		// Raw values are tenths: 175 becomes 17.5 before it is formatted with the key's decimal
		// count.
		msBarraValor1.setText(SoccerUtils.format(Double.valueOf(value[0].intValue()/10.0), getDecimals(keys[position])));
		msBarraValor2.setText(SoccerUtils.format(Double.valueOf(value[1].intValue()/10.0), getDecimals(keys[position])));
		
		//
		// Cambio de peso (offset)
		//
		try {
			// Offset and maximum are scaled by 10 to match the tenths. For "dh": offset 1500,
			// maxValue 1900-1500 = 400; a raw value of 1700 gives val 200 and a weight of
			// 200*100/400 = 50, while 1900 or more caps at 100.
			int offset = 10*getOffset(keys[position]);
			int maxValue = 10*getMaxValue(keys[position]) - offset;
			int val1 = value[0].intValue()-offset;
			int val2 = value[1].intValue()-offset;
			
			int peso1 = 0;
			if (val1 >= maxValue)
				peso1 = 100;
			else
				peso1 = val1  * 100/maxValue;
			int peso2 = 0;
			if (val2 >= maxValue)
				peso2 = 100;
			else
				peso2 = val2 * 100/maxValue;
			

			//Barras
			View msBarraGrafico1 = convertView.findViewById(R.id.msBarraGrafico1);
			View msBarraGrafico2 = convertView.findViewById(R.id.msBarraGrafico2);
			// Each bar splits a weight of 100 between its coloured part (peso) and its empty fill, so
			// peso is the coloured percentage.
			msBarraGrafico1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, peso1));
			convertView.findViewById(R.id.msBarraFill1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 100 - peso1));
			msBarraGrafico2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, peso2));
			convertView.findViewById(R.id.msBarraFill2).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 100 - peso2));

			
			//Valores A y B color
			msBarraValor1.setTextColor(res.getColor(peso1 >= peso2 && peso1 > 0?
					R.color.overlay_textcolor:R.color.overlay_tertiary));
			// A value is highlighted when its weight is positive and at least the other's, so
			// equal positive weights highlight both and two zero weights highlight neither.
			msBarraValor2.setTextColor(res.getColor(peso2 >= peso1  && peso2 > 0?
					R.color.overlay_textcolor:R.color.overlay_tertiary));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		//
		// Separador
		//
		View separador = convertView.findViewById(R.id.imSeparador);
		// The separator is hidden under the last row only; the explanation below appears only on
		// the first row.
		separador.setVisibility(position == getCount()-1? View.GONE:View.VISIBLE);
		
		//
		// Explicacion
		//
		convertView.findViewById(R.id.msStatsExplanation).
			setVisibility(position == 0? View.VISIBLE:View.GONE);

		return convertView;		
	}

	@Override
	public long getItemId(int arg0) {
		// Positions double as ids, since rows have no other identity here.
		return arg0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are display only: no row can be selected or clicked.
		return false;
	}

}
