/*
 * Feeds a list view with head-to-head rows for a match: final-result rows from a results array,
 * grouped under header rows, followed by two fixed blocks of goal averages from a two-entry
 * averages array. setAverages groups the results, stores both arrays and refreshes the list. Both
 * setAverages and the overridden notifyDataSetChanged skip their work when a string hash of the
 * data matches the last one. getCount and getItemViewType map each position to a header, average
 * or result row. getView inflates the matching layout and fills it through fillViewGoalAverage or
 * fillViewFinalResult, caching team names and text templates in fields on first use.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions 0 to offres-1 hold result groups; positions offres to offres+9 hold the averages,
 * where offsets 0 and 5 are headers and offsets 1–4 and 6–9 are average rows.
 */
public class MatchesAverageAdapter extends BaseAdapter
{
	/**
	 * Entry 0 feeds average rows 1–4 and entry 1 feeds rows 6–9; each holds four-number arrays
	 * under the keys chosen in getView.
	 */
	private JSONArray averages;
	/**
	 * Holds the output of prepareResults, so a header object with a negative tid precedes each
	 * group.
	 */
	private JSONArray results;
	
	/**
	 * Row count of results, headers included; the averages blocks start at this position.
	 */
	private int 	offres = 0;
	/**
	 * Built once from string resources in getView and reset only by clear.
	 */
	private String 	textWDL = null;
	private String 	textLDW = null;
	/**
	 * Short upper-case team names, read from the MatchInfo context in getView.
	 */
	private String 	nombre1 = null;
	private String 	nombre2 = null;
	/**
	 * Hash of the raw inputs last accepted by setAverages; 0 means none yet.
	 */
	private int lastHashPrior = 0;
	/**
	 * Hash of the stored data at the last real refresh; 0 means none yet.
	 */
	private int lastHash = 0;
	
	public MatchesAverageAdapter(JSONArray averages, JSONArray results)
	{
		this.setAverages(averages, results);
	}
	
	// Inserts a header entry (negated tid) before each group of results sharing the same tid
	private JSONArray prepareResults(JSONArray prior)
	{
		// Only consecutive runs share a header: tids [1,1,2] become [{-1}, r0, r1, {-2}, r2],
		// while [1,2,1] would get three headers.
		JSONArray ret = new JSONArray();
		try
		{
			JSONObject head = new JSONObject();
			// Empty input throws here, so the catch returns an empty array; any JSON error
			// likewise drops every result row.
			int act = prior.getJSONObject(0).getInt("tid");
			// The negative tid is what getItemViewType uses to tell a header from a result.
			head.put("tid", act*(-1));
			ret.put(head);
			
			for (int i = 0; i < prior.length(); i++)
			{
				if (prior.getJSONObject(i).getInt("tid") != act)
				{
					act = prior.getJSONObject(i).getInt("tid");
					head = new JSONObject();
					head.put("tid", act*(-1));
					ret.put(head);
				}
				
				ret.put(prior.getJSONObject(i));
			}
		}
		catch (JSONException e) { ret = new JSONArray(); }
		
		return ret;
	}
	
	public void setAverages(JSONArray averages, JSONArray results) 
	{
		// Store data
		int calc = (averages.toString()+results.toString()).hashCode();
		// A stored value of 0 never suppresses, so the first call after construction or clear
		// always proceeds.
		if (lastHashPrior != 0 && lastHashPrior == calc) return;
		lastHashPrior = calc;
		
		this.averages = averages;
		this.results = prepareResults(results);
		// With tids [1,1,2], offres becomes 5 and getCount returns 15.
		this.offres = (results == null ? 0 : this.results.length());
		
		// Notify
		notifyDataSetChanged();
	}
	
	public void clear()
	{
		averages = null;
		results = null;
		textWDL = null;
		textLDW = null;
		nombre1 = null;
		nombre2 = null;
		// Later data, even the same, is stored and notified again.
		lastHashPrior = 0;
		lastHash = 0;
	}

