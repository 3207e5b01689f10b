/*
 * Shows a dialog for turning individual notification options on or off for one item, identified by
 * type and id. The options are stored in SharedPreferences as a JSON array of booleans under a key
 * derived from type and id, with one slot per entry of the options string array. Tapping a row
 * flips its slot and saves it at once. NONE writes every slot as false and turns off the
 * bookmark's notification flag. OK, or cancelling, brings that flag in line with whether any
 * option is on and then refreshes the bell and syncs bookmarks. When shown, the delete button
 * removes the bookmark and its stored options. The context must be a SoccerFragmentActivity.
 */
package com.zennoria.soccer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennoria.soccer.Bookmarks;
import com.zennoria.soccer.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SoccerNotificationSettings {
	private Context context;
	
	public SoccerNotificationSettings(Context context) {
		this.context= context;
	}

    // Options missing from the stored config count as enabled
    private boolean isChecked(JSONArray config, int checkboxId) {
        try {
            // optBoolean falls back to true for an index past the end or a non-boolean slot, e.g.
            // "[false]" gives false for 0 and true for 1.
            return config.optBoolean(checkboxId, true);
        } catch (Exception e) {
            return true;
        }
    }
	
	public boolean show(boolean fromBookmarks, final String type, final int id) {
		Resources resources= context.getResources();
		final String configKey= SoccerUtils.calcNotificationConfigKey(type, id);
    	final SharedPreferences prefs= SoccerUtils.getPreferences(context);
		
		// Any other kind of Context fails this cast before the dialog is built.
		final SoccerFragmentActivity activity= (SoccerFragmentActivity) context;
		final LayoutInflater inflater= activity.getLayoutInflater();
        final String[] texts= context.getResources().getStringArray(R.array.options_match_notification);
		
        final Runnable taskUpdateNotifications= new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray config= new JSONArray(prefs.getString(configKey, "[]"));
                    // Becomes true at the first checked option and stops there. With an empty
                    // stored array every option counts as on, so it is true at i = 0.
                    boolean mustBeBookmarked= false;
                    for (int i = 0; i < texts.length; i++)
                        if ((mustBeBookmarked= mustBeBookmarked || isChecked(config, i)))
                            break;

                    // The switch call runs only when the stored flag disagrees with the options,
                    // so an already matching flag is left alone.
                    if (mustBeBookmarked != activity.dbu.getBookmarkNotifica(type, id))
						activity.dbu.switchNotificaBookmark(context, type, id);
					// The bookmarks screen redraws its list so the changed flag shows there too.
					if (activity instanceof Bookmarks)
						((Bookmarks) context).updateBookmarks(null);
					activity.updateNotificationBell(id);
					activity.syncBookmarks();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		if (type.equals("match"))
			SoccerNotifications.unMuteMatch(prefs, id);

		final AlertDialog.Builder builder= new AlertDialog.Builder(context);
        final View dialogView= inflater.inflate(R.layout.common_dialog, null);
		
		// Leaving with back or a tap outside applies the same reconciliation as OK, so saved
		// toggles still reach the bookmark flag.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				taskUpdateNotifications.run();
			}
		});
		
		
		builder.setView(dialogView);
		final AlertDialog dialog= builder.create();
		
		final BaseAdapter adapter= new BaseAdapter() {
			// Cached copy of the stored array, loaded lazily on the first getView and reloaded by
			// notifyDataSetChanged so rows show what was last saved.
			public JSONArray options= null;
			
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view==null) {
					view = inflater.inflate(R.layout.common_dialog_list_item, null);
                    view.findViewById(R.id.teamShield).setVisibility(View.GONE);
				}
				
				if (options==null) {
					try {
						options= new JSONArray(prefs.getString(configKey, "[]"));
					} catch (Exception e) {
						options= new JSONArray();
					}
				}
				
				TextView teamName= (TextView) view.findViewById(R.id.teamName);
                teamName.setText(texts[position]);
				ImageView teamSelected= (ImageView) view.findViewById(R.id.teamSelected);
				teamSelected.setImageResource(isChecked(options, position) ? R.drawable.ic_check_on : R.drawable.ic_check_off);
				
				
				// The row's tag mirrors its state: "1" when checked, null when not.
				view.setTag(isChecked(options, position) ? "1" : null );

				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return texts[position];
			}
			
			@Override
			public int getCount() {
				return texts.length;
			}
			
			@Override
			public void notifyDataSetChanged() {
				try {
					options= new JSONArray(prefs.getString(configKey, "[]"));
				} catch (Exception e) {
					options= new JSONArray();
				}
				super.notifyDataSetChanged();
			}
		};
		
		final View.OnClickListener taskRemoveBookmark = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.dbu.delBookmark(type, id);
				// Removing the stored array means the options read back as all on later, since
				// missing slots count as enabled.
				prefs.edit().remove(configKey).commit();
				activity.updateNotificationBell(id);
				activity.syncBookmarks();
				dialog.dismiss();
			}
		};
		
		final View.OnClickListener taskClearNotifications = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
                    // Each slot is written explicitly as false, because a missing slot would read
                    // back as on.
                    JSONArray options= new JSONArray();
                    for(int i= 0; i < texts.length; i++)
                        options.put(i, false);
					
					prefs.edit().putString(configKey, options.toString()).apply();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Turns the bookmark's notifications off only if they are currently on.
				if (activity.dbu.getBookmarkNotifica(type, id))
					activity.dbu.switchNotificaBookmark(context, type, id);
				if (activity instanceof Bookmarks) {
					((Bookmarks) context).updateBookmarks(null);
				}
				activity.updateNotificationBell(id);
				activity.syncBookmarks();

				// The dialog stays open and only its checkmarks refresh.
				adapter.notifyDataSetChanged();
			}
		};
		
		final View.OnClickListener taskSetAllNotifications = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the cancel listener, so the reconciliation runs exactly
				// once on OK.
				taskUpdateNotifications.run();
				dialog.dismiss();
			}
		};
		
		String title= resources.getString(R.string.settings_notifications);
		// Keeps the first character and lowercases the rest, e.g. "NOTIFICATIONS" becomes
		// "Notifications".
		String capitalizedTitle= title.substring(0,1)+title.substring(1).toLowerCase();
		
		TextView titleTeamOptions= (TextView) dialogView.findViewById(R.id.title);
		titleTeamOptions.setText(capitalizedTitle);
		dialogView.findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);
		
		ViewGroup buttonOK= (ViewGroup) dialogView.findViewById(R.id.button3);
		TextView buttonOKLabel= (TextView) buttonOK.getChildAt(0);
		buttonOKLabel.setText(android.R.string.ok);
		buttonOK.setVisibility(View.VISIBLE);
		buttonOK.setOnClickListener(taskSetAllNotifications);
		
		ViewGroup buttonNONE= (ViewGroup) dialogView.findViewById(R.id.button2);
		TextView buttonNONELabel= (TextView) buttonNONE.getChildAt(0);
		buttonNONELabel.setText(R.string.none);
		buttonNONE.setVisibility(View.VISIBLE);
		buttonNONE.setOnClickListener(taskClearNotifications);
		
		// Delete is offered only for an existing bookmark and never from the bookmarks screen
		// itself.
		if (activity.dbu.isBookmarked(type, id) && !(activity instanceof Bookmarks)) {
			ViewGroup buttonDELETE = (ViewGroup) dialogView.findViewById(R.id.button1);
			TextView buttonDELETELabel = (TextView) buttonDELETE.getChildAt(0);
			buttonDELETELabel.setText(R.string.menu_del_bookmark);
			buttonDELETE.setVisibility(View.VISIBLE);
			buttonDELETE.setOnClickListener(taskRemoveBookmark);
		}
		
		dialogView.findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);
		
		ListView list= (ListView) dialogView.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONArray options= new JSONArray(prefs.getString(configKey, "[]"));
					// put pads the gap with nulls, which still read as on: from "[]", tapping row
					// 2 stores [null,null,false], so rows 0 and 1 stay checked.
					options.put(position, !isChecked(options, position));
					
					// Saved synchronously so the adapter reload on the next line reads the toggled
					// value.
					prefs.edit().putString(configKey, options.toString()).commit();

                    adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		dialog.show();
		// Returns true on every path that reaches here.
		return true;
	}
}
