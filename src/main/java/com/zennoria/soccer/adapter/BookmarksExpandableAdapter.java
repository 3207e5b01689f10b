package com.zennoria.soccer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.item.BookmarksItem;
import com.zennoria.soccer.util.SoccerExpandableAdapter;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bookmarked teams, players and seasons from the "bookmarks" config, one group per kind. Match
 * bookmarks carry no name and are not listed. With nothing to list, a single row with id "0"
 * leads to the search tab.
 */
public class BookmarksExpandableAdapter extends SoccerExpandableAdapter {

	// Kinds listed, in group order, and their header titles.
	private static final String[] TIPOS = {SoccerDBUtil.BOOKMARK_TEAM, SoccerDBUtil.BOOKMARK_PLAYER, SoccerDBUtil.BOOKMARK_SEASON};
	private static final int[] TITULOS = {R.string.title_teams, R.string.title_players, R.string.title_seasons};

	// The config text the list was built from; null until the first sync.
	private String shown = null;
	private ArrayList<Integer> titles = new ArrayList<Integer>();

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// Rows are keyed by kind and id, so a team and a player with the same id stay apart.
		fieldId = "key";
	}

	private String readBookmarks() {
		return String.valueOf(SoccerUtils.getDBU(context).getConfig(SoccerDBUtil.CONFIG_BOOKMARKS));
	}

	/**
	 * True when the stored bookmarks differ from the ones shown, and always before the first sync.
	 */
	public boolean hasChanged() {
		return !readBookmarks().equals(shown);
	}

	/**
	 * Rebuilds the groups from the stored bookmarks and expands them all.
	 */
	public void syncBookmarks(ExpandableListView view) {
		shown = readBookmarks();
		data = new JSONArray();
		titles.clear();
		listItems.clear();
		try {
			// No config row reads as "null", i.e. no bookmarks.
			JSONArray bookmarks = new JSONArray(shown.equals("null") ? "[]" : shown);
			for (int t = 0; t < TIPOS.length; t++) {
				JSONArray group = new JSONArray();
				for (int i = 0; i < bookmarks.length(); i++) {
					JSONObject json = bookmarks.getJSONObject(i);
					if (json.getString("tipo").equals(TIPOS[t])) {
						// Kind number followed by the id, e.g. player 57 gives "257".
						json.put(fieldId, (t + 1) + json.getString("id"));
						group.put(json);
						listItems.put(json.getString(fieldId), new BookmarksItem(json));
					}
				}
				if (group.length() > 0) {
					data.put(group);
					titles.add(TITULOS[t]);
				}
			}
			if (data.length() == 0) {
				JSONObject json = new JSONObject();
				json.put("id", "0");
				json.put(fieldId, "0");
				data.put(new JSONArray().put(json));
				titles.add(R.string.title_bookmarks);
				listItems.put("0", new BookmarksItem(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
		for (int i = 0; i < getGroupCount(); i++)
			view.expandGroup(i);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		BookmarksItem item = (BookmarksItem) getChild(groupPosition, childPosition);
		if (convertView == null)
			convertView = inflator.inflate(R.layout.bookmarks_list_item, null);
		TextView nombre = (TextView) convertView.findViewById(R.id.bookmarkNombre);
		ImageView imagen = (ImageView) convertView.findViewById(R.id.bookmarkImagen);
		ImageView notificar = (ImageView) convertView.findViewById(R.id.marcadorNotificar);
		ImageView borrar = (ImageView) convertView.findViewById(R.id.marcadorBorrar);

		// The placeholder row has no buttons; a tap on it opens the search tab.
		boolean placeholder = item.get("id").equals("0");
		notificar.setVisibility(placeholder ? View.GONE : View.VISIBLE);
		borrar.setVisibility(placeholder ? View.GONE : View.VISIBLE);
		if (placeholder) {
			nombre.setText(R.string.title_search);
			imagen.setVisibility(View.VISIBLE);
			imagen.setImageResource(R.drawable.ic_action_search);
			return convertView;
		}

		// Season names are stored as "pais,nombre"; the prefix picks the flag. Teams and players
		// show no image.
		boolean season = item.get("tipo").equals(SoccerDBUtil.BOOKMARK_SEASON);
		nombre.setText(season ? item.get("nombre").replaceFirst("^[^,]*,", "") : item.get("nombre"));
		imagen.setVisibility(season ? View.VISIBLE : View.GONE);
		if (season)
			imagen.setImageResource(SoccerUtils.flagId(context, item.get("nombre").split(",")[0]));
		notificar.setImageResource("1".equals(item.get("notifica")) ? R.drawable.ic_ab_viewbell_on : R.drawable.ic_ab_viewbell_off);
		// The positions let Bookmarks.onClickHandler find the item from the button alone.
		notificar.setTag(R.integer.tagGroupPosition, groupPosition);
		notificar.setTag(R.integer.tagChildPosition, childPosition);
		borrar.setTag(R.integer.tagGroupPosition, groupPosition);
		borrar.setTag(R.integer.tagChildPosition, childPosition);
		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.common_list_item_header, null);
			convertView.findViewById(R.id.headerExtra).setVisibility(View.GONE);
			convertView.findViewById(R.id.headerSeasonInfo).setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.headerText)).setText(
				context.getString(titles.get(groupPosition)).toUpperCase());
		convertView.findViewById(R.id.headerSeparatorTop).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.headerSeparatorBottom).setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
