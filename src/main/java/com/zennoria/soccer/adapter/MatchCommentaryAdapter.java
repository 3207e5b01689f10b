/*
 * Shows a match's commentary feed as list rows made of a minute, an event icon and text. The rows
 * hold MatchCommentaryItem objects. They are filled either from a list given at construction or
 * from a JSON array string passed to addAll, which replaces the current contents.
 * syncMatchCommentary hands this adapter and a match id to SoccerProvider.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerProvider;

import java.util.ArrayList;

import org.json.JSONArray;

public class MatchCommentaryAdapter extends ArrayAdapter<MatchCommentaryItem>{

	public MatchCommentaryAdapter(Context context, ArrayList<MatchCommentaryItem> items) {
		// The layout and its comMinuto text view are passed so that the base getView can inflate
		// rows.
		super(context, R.layout.match_commentary_list_item, R.id.comMinuto, items);
	}

	public MatchCommentaryAdapter(Context context) {
		super(context, R.layout.match_commentary_list_item, R.id.comMinuto);
	}
	
	public void addAll(String json){
		// Existing items are dropped first; if parsing fails part way, the items added before the
		// failure stay.
		this.clear();
		try {
			JSONArray comments = new JSONArray(json);
			for (int i=0; i< comments.length(); i++)
				this.add(new MatchCommentaryItem(comments.getJSONObject(i).toString()));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void syncMatchCommentary(int idPartido){
		Bundle b = new Bundle();
		SoccerProvider spt = new SoccerProvider(getContext(), b);
		spt.syncMatchCommentary(this, idPartido);
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// The base class is used only to inflate a new row; recycled rows are reused as they are
		// and reset below.
		if (convertView == null)
			convertView = super.getView(position, convertView, parent);

		MatchCommentaryItem item= getItem(position);
		TextView minuto = (TextView) convertView.findViewById(R.id.comMinuto);
		minuto.setText(item.get("minuto"));

		ImageView tipo = (ImageView) convertView.findViewById(R.id.comTipo);
		String tip = item.get("tipo");
		// Known event type strings map to icons; anything else sets resource 0, which clears an
		// icon left over from a recycled row.
		if (tip.equals("goal"))
			tipo.setImageResource(R.drawable.ic_ball);
		else if (tip.equals("penalty won"))
			tipo.setImageResource(R.drawable.ic_penalty);
		else if (tip.equals("penalty miss"))
			tipo.setImageResource(R.drawable.ic_penaltymissed);
		else if (tip.equals("penalty saved"))
			tipo.setImageResource(R.drawable.ic_penaltysaved);
		else if (tip.equals("own goal"))
			tipo.setImageResource(R.drawable.ic_owngoal);
		else if (tip.equals("substitution"))
			tipo.setImageResource(R.drawable.ic_in);
		else if (tip.equals("yellow card"))
			tipo.setImageResource(R.drawable.ic_yellow);
		else if (tip.equals("red card"))
			tipo.setImageResource(R.drawable.ic_red);
		else if (tip.equals("secondyellow card"))
			tipo.setImageResource(R.drawable.ic_yellow_red);
		else
			tipo.setImageResource(0);

		TextView comentario = (TextView) convertView.findViewById(R.id.comComentario);
		comentario.setText(item.get("comentario"));
		// Goal comments are bold; the explicit NORMAL case undoes the bold on a recycled row.
		if(tip.equals("goal")){
			comentario.setTypeface(null,Typeface.BOLD);
		}
		else{
			comentario.setTypeface(null,Typeface.NORMAL);
		}
		return convertView;
	}
}