	@Override public void notifyDataSetChanged()
	{
		// Compares the prepared arrays, so repeated calls without new data do not refresh the list
		// again.
		int calc = (averages.toString()+results.toString()).hashCode();
		if (lastHash != 0 && lastHash == calc) return;
		lastHash = calc;
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * The 10 fixed rows are the two goal-average blocks, each a header plus four rows, placed
	 * after all result rows and their group headers. A cleared adapter has no rows.
	 */
	public int getCount() { return averages == null ? 0 : (offres+10); }

	/**
	 * getView reads rows straight from the fields by position, so no item object is needed.
	 */
	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return position; }

	/**
	 * True for result rows and their group headers, false for the averages blocks.
	 */
	private boolean esResult(int pos) { return (pos < offres); }
	public int getItemViewType(int position)
	{
		if (esResult(position))
		{
			// prepareResults always places a header first, so position 0 needs no lookup.
			if (position == 0) return 0;
			try
			{
				// Result rows keep their non-negative tid; headers carry the negated one, and JSON
				// errors fall through to a header.
				if (results.getJSONObject(position).getInt("tid") >= 0) return 2;
			}
			catch (JSONException e) {}
			
			return 0;
		}
		
		position -= offres;
		// With offres 5, positions 5 and 10 are headers and positions 6–9 and 11–14 are average
		// rows.
		if ((position == 0 || position == 5)) return 0;
		
		return 1;
	}
	
	private boolean isLastChild(int position)
	{
		// Lets getView hide the separator under the last row of the list and under the last row
		// before each header.
		return position >= (getCount()-1) || getItemViewType(position+1) == 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = null;
		LayoutInflater vf = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources res = parent.getContext().getResources();
		int tid = 0;
		boolean lastChild = isLastChild(position);
		
		switch (getItemViewType(position))
		{
			case 0: // ItemHeader
				vi = vf.inflate(R.layout.match_average_list_item_header,null);
				break;
				
			case 1: // ItemMedia
				vi = vf.inflate(R.layout.match_average_list_item,null);
				break;
				
			case 2: // ItemResult
				vi = vf.inflate(R.layout.match_avresult_list_item,null);	
				break;
		}
	
		// The second template swaps the win and lost labels around the same placeholders, so
		// values written into #W# appear beside the lost label.
		if (textWDL == null)
		{
			textWDL = res.getString(R.string.lb_short_win)+": #W#  "+res.getString(R.string.lb_short_draw)+": #D#  "+res.getString(R.string.lb_short_lost)+": #L#";
			textLDW = res.getString(R.string.lb_short_lost)+": #W#  "+res.getString(R.string.lb_short_draw)+": #D#  "+res.getString(R.string.lb_short_win)+": #L#";
		}
		
		// Retried on each call while still null; if the context is not a MatchInfo the exception
		// is printed and names stay null.
		if (nombre1 == null)
		{
			try
			{
				JSONObject info = ((MatchInfo)parent.getContext()).getMatch();
				nombre1 = SoccerUtils.shortName(info.getString("equipo_1")).toUpperCase();
				nombre2 = SoccerUtils.shortName(info.getString("equipo_2")).toUpperCase();			
			}
			catch (Exception e) { e.printStackTrace(); }
		}

		switch (getItemViewType(position))
		{
			case 0: // ItemHeader
				// A header tid of -1 shows the first team name; any other negative tid shows the
				// second. The averages headers pick the goals string at offset 0 and the other
				// string at offset 5.
				if (esResult(position))
				{ 
					try
					{
						tid = results.getJSONObject(position).getInt("tid");
						((TextView) vi.findViewById(R.id.headerText)).setText(res.getString(R.string.h2h_finalresult_averages)+" - "+(tid == -1 ? nombre1 : nombre2));
					}
					catch (JSONException e) { e.printStackTrace(); }
				}
				else ((TextView) vi.findViewById(R.id.headerText)).setText((position-offres) == 0 ? R.string.h2h_goal_averages_g : R.string.h2h_goal_averages_gc);
				
				// Only the very first row omits the top separator.
				vi.findViewById(R.id.headerTopSep).setVisibility(position != 0 ? View.VISIBLE : View.GONE);
				break;
				
			case 1: // ItemMedia
				int pos = position-offres;
				// For offsets 1–4, (pos-1)/5 is 0; for 6–9 it is 1. Offset 7 gives 6/5 = 1, then
				// pos becomes 2.
				int isVisitor = ((pos-1) / 5) > 0 ? 1 : 0;
				pos -= isVisitor*5;
				try
				{
					// Rows 1 to 4 of each block read four different arrays from the averages
					// entry.
					String averageKey = (pos == 1 ? "L6MT" : pos == 2 ? "1YT" : pos == 3 ? "L6MO" : pos == 4 ? "1YO" : "");
					int typeAverage = (pos == 1 ? R.string.h2h_goal_averages_6mt : pos == 2 ? R.string.h2h_goal_averages_1yt : pos == 3 ? R.string.h2h_goal_averages_6mo : pos == 4 ? R.string.h2h_goal_averages_1yo : 0);
					this.fillViewGoalAverage(vi, averages.getJSONObject(isVisitor).getJSONArray(averageKey), typeAverage);
				}
				catch (JSONException e) { e.printStackTrace(); }
				
				// The separator is hidden under the last row of the list or under a row that is
				// followed by a header.
				vi.findViewById(R.id.h2hGoalAverageSep).setVisibility(!lastChild ? View.VISIBLE : View.GONE);
				break;
				
			case 2: // ItemResult
				try
				{
					JSONObject info = results.getJSONObject(position);
					((TextView) vi.findViewById(R.id.h2hAverageTitle)).setText("FR "+info.getString("idc")+" "+info.getString("tid")+" "+info.getString("tipo")+" "+info.getString("ref"));
					// fillViewFinalResult sets h2hAverageTitle again, so the text set just above
					// is replaced.
					fillViewFinalResult(vi, info);
				}
				catch (JSONException e) { e.printStackTrace(); }
				
				vi.findViewById(R.id.h2hAverageSep).setVisibility(!lastChild ? View.VISIBLE : View.GONE);
				break;
		}
		
		return vi;
	}
	
