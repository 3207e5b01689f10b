/*
 * Shows one team's page as a set of swipeable tabs built from a team JSON record passed in the
 * launching intent. updateTeamInfo requests the team reply, onJSONRetrieved keeps it in lastData
 * and hands each section to the matching nested fragment, and later tab switches replay that cache
 * instead of fetching again. A Handler loop polls live matches while the activity is resumed.
 * FragmentTeamInfo keeps the row of a live match so updateLiveMatchView can patch its score and
 * minute in place. The lineups fragment fetches its own per-match data and animates the names that
 * change between consecutive lineups.
 */
package com.zennoria.soccer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.Application;
import com.zennoria.SCTextView;
import com.zennoria.WDLView;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.adapter.PlayersExpandableAdapter;
import com.zennoria.soccer.adapter.PlayersSpinnerAdapter;
import com.zennoria.soccer.item.PlayersItem;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamInfo extends SoccerFragmentActivity {
    /**
     * Team record parsed from the intent extra. It stays null when the extra can't be read or
     * parsed, and then onStart closes the activity. Its "pl", "lu" and "nw" fields decide which
     * optional tabs onCreate adds.
     */
    private JSONObject jTeam = null;
    /**
     * Last full team reply, parsed in onJSONRetrieved. It is null until the first reply arrives,
     * which is how onResume and onJSONRetrieved tell a first load from a refresh. Its "matches"
     * entry is removed once it has been handed to the matches fragment.
     */
    private JSONObject lastData = null;
    /**
     * Wall-clock time in milliseconds of the last team request, or 0 when none is pending.
     * updateTeamInfo holds back a new request for two minutes after this stamp. onPause and every
     * handled reply reset it to 0, which lifts that wait.
     */
    private long syncing = 0;

    /**
     * Fragment IDs go into each tab fragment's "ID" argument and are read back to learn which tab
     * is showing. They run 1 to 4 and are numbered apart from the JSON request IDs below, so the
     * same number can mean different things in the two sets.
     */
    private static final int FRAGMENT_INFO = 1;
    private static final int FRAGMENT_MATCHES = 1 + FRAGMENT_INFO;
    private static final int FRAGMENT_PLAYERS = 1 + FRAGMENT_MATCHES;
    private static final int FRAGMENT_LINEUPS = 1 + FRAGMENT_PLAYERS;
    /**
     * Request IDs are passed to provider.syncJSON and come back as which in onJSONRetrieved; they
     * run 1 to 5. A reply whose which is outside this set goes to the superclass.
     */
    public static final int JSON_TEAM_INFO = 1;
    private static final int JSON_TEAM_PLAYERS = 1 + JSON_TEAM_INFO;
    private static final int JSON_TEAM_MATCHES = 1 + JSON_TEAM_PLAYERS;
    private static final int JSON_TEAM_CHAT = 1 + JSON_TEAM_MATCHES;
    private static final int JSON_TEAM_LINEUPS = 1 + JSON_TEAM_CHAT;
    /**
     * teamId and seasonId come from the record's "id" and "id_temporada" strings. Integer.valueOf
     * throws on text that isn't a number, and the callers catch that.
     */
    private int teamId;
    private int seasonId;

    /**
     * Intent extra key; its value must be the team record serialized as a JSON string.
     */
    public static final String EXTRA_TEAM_DATA = "com.zennoria.pro.soccer.team.JSON_TEAM_DATA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_info);

        setUpNavigationDrawer();

        menuResId = R.menu.activity_team_info;
        bookmarkType = "team";

        FragmentManager fm = getSupportFragmentManager();
        // Tabs appear in the order of the addItem calls below, so that order also sets the page
        // index of every tab.
        mTabsAdapter = new TabsAdapter(this, fm);

        TitlePageIndicator titleIndicator = findViewById(R.id.titles);

        Fragment f;

        // When state is restored, each tab fragment is looked up by its ID in the fragment manager
        // instead of being created again, so the pager uses the fragments the system has already
        // recreated. An exception anywhere in this block skips the remaining tabs and leaves the
        // pager without an adapter.
        try {
            jTeam = new JSONObject(getIntent().getExtras().getString(EXTRA_TEAM_DATA));
            teamId = Integer.valueOf(jTeam.getString("id"));
            seasonId = Integer.valueOf(jTeam.getString("id_temporada"));

            // initialPage is the index of the information tab: 1 when the players tab sits in
            // front of it, otherwise 0.
            int initialPage = 1;

            // For example, a record whose "pl" equals "s" puts players at index 0, information at
            // 1 and matches at 2. Any other value starts the pager with information at 0.
            if (jTeam.getString("pl").equals("s"))
                mTabsAdapter.addItem(
                        (savedInstanceState == null ? new FragmentTeamPlayers() : getFragmentById(fm, FRAGMENT_PLAYERS)),
                        getString(R.string.title_players_stats));
            else
                initialPage = 0;

            mTabsAdapter.addItem(
                    (savedInstanceState == null ? new FragmentTeamInfo() : getFragmentById(fm, FRAGMENT_INFO)),
                    getString(R.string.title_information));
            mTabsAdapter.addItem(
                    (savedInstanceState == null ? new FragmentTeamMatches() : getFragmentById(fm, FRAGMENT_MATCHES)),
                    getString(R.string.title_matches));

            // "lu" is read with optString, so a missing key gives "" and simply no lineups tab.
            // "pl" and "nw" use getString, which throws on a missing key and ends the tab setup.
            if (jTeam.optString("lu").equals("s"))
                mTabsAdapter.addItem(
                        (savedInstanceState == null ? new FragmentTeamLineups() : getFragmentById(fm, FRAGMENT_LINEUPS)),
                        getString(R.string.title_lineup));

            if (jTeam.getString("nw").equals("s"))
                mTabsAdapter.addItem(
                        (savedInstanceState == null ? NewsAdapter.FragmentNews.getInstance("team", teamId) : getFragmentById(fm, NewsAdapter.FragmentNews.FRAGMENT_NEWS)),
                        getString(R.string.title_news));

            // The chat tab exists only when the "chat_service" preference is true. The channel
            // name joins the team id to a prefix; for team 42 it is "chat_team_42". Unlike the
            // other tabs, a restored lookup that finds nothing falls back to a new FragmentChat.
            if (mPreferences.getBoolean("chat_service", false)) {
                chatChannel = "chat_team_" + teamId;
                f = (savedInstanceState == null ? null : getFragmentById(fm, FRAGMENT_CHAT));
                mTabsAdapter.addItem(f == null ? new FragmentChat() : f, getString(R.string.title_chat));
            }

            mViewPager = findViewById(R.id.pager);
            mViewPager.setAdapter(mTabsAdapter);

            // Both branches give the same value, because initialPage is already 0 whenever "pl"
            // isn't "s".
            titleIndicator.setViewPager(mViewPager,
                    (jTeam.getString("pl").equals("s") ? initialPage : 0));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Attach titleIndicator after setting titles
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Fragment ID of the page selected most recently; -1 until the first selection.
            private int old = -1;

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int arg0) {
                // Records the target of the selection so the idle check below can confirm the
                // pager settled on it.
                old = getCurrentFragmentId();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Relies on the fragment at the current position carrying an "ID" argument.
                Fragment f = mTabsAdapter.getItem(mViewPager.getCurrentItem());
                int id = f.getArguments().getInt("ID");

                // A refresh runs only when the pager is idle and the settled page is the last one
                // selected. old starts at -1, so nothing refreshes until a page has been
                // selected at least once.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE && old == id) {
                    // The feed switch is shown on the news tab only.
                    findViewById(R.id.changeFeed).setVisibility((id == NewsAdapter.FragmentNews.FRAGMENT_NEWS) ? View.VISIBLE : View.GONE);

                    // Players and lineups only replay lastData. Matches sync through their
                    // adapter. Information goes through the two-minute wait in updateTeamInfo, so
                    // swiping back and forth doesn't flood requests.
                    switch (id) {
                        case NewsAdapter.FragmentNews.FRAGMENT_NEWS:
                            ((NewsAdapter.FragmentNews) f).readCountry();
                            break;
                        case FRAGMENT_LINEUPS:
                            updateTeamLineups(mViewPager, false);
                            break;
                        case FRAGMENT_PLAYERS:
                            updateTeamPlayers();
                            break;
                        case FRAGMENT_MATCHES:
                            updateTeamMatches(mViewPager, false);
                            break;
                        case FRAGMENT_INFO:
                            updateTeamInfo(mViewPager, JSON_TEAM_INFO, false);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A null jTeam means the intent extra couldn't be parsed; the activity finishes rather
        // than show an empty page.
        if (jTeam == null)
            finish();
        else
            setTitle(jTeam.optString("nombre"));
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending poll before the handler and task are released, so the task can't run
        // after destruction.
        if (mHandler != null)
            mHandler.removeCallbacks(timerTask);
        mHandler = null;
        timerTask = null;

        jTeam = null;

        clearMatchesAdapter();

        // With vLiveMatch null, updateLiveMatchView returns at once and getLiveMatchId reports
        // "0".
        vLiveMatch = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner is added once, into the main layout, the first time the activity resumes.
        if (adView == null)
            addAd((LinearLayout) findViewById(R.id.lyActivityMain));

        // While the inherited pendingShields count is above zero, the matches list is redrawn
        // through notifyDataSetChanged. A failed lookup or cast is printed and ignored.
        if (pendingShields > 0) {
            try {
                FragmentTeamMatches f;
                f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);
                if ((f != null) && (f.adapter != null))
                    f.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // First load: with no cached reply and a populated pager, the pager jumps to the
        // information tab and team data is requested, unless a request is already in flight. The
        // live poll then starts after 30 seconds. With data already cached, the poll starts after
        // 750 ms.
        if ((lastData == null) && (mViewPager != null) && (mViewPager.getChildCount() > 0)) {
            if (syncing == 0) {
                // getFragmentId(0) is the ID of the first tab. If that is information it sits at
                // 0; otherwise the players tab is first and information is at 1.
                mViewPager.setCurrentItem(getFragmentId(0) == FRAGMENT_INFO ? 0 : 1);
                updateTeamInfo(mViewPager, JSON_TEAM_INFO, false);
            }

            // removeCallbacks before postDelayed keeps repeated resumes from starting a second
            // poll loop.
            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, 30000);
        } else {
            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, 750);
        }

        // Sets the notification bell to reflect this team.
        updateNotificationBell(teamId);

        findViewById(R.id.changeFeed).setVisibility((getCurrentFragmentId() == NewsAdapter.FragmentNews.FRAGMENT_NEWS) ? View.VISIBLE : View.GONE);

        // Chat is refreshed on resume only after team data has arrived and a chat tab exists.
        if ((lastData != null) && (getFragmentById(FRAGMENT_CHAT) != null)) {
            updateTeamChat();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the poll while paused. timerTask also checks getPaused, so a run already queued
        // does nothing.
        mHandler.removeCallbacks(timerTask);

        // Clearing the stamp keeps the next updateTeamInfo from waiting two minutes because of a
        // request issued before the pause.
        syncing = 0;

        clearMatchesAdapter();
    }

    @Override
    public void onLowMemory() {
        clearMatchesAdapter();

        super.onLowMemory();
    }

    /**
     * Empties the matches fragment's adapter when both the fragment and its adapter exist. Pause,
     * destroy and low memory share it; a failed cast is printed and ignored.
     */
    private void clearMatchesAdapter() {
        try {
            FragmentTeamMatches f;
            f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);
            if ((f != null) && (f.adapter != null))
                f.adapter.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean doMenuItemClick(int menuItem, Object item) {
        // The ID of the visible tab decides which list the expand and collapse items act on.
        int fragmentId = mTabsAdapter.getItem(mViewPager.getCurrentItem()).getArguments().getInt("ID");

        switch (menuItem) {
            case (R.id.menu_expand):
            case (R.id.menu_collapse):
                ExpandableListView lv = null;

                // Only the matches and players tabs have expandable lists. On any other tab lv
                // stays null and the item reports not handled.
                switch (fragmentId) {
                    case (FRAGMENT_MATCHES):
                        lv = findViewById(R.id.lvPartidosEx);
                        break;
                    case (FRAGMENT_PLAYERS):
                        lv = findViewById(R.id.lvJugadoresEx);
                        break;
                }

                // With one group or none the item returns false. With five groups, expand calls
                // expandGroup for indexes 0 to 4, and collapse undoes them the same way.
                if ((lv != null) && (lv.getExpandableListAdapter().getGroupCount() > 1)) {
                    for (int h = 0; h < lv.getExpandableListAdapter().getGroupCount(); h++)
                        if (menuItem == R.id.menu_expand)
                            lv.expandGroup(h);
                        else
                            lv.collapseGroup(h);

                    return true;
                } else {
                    return false;
                }
            // Opens the legend built from the team legend array resource.
            case (R.id.menu_legend):
                Legend.showLegend(this, getSupportFragmentManager(), R.array.team_legend);

                return true;
        }

        // Items not matched here are reported as not handled.
        return false;
    }

    @Override
    public void onClickHandler(View view) {
        // The notification switch toggles this team's subscription under its display name; every
        // other click goes to the base activity.
        switch (view.getId()) {
            case (R.id.switchNotificationContainer):
                switchNotification(teamId, jTeam.optString("nombre"));

                break;
            default:
                super.onClickHandler(view);

                break;
        }
    }

    /**
     * Row of the live match in the information tab's upcoming list, set by
     * FragmentTeamInfo.setData for a match whose "st" is 2. It carries the match id under
     * tagMatchId and is null while no live match is shown.
     */
    private View vLiveMatch;

    public int getTeamId() {
        return teamId;
    }

    /**
     * Returns the live row's match id as text, or "0" when there is no live row or reading the tag
     * throws. A row without the tag yields "null", because concatenating a null tag gives that
     * text.
     */
    public String getLiveMatchId() {
        String r = "0";

        try {
            r = (vLiveMatch == null) ? "0" : ("" + vLiveMatch.getTag(R.integer.tagMatchId));
        } catch (Exception e) {}

        return r;
    }

    /**
     * Returns true when the update was applied or there is nothing to update, and false only when
     * jMatch is for another match than the live row. A null jMatch hides the row's minute and the
     * information tab's live marker.
     */
    public boolean updateLiveMatchView(JSONObject jMatch) {
        if (vLiveMatch == null)
            return true;

        if (jMatch == null) {
            vLiveMatch.findViewById(R.id.partidoMinutoContainer).setVisibility(View.GONE);

            Fragment f = getFragmentById(FRAGMENT_INFO);
            if ((f != null) && (f.getView() != null))
                f.getView().findViewById(R.id.tiInLive).setVisibility(View.GONE);

            return true;
        }

        TextView tv;
        TextView trc;
        String rc;

        // Ids are compared as strings, so a match counts only when its "id" text equals the tag
        // text exactly.
        if (jMatch.optString("id").equals(getLiveMatchId())) {
            // Update resultado
            tv = vLiveMatch.findViewById(R.id.partidoResultado);
            tv.setText(jMatch.optString("resultado"));

            // Update informacion extra
            tv = vLiveMatch.findViewById(R.id.partidoMinuto);
            // The first apostrophe is stripped from the minute, so "67'" shows as "67".
            tv.setText(jMatch.optString("tiempo").replaceFirst("'", ""));

            // Update red cards (only shown when non-zero)
            rc = jMatch.optString("rc");

            // "rc" holds one digit character per team, the first for team one and the second for
            // team two. "10" shows 1 beside team one and leaves team two's counter as it was. The
            // string needs at least two characters, otherwise charAt throws.
            if (rc.charAt(0) != '0') {
                trc = vLiveMatch.findViewById(R.id.partidoRojas1);
                trc.setText("" + rc.charAt(0));
                trc.setVisibility(View.VISIBLE);
            }

            if (rc.charAt(1) != '0') {
                trc = vLiveMatch.findViewById(R.id.partidoRojas2);
                trc.setText("" + rc.charAt(1));
                trc.setVisibility(View.VISIBLE);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private Handler mHandler = new Handler();
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // While paused, the task returns without posting itself again, which ends the loop
            // until onResume posts it again.
            if (getPaused())
                return;

            try {
                updateLiveMatches(mViewPager);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posting again in finally keeps the 30-second loop alive even when an update
                // throws.
                mHandler.postDelayed(timerTask, 30000);
            }
        }
    };

    /**
     * which is both the request ID sent to the provider and the value onJSONRetrieved receives, so
     * the same team request can serve the information tab and the matches tab.
     */
    public void updateTeamInfo(final View fragmentView, final int which, final Boolean reset) {
        // Only sync when the last request is older than two minutes and no reset is asked
        if(System.currentTimeMillis() - syncing < 2 * 60 * 1000 || reset) {
            return;
        }

        try {
            // The ids are read again from jTeam on every call, so they follow the record even if
            // the fields were changed elsewhere.
            teamId = Integer.valueOf(jTeam.getString("id"));
            seasonId = Integer.valueOf(jTeam.getString("id_temporada"));

            // Show last data if we have it
            if ((lastData != null) && (which == JSON_TEAM_INFO)) {
                onJSONRetrieved(JSON_TEAM_INFO, null);
            } else {
                // The query carries the team id, the provider's time-zone offset and the device's
                // ISO code. Its reply returns through onJSONRetrieved with the same which.
                provider.syncJSON(TeamInfo.this, which, "s=ti&t=" + teamId + "&ss=0&off=" + provider.timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(this));

                // The stamp is set after the request is issued. For example, a request at 10:00:00
                // holds back further calls until 10:02:00 (120000 ms), unless a reply resets
                // syncing to 0 first.
                syncing = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays the cached lastData into the players tab without a network request, so it has
     * something to show only after a team reply has arrived.
     */
    private void updateTeamPlayers() {
        onJSONRetrieved(JSON_TEAM_PLAYERS, null);
    }

    private void updateTeamMatches(final View v, final Boolean force) {
        FragmentTeamMatches f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);

        if (f == null)
            return;

        try {
            teamId = Integer.valueOf(jTeam.getString("id"));
            seasonId = Integer.valueOf(jTeam.getString("id_temporada"));

            // The adapter sync runs first; the cached or fetched team block then fills the list.
            f.syncTeamMatches(seasonId, teamId, force);

            // "matches" is still in lastData only until onJSONRetrieved hands it to the fragment
            // and removes it. The first visit therefore uses the cache, and later visits request
            // it again through updateTeamInfo with which JSON_TEAM_MATCHES, subject to the
            // two-minute wait.
            if ((lastData != null) && (lastData.has("matches"))) {
                onJSONRetrieved(JSON_TEAM_MATCHES, null);
            } else {
                updateTeamInfo(mViewPager, JSON_TEAM_MATCHES, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by every poll; it passes the team id to the matches fragment's adapter and does
     * nothing until that fragment exists.
     */
    private void updateLiveMatches(final View fragmentView) {
        FragmentTeamMatches f = (FragmentTeamMatches) getFragmentById(FRAGMENT_MATCHES);

        if (f != null)
            f.syncLiveMatches(teamId);
    }

    /**
     * Replays the cached lineup list; before the first team reply it does nothing.
     */
    private void updateTeamLineups(final View v, final Boolean force) {
        if (lastData != null)
            onJSONRetrieved(JSON_TEAM_LINEUPS, null);
    }

    /**
     * Requests the chat messages of this team's channel; the reply arrives as JSON_TEAM_CHAT.
     */
    private void updateTeamChat() {
        provider.syncJSON(TeamInfo.this, JSON_TEAM_CHAT, "s=ch&ch=" + getChatChannel());
    }

    @Override
    public void onJSONRetrieved(final int which, final String response) {
        if ((which != JSON_TEAM_INFO) &&
                (which != JSON_TEAM_MATCHES) &&
                (which != JSON_TEAM_PLAYERS) &&
                (which != JSON_TEAM_CHAT) &&
                (which != JSON_TEAM_LINEUPS)) {
            super.onJSONRetrieved(which, response);

            return;
        }

        // Every handled reply, including cache replays with a null response, hides the wait view
        // and clears the request stamp.
        hideWaitView();
        syncing = 0;

        // all is true only when this reply is the first one stored, so every section fills from it
        // at once; later replies refresh only the section named by which. Only information and
        // matches replies with a response replace lastData; players, lineups and chat calls keep
        // it.
        Boolean all = false;
        Boolean newInfo = (which == JSON_TEAM_INFO) || (which == JSON_TEAM_MATCHES);

        if ((response != null) && (newInfo)) {
            try {
                all = (lastData == null);
                lastData = new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that can't be parsed returns before any section is touched and keeps the
                // previous lastData, although the wait view and stamp were already cleared.
                return;
            }
        }

        // Update information
        Fragment f = getFragmentById(FRAGMENT_INFO);
        JSONObject jInfo = null;

        // The information section is filled only for information replies, including cache replays,
        // and reads the "info" object.
        if ((which == JSON_TEAM_INFO) && (f != null)) {
            try {
                jInfo = lastData.getJSONObject("info");

                ((FragmentTeamInfo) f).setData(jInfo, teamId, jTeam.getString("nombre"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // Players
        //
        f = getFragmentById(FRAGMENT_PLAYERS);
        JSONArray jMessages;

        // The players tab gets its tournament list from "players_s" and its rows from "players".
        if ((which == JSON_TEAM_PLAYERS) || (all)) {
            try {
                ((FragmentTeamPlayers) f).setTournaments(lastData.getJSONArray("players_s"));
                ((FragmentTeamPlayers) f).setData(lastData.getJSONArray("players"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // Matches
        //
        f = getFragmentById(FRAGMENT_MATCHES);

        // Matches are handed over only once the fragment has a view; FragmentTeamMatches.setData
        // also ignores repeats for the same view.
        if (((which == JSON_TEAM_MATCHES) || (all)) && (f != null) && (f.getView() != null)) {
            try {
                ((FragmentTeamMatches) f).setData(lastData.getJSONObject("matches"));

                // Removing "matches" after the handover makes the next updateTeamMatches fetch
                // fresh data instead of replaying the same block.
                lastData.remove("matches");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // Lineups
        //
        f = getFragmentById(FRAGMENT_LINEUPS);

        // Lineups come from the "lus" array, filled when a lineups reply or the first reply
        // arrives.
        if (((which == JSON_TEAM_LINEUPS) || (all)) && (f != null) && (f.getView() != null)) {
            try {
                ((FragmentTeamLineups) f).setData(lastData.getJSONArray("lus"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //
        // Chat messages
        //
        f = getFragmentById(FRAGMENT_CHAT);

        // A chat reply supplies its own "mensajes" array. On the first team reply, the messages
        // come instead from lastData's "chat" object.
        if (((which == JSON_TEAM_CHAT) || (all)) && (f != null)) {
            try {
                jMessages = (which == JSON_TEAM_CHAT) ?
                        new JSONObject(response).getJSONArray("mensajes") :
                        lastData.getJSONObject("chat").getJSONArray("mensajes");

                ((FragmentChat) f).start(this, getChatChannel(), jMessages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Information tab. Its view is kept in v across onCreateView calls, so content filled once
     * survives the pager recreating the fragment's view.
     */
    public static class FragmentTeamInfo extends Fragment {
        private View v;

        public FragmentTeamInfo() {
            Bundle args = new Bundle();

            args.putInt("ID", FRAGMENT_INFO);

            setArguments(args);
        }

        @Override
        public void onDestroy() {
            v = null;

            super.onDestroy();
        }

        /**
         * The row's tag holds the match id string set in setData.
         */
        private class MatchClickListener implements View.OnClickListener {
            public void onClick(View v) {
                ((TeamInfo) getActivity()).launchMatch("" + v.getTag());
            }
        }

        /**
         * The row's tag holds the season id taken from the standings entry.
         */
        private class SeasonClickListener implements View.OnClickListener {
            public void onClick(View v) {
                ((TeamInfo) getActivity()).launchSeason("" + v.getTag());
            }
        }

        /**
         * Fills the view at most once per view, because tagChecked is set at the start and later
         * calls, such as cache replays, return early. Before onCreateView, v is null and the call
         * is ignored. A missing key aborts the rest through the catch, leaving the sections before
         * it filled.
         */
        public void setData(final JSONObject jInfo, final int teamId, final String teamName) {
            if (v == null)
                return;

            if (v.getTag(R.integer.tagChecked) != null)
                return;

            View vJSON;
            String valor;
            JSONObject jTemp;
            JSONArray  jMatches;
            JSONArray jStandings;

            try {
                v.setVisibility(View.VISIBLE);
                v.setTag(R.integer.tagChecked, true);

                SoccerUtils.setImageViewBigTeamPicture(
                    (ImageView) v.findViewById(R.id.tiEscudo),
                    (ImageView) v.findViewById(R.id.tiDefEscudo),
                    teamId, 1
                );

                TextView tiNombre = v.findViewById(R.id.tiNombre);
                // Names shorter than 15 characters get 20sp text; longer names keep the layout's
                // size.
                if(teamName.length() < 15)
                    tiNombre.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tiNombre.setText(teamName);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                SoccerDateUtil sdu = new SoccerDateUtil(getActivity());
                MatchClickListener oclListener = new MatchClickListener();
                SeasonClickListener oclListenerSeason = new SeasonClickListener();
                ViewGroup vg;

                // The team's own "country" object, when present, sets the label from its "cn" text
                // in upper case; otherwise the standings loop sets it.
                if(jInfo.has("country")) {
                    jTemp = jInfo.getJSONObject("country");

                    TextView tiPais = v.findViewById(R.id.tiPais);
                    tiPais.setText(jTemp.getString("cn").toUpperCase());
                }

                vg = v.findViewById(R.id.teamClasificacion);

                // One row per standings entry, with only the first visible until "view more" is
                // tapped. An empty array shows the not-available layout, and a missing "stand" key
                // leaves the section empty.
                if(jInfo.has("stand")) {
                    jStandings = jInfo.getJSONArray("stand");
                    if(jStandings.length() == 0)
                        vg.addView(inflater.inflate(R.layout.soccer_not_available, null));
                    else {
                        for(int i = 0; i < jStandings.length(); i++) {
                            jTemp = jStandings.getJSONObject(i);

                            vJSON = inflater.inflate(R.layout.teams_list_item_meanings, null);
                            vJSON.findViewById(R.id.equipoSepTop)
                                    .setVisibility((i == 0)?(View.GONE):(View.VISIBLE));

                            // The "view more" control shows on the first row only, and only when
                            // there is more than one entry.
                            if(jStandings.length() > 1 && i == 0) {
                                vJSON.findViewById(R.id.equipoViewMore)
                                        .setVisibility(View.VISIBLE);
                            }

                            // With three entries, row 0 is visible and rows 1 and 2 start hidden.
                            vJSON.setVisibility((i == 0)?View.VISIBLE:View.GONE);

                            // Country, from the standings only when the team's own is missing
                            if(!jInfo.has("country")) {
                                // Each iteration overwrites the label, so with several entries the
                                // last entry's "cn" is what stays.
                                TextView tiPais = v.findViewById(R.id.tiPais);
                                tiPais.setText(jTemp.getString("cn").toUpperCase());
                            }

                            // Country flag
                            int resId = SoccerUtils.flagId(getActivity(), jTemp.getString("ic"));

                            // Rows after the first show their position in light gray.
                            if(i > 0) {
                                ((TextView) vJSON.findViewById(R.id.equipoPosicion)).setTextColor(Color.LTGRAY);
                            }

                            ((TextView) vJSON.findViewById(R.id.equipoPosicion)).setText(jTemp.getString("po"));
                            ((TextView) vJSON.findViewById(R.id.equipoPoints)).setText(jTemp.getString("p"));
                            ((TextView) vJSON.findViewById(R.id.equipoWin)).setText(jTemp.getString("w"));
                            ((TextView) vJSON.findViewById(R.id.equipoDraw)).setText(jTemp.getString("d"));
                            ((TextView) vJSON.findViewById(R.id.equipoLost)).setText(jTemp.getString("l"));
                            ((TextView) vJSON.findViewById(R.id.equipoPeriodo)).setText(jTemp.getString("pe"));
                            ((TextView) vJSON.findViewById(R.id.equipoTemporada)).setText(jTemp.getString("sn"));

                            // An empty "ic" hides the flag; otherwise it shows the flag resource
                            // resolved above.
                            if(jTemp.getString("ic").equals("")) {
                                vJSON.findViewById(R.id.equipoPaisTemporada).setVisibility(View.GONE);
                            } else {
                                ((ImageView) vJSON.findViewById(R.id.equipoPaisTemporada)).setImageResource(resId);
                            }

                            ((WDLView) vJSON.findViewById(R.id.equipoWdl)).setWDL(jTemp.getString("wdl"));
                            vJSON.setClickable(true);
                            // The season id tag is what SeasonClickListener passes to
                            // launchSeason.
                            vJSON.setTag(jTemp.getString("id"));
                            vJSON.setOnClickListener(oclListenerSeason);

                            vg.addView(vJSON);
                        }
                    }

                    if(jStandings.length() > 1) {
                        v.findViewById(R.id.equipoViewMore)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The tap decides from child 1's current visibility and
                                        // applies the opposite to every child from index 1 on; row
                                        // 0 stays as it is. With rows 1 and 2 hidden, a tap shows
                                        // both and sets the label to view_less, and the next tap
                                        // hides them again. The container is found through the
                                        // activity.
                                        ViewGroup vg = getActivity().findViewById(R.id.teamClasificacion);
                                        int vis;

                                        vis = vg.getChildAt(1).getVisibility() == View.GONE ?
                                                View.VISIBLE : View.GONE;

                                        for(int i = 1; i < vg.getChildCount(); i++)
                                            vg.getChildAt(i).setVisibility(vis);

                                        ((TextView) view.findViewById(R.id.equipoViewMoreText))
                                                .setText(vis == View.GONE ? R.string.view_more : R.string.view_less);
                                    }
                                });
                    }
                }

                // Ultimo partido
                vg = v.findViewById(R.id.teamUltimoPartido);

                // Only the first entry of "prior" is drawn. An empty array shows not-available,
                // and a missing key leaves the section empty.
                if(jInfo.has("prior")) {
                    jMatches = jInfo.getJSONArray("prior");
                    if(jMatches.length() > 0) {
                        jTemp = jMatches.getJSONObject(0);

                        vJSON = inflater.inflate(R.layout.matches_list_item, null);
                        vJSON.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);

                        ((ImageView) vJSON.findViewById(R.id.headerIcon))
                                .setImageResource(SoccerUtils.flagId(getActivity(), jTemp.getString("ic")));

                        ((TextView) vJSON.findViewById(R.id.headerText)).setText(jTemp.getString("sn"));

                        ((TextView) vJSON.findViewById(R.id.partidoEquipo1)).setText(jTemp.getString("tn1"));
                        ((TextView) vJSON.findViewById(R.id.partidoEquipo2)).setText(jTemp.getString("tn2"));
                        ((TextView) vJSON.findViewById(R.id.partidoHora)).setText(sdu.dateLocalDate(jTemp.getString("dt"), jTemp.getString("ho")));

                        // Same two-character red-card layout as in updateLiveMatchView: one digit
                        // per team, and zero leaves that team's counter hidden.
                        valor = jTemp.getString("rc");

                        if(valor.charAt(0) != '0') {
                            TextView t;
                            t = vJSON.findViewById(R.id.partidoRojas1);
                            t.setText("" + valor.charAt(0));
                            t.setVisibility(View.VISIBLE);
                        }
                        if(valor.charAt(1) != '0') {
                            TextView t;
                            t = vJSON.findViewById(R.id.partidoRojas2);
                            t.setText("" + valor.charAt(1));
                            t.setVisibility(View.VISIBLE);
                        }

                        vJSON.findViewById(R.id.imSeparador).setVisibility(View.GONE);

                        // A '*' in "re" marks the team to bold, and it is stripped from the shown
                        // score. "*2-1" bolds team one and shows "2-1"; "2-1*" has the star at
                        // index 3, bolds team two and shows "2-1".
                        int starIndex = jTemp.getString("re").indexOf('*');

                        if(starIndex >= 0) {
                            ((SCTextView) vJSON.findViewById(starIndex == 0 ? R.id.partidoEquipo1 : R.id.partidoEquipo2))
                                    .setTypefaceStyle(Typeface.BOLD);

                            ((TextView) vJSON.findViewById(R.id.partidoResultado)).setText(jTemp.getString("re").replace("*", ""));
                        } else
                            ((TextView) vJSON.findViewById(R.id.partidoResultado)).setText(jTemp.getString("re"));

                        vJSON.setClickable(true);
                        vJSON.setTag(jTemp.getString("id"));
                        vJSON.setOnClickListener(oclListener);

                        vg.addView(vJSON);

                        SoccerUtils.setImageViewTeamPicture(
                                (ImageView) vJSON.findViewById(R.id.partidoEscudo1),
                                (ImageView) vJSON.findViewById(R.id.partidoDefEscudo1),
                                jTemp.getInt("t1"), 1, false
                        );

                        SoccerUtils.setImageViewTeamPicture(
                                (ImageView) vJSON.findViewById(R.id.partidoEscudo2),
                                (ImageView) vJSON.findViewById(R.id.partidoDefEscudo2),
                                jTemp.getInt("t2"), 1, false
                        );
                    } else {
                        vg.addView(inflater.inflate(R.layout.soccer_not_available, null));
                    }
                }

                // lastSid starts at 0 and takes the previous row's sid through the loop's update
                // clause.
                int sid, lastSid = 0;

                // Proximos partidos
                vg = v.findViewById(R.id.teamProximosPartidos);

                if(jInfo.has("next")) {
                    jMatches = jInfo.getJSONArray("next");

                    // The group header of a row is hidden when it repeats the previous row's
                    // "sid". For sids 7, 7 and 9, rows 0 and 2 show headers and row 1 doesn't.
                    for(int i = 0; i < jMatches.length(); i++, lastSid = sid) {
                        jTemp = jMatches.getJSONObject(i);
                        sid = jTemp.getInt("sid");

                        vJSON = inflater.inflate(R.layout.matches_list_item, null);

                        vJSON.findViewById(R.id.partidoGroupValue2).
                                setVisibility((i != 0) && (lastSid == sid) ? View.GONE : View.VISIBLE);

                        vJSON.findViewById(R.id.headerSeparatorTop).setVisibility(View.GONE);

                        // Live match
                        if(jTemp.getInt("st") == 2) {
                            // An "st" of 2 shows the live marker, registers the row as the
                            // activity's vLiveMatch with the id under tagMatchId, and shows the
                            // minute instead of the hour. The plain tag set further down is the
                            // separate one the click listener reads. When several rows have "st"
                            // 2, the last one is the row that stays registered.
                            v.findViewById(R.id.tiInLive).setVisibility(View.VISIBLE);

                            ((TeamInfo) getActivity()).vLiveMatch = vJSON;
                            vJSON.setTag(R.integer.tagMatchId, jTemp.getString("id"));

                            vJSON.findViewById(R.id.partidoMinutoContainer).setVisibility(View.VISIBLE);
                            vJSON.findViewById(R.id.partidoHora).setVisibility(View.GONE);

                            TextView tv = vJSON.findViewById(R.id.partidoMinuto);
                            String tiempo = jTemp.getString("mi");

                            // A minute containing "HT" shows the HT string resource; any other
                            // value loses its first apostrophe.
                            if(tiempo.contains("HT"))
                                tv.setText(R.string.HT);
                            else
                                tv.setText(tiempo.replaceFirst("'", ""));

                            MatchesExpandableAdapter.setTiempoColor(getActivity(), tv, 2, tiempo, tiempo, jTemp.optString("lu", "n").equals("s"));
                        }

                        ((ImageView) vJSON.findViewById(R.id.headerIcon))
                                .setImageResource(SoccerUtils.flagId(getActivity(), jTemp.getString("ic")));

                        ((TextView) vJSON.findViewById(R.id.headerText)).setText(jTemp.getString("sn"));

                        ((TextView) vJSON.findViewById(R.id.partidoEquipo1)).setText(jTemp.getString("tn1"));
                        ((TextView) vJSON.findViewById(R.id.partidoEquipo2)).setText(jTemp.getString("tn2"));
                        TextView tvResult = vJSON.findViewById(R.id.partidoResultado);
                        tvResult.setText(jTemp.getString("re"));
                        // The separator is hidden under the last row only.
                        vJSON.findViewById(R.id.imSeparador)
                                .setVisibility((i == jMatches.length() - 1)?View.GONE:View.VISIBLE);
                        // For "st" 4 the result slot shows the local kick-off hour in 16sp text
                        // with the theme's hour colour, and the date line shows the local date,
                        // both from "dt" and "ho".
                        if(jTemp.getInt("st") == 4) {
                            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            tvResult.setTextColor(SoccerUtils.getThemeColor(getActivity(), R.attr.match_item_hora));
                            tvResult.setText(sdu.dateLocalHour(jTemp.getString("dt"), jTemp.getString("ho")));
                            ((TextView) vJSON.findViewById(R.id.partidoHora)).
                                setText(sdu.dateLocalDate(jTemp.getString("dt"), jTemp.getString("ho")));
                        }

                        vJSON.setClickable(true);
                        vJSON.setTag(jTemp.getString("id"));
                        vJSON.setOnClickListener(oclListener);

                        vg.addView(vJSON);

                        SoccerUtils.setImageViewTeamPicture(
                                (ImageView) vJSON.findViewById(R.id.partidoEscudo1),
                                (ImageView) vJSON.findViewById(R.id.partidoDefEscudo1),
                                jTemp.getInt("t1"), 1, false
                        );

                        SoccerUtils.setImageViewTeamPicture(
                                (ImageView) vJSON.findViewById(R.id.partidoEscudo2),
                                (ImageView) vJSON.findViewById(R.id.partidoDefEscudo2),
                                jTemp.getInt("t2"), 1, false
                        );
                    }
                    // An empty "next" array shows the not-available layout.
                    if(jMatches.length() == 0)
                        vg.addView(inflater.inflate(R.layout.soccer_not_available, null));
                }

                // Statistics
                if(jInfo.has("stats")) {
                    JSONObject jStats = jInfo.getJSONObject("stats");

                    int
                        totalMatches,
                        matches,
                        possession,
                        total;
                    int
                        a1, a2, ax, scale, px;

                    long    tenths;
                    String[]  sArray;
                    View vBar;

                    try {
                        // The squad block appears only when "players" is above zero. Decimal
                        // points become commas for display, so "24.5" shows as "24,5".
                        if (jStats.optInt("players") > 0) {
                            v.findViewById(R.id.tiPlayersInfo).setVisibility(View.VISIBLE);

                            ((TextView)  v.findViewById(R.id.tiPlayers)).setText(jStats.optString("players"));
                            ((TextView)  v.findViewById(R.id.tiPlayersAge)).setText(jStats.optString("age").replace('.', ','));
                            ((TextView)  v.findViewById(R.id.tiPlayersHeight)).setText(jStats.optString("height").replace('.',',') + " cm");
                        }

                        if(jStats.optInt("total_matches") > 0) {
                            totalMatches = jStats.optInt("total_matches");

                            v.findViewById(R.id.tiTotalInfo).setVisibility(View.VISIBLE);

                            sArray = jStats.getString("total_ved").split(",");

                            ((TextView) v.findViewById(R.id.tiTotalMatches)).setText("" + totalMatches);

                            ((TextView) v.findViewById(R.id.tiTotalGoals)).setText(jStats.optString("total_goals"));
                            // Averages round to tenths: 25 goals in 10 matches gives round(250 /
                            // 10) = 25 tenths, shown as "2,5"; 7 goals in 3 matches gives
                            // round(23.33) = 23 tenths, shown as "2,3".
                            tenths = Math.round((double) (jStats.optInt("total_goals")) * 10 / (double) totalMatches);
                            ((TextView) v.findViewById(R.id.tiTotalGoalsAv)).setText(String.valueOf(tenths / 10.0).replace('.', ','));

                            ((TextView) v.findViewById(R.id.tiTotalAgainst)).setText(jStats.optString("total_against"));
                            tenths = Math.round((double) (jStats.optInt("total_against")) * 10 / (double) totalMatches);
                            ((TextView) v.findViewById(R.id.tiTotalAgainstAv)).setText(String.valueOf(tenths / 10.0).replace('.', ','));

                            // Totales VED
                            a1 = Integer.valueOf(sArray[0]) * 100 / totalMatches;
                            // a1 and a2 turn the first and third counts of "total_ved" into whole
                            // percentages of the matches, with integer division truncating; ax
                            // takes what remains. Counts 5,3,2 over 10 matches give weights 50, 30
                            // and 20, and 1,1,1 over 3 give 33, 34 and 33. The labels show the raw
                            // counts.
                            a2 = Integer.valueOf(sArray[2]) * 100 / totalMatches;
                            // When a1 and a2 already reach 100, the middle segment gets weight 0
                            // rather than a negative weight.
                            ax = ((a1 + a2) >= 100)?0:(100 - a1 - a2);

                            vBar = v.findViewById(R.id.tiTotalMatchesBar);
                            // A width of 0 with a weight makes the three segments share the row's
                            // width in proportion to their weights.
                            vBar.findViewById(R.id.tiTMBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));
                            ((TextView) vBar.findViewById(R.id.tiTMBValor1)).setText(sArray[0]);
                            vBar.findViewById(R.id.tiTMBValorX).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ax));
                            ((TextView) vBar.findViewById(R.id.tiTMBValorX)).setText(sArray[1]);
                            vBar.findViewById(R.id.tiTMBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a2));
                            ((TextView) vBar.findViewById(R.id.tiTMBValor2)).setText(sArray[2]);

                            // Totales goles
                            vBar = v.findViewById(R.id.tiTotalGoalsBar);

                            total = jStats.optInt("total_goals") + jStats.optInt("total_against");
                            // a1 is the goals-for share of all goals; for example, 30 for and 10
                            // against gives 75 against 25. With no goals at all the bars split evenly.
                            a1 = total == 0 ? 50 : jStats.optInt("total_goals") * 100 / total;
                            vBar.findViewById(R.id.tiTGBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));
                            vBar.findViewById(R.id.tiTGBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - a1));

                            // The goals-against bar mirrors the goals bar with the two weights
                            // swapped.
                            vBar = v.findViewById(R.id.tiTotalAgainstBar);
                            vBar.findViewById(R.id.tiTABValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - a1));
                            vBar.findViewById(R.id.tiTABValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));
                        }

                        // The block for matches with stats follows the same pattern as the totals,
                        // dividing by "matches" instead of "total_matches".
                        if(jStats.optInt("matches") > 0) {
                            matches = jStats.optInt("matches");

                            v.findViewById(R.id.tiMatchesInfo).setVisibility(View.VISIBLE);

                            sArray = jStats.getString("ved").split(",");

                            ((TextView) v.findViewById(R.id.tiMatches)).setText(jStats.optString("matches"));

                            ((TextView) v.findViewById(R.id.tiMatchesGoals)).setText(jStats.optString("goals"));
                            // As above, for example 12 goals in 8 matches gives round(15.0) = 15
                            // tenths, shown as "1,5".
                            tenths = Math.round((double) (jStats.optInt("goals")) * 10 / (double) jStats.optInt("matches"));
                            ((TextView) v.findViewById(R.id.tiMatchesGoalsAv)).setText(String.valueOf(tenths / 10.0).replace('.', ','));

                            ((TextView) v.findViewById(R.id.tiMatchesAgainst)).setText(jStats.optString("against"));
                            tenths = Math.round((double) (jStats.optInt("against")) * 10 / (double) jStats.optInt("matches"));
                            ((TextView) v.findViewById(R.id.tiMatchesAgainstAv)).setText(String.valueOf(tenths / 10.0).replace('.', ','));

                            ((TextView) v.findViewById(R.id.tiMatchesOnTarget)).setText(jStats.optString("ontarget"));
                            tenths = Math.round((double) (jStats.optInt("ontarget")) * 10 / (double) jStats.optInt("matches"));
                            ((TextView) v.findViewById(R.id.tiMatchesOnTargetAv)).setText(String.valueOf(tenths / 10.0).replace('.', ','));

                            ((TextView) v.findViewById(R.id.tiMatchesAccuracy)).setText(jStats.optString("accuracy").replace('.', ',') + "%");

                            ((TextView) v.findViewById(R.id.tiMatchesOwnTarget)).setText(jStats.optString("owntarget"));
                            tenths = Math.round((double) (jStats.optInt("owntarget")) * 10 / (double) jStats.optInt("matches"));
                            ((TextView) v.findViewById(R.id.tiMatchesOwnTargetAv)).setText(String.valueOf(tenths / 10.0).replace('.', ','));

                            ((TextView) v.findViewById(R.id.tiMatchesCalamity)).setText(jStats.optString("calamity").replace('.', ',') + "%");
                            ((TextView) v.findViewById(R.id.tiMatchesPossession)).setText(
                                    jStats.optString("possession").equals("") ?
                                            "-" : (jStats.optString("possession").replace('.', ',') + "%")
                            );

                            ((TextView) v.findViewById(R.id.tiMatchesTitle)).setText(getString(R.string.title_matches) + " " + getString(R.string.with_stats));

                            // The own-target row is hidden when that count is zero or less.
                            if(jStats.optInt("owntarget") <= 0)
                                v.findViewById(R.id.rowOwnTarget).setVisibility(View.GONE);

                            // VED
                            a1 = Integer.valueOf(sArray[0]) * 100 / matches;
                            // Same truncating split as the totals bar, this time over "matches"
                            // and the "ved" counts.
                            a2 = Integer.valueOf(sArray[2]) * 100 / matches;
                            ax = ((a1 + a2) >= 100)?0:(100 - a1 - a2);

                            vBar = v.findViewById(R.id.tiMatchesBar);
                            vBar.findViewById(R.id.tiMBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));
                            ((TextView) vBar.findViewById(R.id.tiMBValor1)).setText(sArray[0]);
                            vBar.findViewById(R.id.tiMBValorX).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, ax));
                            ((TextView) vBar.findViewById(R.id.tiMBValorX)).setText(sArray[1]);
                            vBar.findViewById(R.id.tiMBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a2));
                            ((TextView) vBar.findViewById(R.id.tiMBValor2)).setText(sArray[2]);

                            // Goles
                            vBar = v.findViewById(R.id.tiGoalsBar);

                            total = jStats.optInt("goals") + jStats.optInt("against");

                            // When goals for and against are both zero, each side gets 50.
                            a1 = total == 0 ? 50 : jStats.optInt("goals") * 100 / total;

                            vBar.findViewById(R.id.tiGBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));
                            vBar.findViewById(R.id.tiGBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - a1));

                            vBar = v.findViewById(R.id.tiAgainstBar);

                            vBar.findViewById(R.id.tiABValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - a1));
                            vBar.findViewById(R.id.tiABValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));

                            // On Target
                            vBar = v.findViewById(R.id.tiOnTargetBar);

                            // The on-target share is measured against on-target plus own-target.
                            // For example, 40 and 10 give weights 80 and 20; the own-target bar
                            // below mirrors them.
                            total = jStats.optInt("ontarget") + jStats.optInt("owntarget");

                            a1 = total == 0 ? 50 : jStats.optInt("ontarget") * 100 / total;

                            vBar.findViewById(R.id.tiOTValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));
                            vBar.findViewById(R.id.tiOTValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - a1));

                            // Own Target
                            vBar = v.findViewById(R.id.tiOwnTargetBar);

                            vBar.findViewById(R.id.tiOWTValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - a1));
                            vBar.findViewById(R.id.tiOWTValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, a1));

                            // Posesiones
                            vBar = v.findViewById(R.id.tiPossessionBar);

                            // A missing "possession" reads as 0, which gives the whole bar to the
                            // second segment. The value is taken as a percentage from 0 to 100.
                            possession = jStats.optInt("possession");

                            vBar.findViewById(R.id.tiPBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, possession));
                            vBar.findViewById(R.id.tiPBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - possession));

                            // Accuracy
                            vBar = v.findViewById(R.id.tiAccuracyBar);

                            // The possession variable is reused for accuracy and calamity; each
                            // bar again splits 100 between its two segments.
                            possession = jStats.optInt("accuracy");

                            vBar.findViewById(R.id.tiACBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, possession));
                            vBar.findViewById(R.id.tiACBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - possession));

                            // Calamity
                            if((possession = jStats.optInt("calamity", -1)) < 0)
                                v.findViewById(R.id.rowCalamity).setVisibility(View.GONE);
                            else {
                                // A missing "calamity" reads as -1 and hides its row; any other
                                // value splits the bar as above.
                                vBar = v.findViewById(R.id.tiCalamityBar);

                                vBar.findViewById(R.id.tiCBValor1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, possession));
                                vBar.findViewById(R.id.tiCBValor2).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - possession));
                            }
                        }

                        int uiId;

                        // Goles en cada minuto
                        if(jStats.has("goal_minute")) {
                            // "goal_minute" is a comma-separated list of "key=value" entries. All
                            // but the last two are ranges whose key completes the resource names
                            // "tiGoalMin" + key and "tiGoalMinText" + key in package
                            // com.zennoria.pro.soccer. A value above zero in the second-to-last
                            // entry reveals the bar. The list needs at least two entries,
                            // otherwise indexing throws and the catch skips the rest of the stats.
                            vBar = v.findViewById(R.id.tiGoalMinute);

                            sArray = jStats.getString("goal_minute").split(",");

                            scale = 100;
                            if(sArray.length > 0) {
                                // Hay información, mostrar barra
                                if((Integer.valueOf((sArray[sArray.length - 2].split("=")[1]))) > 0)
                                    vBar.setVisibility(View.VISIBLE);
                                scale = (Integer.valueOf((sArray[sArray.length - 1].split("=")[1])));
                                // With scale at 25, a range's weight is value * 100 / 25, so 5
                                // goals gives weight 20 and 2 goals gives 8.
                                scale = 25;
                            }

                            // The last two entries are not minute ranges
                            a1 = sArray.length - 2;

                            // Every range bar is 10dp high, converted to pixels once before the
                            // loop.
                            px = SoccerUtils.pixelsFromDp(getResources(), 10);
                            for(int i = 0; i < a1; i++) {
                                // Each range's value is both the bar's weight input and the text
                                // of its label.
                                a2 = (Integer.valueOf((sArray[i].split("=")[1])));

                                uiId = getResources().getIdentifier("tiGoalMin" + sArray[i].split("=")[0], "id", "com.zennoria.pro.soccer");
                                vBar.findViewById(uiId).setLayoutParams(
                                        new LinearLayout.LayoutParams(0, px, a2 * 100 / scale)
                                );

                                uiId = getResources().getIdentifier("tiGoalMinText" + sArray[i].split("=")[0], "id", "com.zennoria.pro.soccer");
                                ((TextView) vBar.findViewById(uiId)).setText(sArray[i].split("=")[1]);
                            }
                        }

                        // Goles encajados en cada minuto
                        if(jStats.has("goal_minute_ag")) {
                            // Goals conceded use the same format and rules, with resource names
                            // starting "tiAgainstMin" and "tiAgainstMinText".
                            vBar = v.findViewById(R.id.tiGoalMinuteAg);
                            sArray = jStats.getString("goal_minute_ag").split(",");

                            scale = 100;
                            if(sArray.length > 0) {
                                // Hay información, mostrar barra
                                if((Integer.valueOf((sArray[sArray.length - 2].split("=")[1]))) > 0)
                                    vBar.setVisibility(View.VISIBLE);
                                scale = (Integer.valueOf((sArray[sArray.length - 1].split("=")[1])));
                                scale = 25;
                            }

                            // The last two entries are not minute ranges
                            a1 = sArray.length - 2;

                            px = SoccerUtils.pixelsFromDp(getResources(), 10);
                            for(int i = 0; i < a1; i++) {
                                a2 = (Integer.valueOf((sArray[i].split("=")[1])));

                                uiId = getResources().getIdentifier("tiAgainstMin" + sArray[i].split("=")[0], "id", "com.zennoria.pro.soccer");
                                vBar.findViewById(uiId).setLayoutParams(
                                        new LinearLayout.LayoutParams(0, px, a2 * 100 / scale)
                                );

                                uiId = getResources().getIdentifier("tiAgainstMinText" + sArray[i].split("=")[0],  "id", "com.zennoria.pro.soccer");
                                ((TextView) vBar.findViewById(uiId)).setText(sArray[i].split("=")[1]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A kept view is detached from its old parent and returned, so a filled page survives the
         * pager dropping the fragment's view. The first call inflates the layout hidden and starts
         * the team request; setData shows it once data arrives.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            // Hide view until syncing data landed (See TeamInfo::updateTeamInfo and onJSONRetrieved)
            if (v != null) {
                if (v.getParent() != null)
                    ((ViewGroup) v.getParent()).removeView(v);

                return v;
            }

            v = inflater.inflate(R.layout.team_info, null);

            v.setVisibility(View.GONE);

            ((TeamInfo) getActivity()).updateTeamInfo(v, JSON_TEAM_INFO, false);

            return v;
        }
    }

    /**
     * Matches tab. Its adapter is public so the activity can redraw or clear it directly.
     */
    public static class FragmentTeamMatches extends Fragment {
        public MatchesExpandableAdapter adapter;

        private View  v;
        private ExpandableListView list;

        public FragmentTeamMatches() {
            Bundle args = new Bundle();

            args.putInt("ID", FRAGMENT_MATCHES);

            setArguments(args);
        }

        /**
         * Clears the adapter's data before the references are released.
         */
        @Override
        public void onDestroy() {
            if (adapter != null)
                adapter.clear();

            adapter = null;

            list = null;
            v = null;

            super.onDestroy();
        }

        /**
         * Fills at most once per view, through tagChecked, and only into an empty adapter, so
         * replays don't add the same groups twice.
         */
        public void setData(final JSONObject jLastData) {
            if (v == null)
                return;

            if(v.getTag(R.integer.tagChecked) == null) {
                try {
                    v.setTag(R.integer.tagChecked, true);

                    if (adapter != null && adapter.getGroupCount() == 0)
                        adapter.addAll(jLastData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Does nothing until onCreateView has created the adapter; force goes straight to the
         * adapter.
         */
        public void syncTeamMatches(final int seasonId, final int teamId, final boolean force) {
            if (adapter != null)
                adapter.syncTeamMatches(list, seasonId, teamId, force);
        }

        /**
         * Delegates the poll to the adapter together with the list it draws into.
         */
        public void syncLiveMatches(final int teamId) {
            if (adapter != null)
                adapter.syncLiveMatches(list, 0, teamId);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            if (v != null) {
                if (v.getParent() != null)
                    ((ViewGroup) v.getParent()).removeView(v);

                return v;
            }

            v = inflater.inflate(R.layout.team_matches, null);

            // The adapter is created on first inflation and put in the team context before the
            // list uses it.
            if (adapter == null) {
                adapter = new MatchesExpandableAdapter();
                adapter.initialize(getActivity());
                adapter.setIdContext(MatchesExpandableAdapter.CONTEXT_TEAM);
            }

            list = v.findViewById(R.id.lvPartidosEx);

            list.setAdapter(adapter);

            // Child taps go to the adapter's itemClick with league and game positions; returning
            // false leaves the list's default handling in place.
            list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int iLeague, int iGame, long id) {
                    adapter.itemClick(iLeague, iGame);

                    return false;
                }
            });

            adapter.setParent(list);

            return v;
        }
    }

    /**
     * Player-statistics tab: a tournament spinner above an expandable player list.
     */
    public static class FragmentTeamPlayers extends Fragment {
        private PlayersExpandableAdapter adapter;
        private PlayersSpinnerAdapter adapter_s;

        private View     v;
        private Spinner  spinner;
        private ExpandableListView list;

        public FragmentTeamPlayers() {
            Bundle args = new Bundle();

            args.putInt("ID", FRAGMENT_PLAYERS);

            setArguments(args);
        }

        @Override
        public void onDestroy() {
            if (adapter != null)
                adapter.clear();

            adapter = null;
            adapter_s = null;

            list = null;
            v = null;

            super.onDestroy();
        }

        /**
         * Runs only once the spinner exists, after onCreateView, and only while no spinner adapter
         * is set, so a tournament list arriving a second time is ignored.
         */
        public void setTournaments(final JSONArray jRanking) {
            if (spinner == null)
                return;

            if(adapter_s != null)
                return;

            try {
                adapter_s = PlayersSpinnerAdapter.getInstance(jRanking);

                spinner.setAdapter(adapter_s);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Skips the first selection callback, which the spinner reports after an
                    // adapter is set, so the players setData already loaded aren't fetched again.
                    private boolean ready = false;

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                               long arg3) {
                        try {
                            JSONObject jTemp = ((PlayersSpinnerAdapter) arg0.getAdapter()).getJSONObject(arg2);
                            // The selected entry's "id_torneo" is stored on the viewTournament
                            // view on every selection, including the first.
                            getView().findViewById(R.id.viewTournament).setTag(jTemp.getString("id_torneo"));

                            // Later selections fetch players for the entry's "tid" and "id" into
                            // the list.
                            if (ready)
                                adapter.syncTeamPlayers(list, jTemp.getInt("tid"), jTemp.getInt("id"));

                            ready = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds rows only to an empty adapter and expands the last group; with four groups, index 3
         * opens. Every call ends with a redraw.
         */
        public void setData(final JSONArray jPlayers) {
            if (adapter == null)
                return;

            try {
                if(adapter.getGroupCount() == 0) {
                    adapter.addAll(jPlayers);

                    if (adapter.getGroupCount() > 0)
                        list.expandGroup(adapter.getGroupCount() - 1);
                }

                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            if (v != null) {
                if (v.getParent() != null)
                    ((ViewGroup) v.getParent()).removeView(v);

                return v;
            }

            v = inflater.inflate(R.layout.team_players, null);

            if (adapter == null) {
                adapter = new PlayersExpandableAdapter();
                adapter.initialize(getActivity());
            }

            list = v.findViewById(R.id.lvJugadoresEx);

            list.setAdapter(adapter);

            list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                // A tapped child is a PlayersItem, which handles its own click with the activity.
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    ((PlayersItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).Click(getActivity());

                    return false;
                }
            });

            // The spinner is looked up last; setTournaments returns early until this has run.
            spinner = v.findViewById(R.id.jugadoresTorneos);

            return v;
        }
    }

    /**
     * Lineups tab. It implements JSONAsyncActivity so the provider hands lineup replies to this
     * fragment directly, not to the activity.
     */
    public static class FragmentTeamLineups extends Fragment implements JSONAsyncActivity {
        /**
         * Base request ID; each lineup request uses 40 + index, so index 3 sends 43. A late reply
         * for a lineup the user has moved away from then fails the which check.
         */
        private static final int JSON_TEAM_LINEUP_INFO = 40;

        /**
         * Position in data of the lineup being shown or requested.
         */
        private int index;

        /**
         * Entries to browse. Each entry is an array read by position in syncMatchLineup.
         */
        private JSONArray data;

        private View  v;
        private Handler handler = new Handler();

        /**
         * Index last drawn, or -1 before any; with -1 the first lineup draws without substitution
         * animations.
         */
        private int priorIndex = -1;
        /**
         * Sign of the most recent player's type field, 1 or -1; 0 before any player is added.
         */
        private int currentType = 0;
        /**
         * Names in the lineup currently drawn, compared on the next draw to find newcomers.
         */
        private Vector<String> currentPlayers = null;
        /**
         * Highlighted player names, kept across lineups so a highlight follows the player.
         */
        private Vector<String> highlightedPlayers = new Vector<String>();

        public FragmentTeamLineups() {
            Bundle args = new Bundle();

            args.putInt("ID", FRAGMENT_LINEUPS);

            setArguments(args);
        }

        @Override
        public void onDestroy() {
            v = null;

            super.onDestroy();
        }

        /**
         * Ignored before the view exists. A null list resets index to 0 before the sync.
         */
        public void setData(final JSONArray jData) {
            if (v == null || v.getTag(R.integer.tagChecked) != null)
                return;

            if (jData == null)
                index = 0;

            data = jData;

            syncMatchLineup();
        }

        /**
         * Entry positions: 0 is the match id, 1 equal to 1 picks the home icon (otherwise away), 2
         * is a date converted to local time, 3 the rival, 4 the description and 5 the result.
         */
        public void syncMatchLineup() {
            View fragmentView = getView();

            try {
                JSONArray j = data.getJSONArray(index);
                SoccerDateUtil sdu = new SoccerDateUtil(getResources());

                ((TextView) fragmentView.findViewById(R.id.alineacionDescripcion)).setText(j.optString(4));
                ((TextView) fragmentView.findViewById(R.id.alineacionRival)).setText(j.optString(3));
                ((TextView) fragmentView.findViewById(R.id.alineacionFecha)).setText(sdu.toLocal(j.optString(2)));
                ((ImageView) fragmentView.findViewById(R.id.alineacionHomeAway))
                        .setImageResource((j.optInt(1) == 1) ? R.drawable.ic_home : R.drawable.ic_away);

                // The result is shown only when it contains ":".
                if(j.optString(5).contains(":")) {
                    fragmentView.findViewById(R.id.alineacionResultado).setVisibility(View.VISIBLE);
                    ((TextView) fragmentView.findViewById(R.id.alineacionResultado)).setText(j.optString(5));
                } else
                    fragmentView.findViewById(R.id.alineacionResultado).setVisibility(View.GONE);

                fragmentView.findViewById(R.id.alineacionResultado).
                        setBackgroundResource(SoccerUtils.resultadoBackground(j.optString(5), j.optInt(1) == 1));

                // The match id tag feeds the match-data click. The arrow containers turn
                // INVISIBLE, keeping their space, at the first and last entry.
                fragmentView.findViewById(R.id.alineacionDatosPartido).setTag(R.integer.tagMatchId, j.optString(0));

                ((View) (fragmentView.findViewById(R.id.alineacionSiguiente).getParent())).setVisibility((index == data.length() - 1) ? View.INVISIBLE : View.VISIBLE);
                ((View) (fragmentView.findViewById(R.id.alineacionAnterior).getParent())).setVisibility((index == 0) ? View.INVISIBLE : View.VISIBLE);

                // Sync data
                TeamInfo activity = (TeamInfo) getActivity();
                // The progress indicator stays visible until the reply or a failure hides it.
                // Exceptions here print only in debug builds.
                activity.provider.syncJSON(FragmentTeamLineups.this, JSON_TEAM_LINEUP_INFO + index, "s=tmlu&t=" + activity.teamId + "&m=" + j.optInt(0));
                fragmentView.findViewById(R.id.alineacionProgress).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                if (Application.debug)
                    e.printStackTrace();
            }
        }

        /**
         * A failure only hides the progress indicator; the previously drawn lineup stays.
         */
        @Override
        public void onJSONFailed(int which, String responseCode) {
            if (getView() == null)
                return;

            getView().findViewById(R.id.alineacionProgress).setVisibility(View.GONE);
        }

        @Override
        public void onJSONRetrieved(int which, String response) {
            ViewGroup vg, vgForm = null;
            TextView tv;
            View fragmentView = getView();
            JSONArray jData = null;

            if (fragmentView == null)
                return;

            fragmentView.findViewById(R.id.alineacionProgress).setVisibility(View.GONE);

            // No new data
            if (priorIndex == index)
                return;

            // Only the reply for the current index is drawn; replies for indexes left behind while
            // browsing are dropped.
            if (which == (JSON_TEAM_LINEUP_INFO + index)) {
                try {
                    jData = new JSONArray(response);
                } catch (Exception e) {
                    if(Application.debug)
                        e.printStackTrace();

                    return;
                }

                ViewGroup.LayoutParams lp;

                View vPlantilla;

                if (currentPlayers == null)
                    currentPlayers = new Vector<String>();

                // lastPosGroup starts at 0, so the first entry always opens a group.
                int lastPosGroup = 0;
                int iChild = 0;

                // Rows of the field container are consumed from the last child backwards.
                int iVgField = 0;
                int lastType = currentType;

                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Copies the previous lineup's names before currentPlayers is cleared, so
                // newcomers can be detected.
                Vector<String> lastPlayers = new Vector<String>(currentPlayers);

                // Limpiamos
                currentPlayers.clear();
                currentType = 0;

                vg = fragmentView.findViewById(R.id.alineacionCampo);

                iVgField = vg.getChildCount() - 1;

                for(int i = 0; i < jData.length(); i++) {
                    // Each entry is a '|'-separated string. Its fields are, in order: the group
                    // number, the value used as player tag and type sign, the shirt number, the
                    // name and the rating.
                    String item[] = jData.optString(i).split("\\|");

                    int localPos = Integer.valueOf(item[0]);
                    String jugador = item[3];
                    String rating  = item[4];

                    // Otro grupo
                    if(localPos != lastPosGroup) {
                        // Group change
                        if(vgForm != null) {
                            // The unused slots of the finished row are hidden before the next row
                            // is taken.
                            for( ; iChild < vgForm.getChildCount(); iChild++)
                                vgForm.getChildAt(iChild).setVisibility(View.GONE);
                            vgForm.setVisibility(View.VISIBLE);
                        }

                        lastPosGroup = localPos;

                        // Groups take rows bottom-up. With groups 1 to 4 and five rows, group 1
                        // fills row 4 and group 4 fills row 1, and the loop after the entries
                        // hides row 0. A group's entries must be consecutive; a group number that
                        // comes back later takes a fresh row.
                        vgForm = (ViewGroup) vg.getChildAt(iVgField--);
                        iChild = 0;
                    }

                    // Existing slots are reused; a row gets a new equal-width slot only when it
                    // has run out.
                    if(iChild >= vgForm.getChildCount()) {
                        // Create element
                        vPlantilla = inflater.inflate(R.layout.team_lineup_field_item, vgForm, false);
                        lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        vPlantilla.setLayoutParams(lp);

                        // Handlers
                        vPlantilla.setOnClickListener(playerClick);
                        vPlantilla.setOnLongClickListener(playerLongClick);
                    } else {
                        // Use old child
                        vPlantilla = vgForm.getChildAt(iChild);
                    }

                    addCurrentPlayer(Integer.valueOf(item[1]), jugador);
                    String myName = SoccerUtils.shortName(jugador);

                    myName = myName.replace(".", "");

                    tv = vPlantilla.findViewById(R.id.playerName);
                    // A name animates only when its type sign matches the previous lineup's, a
                    // lineup was drawn before, and the name wasn't in it. Moving forward colours
                    // it as substituted, moving back as substitute; going from lineup 2 to 3 uses
                    // the substituted colour.
                    if((lastType == currentType) && (priorIndex >= 0) && (lastPlayers.indexOf(jugador) < 0)) {
                        String myName2 = myName;
                        TextView tv2 = tv;

                        int resColor = (priorIndex < index)?R.color.lineup_substituted:R.color.lineup_substitute;

                        // The slide distance is the text view's height, read before either
                        // animation starts.
                        Animation slideOut = new TranslateAnimation(0, 0, 0, -tv2.getHeight());
                        Animation slideIn = new TranslateAnimation(0, 0, -tv2.getHeight(), 0);

                        slideIn.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                                tv2.setText(myName2);
                                tv2.setTextColor(getResources().getColor(resColor));
                            }

                            public void onAnimationRepeat(Animation animation) {}
                            public void onAnimationEnd(Animation animation) {}
                        });

                        slideOut.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {}
                            public void onAnimationEnd (Animation animation) {
                                tv2.startAnimation(slideIn);
                            }

                            public void onAnimationRepeat(Animation animation) {}
                        });

                        slideIn.setDuration(100);
                        slideIn.setInterpolator(new AccelerateInterpolator());

                        slideOut.setDuration(100);
                        // slideOut waits 100 ms, then runs for 100 ms. Its end starts slideIn,
                        // which sets the new name and colour as it begins.
                        slideOut.setStartOffset(100);
                        slideOut.setInterpolator(new AccelerateInterpolator());

                        tv2.startAnimation(slideOut);
                    } else {
                        tv.setText(myName);
                        tv.setTextColor(getResources().getColor(R.color.lineup_aligned));
                    }

                    // A rating of "0.00" hides the rating badge.
                    if(rating.equals("0.00"))
                        vPlantilla.findViewById(R.id.rating).setVisibility(View.GONE);
                    else {
                        vPlantilla.findViewById(R.id.rating).setVisibility(View.VISIBLE);
                        SoccerUtils.ratingSetCommonTextView(((TextView) vPlantilla.findViewById(R.id.rating)), rating, true);
                    }

                    tv = vPlantilla.findViewById(R.id.shirtNumber);
                    // Shirt number "0" shows as blank.
                    tv.setText(item[2].equals("0") ? "" : item[2]);
                    // Group 1 gets the goalkeeper shirt and white number unless the shortened,
                    // dot-free name is highlighted.
                    tv.setTextColor(((lastPosGroup == 1) && !isHighlighted(myName)) ? Color.WHITE : Color.BLACK);

                    if (isHighlighted(myName))
                        ((ImageView) vPlantilla.findViewById(R.id.shirt)).setImageResource(R.drawable.box_team_lineup_player_hl);
                    else
                        ((ImageView) vPlantilla.findViewById(R.id.shirt)).setImageResource((lastPosGroup == 1) ? R.drawable.box_team_lineup_gk : R.drawable.box_team_lineup_player);

                    // The player tag is what playerClick passes to launchPlayer.
                    vPlantilla.setTag(R.integer.tagPlayerId, item[1]);
                    vPlantilla.setVisibility(View.VISIBLE);

                    // Only a newly inflated slot is appended; a reused slot already sits in the
                    // row.
                    if (iChild == vgForm.getChildCount())
                        vgForm.addView(vPlantilla);

                    iChild++;
                }

                // Hide the unused slots of the last group
                if(vgForm != null) {
                    for( ; iChild < vgForm.getChildCount(); iChild++)
                        vgForm.getChildAt(iChild).setVisibility(View.GONE);
                    vgForm.setVisibility(View.VISIBLE);
                }

                // Rows no group reached are hidden.
                for( ; iVgField >= 0; iVgField--)
                    vg.getChildAt(iVgField).setVisibility(View.GONE);

                // Recording the drawn index makes a repeated reply for the same index return
                // early.
                priorIndex = index;
            }
        }

        /**
         * Adds the name and sets currentType from the sign of type: positive gives 1, zero or
         * negative gives -1.
         */
        private void addCurrentPlayer(int type, String loc) {
            if (currentPlayers == null)
                currentPlayers = new Vector<String>();

            currentType = (type > 0) ? 1 : -1;

            currentPlayers.add(loc);
        }

        /**
         * Highlights are matched by display name, the same text the long-click handler stores.
         */
        private boolean isHighlighted(String playerLocalizacion) {
            return
                (highlightedPlayers != null)
                && (highlightedPlayers.indexOf(playerLocalizacion) >= 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            if (v != null) {
                if (v.getParent() != null)
                    ((ViewGroup) v.getParent()).removeView(v);

                return v;
            }

            v = inflater.inflate(R.layout.team_lineups, null);

            // Arrow taps move index at once, but the fetch waits 500 ms.
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (data == null)
                        return;

                    int pos = 0;

                    if (v.getId() == R.id.alineacionAnterior)
                        pos = index - 1;
                    else
                        pos = index + 1;

                    if (pos >= 0 && pos < data.length()) {
                        index = pos;

                        // Only sync if the user stopped browsing for a moment
                        handler.postDelayed(new Runnable() {
                            // Each delayed run captures the index of its tap and syncs only if
                            // index hasn't moved since. Three quick taps from 0 queue runs for 1,
                            // 2 and 3, and only the run for 3 fetches.
                            int runningIndex = index;

                            public void run() {
                                if (runningIndex == index)
                                    syncMatchLineup();
                            }
                        }, 500);
                    }
                }
            };

            v.findViewById(R.id.alineacionAnterior).setOnClickListener(listener);
            v.findViewById(R.id.alineacionSiguiente).setOnClickListener(listener);
            v.findViewById(R.id.alineacionDatosPartido).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The match id tag is absent until the first lineup has been drawn; until then
                    // taps do nothing.
                    if (v.getTag(R.integer.tagMatchId) == null)
                        return;

                    ((SoccerFragmentActivity) getActivity()).launchMatch(v.getTag(R.integer.tagMatchId).toString());
                }
            });

            return v;
        }

        private View.OnClickListener playerClick = new View.OnClickListener() {
            public void onClick(View v) {
                ((SoccerFragmentActivity) getActivity()).launchPlayer(v.getTag(R.integer.tagPlayerId).toString());
            }
        };

        /**
         * Long press vibrates and toggles the highlight of that player's name; returning true
         * keeps the click from firing.
         */
        private View.OnLongClickListener playerLongClick = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                SoccerUtils.shortVibration(v.getContext());

                if (highlightedPlayers == null)
                    highlightedPlayers = new Vector<String>();

                String playerName = ((TextView) v.findViewById(R.id.playerName)).getText().toString();

                // true means the name wasn't highlighted yet, so this press adds it.
                boolean highlighted = (highlightedPlayers.indexOf(playerName) < 0);

                if (highlighted) {
                    highlightedPlayers.add(playerName);

                    ((ImageView) v.findViewById(R.id.shirt)).setImageResource(R.drawable.box_team_lineup_player_hl);
                    ((TextView) v.findViewById(R.id.shirtNumber)).setTextColor(Color.BLACK);
                } else {
                    highlightedPlayers.remove(playerName);

                    ViewGroup vg = getView().findViewById(R.id.alineacionCampo);
                    // A slot counts as the goalkeeper when its row is the field's last child,
                    // because the first group fills the bottom row.
                    boolean gk = (v.getParent() == vg.getChildAt(vg.getChildCount() - 1));

                    ((ImageView) v.findViewById(R.id.shirt)).setImageResource(gk ? R.drawable.box_team_lineup_gk : R.drawable.box_team_lineup_player);
                    ((TextView) v.findViewById(R.id.shirtNumber)).setTextColor(gk ? Color.WHITE : Color.BLACK);
                }

                return true;
            }
        };
    }
}
