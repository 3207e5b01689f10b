/*
 * Renders a match preview JSON object as a single list row. The adapter reports one item, and
 * getView inflates one large layout and fills every section from keys of the preview and from the
 * hosting MatchInfo activity's match object. Those sections are direct meetings; last, home/away
 * and next matches; comparative stats; head-to-head stats; sidelined players; betting bar and
 * odds; prediction bar; standings; teams; and match info. The built view is tagged with the match
 * status plus the preview text's hash and kept in cachedView, so later getView calls return it
 * untouched until either changes. The standings table and the head-to-head stats rows can be
 * redrawn in place on that view through setTeamsPositions and setH2HStats, driven by the
 * positionsEx and h2hStatOption fields that click listeners change. Row clicks pass team, match or
 * player ids to the hosting SoccerFragmentActivity.
 */
package com.zennoria.soccer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.SCTextView;
import com.zennoria.WDLView;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context of the list container is cast to MatchInfo in getView and setTeamsPositions, and a
 * clicked view's context is cast to SoccerFragmentActivity in the click handlers.
 */
public class MatchesPreviewAdapter extends BaseAdapter {

	/**
	 * Read by every render path: notifyDataSetChanged, getView and both section builders
	 * dereference it, so it must be non-null whenever they run.
	 */
	private JSONObject preview;
	/**
	 * Hash of the preview text at the last notification passed to the base class; 0 acts as "none
	 * yet", so the next notifyDataSetChanged always gets through.
	 */
	private int lastHash = 0;
	/**
	 * Last view returned by getView, offered again when the list passes no convertView and patched
	 * in place by switchPositionsEx.
	 */
	private View cachedView = null;
	/**
	 * Picks the "positionsEx" array instead of "positions" in setTeamsPositions, and there also
	 * shows WDL strips and highlights the two teams of this match.
	 */
	private Boolean positionsEx = false;
	/**
	 * Key into each label's object under direct_comparative.v; OnClickH2HStatOption sets it to
	 * "0M", "1M", "2M", "4M", "6M" or another index plus "M".
	 */
	private String h2hStatOption = "0M";
	
	public MatchesPreviewAdapter(JSONObject preview) {
		this.preview = preview;
	}

	public void setPreview(JSONObject preview) {
		this.preview = preview;
		// Goes through the hash filter below, so an unchanged preview text does not reach the
		// list.
		notifyDataSetChanged();
	}
	
