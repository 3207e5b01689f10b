package com.zennoria.soccer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerDateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat messages of one channel, newest first. Each row shows nick, text and age of a message.
 */
public class ChatAdapter extends BaseAdapter {
	/**
	 * Display order, newest first; saved and restored as text by FragmentChat.
	 */
	public JSONArray mensajes;
	/**
	 * Language chosen in the chat for incoming messages.
	 */
	public String toLanguage;
	private String canal;

	public String getCanal() {
		return canal;
	}

	public void setCanal(String canal) {
		this.canal = canal;
	}

	public void setMensajes(JSONArray mensajes) {
		// A null array counts as zero messages.
		this.mensajes = (mensajes != null) ? mensajes : new JSONArray();
		notifyDataSetChanged();
	}

	/**
	 * Puts the message first. A pushed message may come off the UI thread, so the list is
	 * swapped whole and left for the chat's refresh task to show.
	 */
	public void addMensaje(String json, boolean fromPush) {
		try {
			JSONArray nuevos = new JSONArray();
			nuevos.put(new JSONObject(json));
			for (int i = 0; mensajes != null && i < mensajes.length(); i++)
				nuevos.put(mensajes.get(i));
			mensajes = nuevos;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!fromPush)
			notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mensajes == null ? 0 : mensajes.length();
	}

	@Override
	public Object getItem(int position) {
		return mensajes.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
		JSONObject mensaje = (JSONObject) getItem(position);
		((TextView) convertView.findViewById(R.id.chatNick)).setText(mensaje.optString("nick"));
		((TextView) convertView.findViewById(R.id.chatTexto)).setText(mensaje.optString("texto"));
		// Age of the message, e.g. "45s", "3m", "2h" or the date; the chat redraws every second.
		((TextView) convertView.findViewById(R.id.chatTiempo))
				.setText(new SoccerDateUtil(parent.getContext()).getTextoDiferencia(mensaje.optLong("tiempo")));
		return convertView;
	}
}
