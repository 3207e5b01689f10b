/*
 * Builds and drives the navigation drawer's menu list and turns a tap on an entry into the launch
 * of the matching screen. onActivityCreated fills a single static MenuAdapter with fixed sections,
 * then favourite seasons read from the "favseasonjson" config and top seasons read from
 * "topseasonjson". getItemId returns each entry's menu id, so onListItemClick receives that id and
 * chooses the target activity from it. If the drawer is open, the intent waits in
 * mDrawerCloseIntent until the listener set in setUp sees the drawer close; otherwise it starts at
 * once. The static selected value decides which row is highlighted and whether a tap on a season
 * only toggles the drawer.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.adapter.TeamsExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends ListFragment {

    // menu items
    public static final int MENU_NONE = -1;
    public static final int MENU_HOME = 1;
    public static final int MENU_MATCHES = 2;
    public static final int MENU_SEASONS = 3;
    public static final int MENU_NEWS = 4;
    public static final int MENU_BOOKMARKS = 5;
    public static final int MENU_GROUP_SECTIONS = 100;
    public static final int MENU_GROUP_FAV_SEASONS = 200;
    /**
     * Favourite season ids are the season's idc plus this offset, so idc 42 becomes 1000042;
     * isFavSeason accepts ids from this value up to, but not including, MENU_TOP_SEASON.
     */
    public static final int MENU_FAV_SEASON = 1000000;
    public static final int MENU_GROUP_TOP_SEASONS = 300;
    /**
     * Top season ids are idc plus this offset, so idc 42 becomes 2000042; isTopSeason accepts them
     * only below 3000000.
     */
    public static final int MENU_TOP_SEASON= 2000000;

    /**
     * Static, so every instance and every screen reads the same selection; lastSelected keeps the
     * most recent value that was not MENU_NONE.
     */
    private static int selected = MENU_NONE, lastSelected = MENU_NONE;

    private static String favSeasons;

    private View view = null;

    public static final String EXTRA_MENU_ITEM_SELECTED =
            "com.zennoria.pro.soccer.menufragment.item_selected";

    /**
     * Static, so it is built only by the first onActivityCreated and later fragments reuse it
     * along with its rows and their strings.
     */
    private static MenuAdapter adapter = null;
    private Resources res;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu_list, null);
        return view;
    }

    /**
     * Intent held back while the drawer closes; the close listener starts it and then clears it.
     */
    private Intent mDrawerCloseIntent;

    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void toggleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    /**
     * Returns true only when an open drawer was actually closed, so the caller knows the event was
     * handled.
     */
    public boolean closeDrawer() {
        if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
            return true;
        }
        return false;
    }

    /**
     * Must run before any list tap, because onListItemClick uses mDrawerLayout without a null
     * check; isDrawerOpen, toggleDrawer and closeDrawer do nothing until it has run.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerSlide(View drawerView, float slideOffset) { }
            @Override public void onDrawerOpened(View drawerView) { ((SoccerFragmentActivity) getActivity()).updateActionBar(true); }
            @Override public void onDrawerStateChanged(int newState) { }
            @Override
            public void onDrawerClosed(View drawerView) {
                ((SoccerFragmentActivity) getActivity()).updateActionBar(false);
                // A close with no pending intent, such as a swipe, only updates the action bar.
                if (mDrawerCloseIntent != null) {
                    try {
                        startActivity(mDrawerCloseIntent);

                        ((Application) getActivity().getApplication()).cleanUpActivities(false);

                        if(selected == MENU_NEWS && getActivity() != null) getActivity().finish();
                    } finally {
                        // Cleared in finally so a failed launch is not started again on the next
                        // close.
                        mDrawerCloseIntent = null;
                    }

                }
            }

        });
    }

    /**
     * Refreshes the favourites in whatever menu the given activity shows; returns quietly when it
     * has no list with the android.R.id.list id.
     */
    public static void findAndRefresh(Activity a) {
        ListView lv = a.findViewById(android.R.id.list);

        if(lv == null) {
            return;
        }

        ((MenuAdapter) lv.getAdapter()).refreshFavSeasons();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        res = getActivity().getResources();

        // res must be set before this point because the MenuItem constructor reads it for the row
        // labels.
        if (adapter == null) {
            adapter = new MenuAdapter(getActivity());

            adapter.add(new MenuItem(MENU_MATCHES, ""));
            adapter.add(new MenuItem(MENU_HOME, ""));
            adapter.add(new MenuItem(MENU_SEASONS, ""));
            adapter.add(new MenuItem(MENU_NEWS, ""));
            adapter.add(new MenuItem(MENU_BOOKMARKS, ""));

            // Favourites are inserted directly after their header, so the header must be added
            // before refreshFavSeasons runs.
            adapter.add(new MenuItem(MENU_GROUP_FAV_SEASONS, ""));
            adapter.refreshFavSeasons();

            // Added after the favourites so they stay between the two headers; addTopSeasons then
            // inserts after this header.
            adapter.add(new MenuItem(MENU_GROUP_TOP_SEASONS, ""));
            adapter.addTopSeasons();
        }

        setListAdapter(adapter);
    }

    /**
     * Empties the team and match lists of the current screen before leaving it; any failure is
     * swallowed and printed only in debug builds.
     */
    private void clearLists() {
        try {
            ExpandableListView equiposEx = getActivity().findViewById(R.id.lvEquiposEx);
            if (equiposEx != null) { ((TeamsExpandableAdapter) equiposEx.getExpandableListAdapter()).clear(); }

            ExpandableListView partidosEx = getActivity().findViewById(R.id.lvPartidosEx);
            if (partidosEx != null) { ((MatchesExpandableAdapter) partidosEx.getExpandableListAdapter()).clear(); }
        } catch (Exception e) {
            if(Application.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * id is the menu id from MenuAdapter.getItemId, not the row position, which is why it can be
     * compared with MENU_HOME and the other constants directly.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        Intent intent = null;

        if (id == MENU_HOME) {
            intent = new Intent(getActivity(), Live.class);

            intent.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_HOME);
        }
        else if (id == MENU_MATCHES) {
            intent = new Intent(getActivity(), Matches.class);

            intent.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_MATCHES);
        }
        else if (id == MENU_SEASONS) {
            intent = new Intent(getActivity(), Seasons.class);

            intent.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_SEASONS);
        }
        else if (id == MENU_NEWS) {
            intent = new Intent(getActivity(), News.class);

            intent.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_NEWS);
        }
        else if (id == MENU_BOOKMARKS) {
            intent = new Intent(getActivity(), Bookmarks.class);

            intent.putExtra(EXTRA_MENU_ITEM_SELECTED, MENU_BOOKMARKS);
        }
        else {
            // Ids other than the five sections can only be season rows or headers; headers cannot
            // be clicked because isEnabled returns false for them.
            MenuItem menuItem = (MenuItem) lv.getItemAtPosition(position);

            // check that it is a season
            if(!menuItem.isSeason()) return;

            intent = new Intent(getActivity(), SeasonInfo.class);

            // user clicked the current season
            if(selected == menuItem.id) {
                // The season already on screen only toggles the drawer and launches nothing.
                toggleDrawer();

                return; // and we are done
            }

            // The season's own JSON object, as stored in the row, goes along as the extra.
            intent.putExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA", menuItem.json);

            intent.putExtra(EXTRA_MENU_ITEM_SELECTED, menuItem.id);
        }

        SoccerUtils.clearShieldsCache(500);

        clearLists();

        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        // Launching while the drawer slides shut is deferred to onDrawerClosed, which runs the
        // same start, cleanup and finish steps as the else branch.
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerCloseIntent = intent;
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        else {
            startActivity(intent);

            ((Application) getActivity().getApplication()).cleanUpActivities(false);

            // selected still holds the screen being left at this point, so only a News screen
            // finishes itself.
            if(selected == MENU_NEWS && getActivity() != null) getActivity().finish();
        }
    }

    /**
     * Inner class, so its constructor takes row labels from the outer fragment's res.
     */
    private class MenuItem {
        // Only one kind of non-menu item (group header)
        public static final int VT_GROUP_TITLE = 0, VT_ITEM = 1;

        public int viewType;

        public int iconRes;

        public String tag;

        /**
         * Both range tests depend on the id offsets, e.g. 1000042 is a favourite and 2000042 a top
         * season.
         */
        public boolean isFavSeason() {
            return (id >= MENU_FAV_SEASON) && (id < MENU_TOP_SEASON);
        }

        public boolean isTopSeason() {
            return (id >= MENU_TOP_SEASON) && (id < 3000000);
        }

        public boolean isSeason() {
            return isFavSeason() || isTopSeason();
        }

        /**
         * Also the value returned by getItemId and compared with selected to highlight the row.
         */
        public int id;

        public String json;

        public MenuItem(int id, String json) {
            this.id = id;
            this.json = json;

            switch(id) {
                case MENU_HOME:
                    tag = res.getString(R.string.menu_home);
                    iconRes = R.drawable.menu_live;
                    viewType = VT_ITEM;
                break;

                case MENU_MATCHES:
                    tag = res.getString(R.string.title_matches);
                    iconRes = R.drawable.ic_mps_3;
                    viewType = VT_ITEM;
                break;

                case MENU_SEASONS:
                    tag = res.getString(R.string.menu_seasons);
                    iconRes = R.drawable.menu_tournaments;
                    viewType = VT_ITEM;
                break;

                case MENU_NEWS:
                    tag = res.getString(R.string.title_news);
                    iconRes = R.drawable.menu_transfers;
                    viewType = VT_ITEM;
                break;

                case MENU_BOOKMARKS:
                    tag = res.getString(R.string.menu_bookmarks);
                    iconRes = R.drawable.menu_bookmarks;
                    viewType = VT_ITEM;
                break;

                case MENU_GROUP_SECTIONS:
                    tag = res.getString(R.string.menu_group_sections);
                    iconRes = 0;
                    viewType =VT_GROUP_TITLE;
                break;

                case MENU_GROUP_FAV_SEASONS:
                    tag = res.getString(R.string.menu_group_fav_seasons);
                    iconRes = 0;
                    viewType =VT_GROUP_TITLE;
                break;

                case MENU_GROUP_TOP_SEASONS:
                    tag = res.getString(R.string.menu_group_top_seasons);
                    iconRes = 0;
                    viewType =VT_GROUP_TITLE;
                break;

                // An id that is neither a known section nor a season keeps tag null and viewType
                // 0, so it is drawn as a header.
                default:
                    if(isSeason()) {
                        tag = "season";
                        iconRes = 0;
                        viewType = VT_ITEM;
                    }
            }
        }
    }

    public class MenuAdapter extends ArrayAdapter<MenuItem> {
        public MenuAdapter(Context c) {
            super(c, 0);
        }

        /**
         * Rescans from the end, removing every favourite row until the favourites header is found,
         * then inserts the stored favourites right after that header in JSON order.
         */
        public void refreshFavSeasons() {
            favSeasons = SoccerUtils.getDBU(getContext()).getConfig("favseasonjson");

            if (Application.debug) Log.d("debug", "debug: favSeasons " + favSeasons);

            // Stays 99 only when no favourites header is found during the scan.
            int index = 99;

            // Walking backwards keeps the positions of rows not yet visited valid when a row is
            // removed.
            for(int i=getCount()-1;i>=0;i--) {
                MenuItem menuItem = getItem(i);

                if(menuItem.id == MenuFragment.MENU_GROUP_FAV_SEASONS) {
                    index = i + 1;
                    break;
                }
                else if(menuItem.isFavSeason()) {
                    remove(getItem(i));
                }
            }

            notifyDataSetChanged();

            // With no stored favourites the group is left with only its header.
            if(favSeasons == null) return;

            JSONArray jItems;

            try {
                ArrayList<Integer> checker = new ArrayList<>();

                JSONObject jObj = new JSONObject(favSeasons);
                jItems = jObj.getJSONArray("items");
                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject jItem = jItems.getJSONObject(i);

                    // idc 0 is skipped, and checker drops repeats: items with idc 12, 12, 0, 7
                    // after a header at position 5 give 1000012 at 6 and 1000007 at 7.
                    if(jItem.getInt("idc") != 0) {
                        if(checker.indexOf(jItem.getInt("idc")) < 0) {
                            checker.add(jItem.getInt("idc"));

                            // A JSONException ends the loop, but rows inserted before it remain.
                            insert(new MenuItem(jItem.getInt("idc") + MENU_FAV_SEASON, jItem.toString()), index++);
                        }
                    }
                } // end for
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notifyDataSetChanged();
        }

        public void addTopSeasons() {
            String topSeasons = SoccerUtils.getDBU(getContext()).getConfig("topseasonjson");

            // Stays 9999 only when the top seasons header is absent.
            int index = 9999;

            for(int i=getCount()-1;i>=0;i--) {
                MenuItem menuItem = getItem(i);

                if(menuItem.id == MenuFragment.MENU_GROUP_TOP_SEASONS) {
                    index = i + 1;
                    break;
                }
            }

            try {
                // This config is a bare JSON array, unlike the favourites object with an "items"
                // key; any exception stops insertion and keeps rows already added.
                JSONArray jItems = new JSONArray(topSeasons);

                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject item = jItems.getJSONObject(i);
                    // Here idc is read as a string and parsed, so a non-numeric value ends the
                    // loop through the catch.
                    insert(new MenuItem(Integer.valueOf(item.getString("idc")) + MENU_TOP_SEASON, item.toString()), index++);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).viewType;
        }

        /**
         * Must cover both VT_GROUP_TITLE (0) and VT_ITEM (1), since getItemViewType returns those
         * values.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Header rows are disabled so they cannot be selected or clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            if (getItem(position).viewType == MenuItem.VT_GROUP_TITLE)
                return false;
            else
                return super.isEnabled(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int viewType = getItemViewType(position);

            // Each recycled row carries its view type as a string tag; a row of the other type, or
            // none at all, gives a mismatch and a fresh inflate below.
            String savedTag = convertView == null ? "" : convertView.getTag(R.integer.tagViewType).toString();

            Context context = parent.getContext();

            switch (viewType) {
                case MenuItem.VT_GROUP_TITLE:
                    if (!savedTag.equals("" + viewType)) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.menu_header_row, null);
                    }

                    // The first row has no separator above it.
                    convertView.findViewById(R.id.menuHeaderSepTop).setVisibility(position > 0 ? View.VISIBLE : View.GONE);

                    ((TextView) convertView.findViewById(R.id.menuHeaderText)).setText(getItem(position).tag);

                break;
                case MenuItem.VT_ITEM:
                    if (!savedTag.equals("" + viewType)) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.menu_row, null);
                    }

                    MenuItem item = getItem(position);

                    TextView tv = convertView.findViewById(R.id.row_title);
                    ImageView iv = convertView.findViewById(R.id.row_icon);
                    View container = convertView.findViewById(R.id.mainMenuItemContainer);

                    // seasons show their name and country flag
                    if (item.isSeason()) {
                        // Season rows take the name and country from their JSON instead of tag and
                        // iconRes; a parse error leaves the recycled row's old text and icon.
                        try {
                            JSONObject currentSeason = new JSONObject(item.json);
                            tv.setText(currentSeason.getString("nombre"));
                            iv.setVisibility(View.VISIBLE);
                            iv.setImageResource(SoccerUtils.flagId(context, currentSeason.getString("pais")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        tv.setText(item.tag);
                        iv.setImageResource(item.iconRes);
                        iv.setVisibility(item.iconRes != 0 ? View.VISIBLE : View.GONE);
                    }

                    // Compares with the static selected, so the highlight follows the screen
                    // currently shown.
                    if(item.id == selected) {
                        container.setBackgroundResource(SoccerUtils.getThemeResource(context, R.attr.mainMenuItemSelected));
                        tv.setTextColor(SoccerUtils.getThemeColor(context, R.attr.main_menu_item_selected_text));
                    } else {
                        container.setBackgroundResource(SoccerUtils.getThemeResource(context, R.attr.mainMenuItem));
                        tv.setTextColor(SoccerUtils.getThemeColor(context, R.attr.main_menu_item_normal_text));
                    }

                    // No top separator on the first row or right below a header.
                    convertView.findViewById(R.id.mainMenuItemSepTop).setVisibility(position == 0 ||
                            getItemViewType(position - 1) == MenuItem.VT_GROUP_TITLE ? View.GONE : View.VISIBLE);


                    break;
            }

            // Written after inflating so the next recycle can tell which layout this view holds.
            convertView.setTag(R.integer.tagViewType, "" + viewType);

            return convertView;
        }
    }

    /**
     * MENU_NONE clears the highlight but leaves lastSelected at the previous item.
     */
    public static void setSelected(int itemId) {
        selected = itemId;
        if(selected != MENU_NONE) lastSelected = selected;
    }

    public static int getSelected() {
        return selected;
    }

    public static int getLastSelected() {
        return lastSelected;
    }
}
