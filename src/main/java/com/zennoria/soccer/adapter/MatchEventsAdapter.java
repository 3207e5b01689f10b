/*
 * Turns a JSON array of match events into list rows and adds rows that are not in the data: a
 * header at position 0, a "finish" row at position 1 when the match's "estado" is 1, a "start" row
 * second to last and a prediction row last. addAll expands the raw events into display items,
 * getItem maps each list position to an item or a built row, and getView picks a layout from the
 * item's "pos" value (0 to 4). The context must be a MatchInfo, because the row count, header
 * view, start time and prediction data are all read from it. Hashes of the input let addAll and
 * notifyDataSetChanged skip repeated work when the data has not changed.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.SCTextView;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Match Events.
 * Used to show all of event data for the match
 */
public class MatchEventsAdapter extends BaseAdapter {
	// List of items for the adapter
	private JSONArray items;
	/**
	 * Extra match data taken from MatchInfo on each addAll call; the prediction row reads its
	 * "predict" array.
	 */
	private JSONObject evextra;
	private Context context;
	/**
	 * Hash of the last input that addAll rebuilt items from; a call with the same hash returns
	 * early.
	 */
	private int itemsHash = 0;
	/**
	 * Hash of the data at the last redraw that notifyDataSetChanged let through.
	 */
	private int lastHash = 0;

	// Constructor
	public MatchEventsAdapter(Context c) {
		// Kept as a Context but cast to MatchInfo in several methods, so any other Context type
		// fails at those casts.
		context = c;
	}

	/**
	 * Clear references.
	 */
	public void clear() {
		// After this, getCount returns 0 because it checks items before it calls getOffset, which
		// needs the context.
		context = null;
		items = null;
	}

	/**
	 * Add the new events to the local list
	 * @param evs
	 */
	public void addEvents(JSONArray evs) {
		// Same as addAll, including its early return when the data is unchanged.
		addAll(evs);
	}

	/**
	 * For example, 5 event items with "estado" 1 give 5 + 4 = 9 rows; with any other status they
	 * give 8.
	 */
	@Override
	public int getCount() {
		// events plus the header, start, prediction rows (and the finish row when the match is over)
		return (items == null) ? 0 : items.length() + getOffset();
	}
	// Return the number of extra rows: 4 when the match status is 1 (adds the finish row), otherwise 3
	private int getOffset() { return (((MatchInfo) context).getMatch().optInt("estado") == 1) ? 4 : 3; }

	/**
	 * Positions 0 and 1 and the last two are built here on each call; every other position is read
	 * from items.
	 */
	@Override
	public JSONObject getItem(int position) {
		JSONObject item;
		try {
			if(position == 0) {
				// first row is the match info header
				item = new JSONObject();
				item.put("pos", 0);
				item.put("accion", "header");
				return item;
			} else if(position == 1) { // finish row or first event
				if(getOffset() == 4) {
					item = new JSONObject();
					item.put("pos", 3);
					item.put("accion", "finish");
					item.put("minuto", "");
					item.put("resultado", "");
					item.put("id_jugador_1", 0);
					item.put("jugador_1", context.getResources().getString(R.string.match_finished));
				} else
					item = (items.length() > 0) ? items.getJSONObject(0) : null;
				// With status other than 1 and no events, item is null and control falls through:
				// getCount is 3, so position 1 is count - 2 and becomes the start row.
				if(item != null)
					return item;
			}
			if(position == (getCount() - 1)) {
				// last row shows the match prediction
				item = new JSONObject();
				item.put("pos", 4);
				item.put("accion", "extra");
				item.put("minuto", "");
				item.put("resultado", "");
				item.put("id_jugador_1", 0);
				item.put("jugador_1", "");
			} else if(position == (getCount() - 2)) {
				// panultima linea indica el inicio del partido
				item = new JSONObject();
				item.put("pos", 3);
				item.put("accion", "start");
				item.put("minuto", "");
				item.put("resultado", "");
				item.put("id_jugador_1", 0);
				String inicio = ((MatchInfo) context).getMatch().optString("inicio_local");
				item.put("jugador_1", context.getResources().getString(R.string.match_started) + " " + inicio);
			} else
				item = items.getJSONObject(position - (getOffset() - 2));
			return item;
		} catch (Exception e) { return null; }
	}