	/**
	 * Flips between the compact and extended standings tables.
	 */
	public void switchPositionsEx() {
		positionsEx = !positionsEx;
		// With a view already built, only its standings block is redrawn, so the rest of the
		// preview is not re-inflated.
		if (cachedView != null) {
			setTeamsPositions(cachedView);
		} else {
			// Reset so that it can rebuild entire list
			lastHash = 0;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The visible stats rows are redrawn by OnClickH2HStatOption, which calls setH2HStats right
	 * after this.
	 */
	public void setH2hStatOption(String option) {
		h2hStatOption = option;
		notifyDataSetChanged();
	}
	
	/**
	 * Drops the preview without notifying; notifyDataSetChanged and getView dereference preview,
	 * so a new one has to be set before either runs.
	 */
	public void clear() {
		preview = null;
	}
	
	/**
	 * Passes the notification on only when no hash is stored yet or the preview's JSON text hashes
	 * to a new value. Example: two calls with an unchanged preview forward only the first; setting
	 * lastHash to 0 forces the next one through.
	 */
	@Override
	public void notifyDataSetChanged() {
		int hash = preview.toString().hashCode();
		if (lastHash == 0 || (lastHash != hash)) {
			lastHash = hash;
			super.notifyDataSetChanged();
		}		
	}
	
	@Override
	public int getCount() {
		// One row holds the whole preview, and getView ignores the position it is given.
		return 1;
	}

	@Override
	public Object getItem(int i) {
		return preview;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	/**
	 * Maps a comparative key to a localized title; any key not listed here is shown as the raw
	 * label. Callers trim the label first, so surrounding spaces still match.
	 */
	private String getComparativeTitle(Resources res, String label) {
		int stringRes;
		if (label.equals("age"))
			stringRes = R.string.rk_Age;
		else if (label.equals("height"))
			stringRes = R.string.rk_Height;
		else if (label.equals("possession"))
			stringRes = R.string.su_possession_percentage;
		else if (label.equals("goals"))
			stringRes = R.string.su_goals;
		else if (label.equals("ontarget"))
			stringRes = R.string.su_ontarget_scoring_att;
		else if (label.equals("owntarget"))
			stringRes = R.string.owntarget;
		else if (label.equals("against"))
			stringRes = R.string.su_against;
		else if (label.equals("accuracy"))
			stringRes = R.string.accuracy;
		else if (label.equals("calamity"))
			stringRes = R.string.calamity;
		else if (label.equals("av_yellows"))
			stringRes = R.string.rk_Yellow;
		else if (label.equals("fouls"))
			stringRes = R.string.su_fk_foul_lost;
		else if (label.equals("corners"))
			stringRes = R.string.su_won_corners;
		else
			return label;

		return res.getString(stringRes);
	}

	/**
	 * Shows the quote with two decimals and makes it bold when the reference is at least 0.01 and
	 * the reference minus the quote is below 0.01. Example: with reference 2.10, quotes 2.10 or
	 * 2.50 are bold and 2.05 is not; a reference of 0 bolds nothing. The view must be an
	 * SCTextView whenever bolding happens.
	 */
	private void setOddQuoteValue(TextView tvOddQuote, Double quote, Double referenceQuote) {
		tvOddQuote.setText(SoccerUtils.format(quote, 2));
		if (referenceQuote >= 0.01 && referenceQuote - quote < 0.01)
			((SCTextView)tvOddQuote).setTypefaceStyle(Typeface.BOLD);
	}

	/**
	 * Rebuilds the standings rows inside container and sets the visibility of the teams and
	 * standings blocks around them, returning true when at least one row was added. If the array,
	 * the MatchInfo cast or the match lookup fails, it returns false before touching any view. If
	 * an entry is not an object, it returns false mid-loop, leaving earlier rows added and the
	 * surrounding visibility unchanged.
	 */
	private boolean setTeamsPositions(View container) {
                JSONArray positions;
                int status;
                MatchInfo activity;
		try {
			positions = preview.getJSONArray(positionsEx ? "positionsEx" : "positions");
					
			activity = (MatchInfo)container.getContext();
			// optInt yields 0 when estado is absent, so a missing status behaves like any status
			// other than 4.
			status = activity.getMatch().optInt("estado");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
					
		LayoutInflater vi = activity.getLayoutInflater();
		OnClickTeam onClickTeam = new OnClickTeam();

		// Stays null unless a row gets inflated, so after the loop it tells whether the table is
		// empty; the last row's position view is what remains in it.
		TextView tvPosicion = null;
		JSONObject equipo;
		LinearLayout listaPos = (LinearLayout)container.findViewById(R.id.h2hListaPosiciones);
		// Cleared first because this runs again on the same view each time positionsEx toggles.
		listaPos.removeAllViews();
				
		View item;
		int i, n = positions.length();
		for (i = 0; i < n; i++) {
			try {
				equipo = positions.getJSONObject(i);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
				
			item = vi.inflate(R.layout.teams_list_item, null);
			((TextView)item.findViewById(R.id.equipoNombre)).setText(equipo.optString("nombre"));
			tvPosicion = (TextView)item.findViewById(R.id.equipoPosicion);
			tvPosicion.setText(equipo.optString("posicion"));
			// A non-negative ib selects that side and value for the colour box; otherwise the im
			// value is used with the other side.
			boolean izda = equipo.optInt("ib")>=0;
			tvPosicion.setBackgroundColor(SoccerUtils.classificationBox(izda, 
					equipo.optInt(izda?"ib":"im")));
			SoccerUtils.setImageViewTeamPicture((ImageView)item.findViewById(R.id.equipoEscudo), null, equipo.optInt("id"), 1);
			((TextView)item.findViewById(R.id.equipoPuntos)).setText(equipo.optString("puntos"));
			((TextView)item.findViewById(R.id.equipoPartidos)).setText(equipo.optString("partidos"));
			((TextView)item.findViewById(R.id.equipoGanados)).setText(equipo.optString("win"));
			((TextView)item.findViewById(R.id.equipoEmpatados)).setText(equipo.optString("draw"));
			((TextView)item.findViewById(R.id.equipoPerdidos)).setText(equipo.optString("lost"));
			((TextView)item.findViewById(R.id.equipoGFavor)).setText(equipo.optString("gfavor"));
			((TextView)item.findViewById(R.id.equipoGContra)).setText(equipo.optString("gcontra"));
			// Separator under every row except the last.
			item.findViewById(R.id.imSeparador).setVisibility(i<n-1 ? View.VISIBLE : View.GONE);
			item.findViewById(R.id.equipoJugando).setVisibility(
					equipo.optInt("live")==1?View.VISIBLE : View.GONE);
			
			String wdl = equipo.optString("wdl");
			// The results strip appears only when wdl is non-empty and either status is 4 or the
			// extended table is shown.
			if (!wdl.equals("") && (status==4 || positionsEx)) {
				item.findViewById(R.id.equipoWdlContainer).setVisibility(View.VISIBLE);
				((WDLView)item.findViewById(R.id.equipoWdl)).setWDL(wdl);
			} else 
				item.findViewById(R.id.equipoWdlContainer).setVisibility(View.GONE);
			
			// Only the extended table sets row backgrounds: the highlight drawable for the two
			// teams of this match, the normal list drawable for every other team.
			if (positionsEx) {
				if (equipo.optInt("id")==activity.getMatch().optInt("id_equipo_1") || equipo.optInt("id")==activity.getMatch().optInt("id_equipo_2")) {
					item.setBackgroundResource(SoccerUtils.getThemeResource(activity, R.attr.listItemHLDrawable));
				} else {
					item.setBackgroundResource(SoccerUtils.getThemeResource(activity, R.attr.listItemDrawable)); 						
				}	

			}
			
			// Team id stored as a string for OnClickTeam, which opens that team.
			item.setTag(R.integer.tagChecked, equipo.optString("id"));
			item.setOnClickListener(onClickTeam);
				
			listaPos.addView(item);
				
		}
		// We only hide team names for finalised matches if we do have positions table
		container.findViewById(R.id.h2hEquipos)
			.setVisibility(status==4 && tvPosicion != null ? View.GONE : View.VISIBLE);
		
		// The standings block is hidden when no row was added.
		container.findViewById(R.id.h2hPosiciones).setVisibility(tvPosicion == null ? View.GONE : View.VISIBLE);
		if (tvPosicion != null) {
			// The toggle's label reads view_less in extended mode and view_more otherwise; its
			// click flips positionsEx through switchPositionsEx.
			View vmore = container.findViewById(R.id.h2hPosicionesViewMore);
			vmore.setOnClickListener(new OnClickPositionsViewMore());
			((TextView)vmore.findViewById(R.id.h2hPosicionesViewMoreText))
				.setText( (positionsEx) ? R.string.view_less : R.string.view_more);
		}
		
		return tvPosicion != null;
	}
	
	/**
	 * Fills the head-to-head rows from comparative.k, which gives the label order, and
	 * direct_comparative.v, which holds per label an object of two-value arrays keyed by stat
	 * option. Labels absent from v are skipped. A JSONException, such as a label whose object
	 * lacks the current option key, stops at that row and keeps the rows already added. getView
	 * calls it on the new view, and OnClickH2HStatOption calls it on the ListView; findViewById
	 * searches descendants either way.
	 */
	private void setH2HStats(View container) {
            JSONArray comparative;
            JSONObject direct;
            Resources res = container.getContext().getResources();
            LayoutInflater vi = ((Activity)container.getContext()).getLayoutInflater();
            LinearLayout listaH2H = (LinearLayout)container.findViewById(R.id.h2hListaH2H);
            // Cleared so that a call after an option change replaces the rows instead of appending
            // to them.
            listaH2H.removeAllViews();
            
            try {
                comparative = preview.getJSONObject("comparative").getJSONArray("k");
                direct = preview.getJSONObject("direct_comparative").getJSONObject("v");
                for (int i=0; i<comparative.length(); i++) {
                    String label = comparative.optString(i).trim();
                    if (!direct.has(label))
                        continue;

                    View item = vi.inflate(R.layout.h2h_comparativa, null);
                    ((TextView) item.findViewById(R.id.h2hCompDato)).setText(getComparativeTitle(res, label));

                    JSONArray teams = direct.getJSONObject(label).getJSONArray(h2hStatOption);
                    
                    // optDouble gives NaN for missing or non-numeric entries; NaN compares false
                    // both ways, so such a row gets no highlight.
                    Double v1 = teams.optDouble(0), v2 = teams.optDouble(1);
                    // Possession is forced to add up to 100 from the first team's rounded value:
                    // v1 57.6 rounds to 58, so v2 becomes 42.
                    if (label.equals("possession"))
                        v2 = (double)(100 - Math.round(v1));
                    // Percentage labels are rounded and shown with %; the rest show the raw text
                    // with a comma as decimal separator.
                    if (label.equals("possession") 
                            || label.equals("accuracy") || label.equals("calamity")) {
                        v1 = (double)Math.round(v1);
                        v2 = (double)Math.round(v2);
                        ((TextView) item.findViewById(R.id.h2hCompValor1)).setText(Math.round(v1)+"%");
                        ((TextView) item.findViewById(R.id.h2hCompValor2)).setText(Math.round(v2)+"%");                        
                    } else {
                        ((TextView) item.findViewById(R.id.h2hCompValor1)).setText(teams.optString(0).replace('.',','));
                        ((TextView) item.findViewById(R.id.h2hCompValor2)).setText(teams.optString(1).replace('.',','));
                    }
                    // Inverse criterion for some fields
                    boolean inverse = label.equals("against") || label.equals("calamity") || label.equals("owntarget") 
                        || label.equals("av_yellows") || label.equals("fouls");
                    // The larger value gets its own side's box, while inverse labels (lower is
                    // better) mark the other side with that side's box. Example: fouls 12 against
                    // 9 marks the second value with boxProbabilidad2, and equal values mark
                    // nothing. Unlike the comparative section, age and height are compared here
                    // too.
                    if (v1>v2)
                        item.findViewById(inverse ? R.id.h2hCompValor2 : R.id. h2hCompValor1)
                                    .setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(),  
                                        inverse?R.attr.boxProbabilidad2:R.attr.boxProbabilidad1));					
                    else if (v2>v1)
                        item.findViewById(inverse ? R.id.h2hCompValor1 : R.id.h2hCompValor2)
                                    .setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(),  
                                        inverse?R.attr.boxProbabilidad1:R.attr.boxProbabilidad2));					
                    listaH2H.addView(item);
                }
               
            } catch (JSONException e) {
                    e.printStackTrace();
            }
    }
	
	/**
	 * Returns the existing view when its tag matches the current status and preview hash, and
	 * otherwise builds a full new one. A JSONException abandons the remaining sections but still
	 * returns the new, partly filled view. If the exception comes before inflation, for example
	 * with no estado, the old v or cachedView is returned, which may be null.
	 */
	@Override
	public View getView(int i, View v, ViewGroup container) {

		// The list's convertView wins; otherwise the last built view is the reuse candidate.
		View hintContainer = (v!=null) ? v : cachedView;
	
		try {
			
			int status;
			MatchInfo activity = (MatchInfo)container.getContext();
			JSONObject m = activity.getMatch();
			status = m.getInt("estado");

			// The match status is part of the hash as well
			int hash = status + preview.toString().hashCode();
			String tag = hash + "";
			// Reuse happens only when a candidate exists and its tagChecked tag equals this hash
			// as text; a missing tag reads as "null" and never matches.
			if (!(hintContainer == null || !tag.equals("" + hintContainer.getTag(R.integer.tagChecked))))
				return hintContainer;

			LayoutInflater vi = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SoccerDateUtil sdu = new SoccerDateUtil(container.getContext());
			Resources res = container.getContext().getResources();
		
			View v_ = vi.inflate(R.layout.match_preview_list_item, null);
			hintContainer = v_;
			// Tagged before filling, so the next getView can tell that this view is current.
			v_.setTag(R.integer.tagChecked, tag);
					
			LinearLayout mHeader = (LinearLayout)v_.findViewById(R.id.h2hMatchHeader);
			// if the match is finished and the header is still not set, set the header
			if (mHeader.getChildCount() == 0 && status==4){
				final View mHV = vi.inflate(R.layout.match_header, null);
				activity.setMatchHeader(mHV);
				mHeader.removeAllViews();
				mHeader.addView(mHV);
			}
			
			View item = null;
                        JSONArray partidosDirectos, partidos;
			LinearLayout listaPartidos;
			
			// One listener of each kind serves every row of this build; each reads its id from the
			// clicked row's tag.
			OnClickMatch onClickMatch = new OnClickMatch();
			OnClickTeam onClickTeam = new OnClickTeam();
                        OnClickPlayer onClickPlayer = new OnClickPlayer();
			OnClickH2HStatOption onClickH2HStatOption = new OnClickH2HStatOption();
                        
			// Direct matches
			if (preview.has("direct_matches")) {
				partidosDirectos = preview.getJSONArray("direct_matches");
				listaPartidos = (LinearLayout)v_.findViewById(R.id.h2hPartidoDirecto);
				listaPartidos.removeAllViews();
				// Tournament of the previous row. A header with flag and name appears only when it
				// changes, so consecutive meetings in one tournament share a single header.
				String torneo = "";
				int idEquipo1 = m.getInt("id_equipo_1");
				for (i = 0; i < partidosDirectos.length(); i++) {
					JSONObject partido = partidosDirectos.getJSONObject(i);
					
					int idGanador = partido.getInt("wi");
					int homeTeam = partido.getInt("t1");
					int awayTeam = partido.getInt("t2");
					
					item = vi.inflate(R.layout.h2h_directo, null);
					String nuevoTorneo = partido.getString("to");
					if (!nuevoTorneo.equals(torneo)) {
						torneo = nuevoTorneo;
						item.findViewById(R.id.h2hCabeceraTorneo).setVisibility(View.VISIBLE);
						((ImageView)item.findViewById(R.id.h2hBandera))
							.setImageResource(SoccerUtils.flagId(container.getContext(), 
									partido.getString("ic")));
						((TextView)item.findViewById(R.id.h2hTorneo)).setText(torneo);
						// No top separator above the first header.
						item.findViewById(R.id.h2hSeparadorTop).setVisibility(i==0?View.GONE:View.VISIBLE);
					}
					TextView textView = (TextView)item.findViewById(R.id.h2hEquipo1);
					// Names come from this match: equipo_1 when the row's team id equals
					// id_equipo_1, and equipo_2 for any other id.
					textView.setText(m.getString("equipo_" + ((homeTeam==idEquipo1)?"1":"2")));
					// The winning side's name is shown bold.
					if (idGanador==homeTeam)
						((SCTextView)textView).setTypefaceStyle(Typeface.BOLD);
					textView = (TextView)item.findViewById(R.id.h2hEquipo2);
					textView.setText(m.getString("equipo_" + ((awayTeam==idEquipo1)?"1":"2")));
					if (idGanador==awayTeam)
						((SCTextView)textView).setTypefaceStyle(Typeface.BOLD);
						
					// Shows characters 0 to 5 with '-' turned into '.', followed by characters 8
					// and 9; a localized string starting "05-03-2021" becomes "05.03.21".
					String fechaCompleta = sdu.dateLocal(partido.getString("d"), partido.getString("t"));
					((TextView)item.findViewById(R.id.h2hFecha)).setText(fechaCompleta.substring(0, 6).replace('-', '.') + 
							fechaCompleta.substring(8, 10));
					SoccerUtils.setImageViewTeamPicture((ImageView)item.findViewById(R.id.partidoEscudo1), 
							(ImageView)item.findViewById(R.id.partidoDefEscudo1), homeTeam, 1, false);
					SoccerUtils.setImageViewTeamPicture((ImageView)item.findViewById(R.id.partidoEscudo2), 
							(ImageView)item.findViewById(R.id.partidoDefEscudo2), awayTeam, 1, false);
					((TextView)item.findViewById(R.id.h2hResultado)).setText(partido.getString("re"));
					// Result colour relative to this match: a win for id_equipo_1 gets
					// boxProbabilidad1, wi 0 gets boxProbabilidadX, and any other winner id gets
					// boxProbabilidad2.
					item.findViewById(R.id.h2hResultado)
						.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(),
								(idGanador==idEquipo1)?R.attr.boxProbabilidad1:
								((idGanador==0)?R.attr.boxProbabilidadX:R.attr.boxProbabilidad2)));
					if (i==partidosDirectos.length()-1)
						item.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
					item.setClickable(true);
					// Match id read by OnClickMatch to open that match.
					item.setTag(R.integer.tagMatchId, partido.getString("id"));
					item.setOnClickListener(onClickMatch);
					listaPartidos.addView(item);
				}	
				// item stays null only when direct_matches was empty; then the list is hidden and
				// a not-available view is added.
				listaPartidos.setVisibility((item!=null)?View.VISIBLE:View.GONE);
				if (item==null)
					((ViewGroup)v_.findViewById(R.id.h2hPartidosDirectos)).addView(vi.inflate(R.layout.soccer_not_available, null));
			} else 
				v_.findViewById(R.id.h2hPartidosDirectos).setVisibility(View.GONE);
			
			// Last matches
			item = null;
			// Two arrays: index 0 fills the first team's list and index 1 the second. item was
			// reset above, so a null after both loops means both arrays were empty.
			for (int j=0; j<2; j++) {
				partidos = preview.getJSONArray("last_matches").getJSONArray(j);
				listaPartidos = (LinearLayout)v_.findViewById((j==0) ? R.id.h2hPartidos1 : R.id.h2hPartidos2);
				listaPartidos.removeAllViews();
				for (i = 0; i < partidos.length(); i++) {
					item = vi.inflate(R.layout.h2h_partido, null);
					JSONObject partido = partidos.getJSONObject(i);
					((ImageView)item.findViewById(R.id.h2hHomeAway))
						.setImageResource((partido.getString("lugar").equals("home"))?
								SoccerUtils.getThemeResource(container.getContext(), R.attr.home):
								SoccerUtils.getThemeResource(container.getContext(), R.attr.away));
					((TextView)item.findViewById(R.id.h2hEquipo)).setText(partido.getString("nombre"));
					
					// Date cut to characters 0 to 4 with '-' as '.'; "05-03-2021" gives "05.03".
					String fechaCompleta = sdu.dateLocal(partido.getString("fecha"), partido.getString("hora"));
					((TextView)item.findViewById(R.id.h2hFecha)).setText(fechaCompleta.substring(0, 5).replace('-', '.'));
					((TextView)item.findViewById(R.id.h2hResultado)).setText(partido.getString("resultado"));
					// res "W" selects boxWin, "L" boxLose, and anything else boxDraw.
					item.findViewById(R.id.h2hResultado)
						.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(),
								(partido.getString("res").equals("W"))?
										R.attr.boxWin:(partido.getString("res").equals("L")?
												R.attr.boxLose:R.attr.boxDraw)));
					if (i==partidos.length()-1)
						item.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
                                                
					item.setClickable(true);
					item.setTag(R.integer.tagMatchId, partido.getString("id"));
					item.setOnClickListener(onClickMatch);
					listaPartidos.addView(item);
				}				
			}
			if (item==null)
				v_.findViewById(R.id.h2hPartidosUltimos).setVisibility(View.GONE);
			if (item==null)
				((ViewGroup)v_.findViewById(R.id.h2hUltimosPartidos)).addView(vi.inflate(R.layout.soccer_not_available, null));
			
			// Home-away matches
			item = null;
			// Same row building as the last matches, from hoaw_matches into the home and away
			// lists.
			for (int j=0; j<2; j++) {
				partidos = preview.getJSONArray("hoaw_matches").getJSONArray(j);
				listaPartidos = (LinearLayout)v_.findViewById((j==0) ? R.id.h2hPartidosLoc : R.id.h2hPartidosVis);
				listaPartidos.removeAllViews();
				for (i = 0; i < partidos.length(); i++) {
					item = vi.inflate(R.layout.h2h_partido, null);
					JSONObject partido = partidos.getJSONObject(i);
					((ImageView)item.findViewById(R.id.h2hHomeAway))
						.setImageResource((partido.getString("lugar").equals("home"))?
								SoccerUtils.getThemeResource(container.getContext(), R.attr.home):
								SoccerUtils.getThemeResource(container.getContext(), R.attr.away));
					((TextView)item.findViewById(R.id.h2hEquipo)).setText(partido.getString("nombre"));
					
					String fechaCompleta = sdu.dateLocal(partido.getString("fecha"), partido.getString("hora"));
					((TextView)item.findViewById(R.id.h2hFecha)).setText(fechaCompleta.substring(0, 5).replace('-', '.'));
					((TextView)item.findViewById(R.id.h2hResultado)).setText(partido.getString("resultado"));
					item.findViewById(R.id.h2hResultado)
						.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(),
								(partido.getString("res").equals("W"))?
										R.attr.boxWin:(partido.getString("res").equals("L")?
												R.attr.boxLose:R.attr.boxDraw)));
					if (i==partidos.length()-1)
						item.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
					item.setClickable(true);
					item.setTag(R.integer.tagMatchId, partido.getString("id"));
					item.setOnClickListener(onClickMatch);
					listaPartidos.addView(item);
				}				
			}
			if (item==null)
				v_.findViewById(R.id.h2hPartidosLocVis).setVisibility(View.GONE);
			if (item==null)
				((ViewGroup)v_.findViewById(R.id.h2hLocVisPartidos)).addView(vi.inflate(R.layout.soccer_not_available, null));
			
			// Next matches
			item = null;
                        // Same again for next_matches, except that a result containing "NS" is
                        // replaced by the NS string resource.
                        for (int j=0; j<2; j++) {
				partidos = preview.getJSONArray("next_matches").getJSONArray(j);
				listaPartidos = (LinearLayout)v_.findViewById((j==0) ? R.id.h2hPartidosSiguientes1 : R.id.h2hPartidosSiguientes2);
				listaPartidos.removeAllViews();
				for (i = 0; i < partidos.length(); i++) {
					item = vi.inflate(R.layout.h2h_partido, null);
					JSONObject partido = partidos.getJSONObject(i);
					((ImageView)item.findViewById(R.id.h2hHomeAway))
						.setImageResource((partido.getString("lugar").equals("home"))?
								SoccerUtils.getThemeResource(container.getContext(), R.attr.home):
								SoccerUtils.getThemeResource(container.getContext(), R.attr.away));
					((TextView)item.findViewById(R.id.h2hEquipo)).setText(partido.getString("nombre"));
					
					String fechaCompleta = sdu.dateLocal(partido.getString("fecha"), partido.getString("hora"));
					((TextView)item.findViewById(R.id.h2hFecha)).setText(fechaCompleta.substring(0, 5).replace('-', '.'));
					
					if (partido.getString("resultado").contains("NS"))
						((TextView)item.findViewById(R.id.h2hResultado)).setText(R.string.NS);
					else
						((TextView)item.findViewById(R.id.h2hResultado)).setText(partido.getString("resultado"));
					
					item.findViewById(R.id.h2hResultado)
						.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(),
								(partido.getString("res").equals("W"))?
										R.attr.boxWin:(partido.getString("res").equals("L")?
												R.attr.boxLose:R.attr.boxDraw)));
					if (i==partidos.length()-1)
						item.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
					item.setClickable(true);
					item.setTag(R.integer.tagMatchId, partido.getString("id"));
					item.setOnClickListener(onClickMatch);
					listaPartidos.addView(item);
				}				
			}
			if (item==null)
				v_.findViewById(R.id.h2hPartidosSiguientes).setVisibility(View.GONE);
			if (item==null)
				((ViewGroup)v_.findViewById(R.id.h2hSiguientesPartidos)).addView(vi.inflate(R.layout.soccer_not_available, null));
			
			// Comparative
                        View compView = null;
			LinearLayout listaComparativa = null;
                        JSONArray keys=null;
                        JSONArray values=null;
                        
			// k holds the labels and v, at the same index, a pair of values for the two teams.
			if (preview.has("comparative")) {
				listaComparativa = (LinearLayout)v_.findViewById(R.id.h2hListaComparativa);
				listaComparativa.removeAllViews();
				keys = preview.getJSONObject("comparative").getJSONArray("k");
				values = preview.getJSONObject("comparative").getJSONArray("v");

				for (i = 0; i < keys.length(); i++) {
					compView = vi.inflate(R.layout.h2h_comparativa, null);
					String label = keys.getString(i).trim();
					((TextView)compView.findViewById(R.id.h2hCompDato)).setText(getComparativeTitle(res, label));
					// getInt truncates a decimal value, so 57.6 shows as 57%.
					if (label.equals("possession") 
							|| label.equals("accuracy") || label.equals("calamity")) {
						((TextView)compView.findViewById(R.id.h2hCompValor1)).setText(values.getJSONArray(i).getInt(0)+"%");
						((TextView)compView.findViewById(R.id.h2hCompValor2)).setText(values.getJSONArray(i).getInt(1)+"%");
					} else {
						((TextView)compView.findViewById(R.id.h2hCompValor1)).setText(values.getJSONArray(i).getString(0).replace('.',','));
						((TextView)compView.findViewById(R.id.h2hCompValor2)).setText(values.getJSONArray(i).getString(1).replace('.',','));
					}
					// Age and height are shown but never highlighted; the other labels use the
					// same larger-is-better rule as setH2HStats, reversed for the inverse labels.
					if (!(label.equals("age") || label.equals("height"))) {
						Double v1 = values.getJSONArray(i).getDouble(0), v2 = values.getJSONArray(i).getDouble(1);
						boolean inverse = label.equals("against") || label.equals("calamity") || label.equals("owntarget") 
								|| label.equals("av_yellows") || label.equals("fouls");
						if (v1>v2)
							compView.findViewById(inverse ? R.id.h2hCompValor2 : R.id. h2hCompValor1)
								.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(), 
										inverse?R.attr.boxProbabilidad2:R.attr.boxProbabilidad1));					
						else if (v2>v1)
							compView.findViewById(inverse ? R.id.h2hCompValor1 : R.id.h2hCompValor2)
						    	.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(), 
						    			inverse?R.attr.boxProbabilidad1:R.attr.boxProbabilidad2));
					}
					listaComparativa.addView(compView);
				}
			}
			// compView is null when there was no comparative key or its k array was empty.
			if (compView==null) {
				v_.findViewById(R.id.h2hListaComparativa).setVisibility(View.GONE);
				((ViewGroup)v_.findViewById(R.id.h2hComparativa)).addView(vi.inflate(R.layout.soccer_not_available, null));
			}
			
			int matches, stat_groups;
			// Head-to-head stats need both the comparative labels and direct_comparative. In the
			// latter, k is the number of matches and c the number of stat groups; both become 0
			// when absent.
			if (keys!=null && preview.has("direct_comparative")) {
				((SCTextView)v_.findViewById(R.id.h2hTeamStatsTitle)).setText(SoccerUtils.shortName(m.optString("equipo_1"))+" - "+SoccerUtils.shortName(m.optString("equipo_2")));
				v_.findViewById(R.id.h2hHead2Head).setVisibility(View.VISIBLE);
				matches = preview.getJSONObject("direct_comparative").optInt("k");
                                stat_groups = preview.getJSONObject("direct_comparative").optInt("c");
				setH2HStats(v_);
			} else {
                            matches=0;
                            stat_groups=0;
                        }
			if (matches==0) {
				v_.findViewById(R.id.h2hHead2Head).setVisibility(View.GONE);
			} else {
                            ViewGroup statsOptions = (ViewGroup)v_.findViewById(R.id.h2hListaH2HOptionsContainer);
                            // Option chips are hidden when there is a single match or at most one
                            // stat group.
                            if (matches==1 || stat_groups <= 1)
                                statsOptions.setVisibility(View.GONE);
                            else
                                statsOptions.setVisibility(View.VISIBLE);
                            // The options are inflated only once into the container; a container
                            // that already holds lyH2hStatOptions keeps its chips.
                            if (statsOptions.findViewById(R.id.lyH2hStatOptions) == null) {
                                ViewGroup statOptions = (ViewGroup)vi.inflate(R.layout.match_preview_h2h_stat_options, null);
                                // Chips from index matches onward are hidden; with matches 3,
                                // chips 0 to 2 stay visible and clickable.
                                for (int j=0; j<statOptions.getChildCount(); j++) {
                                    if (j>=matches)
                                        statOptions.getChildAt(j).setVisibility(View.GONE);
                                    else
                                        statOptions.getChildAt(j).setOnClickListener(onClickH2HStatOption);
                                }
                                TextView firstOption = (TextView)statOptions.getChildAt(0);
                                // The first chip shows the group count, so c 5 appends " (5M)".
                                firstOption.setText(firstOption.getText().toString() + " (" + stat_groups + "M)");
                                statsOptions.addView(statOptions);
                            }
			}
			
			// Sidelined
			Boolean available;
			JSONArray sidelined;
			LinearLayout llSidelined = null;
			int j=0;
			View itemSidelined = null;
			// Runs for j 0 and 1, one sidelined list per team, each with its own row layout.
			do {
				sidelined = preview.getJSONArray("sidelined").getJSONArray(j);
				llSidelined = (LinearLayout)v_.findViewById((j==0) ? R.id.h2hAusentes1 : R.id.h2hAusentes2);
				llSidelined.removeAllViews();									
				for (i = 0; i < sidelined.length(); i++) {
					itemSidelined = vi.inflate((j==0) ? R.layout.h2h_ausencia1 : R.layout.h2h_ausencia2, null);
					// t "injury" gets the injury icon below, and any other value gets the red card
					// drawable.
					JSONObject player = sidelined.getJSONObject(i);
					
					((ImageView)itemSidelined.findViewById(R.id.h2hReason))
								.setImageResource(player.getString("t").equals("injury")?
										R.drawable.ic_ev_injured : R.drawable.box_ev_red);
					((TextView)itemSidelined.findViewById(R.id.h2hJugador))
						.setText(player.getString("n"));
					if (i==sidelined.length()-1)
						itemSidelined.findViewById(R.id.h2hDivider).setVisibility(View.GONE);
                                        // Only players with a positive id become clickable rows
                                        // that open that player.
                                        if (player.optInt("i")>0) {
                                            itemSidelined.setClickable(true);
                                            itemSidelined.setBackgroundResource(SoccerUtils.getThemeResource(container.getContext(), R.attr.listItemDrawable));
                                            itemSidelined.setTag(R.integer.tagChecked, player.optInt("i"));
                                            itemSidelined.setOnClickListener(onClickPlayer);
                                        } 
					llSidelined.addView(itemSidelined);

				}				
				j++;
			} while (j<2);
			// The section is hidden when both lists were empty.
			if (itemSidelined==null)
				v_.findViewById(R.id.h2hAusentes).setVisibility(View.GONE);
			
			//Betting
			int betting;
			available = true;
			// Three percentages: index 0 weights the h2hProbabilidad2 view, index 1 the X view and
			// index 2 the h2hProbabilidad1 view.
			JSONArray bettingJson = preview.getJSONArray("betting");
			betting = bettingJson.getInt(0);
			// When indexes 0 and 2 are both 0, the bar is replaced by not-available, and available
			// is cleared so the odds below are hidden too.
			if (betting==0 && bettingJson.getInt(2)==0) {
				v_.findViewById(R.id.h2hBarraProbabilidades).setVisibility(View.GONE);
				((ViewGroup)v_.findViewById(R.id.h2hProbabilidad))
						.addView(vi.inflate(R.layout.soccer_not_available, null));
				available = false;
			} else {
			TextView tv1 = (TextView)v_.findViewById(R.id.h2hProbabilidad2);
			// Weights equal the percentages, so 50/20/30 splits the bar 5:2:3. A label appears
			// only above 4, so a 3% segment stays blank.
			tv1.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
                                LayoutParams.MATCH_PARENT, 
                                bettingJson.getInt(0)));
			tv1.setText(bettingJson.getInt(0) > 4 ? bettingJson.getInt(0)+"%" : "");
			TextView tv2 = (TextView)v_.findViewById(R.id.h2hProbabilidadX);
			tv2.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.MATCH_PARENT, 
				bettingJson.getInt(1)));
			tv2.setText(bettingJson.getInt(1) > 4 ? bettingJson.getInt(1)+"%" : "");
			TextView tv3 = (TextView)v_.findViewById(R.id.h2hProbabilidad1);
			tv3.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.MATCH_PARENT, 
				bettingJson.getInt(2)));
			tv3.setText(bettingJson.getInt(2) > 4 ? bettingJson.getInt(2)+"%" : "");
			}
			
			LinearLayout betQuotes = (LinearLayout)v_.findViewById(R.id.h2hApuestasCuotas);
			betQuotes.setVisibility(available ? View.VISIBLE : View.GONE);
			betQuotes.removeAllViews();
			// Reference quotes are read from the first odds row's m1, mX and m2 and used for every
			// row; they default to 0, which disables bolding.
			double maxom1 = 0, maxomx = 0, maxom2 = 0;
			item = null;
			if (available) {
				for (i=0; i<preview.getJSONArray("odds").length(); i++) {
					item = vi.inflate(R.layout.betting_quotes, null);
					// The house icon is resolved by the name "bet_" plus ho in the
					// com.zennoria.pro.soccer package; getIdentifier returns 0 when no such
					// drawable exists.
					JSONObject oddQuotes = preview.getJSONArray("odds").getJSONObject(i);
					
					if (i==0) {
						maxom1 = oddQuotes.optDouble("m1", 0.0);
						maxomx = oddQuotes.optDouble("mX", 0.0);
						maxom2 = oddQuotes.optDouble("m2", 0.0);
					}
					((ImageView)item.findViewById(R.id.betHouse)).setImageResource(res.getIdentifier("bet_"+oddQuotes.optString("ho"), "drawable", "com.zennoria.pro.soccer"));
					((ImageView)item.findViewById(R.id.betUpDown1)).setImageResource(getBetUpDownDrawable(oddQuotes.optInt("u1")));
					((ImageView)item.findViewById(R.id.betUpDownX)).setImageResource(getBetUpDownDrawable(oddQuotes.optInt("uX")));
					((ImageView)item.findViewById(R.id.betUpDown2)).setImageResource(getBetUpDownDrawable(oddQuotes.optInt("u2")));
					
					setOddQuoteValue(((TextView)item.findViewById(R.id.betValue1)), oddQuotes.optDouble("v1"), maxom1);
					setOddQuoteValue(((TextView)item.findViewById(R.id.betValueX)), oddQuotes.optDouble("vX"), maxomx);
					setOddQuoteValue(((TextView)item.findViewById(R.id.betValue2)), oddQuotes.optDouble("v2"), maxom2);
									 

					betQuotes.addView(item);
				}
				// Only reached when betting data exists; the odds block is hidden if the odds
				// array is empty.
				v_.findViewById(R.id.h2hApuestas).setVisibility(item==null?View.GONE:View.VISIBLE);
			}
			
			
			View h2hStats = v_.findViewById(R.id.h2hPrediccionEstadistica);
			// The first predict entry is a string of up to three ';'-separated percentages for the
			// statistical bar.
			if (preview.getJSONArray("predict").length()==0)
				h2hStats.setVisibility(View.GONE);
			else {
				h2hStats.setVisibility(View.VISIBLE);
				ViewGroup statsBets = (ViewGroup)h2hStats.findViewById(R.id.h2hBarraProbabilidadesStat);
				String[] probs = preview.getJSONArray("predict").getString(0).split(";", 3);
				for (i=0; i<probs.length; i++) {
					// Fills children 0, 2 and 4, skipping the odd-indexed ones.
					View bet = statsBets.getChildAt(i*2);
					
					((TextView)bet).setText("1,2,3,4".contains(probs[i]) ? "" : probs[i]+"%");
					bet.setLayoutParams(new LinearLayout.LayoutParams(0, 
						LayoutParams.MATCH_PARENT, Float.parseFloat(probs[i])));
				}
			}
			
			// available now means the standings table has rows.
			available = setTeamsPositions(v_);
			
			// The teams block is filled unless status is 4 and standings were drawn. With status
			// 4, the title and crests are hidden, leaving the WDL strips.
			if (status!=4 || !available) {
				((TextView)v_.findViewById(R.id.h2hTituloEquipos))
					.setText(res.getString(R.string.title_teams).toUpperCase());
				v_.findViewById(R.id.h2hTituloEquiposContainer)
					.setVisibility(status==4?View.GONE:View.VISIBLE);
				View team1  = v_.findViewById(R.id.h2hEquipo1Container);
				if (status==4) {
					team1.findViewById(R.id.h2hEquipo1EscudoContainer).setVisibility(View.GONE);
				} else {
					team1.findViewById(R.id.h2hEquipo1EscudoContainer).setVisibility(View.VISIBLE);
					((TextView)team1.findViewById(R.id.h2hEquipo1Nombre)).setText(m.getString("equipo_1"));
					SoccerUtils.setImageViewTeamPicture(((ImageView)team1.findViewById(R.id.h2hEquipo1Escudo)), null, m.getInt("id_equipo_1"), 1);
				}
				((WDLView)team1.findViewById(R.id.h2hEquipo1Wdl)).setWDL(m.optString("wdl_1"));
				
				// Team ids are tagged for OnClickTeam.
				team1.setTag(R.integer.tagChecked, m.getString("id_equipo_1"));
				team1.setOnClickListener(onClickTeam);
				
				View team2  = v_.findViewById(R.id.h2hEquipo2Container);
				if (status==4) {
					team2.findViewById(R.id.h2hEquipo2EscudoContainer).setVisibility(View.GONE);
				} else {
					team2.findViewById(R.id.h2hEquipo2EscudoContainer).setVisibility(View.VISIBLE);
					((TextView)team2.findViewById(R.id.h2hEquipo2Nombre)).setText(m.getString("equipo_2"));
					SoccerUtils.setImageViewTeamPicture(((ImageView)team2.findViewById(R.id.h2hEquipo2Escudo)), null, m.getInt("id_equipo_2"), 1);
				}
				((WDLView)team2.findViewById(R.id.h2hEquipo2Wdl)).setWDL(m.optString("wdl_2"));
				
				team2.setTag(R.integer.tagChecked, m.getString("id_equipo_2"));
				team2.setOnClickListener(onClickTeam);
			}
			
			// Info
			LinearLayout loc = (LinearLayout)v_.findViewById(R.id.h2hLocalizacion);
			JSONObject info = preview.getJSONObject("info");

			// An empty stadium hides the venue title and the location block.
			if (info.getString("stadium").equals("")) {
				v_.findViewById(R.id.h2hEstadio).setVisibility(View.GONE);
				loc.setVisibility(View.GONE);
			} else {
				((TextView)loc.findViewById(R.id.h2hNombreEstadio)).setText(info.getString("stadium"));
				loc.setVisibility(View.VISIBLE);
			}

			// The location title shows unless status is 4; the top separator shows only at status
			// 4.
			loc.findViewById(R.id.h2hTituloLocalizacionContainer)
				.setVisibility(status==4?View.GONE:View.VISIBLE);
			loc.findViewById(R.id.h2hSeparadorLocalizacionTop)
				.setVisibility(status==4?View.VISIBLE:View.GONE);
			
			// From here, available tracks whether any info item (coach, referee or tv) exists;
			// without one, the whole info section is hidden.
			available = false;
			LinearLayout entrenadores = (LinearLayout)v_.findViewById(R.id.h2hEntrenadores);
			if (!info.optString("ch1").equals("")) {
				((TextView)entrenadores.findViewById(R.id.h2hCoach1)).setText(info.getString("ch1"));
				available = true;
			} else
				((TextView)entrenadores.findViewById(R.id.h2hCoach1)).setText(container.getResources().getString(R.string.not_available));
			if (!info.optString("ch2").equals("")) {
				((TextView)entrenadores.findViewById(R.id.h2hCoach2)).setText(info.getString("ch2"));
				available = true;
			} else
				((TextView)entrenadores.findViewById(R.id.h2hCoach2)).setText(container.getResources().getString(R.string.not_available));
			entrenadores.setVisibility(available ? View.VISIBLE : View.GONE);
			
			LinearLayout arbitros = (LinearLayout)v_.findViewById(R.id.h2hArbitros);
			// Referees r0 to r3 are read in order up to the first empty one, and an empty r0 hides
			// the block. Any missing key throws and ends the build.
			if (info.getString("r0").equals(""))
				arbitros.setVisibility(View.GONE);
			else {
				available = true;
				for (i=0; i<4; i++) {
					String referee = info.getString("r"+i);
					if (referee.equals(""))
						break;
					// Indices 0 and 2 go to the first column, 1 and 3 to the second.
					LinearLayout refs = (LinearLayout)arbitros.findViewById((i==0 || i==2) ? R.id.h2hArbitros1 : R.id.h2hArbitros2);
					// Icon: r0 gets ic_ev_referee, r3 gets ic_referee_4, and r1 and r2 get
					// ic_lineman.
					item = vi.inflate(R.layout.h2h_arbitro, null);
					((TextView)item.findViewById(R.id.h2hArbitro)).setText(referee);
					((ImageView)item.findViewById(R.id.h2hWhistle))
						.setImageResource( (i==0) ? R.drawable.ic_ev_referee : (i==3) ? R.drawable.ic_referee_4 : R.drawable.ic_lineman);
					// Rows 2 and 3 are the second in their column, so they lose the divider.
					if (i>1)
						item.findViewById(R.id.h2hDivider).setVisibility(View.GONE);	
					refs.addView(item);
				}
			}
			
			LinearLayout tv = (LinearLayout)v_.findViewById(R.id.h2hTelevision);
			if (info.optString("tv").equals(""))
				tv.setVisibility(View.GONE);
			else {
				((TextView)tv.findViewById(R.id.h2hCanales)).setText(info.getString("tv"));
				available = true;
			}
			if (!available)
				v_.findViewById(R.id.h2hInformacion).setVisibility(View.GONE);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		// The returned view becomes the cache for the next getView and for switchPositionsEx.
		cachedView = hintContainer;
		return hintContainer;
	}

	/**
	 * -1 gives the down arrow, 1 the up arrow, and any other value 0, which callers pass straight
	 * to setImageResource.
	 */
	private int getBetUpDownDrawable(int upDown) {
		switch (upDown) {
			case -1: 
				return R.drawable.bet_down;
			case 1:
				return R.drawable.bet_up;
			default:
				return 0;
		}	
	}
	
	/**
	 * Handles a tap on a stat option chip: it highlights the chip among its siblings, maps the
	 * chip's index to an option key and redraws the stats rows.
	 */
	private class OnClickH2HStatOption implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {
                    // The adapter is fetched from the lvPreview list in the chip's activity;
                    // nothing happens if none is set.
                    ListView list = (ListView)SoccerUtils.getViewActivity(v).findViewById(R.id.lvPreview);
                    MatchesPreviewAdapter adapter = (MatchesPreviewAdapter)list.getAdapter();
                    if (adapter==null) 
                        return;

                    ViewGroup options = (ViewGroup)v.getParent();
                    for (int i=0; i<options.getChildCount(); i++) {
                        boolean selected = options.getChildAt(i) == v;
                        options.getChildAt(i).setBackgroundResource(SoccerUtils.getThemeResource(v.getContext(), 
                                selected ? R.attr.item_highlight : R.attr.listItemDrawable));
                        if (selected) {
                            // Indexes 0 to 2 map to "0M" to "2M", 3 to "4M" and 4 to "6M".
                            switch (i) {
                            case 3:
                                adapter.setH2hStatOption("4M");
                                break;
                            case 4:
                                adapter.setH2hStatOption("6M");
                                break;
                            default: 
                                adapter.setH2hStatOption(i+"M");
                                break;
                            }
                        }
                    }

                    // Redraws the rows found under the whole list from this enclosing adapter's
                    // preview and option, since getView would return the cached view with its tag
                    // unchanged.
                    setH2HStats(list);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
	}
        
	/**
	 * Toggles the standings between compact and extended; on returning to compact, it scrolls the
	 * list back to its first row.
	 */
	private class OnClickPositionsViewMore implements View.OnClickListener {
		public void onClick(View v) {
			switchPositionsEx();
			if (!positionsEx)
				try {
					((ListView)((Activity)v.getContext()).findViewById(R.id.lvPreview)).setSelection(0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
	}

	
	/**
	 * Opens the team whose id is stored in the clicked view's tagChecked tag.
	 */
	private class OnClickTeam implements View.OnClickListener {
		public void onClick(View v) {
			((SoccerFragmentActivity)v.getContext())
				.launchTeam(""+v.getTag(R.integer.tagChecked));
		}
	}
	
	/**
	 * Opens the match whose id is stored in the clicked row's tagMatchId tag.
	 */
	private class OnClickMatch implements View.OnClickListener {
		public void onClick(View v) {
			((SoccerFragmentActivity)v.getContext())
				.launchMatch(""+v.getTag(R.integer.tagMatchId));
		}
	}
	
	/**
	 * Opens the player whose id was stored as an integer in tagChecked and is turned into text
	 * here.
	 */
	private class OnClickPlayer implements View.OnClickListener {
		public void onClick(View v) {
			((SoccerFragmentActivity)v.getContext())
				.launchPlayer(""+v.getTag(R.integer.tagChecked));
		}
	}
}
