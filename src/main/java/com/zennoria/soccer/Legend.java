/*
 * Shows a legend dialog whose rows come from a string-array resource chosen by the caller.
 * showLegend stores that array id in the fragment arguments; onCreateDialog reads it back and
 * feeds the array to LegendAdapter, which splits each entry into a key and a value column.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class Legend extends DialogFragment {
	/**
	 * Used both as the argument key for the array id and as the fragment tag.
	 */
	private static String LEGEND_RESOURCE_ID = "com.zennoria.pro.soccer.legendid";

	public static void showLegend(Context ctx, FragmentManager fm, int resId) {
		DialogFragment newFragment = new Legend();
		
		// Supply the legend resource id as an argument.
		Bundle args = new Bundle();
		args.putInt(LEGEND_RESOURCE_ID, resId);
		newFragment.setArguments(args);
		newFragment.show(fm, LEGEND_RESOURCE_ID);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.activity_legend, null);
		int legendResId = getArguments().getInt(LEGEND_RESOURCE_ID);
		// The id must name a string array; it comes only from the argument set in showLegend.
		String[] items = getResources().getStringArray(legendResId);
		LegendAdapter adapter = new LegendAdapter(getActivity(), R.layout.legend_list_item, R.id.leyendaKey, items);
		ListView leyenda = (ListView)v.findViewById(R.id.lvLeyenda);
		leyenda.setAdapter(adapter);
		AlertDialog d = builder.create();
		// Zero spacing on all sides so the list fills the dialog edge to edge.
		d.setView(v, 0, 0, 0, 0);
		return d;
	}

	class LegendAdapter extends ArrayAdapter<String> {
		Resources res;

		public LegendAdapter(Context context, int resource,
				int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);

			res = context.getResources();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			String item = getItem(position);
			// Each entry is "name|value": name is a string resource name looked up in the
			// hard-coded package, value is shown literally; e.g. "key_goal|G" shows the text of
			// string key_goal beside "G".
			String[] items = item.split("\\|");

			try {
				String keyName = items[0];
				int keyResId = res.getIdentifier(keyName, "string", "com.zennoria.pro.soccer");
				String keyText = res.getString(keyResId);

				TextView tv = (TextView) (row.findViewById(R.id.leyendaKey));
				tv.setText(keyText);

				tv = (TextView) (row.findViewById(R.id.leyendaValue));
				tv.setText(items[1]);
			} catch (Exception e) {
				// An entry without '|', or with an unknown resource name (getIdentifier returns 0,
				// so getString throws), blanks both columns instead of breaking the list.
				TextView tv = (TextView) (row.findViewById(R.id.leyendaKey));
				tv.setText("");

				tv = (TextView) (row.findViewById(R.id.leyendaValue));
				tv.setText("");
			}
			return row;
		}
	}
}