	/**
	 * Must cover the three values 0, 1 and 2 returned by getItemViewType.
	 */
	public int getViewTypeCount() { return 3; }

	/**
	 * Shows four goal values as decimals with a comma, or "-" when negative. Values 0 and 2 size
	 * one pair of bars and values 1 and 3 the other, via layout weights.
	 */
	private void fillViewGoalAverage(View vi, JSONArray goals, int mtypeID)
	{
		try
		{
			Context ctx = vi.getContext();
			((TextView) vi.findViewById(R.id.h2hAverageTitle)).setText(mtypeID);	
			
			((TextView) vi.findViewById(R.id.h2hGoalsH1)).setText(goals.getDouble(0) < 0 ? "-" : goals.getString(0).replace('.', ','));
			((TextView) vi.findViewById(R.id.h2hGoalsB1)).setText(goals.getDouble(1) < 0 ? "-" : goals.getString(1).replace('.', ','));
			((TextView) vi.findViewById(R.id.h2hGoalsA2)).setText(goals.getDouble(2) < 0 ? "-" : goals.getString(2).replace('.', ','));
			((TextView) vi.findViewById(R.id.h2hGoalsB2)).setText(goals.getDouble(3) < 0 ? "-" : goals.getString(3).replace('.', ','));
			
			// A negative value in a pair greys out both bars of that pair and leaves their weights
			// unchanged.
			if (goals.getDouble(0) < 0 || goals.getDouble(2) < 0) {
				vi.findViewById(R.id.h2hGoalsBarH1).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
				vi.findViewById(R.id.h2hGoalsBarA2).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
			} else {
				if (goals.getDouble(0) == 0 && goals.getDouble(2) == 0) {
					// When both values are 0 the bars get equal weight 1 each.
					vi.findViewById(R.id.h2hGoalsBarH1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
					vi.findViewById(R.id.h2hGoalsBarA2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
				} else {
					// Weights are value times 10, so averages 1.5 and 0.5 give weights 15 and 5.
					vi.findViewById(R.id.h2hGoalsBarH1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)goals.getDouble(0)*10.0f));
					vi.findViewById(R.id.h2hGoalsBarA2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)goals.getDouble(2)*10.0f));
				}
			}
			
