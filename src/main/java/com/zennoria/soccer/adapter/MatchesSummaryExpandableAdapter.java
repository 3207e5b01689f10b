/*
 * Shows match statistics as an always-open two-level list: each group is a JSON object whose "c"
 * tag picks a section heading and whose "d" array holds stat rows with "clave", "valor_1" and
 * "valor_2". setData and setDetailItem store their input and call notifyDataSetChanged, which
 * refreshes the list and re-expands every group only when the data-plus-detail-item text has
 * changed. Each child row draws two horizontal bars whose weights are the values scaled against a
 * per-stat ceiling from getMaxValue. A selected detail item can swap in its own pair of values and
 * highlight the row. onGroupCollapsed reopens any group while a list view is held, so sections
 * cannot stay collapsed.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesSummaryExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * List view whose groups are expanded after each refresh and on collapse; clear() sets it to
	 * null, so both of those expansions are skipped.
	 */
	private ExpandableListView parent;
    private JSONArray data;
    /**
     * Maps each detail item name to an object of two-element arrays keyed by stat "clave";
     * detailed is true when it has at least one key.
     */
    private JSONObject detail;
    private boolean detailed = false;
    private String detailItem = null;

    /**
     * Hash of the data text plus detail item at the last refresh; zero means no refresh has
     * happened yet.
     */
    private int lastHash = 0;


	public MatchesSummaryExpandableAdapter() {
	}

	/**
	 * A null array is ignored and keeps the previous state; detail must not be null, because its
	 * length() is read.
	 */
	public void setData(ExpandableListView parent, JSONArray data, JSONObject detail) {
        if (data == null) return;
		this.parent = parent;
		this.data = data;
        this.detail = detail;
        this.detailed = detail.length()>0;
        notifyDataSetChanged();
	}
    /**
     * With a name that is a key of detail, the rows show that item's values; null brings back the
     * base values.
     */
    public void setDetailItem(String detailItem) {
        this.detailItem = detailItem;
        notifyDataSetChanged();
    }


    public void clear() {
		data = null;
		parent = null;
	}

    @Override
    public void notifyDataSetChanged() {
        // String concatenation uses the JSONArray's JSON text, so the same data with detailItem
        // changing from null to "x" gives a different string and forces a refresh.
        int newHash = (data+detailItem).hashCode();
        // Identical content is neither redrawn nor re-expanded.
        if(lastHash == 0 || lastHash != newHash) {
            lastHash = newHash;
            super.notifyDataSetChanged();

            if (parent==null)
                return;
            // Every group is expanded after a refresh, so all sections open showing their rows.
            for (int x=0; x<getGroupCount(); x++)
                parent.expandGroup(x);
        }
    }

	/**
	 * A collapse is undone at once by expanding the same group again.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		if(parent!=null) 
			parent.expandGroup(groupPosition);
		else
			super.onGroupCollapsed(groupPosition);
	}

	/**
	 * Returns null when the group, its "d" array or the row is missing; the stack trace is
	 * printed.
	 */
	public Object getChild(int groupPosition, int childPosition) {
        try {
            return data.getJSONObject(groupPosition).getJSONArray("d").getJSONObject(childPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}

    /**
     * Gives the value that fills a bar completely for the stat whose string resource id is passed;
     * any stat not listed uses 100.
     */
    public int getMaxValue(int statResId) {
        switch (statResId) {
            case R.string.su_aerial_lost:
                return 42;
            case R.string.su_att_goal_high_centre:
                return 3;
            case R.string.su_att_goal_high_left:
                return 4;
            case R.string.su_att_goal_high_right:
                return 3;
            case R.string.su_att_goal_low_centre:
                return 5;
            case R.string.su_att_goal_low_left:
                return 4;
            case R.string.su_att_goal_low_right:
                return 5;
            case R.string.su_att_miss_high:
                return 6;
            case R.string.su_att_miss_high_left:
                return 5;
            case R.string.su_att_miss_high_right:
                return 5;
            case R.string.su_att_miss_left:
                return 7;
            case R.string.su_att_miss_right:
                return 7;
            case R.string.su_att_pen_goal:
                return 3;
            case R.string.su_att_post_high:
                return 3;
            case R.string.su_att_post_left:
                return 3;
            case R.string.su_att_post_right:
                return 3;
            case R.string.su_att_sv_high_centre:
                return 4;
            case R.string.su_att_sv_high_left:
                return 4;
            case R.string.su_att_sv_high_right:
                return 4;
            case R.string.su_att_sv_low_centre:
                return 7;
            case R.string.su_att_sv_low_left:
                return 5;
            case R.string.su_att_sv_low_right:
                return 5;
            case R.string.su_blocked_scoring_att:
                return 13;
            case R.string.su_fk_foul_lost:
                return 29;
            case R.string.su_goals:
                return 9;
            case R.string.su_ontarget_scoring_att:
                return 20;
            case R.string.su_penalty_save:
                return 3;
            case R.string.su_possession_percentage:
                return 90;
            case R.string.su_post_scoring_att:
                return 4;
            case R.string.su_rating:
                return 90;
            case R.string.su_red:
                return 4;
            case R.string.su_shot_off_target:
                return 14;
            case R.string.su_total_offside:
                return 10;
            case R.string.su_total_pass:
                return 800;
            case R.string.su_total_scoring_att:
                return 28;
            case R.string.su_total_tackle:
                return 35;
            case R.string.su_total_throws:
                return 60;
            case R.string.su_won_contest:
                return 26;
            case R.string.su_won_corners:
                return 15;
            case R.string.su_yellow:
                return 9;
            default:
                return 100;

        }
    }

	public long getChildId(int groupPosition, int childPosition) {
		// Combines the group and row, e.g. group 2 row 5 gives 200005; this stays distinct while
		// rows number below 100000.
		return groupPosition * 100000 + childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		View newView = convertView;
		if (newView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused as is and only rebound below.
			newView = inflater.inflate(R.layout.match_summary_list_item, null);
		}
		try {
			JSONObject stat = ((JSONObject)getChild(groupPosition, childPosition));
			String dato1 = stat.getString("valor_1");
			String dato2 = stat.getString("valor_2");

            boolean cambiar1, cambiar2;
            // Detail values apply only when detail has keys, an item is selected and detail
            // contains that item.
            cambiar1 = cambiar2 = detailed && detailItem != null && detail.has(detailItem);

            try {
                if(cambiar1) {
                    // For this stat, index 0 feeds the first side and index 1 the second side.
                    JSONArray det = detail.getJSONObject(detailItem).getJSONArray(stat.getString("clave"));
                    dato2 = det.getString(1);
                    dato1 = det.getString(0);
                }
            } catch (JSONException e) {
                // If the selected item lacks this stat, the row keeps its base values and is not
                // highlighted.
                cambiar1 = cambiar2 = false;
            }

            // The highlight background marks rows that show detail values instead of the base
            // ones.
            newView.setBackgroundColor(SoccerUtils.getThemeColor(context, cambiar1 || cambiar2 ? R.attr.list_item_new_hl: R.attr.list_item_new));

			// Colocamos dato
			int resDato = context.getResources().getIdentifier("su_"+stat.getString("clave"), "string", "com.zennoria.pro.soccer");
			((TextView)newView.findViewById(R.id.msDato)).setText(resDato);

			// Colocamos textos y valores
			TextView t1 = (TextView)newView.findViewById(R.id.msBarraValor1);
			TextView t2 = (TextView)newView.findViewById(R.id.msBarraValor2);
			// Values are displayed with a comma as the decimal mark, e.g. "1.5" shows as "1,5".
			t1.setText(dato1.replace('.',','));
			t2.setText(dato2.replace('.',','));

			// Colocamos longitud de barra de grafico
			try {
				// Every non-digit is stripped, so "1.5" becomes 15 and "55%" becomes 55; a value
				// with no digits makes valueOf throw, which skips the bar layout but keeps the
				// text.
				int valor1 = Integer.valueOf(dato1.replaceAll("[^0-9]",""));
				int valor2 = Integer.valueOf(dato2.replaceAll("[^0-9]",""));

				// Para el rating multiplicamos por 10 el valor si es inferior a 10
				if (resDato== R.string.su_rating) {
					// A rating like "7.5" already parses to 75, while a plain "7" becomes 70, so
					// both forms share the 90 ceiling.
					if (valor1<10)
						valor1 *= 10;
					if (valor2<10)
						valor2 *= 10;
				}

                // Obtenemos el máximo
                int max = getMaxValue(resDato);

                // Ajustamos los valores en funcion de ese máximo
				int peso1 = valor1 >= max ? 100 : valor1*100/max;
				// Values at or above the ceiling cap at 100; otherwise integer division scales
				// them, e.g. 400 passes against 800 gives 50.
				int peso2 = valor2 >= max ? 100 : valor2*100/max;


				// Asignamos dimensiones
				View w1 = newView.findViewById(R.id.msBarraGrafico1);
				View w2 = newView.findViewById(R.id.msBarraGrafico2);
				// Weights split 100: the coloured bar gets peso and its fill gets 100-peso, so a
				// higher value draws a longer coloured bar.
				LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, peso1);
				w1.setLayoutParams(prms);
				newView.findViewById(R.id.msBarraFill1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 100-peso1));
				prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, peso2);
				w2.setLayoutParams(prms);
				newView.findViewById(R.id.msBarraFill2).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 100-peso2));

				// Cambiamos colores
				w1.setBackgroundColor(peso1 >= 90 ? Color.RED : SoccerUtils.getThemeColor(context, R.attr.dato_1));
				// A bar whose weight reaches 90 turns red, e.g. 720 passes against 800; lower
				// weights use the themed side colours.
				w2.setBackgroundColor(peso2 >= 90 ? Color.RED : SoccerUtils.getThemeColor(context, R.attr.dato_2));

				// Cambiamos colores de texto
				t1.setTextColor(SoccerUtils.getThemeColor(context, peso1 >= peso2 ? R.attr.default_textcolor : R.attr.default_tertiary));
				// The side with the larger weight keeps the default text colour and the other is
				// dimmed; on a tie both keep the default.
				t2.setTextColor(SoccerUtils.getThemeColor(context, peso2 >= peso1 ? R.attr.default_textcolor : R.attr.default_tertiary));
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Colocamos item separador
			newView.findViewById(R.id.imSeparador).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
            e.printStackTrace();
		}
		// The recycled or new row is returned even when binding failed part way.
		return newView;
	}

	public int getChildrenCount(int groupPosition) {
        try {
            // With no data or no "d" array the group has no rows.
            return data.getJSONObject(groupPosition).getJSONArray("d").length();
        } catch (Exception e) {
            return 0;
        }
	}

	public Object getGroup(int groupPosition) {
        try {
            return data.getJSONObject(groupPosition);
        } catch (Exception e) {
            return null;
        }
	}

	public int getGroupCount() {
        try {
            // After clear() the null data throws here, so the list reports zero groups.
            return data.length();
        } catch (Exception e) {
            return 0;
        }
	}

	public long getGroupId(int groupPosition) {
		return groupPosition * 100000;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		View newView = convertView;
		String text, tag;
		if (newView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			newView = inflater.inflate(R.layout.match_average_list_item_header, null);
			((TextView)newView.findViewById(R.id.headerText)).setGravity(Gravity.CENTER);
            // Horizontal padding is cleared only when the header is inflated; recycled headers
            // keep it.
            View v = newView.findViewById(R.id.headerText);
            v.setPadding(0,v.getPaddingTop(),0,v.getPaddingBottom());
		}

		// optString yields "" when "c" is missing.
		tag = ((JSONObject)getGroup(groupPosition)).optString("c");
		text = null;
		if (tag.equals("g"))
			text = context.getString(R.string.settings_general);
		else if (tag.equals("a"))
			text = context.getString(R.string.title_offensive);
		else if (tag.equals("d"))
			text = context.getString(R.string.title_defensive);
		else if (tag.equals("p"))
			text = context.getString(R.string.title_passing);

		// Known section names are upper-cased; any other tag is shown as it came.
		if(text!=null)
			text = text.toUpperCase();
		else
			text = tag;

		((TextView)newView.findViewById(R.id.headerText)).setText(text);

		// The first header hides its top separator.
		newView.findViewById(R.id.headerTopSep).setVisibility(groupPosition==0 ? View.GONE : View.VISIBLE);

		return newView;
	}


	public boolean hasStableIds() {
		// Ids are derived from positions, see getChildId and getGroupId.
		return true;
	}

	/**
	 * Rows are for display only and cannot be selected.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