	/**
	 * Add all items to the List.
	 * @param jsonArray
	 */
	public void addAll(JSONArray jsonArray) {
		try {
			evextra = ((MatchInfo) context).getEvExtra();
			// The hash covers the event JSON, the row offset and the extra data, so a status
			// change or new prediction data forces a rebuild even when the events are the same.
			int h = (jsonArray.toString() + getOffset()).hashCode() + (evextra == null ? 0 : evextra.toString().hashCode());
			if(items != null && itemsHash == h)
				return;
			itemsHash = h;
			// A new array is built each time, so nothing from the previous input is kept.
			items = new JSONArray();
			String accion;
			JSONObject ev, ev2;
			for(int i = 0; i < jsonArray.length(); i++) {
				ev = jsonArray.getJSONObject(i);
				accion = ev.getString("accion");
				// "nombre" and "id_jugador" hold the player for this row; they are overwritten on
				// the copies made below for the second player.
				ev.put("nombre", ev.getString("jugador_1"));
				ev.put("id_jugador", ev.optInt("id_jugador_1"));
				// A goal with a non-blank second player whose id differs from the scorer's becomes
				// two items: the goal and then an "assist" copy with no result, so the score is
				// shown only once.
				if(accion.equals("goal") && !ev.getString("jugador_2").trim().equals("") && ev.getInt("id_jugador_1") != ev.getInt("id_jugador_2")) {
					// Separa la asistencia de la accion gol
					ev2 = new JSONObject(ev.toString());
					ev2.put("resultado", "");
					ev2.put("accion", "assist");
					ev2.put("nombre", ev.getString("jugador_2"));
					ev2.put("id_jugador", ev.optInt("id_jugador_2"));
					items.put(ev);
					items.put(ev2);
				} else {
					if (accion.equals("subst")) {
						// A substitution becomes two items: an "in" copy for the incoming player
						// placed before the "subst" item. getPlayerSummary relies on this order.
						ev2 = new JSONObject(ev.toString());
						ev2.put("accion","in");
						ev2.put("nombre", ev.getString("jugador_2"));
						ev2.put("id_jugador", ev.optInt("id_jugador_2"));
						items.put(ev2);
					}
					items.put(ev);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void notifyDataSetChanged() {
		// lastHash 0 means nothing has been notified yet. Equal hashes skip the redraw. The row
		// offset counts too, so the finish row that a status change adds is notified.
		int h = (items.toString() + getOffset()).hashCode() + (evextra == null ? 0 : evextra.toString().hashCode());
		if(lastHash != 0 && lastHash == h)
			return;
		lastHash = h;
		super.notifyDataSetChanged();
	}

	/**
	 * Covers the "pos" values 0 to 4 that getItemViewType returns.
	 */
	@Override
	public int getViewTypeCount(){ return 5; }

	/**
	 * Built rows set "pos" themselves (0 header, 3 start/finish, 4 prediction); event items must
	 * carry "pos" 1 or 2 in their JSON.
	 */
	@Override
	public int getItemViewType(int position) { return Integer.valueOf(getItem(position).optString("pos")); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		JSONObject item = getItem(position);
		int pos = getItemViewType(position);

		// Inicializa el layout inflater
		LayoutInflater inflater = null;
		// A recycled view is reused only when its tag, set at the end of getView, matches this row
		// type; otherwise an inflater is fetched and a new view is inflated.
		if((convertView == null || convertView.getTag() == null || !convertView.getTag().toString().equals(pos + "")))
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// prepara el tipo de layout a usar para cada linea
		switch (pos) {
			case 0: // header de informacion del partido
				// A reusable header view is returned as it is, so MatchInfo only receives a header
				// view when one is newly inflated.
				if (inflater == null)
					return convertView;
				vi = inflater.inflate(R.layout.match_header, null);
				((MatchInfo) context).setMatchHeader(vi);
				break;
			// Start and finish share a layout; only the row at count - 2 is the start row, and it
			// gets the start background and no separator.
			case 3: //start o finish
				if (inflater != null)
					vi = inflater.inflate(R.layout.events3_list_item, null);
				((TextView) vi.findViewById(R.id.text)).setText(item.optString("jugador_1").toUpperCase());
				vi.setBackgroundResource(SoccerUtils.getThemeResource(context,
						(position == this.getCount() - 2) ? R.attr.boxMatchEvent3Start : R.attr.boxMatchEvent3End));
				vi.findViewById(R.id.imSeparador).setVisibility((position == this.getCount() - 2) ? View.GONE : View.VISIBLE);
				break;

			case 4:
				if(inflater != null)
					vi = inflater.inflate(R.layout.events_extra_list_item, null);
				try {
					// "predict" holds up to two strings, the initial and the current prediction.
					// Any exception here, including null evextra, hides the whole row in the catch
					// below.
					if(evextra.getJSONArray("predict").length() == 0) {
						vi.findViewById(R.id.exInitialPredictionContainer).setVisibility(View.GONE);
						vi.findViewById(R.id.exCurrentPredictionContainer).setVisibility(View.GONE);
						vi.setVisibility(View.GONE);
					} else {
						// A recycled row may have been hidden while there was no prediction.
						vi.setVisibility(View.VISIBLE);
						vi.findViewById(R.id.exInitialPredictionContainer).setVisibility(View.VISIBLE);
						ViewGroup prediction = (ViewGroup) vi.findViewById(R.id.exInitialPrediction);
						// Each string is split on ";" into at most three parts, and each part
						// becomes both the text and the layout weight of the matching child. For
						// example, "50;30;20" gives labels "50%", "30%" and "20%" with weights 50,
						// 30 and 20.
						String[] pred = evextra.getJSONArray("predict").getString(0).split(";", 3);
						for(int i = 0; i < pred.length; i++) {
							View sub1 = prediction.getChildAt(i);
							((TextView) sub1).setText("1,2,3,4".contains(pred[i]) ? "" : pred[i] + "%");
							sub1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, Float.parseFloat(pred[i])));
						}
						// Only one entry means there is no current prediction to show.
						if(evextra.getJSONArray("predict").length() == 1) {
							vi.findViewById(R.id.exCurrentPredictionContainer).setVisibility(View.GONE);
						} else {
							vi.findViewById(R.id.exCurrentPredictionContainer).setVisibility(View.VISIBLE);
							prediction = (ViewGroup) vi.findViewById(R.id.exCurrentPrediction);
							pred = evextra.getJSONArray("predict").getString(1).split(";", 3);
							for(int i = 0; i < pred.length; i++) {
								View sub1 = prediction.getChildAt(i);
								((TextView) sub1).setText("1,2,3,4".contains(pred[i]) ? "" : pred[i] + "%");
								sub1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, Float.parseFloat(pred[i])));
							}
						}
					}
				} catch (Exception e) {
					if (Application.debug)
						e.printStackTrace();
					vi.setVisibility(View.GONE);
				}
				break;
			// Column 1 and column 2 events use different layouts but bind the same fields.
			case 1: // event of the first column
			case 2: // event of the second column
				Resources res = context.getResources();

				if(inflater != null)
					vi = inflater.inflate(pos == 1 ? R.layout.events1_list_item : R.layout.events2_list_item, null);
				
				String accion = item.optString("accion"),
					   result = item.optString("resultado");
				

				/******** EVENTO RESULTADO *************/
				TextView txtResultado = (TextView) vi.findViewById(R.id.eventoResultado);
				if(result.equals(""))
					txtResultado.setVisibility(View.GONE);
				else {
					txtResultado.setVisibility(View.VISIBLE);
					SpannableStringBuilder sb = new SpannableStringBuilder(result);
					final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
					// The bold side depends on the column. For "2-1", column 1 bolds "2" (0 up to
					// the dash) and column 2 bolds "1" (after the dash). A dash at index 0 or no
					// dash leaves the text plain.
					int sep = result.indexOf('-');
					if(sep > 0)
						sb.setSpan(bss, (pos == 1) ? 0 : sep + 1, (pos == 1) ? sep : result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					((SCTextView) txtResultado).setNoConvertText(sb);
				}


				/******** EVENTO MINUTO *************/
				TextView txtMinuto = (TextView) vi.findViewById(R.id.eventoMinuto);
				// For example, minute "45" shows as "45'"; an empty minute shows nothing.
				txtMinuto.setText(item.optString("minuto").equals("") ? "" : item.optString("minuto")+"'");
	
	
				/******** EVENTO JUGADOR *************/
				TextView txtJugador = (TextView) vi.findViewById(R.id.eventoJugador);
				// assist & in is always using jugador_2, everything else jugador_1
				txtJugador.setText((accion.equals("in") || accion.equals("assist")) ? item.optString("jugador_2") : item.optString("jugador_1"));
	
	
				/******** EVENTO ADJETIVO *************/
				TextView txtInfo = (TextView) vi.findViewById(R.id.eventoExtra);
				// Hidden and cleared first because a recycled view can still carry the previous
				// event's text; each branch below shows it again only when it has something to
				// add.
				txtInfo.setVisibility(View.GONE);
				boolean isPortero = false;
				int eventDorsal = -1;
				if(!accion.equals("start") && !accion.equals("finish")) {
					// Si entro al partido en sustitucion medio o amarilla.
					txtInfo.setText("");
					String extra = item.optString("extra").trim();
					if(!extra.equals("") && !extra.equals("null")) {
						if(accion.equals("subst")) {
							// Any non-empty "extra" other than "hadyellow" shows the injured text.
							txtInfo.setText(extra.equals("hadyellow") ? R.string.ev_hadyellow : R.string.ev_injured);
							txtInfo.setVisibility(View.VISIBLE);
						} else if(accion.equals("yellow") || accion.equals("red") || accion.equals("secondyellow")) {
							txtInfo.setText(extra);
							txtInfo.setVisibility(View.VISIBLE);
						}
					}
					// Show any extra data
					extra = item.optString("extra_2").trim();
					if(!extra.equals("") && !extra.equals("null")) {
						// When text is already set, the "extra_2" value is joined to it with " -
						// ".
						Boolean hasExtra = !txtInfo.getText().toString().equals("");
						// Fields are split on "|". For subst and in, indexes 0 and 1 are the
						// outgoing and incoming player's position text, and 2 and 3 are their
						// shirt numbers. For example, "DF|GK|4|1" gives the "in" row the text
						// "GK", shirt 1 and the goalkeeper bars. Goals read index 0 and assists
						// read index 1 as season totals. A value without "|" is one field.
						String[] extra_2 = (extra.contains("|")) ? extra.split("\\|") : new String[] {extra};
						if(accion.equals("subst")) {
							if(!extra_2[0].equals("")) {
								txtInfo.setText((hasExtra ? txtInfo.getText() + " - " : "") + extra_2[0]);
								txtInfo.setVisibility(View.VISIBLE);
							}
							// The shirt number is set only when there are at least four fields;
							// otherwise it stays -1 and the shirt view is hidden.
							eventDorsal = (extra_2.length >= 4) ? Integer.valueOf(extra_2[2]) : -1;
							isPortero = extra_2[0].equals("GK");
						} else if(accion.equals("in")) {
							if(extra_2.length > 1 && !extra_2[1].equals("")) {
								txtInfo.setText((hasExtra ? txtInfo.getText() + " - " : "") + extra_2[1]);
								txtInfo.setVisibility(View.VISIBLE);
							}
							eventDorsal = (extra_2.length >= 4) ? Integer.valueOf(extra_2[3]) : -1;
							isPortero = extra_2.length > 1 && extra_2[1].equals("GK");
						} else if((accion.equals("goal") || accion.equals("penalty-goal")) && !extra_2[0].equals("0") && !extra_2[0].equals("?")) {
							txtInfo.setText(res.getString(extra_2[0].equals("1") ? R.string.ev_goalinseason : R.string.ev_goalsinseason).replace("#", extra_2[0]));
							txtInfo.setVisibility(View.VISIBLE);
						} else if(accion.equals("assist") && extra_2.length > 1) {
							if(!extra_2[1].equals("0") && !extra_2[1].equals("?")) {
								txtInfo.setText(res.getString(extra_2[1].equals("1") ? R.string.ev_assistinseason : R.string.ev_assistsinseason).replace("#", extra_2[1]));
								txtInfo.setVisibility(View.VISIBLE);
							}
						}
					} else if(accion.equals("owngoal")) {
						txtInfo.setVisibility(View.VISIBLE);
						txtInfo.setText(R.string.notify_player_owngoal);
					}
				}


				/******** EVENTO DORSAL *************/
				TextView txtDorsal = (TextView) vi.findViewById(R.id.eventoCamiseta);
				// Only subst and in rows can set a shirt number; the incoming player's number is
				// bold.
				txtDorsal.setVisibility(eventDorsal < 0 ? View.GONE : View.VISIBLE);
				if(eventDorsal >= 0) {
					txtDorsal.setText(eventDorsal+"");
					((SCTextView) txtDorsal).setTypefaceStyle(accion.equals("in") ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
				}


				/******** EVENTO TIPO *************/
				ImageView txtEvent = (ImageView) vi.findViewById(R.id.eventoAccion);
				if(accion.equals("start"))
					txtEvent.setImageResource(R.drawable.ic_ev_referee);
				else if(accion.equals("finish"))
					txtEvent.setImageResource(R.drawable.ic_ev_referee);
				else if(accion.equals("goal"))
					txtEvent.setImageResource(R.drawable.ic_ev_goal);
				else if(accion.equals("subst"))
					txtEvent.setImageResource(item.optString("extra").equals("injured") ? R.drawable.ic_ev_injured : R.drawable.ic_ev_out);
				else if(accion.equals("in"))
					txtEvent.setImageResource(R.drawable.ic_ev_in);
				else if(accion.equals("assist"))
					txtEvent.setImageResource(R.drawable.ic_ev_shot);
				else if(accion.equals("yellow"))
					txtEvent.setImageResource(R.drawable.box_ev_yellow);
				else if(accion.equals("secondyellow"))
					txtEvent.setImageResource(R.drawable.box_ev_yellow_red);
				else if(accion.equals("red"))
					txtEvent.setImageResource(R.drawable.box_ev_red);
				else if(accion.equals("owngoal"))
					txtEvent.setImageResource(R.drawable.ic_ev_owngoal);
				else if(accion.equals("penalty-goal"))
					txtEvent.setImageResource(R.drawable.ic_ev_penalty);
				else if(accion.equals("penalty-missed"))
					txtEvent.setImageResource(R.drawable.ic_ev_penaltymissed);
				else if(accion.equals("penaltyshootout-scored")) {
					// Shoot-out kicks show "Pen" in place of the minute.
					txtEvent.setImageResource(R.drawable.ic_ev_penalty);
					txtMinuto.setText("Pen");
				} else if(accion.equals("penaltyshootout-missed")) {
					txtEvent.setImageResource(R.drawable.ic_ev_penaltymissed);
					txtMinuto.setText("Pen");
				} else if(accion.equals("penaltyshootout-saved")) {
					txtEvent.setImageResource(R.drawable.ic_ev_penaltysaved);
					txtMinuto.setText("Pen");
				}
	
	
				/******** EVENTO BARRAS *************/
				// Las barras solo aplican para subst y in
				View barras = vi.findViewById(R.id.eventoSumarioJugador);
				try {
					// Each "psu" entry is "letter|weight". Bars for listed letters are shown with
					// that weight at 8dp high, and any of G, A, P, D not listed are hidden.
					JSONArray psu = getPlayerSummary(accion, position);
					if(psu == null || psu.length() == 0)
						barras.setVisibility(View.GONE);
					else {
						barras.setVisibility(View.VISIBLE);
						String shownLetters = "";
						int height = SoccerUtils.pixelsFromDp(res,8);
						for(int p = 0; p < psu.length(); p++) {
							String[] letterWeight = psu.getString(p).split("\\|");
							// Bar views are looked up by name in the "com.zennoria.pro.soccer"
							// package: "eventoSjBarra" plus the letter from each "letter|weight"
							// entry.
							View bar = barras.findViewById(res.getIdentifier("eventoSjBarra"+letterWeight[0], "id", "com.zennoria.pro.soccer"));
							bar.setVisibility(View.VISIBLE);
							bar.setLayoutParams(new LinearLayout.LayoutParams(0, height, Integer.valueOf(letterWeight[1])));
							shownLetters += letterWeight[0];
						}
						String[] letras = {"G","A","P","D"};
						if(shownLetters.length() < 4)
							for(int p = 0; p < letras.length; p++)
								if(!shownLetters.contains(letras[p]))
									barras.findViewById(res.getIdentifier("eventoSjBarra"+letras[p], "id", "com.zennoria.pro.soccer")).setVisibility(View.GONE);
						// The goalkeeper group and the "A" group swap visibility only when the
						// goalkeeper view's current visibility disagrees with isPortero.
						View barsiGk = barras.findViewById(R.id.eventoSjG);
						if(isPortero != (barsiGk.getVisibility() == View.VISIBLE)) {
							barsiGk.setVisibility(isPortero ? View.VISIBLE : View.GONE);
							barras.findViewById(R.id.eventoSjA).setVisibility(isPortero ? View.GONE : View.VISIBLE);
						}
					}
				} catch (Exception e) { }
	
	
				/******** EVENTO VIDEO *************/
				String vurl = item.optString("vurl");
				View vevtxt = vi.findViewById(R.id.eventoVideo);
				// A non-empty "vurl" is kept on the video view's tag.
				if(!vurl.equals("")) {								
					vevtxt.setVisibility(View.VISIBLE);
					vevtxt.setTag(vurl);
				} else
					vevtxt.setVisibility(View.GONE);

	
				/******** EVENTO FIN *************/
				vi.findViewById(R.id.imSeparador).setVisibility((position == getCount() - 3) ? View.GONE : View.VISIBLE);
	
				/******** EVENTO TOP *************/
				vi.findViewById(R.id.imSeparadorTop).setVisibility((position == 1) ? View.VISIBLE : View.GONE);
				break;
			default: // unknown row type: no view
				vi = null;
		}

		// The tag records the row type so the next getView can tell whether this view is reusable.
		if(vi != null)
			vi.setTag(pos+"");
		return vi;
	}

	/**
	 * Returns the player summary bars for substitution events ("subst" and "in").
	 * @param accion 
	 * @param position
	 */
	private JSONArray getPlayerSummary(String accion, int position) {
		// A "subst" row reads its own "psu" entry 0. An "in" row reads entry 1 from the next item,
		// which is the "subst" item that addAll placed right after it. A missing key or any other
		// failure gives null, and the bars are hidden.
		try {
			if(accion.equals("subst"))
				return getItem(position).getJSONArray("psu").getJSONArray(0);
			else if(accion.equals("in"))
				return getItem(position + 1).getJSONArray("psu").getJSONArray(1);
		} catch (Exception e) { }
		return null;
	}
}