			// The same rule applies to the second pair, values 1 and 3.
			if (goals.getDouble(1) < 0 || goals.getDouble(3) < 0) {
				vi.findViewById(R.id.h2hGoalsBarB1).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
				vi.findViewById(R.id.h2hGoalsBarB2).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
			} else {
				if (goals.getDouble(1) == 0 && goals.getDouble(3) == 0) {
					vi.findViewById(R.id.h2hGoalsBarB1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
					vi.findViewById(R.id.h2hGoalsBarB2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
				} else {
					vi.findViewById(R.id.h2hGoalsBarB1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)goals.getDouble(1)*10.0f));
					vi.findViewById(R.id.h2hGoalsBarB2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)goals.getDouble(3)*10.0f));
				}
			}
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * Fills a result row: the title from idc and tipo with '#' replaced by ref, the two count
	 * lines from the template chosen by tid, and two bar rows weighted by the A and B counts.
	 */
	private void fillViewFinalResult(View vi, JSONObject result)
	{
		try 
		{		
			Context ctx = vi.getContext();
			Resources res = ctx.getResources();
						
			// idc 0 chooses between the eo and do strings and any other idc between et and dt;
			// "exact" in tipo picks the first of each pair.
			String title = ((result.getInt("idc") == 0 ? res.getString(result.getString("tipo").equals("exact") ? R.string.h2h_finalresult_averages_eo : R.string.h2h_finalresult_averages_do) : 
													 res.getString(result.getString("tipo").equals("exact") ? R.string.h2h_finalresult_averages_et : R.string.h2h_finalresult_averages_dt)));
			((TextView) vi.findViewById(R.id.h2hAverageTitle)).setText(title.replace("#", result.getString("ref")));
			// Only tid 1 uses the win-first template and the home icon; any other tid uses the
			// swapped template and the away icon.
			String modelo = (result.getInt("tid") == 1 ? textWDL : textLDW); 
			((TextView) vi.findViewById(R.id.h2hMatchesA)).setText(modelo.replace("#W#", result.getString("WA")).replace("#D#", result.getString("DA")).replace("#L#", result.getString("LA")));
			((TextView) vi.findViewById(R.id.h2hMatchesB)).setText(modelo.replace("#W#", result.getString("WB")).replace("#D#", result.getString("DB")).replace("#L#", result.getString("LB")));
			
			((ImageView) vi.findViewById(R.id.h2hIconA)).setImageResource(SoccerUtils.getThemeResource(ctx, (result.getInt("tid") == 1 ? R.attr.home : R.attr.away)));

			// A TA of 0 greys out all three A bars instead of weighting them.
			if (result.getInt("TA") == 0) {
				vi.findViewById(R.id.h2hBarWA).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
				vi.findViewById(R.id.h2hBarDA).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
				vi.findViewById(R.id.h2hBarLA).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
			} else {
				// Bar weights are the raw counts, so WA 3, DA 1 and LA 2 give weights 3, 1 and 2.
				vi.findViewById(R.id.h2hBarWA).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)(result.getDouble("WA"))));
				vi.findViewById(R.id.h2hBarDA).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)(result.getDouble("DA"))));
				vi.findViewById(R.id.h2hBarLA).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)(result.getDouble("LA"))));
			}
			
			// The B bars follow the same rule, driven by TB and the B counts.
			if (result.getInt("TB") == 0) {
				vi.findViewById(R.id.h2hBarWB).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
				vi.findViewById(R.id.h2hBarDB).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
				vi.findViewById(R.id.h2hBarLB).setBackgroundResource(SoccerUtils.getThemeResource(ctx, R.attr.boxGoalAverageNull));
			} else {
				vi.findViewById(R.id.h2hBarWB).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)(result.getDouble("WB"))));
				vi.findViewById(R.id.h2hBarDB).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)(result.getDouble("DB"))));
				vi.findViewById(R.id.h2hBarLB).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)(result.getDouble("LB"))));
			}
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
}
