/*
 * Shows one soccer season as a set of swipeable pages: rankings when the season's "rk" is "s",
 * matches, teams or standings, news when "nw" is "s", and chat when the chat_service preference is
 * on. Data arrives in two steps. While no fresh data is held, onResume replays the payload cached
 * in config through onJSONRetrieved, then asks the provider for a network sync that lands in the
 * same method. onJSONRetrieved accepts only the "v": "2" format, may restart the activity when the
 * season's shape has changed, stores the payload and hands its sections to the page fragments and
 * the team-filter arrays. While the activity is resumed, a handler timer refreshes live matches
 * and standings about every 30 seconds. The team filter dialog keeps its selection in a per-season
 * preference that is sent with each sync.
 */
package com.zennoria.soccer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.Application;
import com.zennoria.soccer.adapter.MatchesExpandableAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.adapter.RankingsAdapter;
import com.zennoria.soccer.adapter.RankingsSpinnerAdapter;
import com.zennoria.soccer.adapter.TeamsExpandableAdapter;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeasonInfo extends SoccerFragmentActivity {

    /**
     * Page identifiers that each page fragment stores under its "ID" argument; the page-change
     * listener, the timer and the menu handlers look pages up and switch on them. FRAGMENT_INFO's
     * page is never added to the tabs here.
     */
    private static final int FRAGMENT_INFO = 1;
    private static final int FRAGMENT_RANKINGS = 2;
    private static final int FRAGMENT_TEAMS = 3;
    private static final int FRAGMENT_MATCHES = 4;
    private static final int FRAGMENT_NEWS_SEASON = -654;
    private static final int FRAGMENT_CHAT_SEASON = -432;

    /**
     * Request ids passed to provider.syncJSON and handed back to onJSONRetrieved. JSON_SEASON_INFO
     * is a network sync, JSON_SEASON_INFO_DIRECT replays the copy stored under CONFIG_DATA, and
     * JSON_SEASON_CHAT carries chat messages only.
     */
    private static final int JSON_SEASON_INFO = 1;
    private static final int JSON_SEASON_INFO_DIRECT = 2;
    private static final int JSON_SEASON_CHAT = 3;

    /**
     * EXTRA_SEASON_DATA holds the season JSON and is required by onCreate. EXTRA_SELECT_PAGE is
     * the start page counted without the rankings tab. EXTRA_RELAUNCH marks a launch the activity
     * made for itself, which turns off the relaunch check in onJSONRetrieved. The two highlight
     * extras are team ids, with 0 meaning none.
     */
    public static final String EXTRA_SEASON_DATA = "com.zennoria.pro.soccer.season.JSON_SEASON_DATA";
    public static final String EXTRA_SELECT_PAGE = "com.zennoria.pro.soccer.season.SELECT_PAGE";
    public static final String EXTRA_RELAUNCH = "com.zennoria.pro.soccer.season.RELAUNCH";
    public static final String EXTRA_HIGHLIGHT_1 = "com.zennoria.pro.soccer.season.HIGHLIGHT_1";
    public static final String EXTRA_HIGHLIGHT_2 = "com.zennoria.pro.soccer.season.HIGHLIGHT_2";

    /**
     * Season descriptor parsed from EXTRA_SEASON_DATA. Its keys id, idc, tipo, rk, nw, nombre,
     * pais, nombre_pais and periodo are read here, and onJSONRetrieved rewrites some of them
     * before relaunching with it.
     */
    private JSONObject jSeason;

    /**
     * seasonId comes from "id" and keys the cache, the filter preference, the sync query and the
     * chat channel; idc is used for favorites, hidden state and the default season.
     */
    private int seasonId;
    private int idc;
    /**
     * tipo 1 labels the third tab "teams" and always opens on the first non-ranking page; tipo 0
     * lets the timer sync the standings page.
     */
    private int tipo;
    /**
     * True once a v2 payload has been stored in config. onResume reloads through loadFromCache
     * while it is false, and loadFromCache sets it back to false after the cache replay so the
     * following updateCurrent goes to the network.
     */
    private boolean lastData = false;
    /**
     * Hash of the last stored payload. It is sent as "&hash=" and compared with each network
     * response, so an unchanged response is dropped before any fragment is touched.
     */
    private String lastHash = null;
    /**
     * Per-season keys: CONFIG_DATA names the payload copy kept in dbu config;
     * CONFIG_FILTER_SELECTED names the preference holding the filtered team ids joined with no
     * separator.
     */
    private String CONFIG_DATA;
    private String CONFIG_FILTER_SELECTED;
    /**
     * Filled by onJSONRetrieved from the "objetos" section. Each arrayEquipos entry is
     * '|'-separated: name, team id, shield number and an '@'-separated list of group ids.
     * arrayGrupos and arrayGruposId are index-aligned, and their first entries are the "all teams"
     * label and "0".
     */
    private String[] arrayEquipos, arrayGrupos, arrayGruposId;
    /**
     * datosRankings feeds the rankings spinner. datosPeriodos holds the "periodos" array, whose
     * entries have a "periodo" label and "data" season JSON, plus the "current" index used by the
     * history dialog.
     */
    private JSONArray datosRankings;
    private JSONObject datosPeriodos;

    private int hlTeam_1 = 0;
    private int hlTeam_2 = 0;

    /**
     * Created while the activity is constructed on the main thread, so every task posted to it,
     * the timer and the cache load included, runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Periodic refresher. Once onResume posts it, every run reschedules itself 30 s later from the
     * finally block, even after an early return or an exception, until onPause or onDestroy
     * removes it.
     */
    private Runnable timerTask = new Runnable() {
        public void run() {
            try {
                FragmentSeasonMatches frag = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
                FragmentSeasonTeams fragT = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
                // Skip this tick while either fragment is missing or the matches list is flinging.
                // The finally block still reschedules.
                if (frag == null ||
                        frag.adapter.scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING || fragT == null) {
                    return;
                }

                // Live-match sync needs rows already in the matches list and a teams list that is
                // not flinging.
                boolean isScrollingTeams = fragT != null && fragT.adapter.scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                if (frag.list.getCount() > 0 && !isScrollingTeams)
                    updateLiveMatches();
                // Standings sync is limited to tipo 0 seasons, to the moment the teams page is
                // showing, and to when a stored payload exists.
                if (tipo == 0 && getCurrentFragmentId() == FRAGMENT_TEAMS &&
                        lastData && !isScrollingTeams)
                    fragT.adapter.syncTeams(fragT.list, seasonId);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mHandler.postDelayed(timerTask, 30000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the pages from the season JSON and picks the start page. Any failure inside the
        // try, such as a missing extra or key, is only printed, and the indicator is then left
        // without a pager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season_info);
        setUpNavigationDrawer();
        menuResId = R.menu.activity_season_info;
        bookmarkType = "season";

        Bundle extras = getIntent().getExtras();
        TitlePageIndicator mIndicator = findViewById(R.id.titles);

        try {
            jSeason = new JSONObject(extras.getString(EXTRA_SEASON_DATA));
            hlTeam_1 = extras.getInt(EXTRA_HIGHLIGHT_1, 0);
            hlTeam_2 = extras.getInt(EXTRA_HIGHLIGHT_2, 0);
            if (Application.debug) Log.d("debug", "debug: SeasonInfo.onNewIntent() " + jSeason);

            // "id" is read as a string and parsed, so a non-numeric value throws here and the tabs
            // are never built.
            seasonId = Integer.valueOf(jSeason.getString("id"));
            CONFIG_DATA = "season_data" + seasonId;
            CONFIG_FILTER_SELECTED = "season_filter_selected_" + seasonId;
            idc = jSeason.getInt("idc");
            tipo = jSeason.getInt("tipo");
            stFavorite = dbu.isFavorite(idc);
            stVisible = !dbu.getHiddenSeasons().contains("," + idc + ",");

            // Mostrar si se necesita (si tiene rankings)
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pages are added in a fixed order (rankings, matches, teams, news, chat), which the
            // page index arithmetic below relies on.
            mTabsAdapter = new TabsAdapter(this, fragmentManager);

            // Ranking
            if (jSeason.getString("rk").equals("s")) {
                Fragment frag = null;
                // After a configuration change the FragmentManager has already restored the old
                // page fragments; reusing them avoids a second instance with the same ID.
                if (savedInstanceState != null) frag = getFragmentById(fragmentManager, FRAGMENT_RANKINGS);
                if (frag == null) frag = new FragmentSeasonRanking();
                mTabsAdapter.addItem(frag, getString(R.string.title_rankings));
            }

            // Partidos
            Fragment frag = null;
            if (savedInstanceState != null) frag = getFragmentById(fragmentManager, FRAGMENT_MATCHES);
            if (frag == null) frag = new FragmentSeasonMatches();
            mTabsAdapter.addItem(frag, getString(R.string.title_matches));

            // Equipos
            frag = null;
            if (savedInstanceState != null) frag = getFragmentById(fragmentManager, FRAGMENT_TEAMS);
            if (frag == null) frag = new FragmentSeasonTeams();
            // The same page is titled teams for tipo 1 and standings otherwise.
            mTabsAdapter.addItem(frag, getString((tipo == 1) ? R.string.title_teams : R.string.title_standings));

            // News
            if (jSeason.getString("nw").equals("s")) {
                frag = null;
                if (savedInstanceState != null) frag = getFragmentById(fragmentManager, FRAGMENT_NEWS_SEASON);
                if (frag == null) frag = NewsAdapter.FragmentNews.getInstance("season", idc);
                mTabsAdapter.addItem(frag, getString(R.string.title_news));
            }

            // CHAT
            if (mPreferences.getBoolean("chat_service", false)) {
                // The chat channel is named after the season id and is what getChatChannel later
                // returns for the chat sync.
                chatChannel = "chat_season_" + seasonId;
                frag = null;
                if (savedInstanceState != null) frag = getFragmentById(fragmentManager, FRAGMENT_CHAT_SEASON);
                if (frag == null) frag = new FragmentChat();
                mTabsAdapter.addItem(frag, getString(R.string.title_chat));
            }

            mViewPager = findViewById(R.id.pager);
            mViewPager.setAdapter(mTabsAdapter);

            // Start page: tipo 1 uses 0, otherwise EXTRA_SELECT_PAGE, default 1, then one is added
            // when a rankings tab sits in front. Example: tipo 0, rk "s", no extra gives 1 + 1 =
            // 2, the teams tab; tipo 1 with rk "s" gives 0 + 1 = 1, the matches tab.
            int selPage = (tipo == 1) ? 0 : extras.getInt(EXTRA_SELECT_PAGE, 1);
            selPage += (jSeason.getString("rk").equals("s")) ? 1 : 0;
            mIndicator.setViewPager(mViewPager, selPage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // SET LISTENER
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Id of the page most recently reported as selected; -1 until the first selection.
            private int old = -1;

            @Override
            public void onPageSelected(int position) {
                old = getCurrentFragmentId();
            }


            @Override
            public void onPageScrollStateChanged(int arg0) {
                Fragment frag = mTabsAdapter.getItem(mViewPager.getCurrentItem());
                int fragId = frag.getArguments().getInt("ID");
                // Work is done only once the pager is idle and still on the page last reported as
                // selected. Pages swiped past on the way do not trigger refreshes.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE && old == fragId) {
                    // The feed switch is shown only while the news page is on screen.
                    findViewById(R.id.changeFeed).setVisibility((fragId == FRAGMENT_NEWS_SEASON) ? View.VISIBLE : View.GONE);
                    switch (fragId) {
                        case FRAGMENT_INFO: // NADA
                            break;
                        case FRAGMENT_RANKINGS:
                            if (frag.getView() != null) {
                                // The spinner and recalc are only touched when the rankings view
                                // exists, since updateRankingsSpinner needs the fragment's view.
                                updateRankingsSpinner();
                                FragmentSeasonRanking fr = (FragmentSeasonRanking) frag;
                                if (fr.adapter != null) {
                                    fr.adapter.recalc();
                                }
                            }
                            break;
                        case FRAGMENT_TEAMS:
                            ((FragmentSeasonTeams) frag).adapter.notifyDataSetChanged();
                            break;
                        case FRAGMENT_MATCHES:
                            ((FragmentSeasonMatches) frag).adapter.notifyDataSetChanged();
                            break;
                        case FRAGMENT_CHAT_SEASON: // NADA
                            break;
                        case FRAGMENT_NEWS_SEASON:
                            // The current fragment is the news page here, so the cast matches the
                            // switch case.
                            NewsAdapter.FragmentNews cFrag = (NewsAdapter.FragmentNews) getCurrentFragment();
                            cFrag.readCountry();
                            break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
    }

    @Override
    protected void onStart() {
        // Falls back to an empty title when onCreate failed to parse the season.
        super.onStart();
        if (jSeason != null) {
            setTitle(jSeason.optString("nombre"));
        } else {
            setTitle("");
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer before the handler and task are dropped. The delayed runnables posted by
        // loadFromCache are not removed here.
        if (mHandler != null) try {
            mHandler.removeCallbacks(timerTask);
        } catch (Exception ex) {
        }
        mHandler = null;
        timerTask = null;
        datosRankings = null;
        datosPeriodos = null;
        jSeason = null;
        super.onDestroy();
    }

    /**
     * Loads data in two delayed stages. After 750 ms the cached payload, if any, is replayed as
     * JSON_SEASON_INFO_DIRECT and lastData is reset to false. About 1250 ms later the matches
     * adapter is marked for a first load and updateCurrent(false) then finds lastData false and
     * starts a network sync, so the first sync goes out about two seconds after the call.
     */
    public void loadFromCache() {
        // Cargar los datos
        mHandler.postDelayed(new Runnable() {
            public void run() {
                String json = SoccerUtils.getDBU(getApplicationContext()).getConfig(CONFIG_DATA); // Leer datos MyData/Config
                if (json != null) {
                    if (Application.debug) Log.d("debug", "debug: SeasonInfo.load from cache");
                    // A cached v2 payload sets lastData to true inside this call; the next line
                    // clears it again so the cache alone never counts as fresh data.
                    onJSONRetrieved(JSON_SEASON_INFO_DIRECT, json);
                }
                lastData = false;
                // Sincronizar con la web
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Marcar para que actualice todo
                        FragmentSeasonMatches frag = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
                        if (frag != null && frag.adapter != null)
                            frag.adapter.firstLoad = true;
                        // update current seasonData
                        updateCurrent(false);
                    }
                }, 1250);

                // Anadir publicidad
                addAd((LinearLayout) findViewById(R.id.lyActivityMain));
            }
        }, 750);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A forced reload happens whenever no fresh payload has been stored, which includes the
        // first resume after onCreate.
        Boolean bForce = !lastData;
        if (jSeason != null)
            setTitle(jSeason.optString("nombre"));
        // Chat messages are refreshed on their own only when data is already present; a forced
        // reload delivers chat through the season payload instead.
        if (!bForce && getFragmentById(FRAGMENT_CHAT_SEASON) != null) // actualizar mensajes del chat
            updateSeasonChat();
        if (bForce) {
            loadFromCache();
        }
        // pendingShields comes from the base activity; a count above zero triggers a redraw of the
        // matches list so newly loaded team shields appear.
        if (pendingShields > 0) {
            // Forzar carga de los escudos cargados
            try {
                FragmentSeasonMatches frag = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
                if (frag != null && frag.adapter != null) frag.adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Arrancar actualizador
        mHandler.removeCallbacks(timerTask);
        // The first tick comes after 30 s following a forced reload, which already schedules its
        // own sync, and after 5 s when data is current.
        mHandler.postDelayed(timerTask, bForce ? 30000 : 5000);

        updateNotificationBell(seasonId);

        try {
            int iCurrent = getCurrentFragmentId();
            // When the current page cannot be resolved, the catch below hides the feed switch
            // instead.
            findViewById(R.id.changeFeed).setVisibility((iCurrent == FRAGMENT_NEWS_SEASON) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            if (findViewById(R.id.changeFeed) != null) findViewById(R.id.changeFeed).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer stops and the matches adapter is emptied while the activity is not in the
        // foreground.
        mHandler.removeCallbacks(timerTask);
        clearMatchesAdapter();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearMatchesAdapter();
    }

    /**
     * Empties the matches adapter. A missing fragment raises an exception that is printed and
     * ignored.
     */
    private void clearMatchesAdapter() {
        try {
            FragmentSeasonMatches frag = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
            if (frag.adapter != null)
                frag.adapter.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items mirror the favorite and visibility state read in onCreate or changed
        // later by the handlers.
        boolean result = super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_add_favorite);
        if (item != null) statusFavorite(item, stFavorite);
        item = menu.findItem(R.id.menu_switch_visible);
        if (item != null) item.setChecked(stVisible);
        return result;
    }

    @Override
    public boolean doMenuItemClick(int id, Object mi) {
        switch (id) {
            case R.id.menu_add_favorite:
                switchFavorite(mi, idc, jSeason.toString());
                // switchFavorite runs first; notifications are then toggled only when no "season"
                // bookmark exists for seasonId.
                if (!dbu.isBookmarked(bookmarkType, seasonId))
                    switchNotification(seasonId, jSeason.optString("pais") + "," + jSeason.optString("nombre"));
                return true;
            case R.id.menu_expand:
            case R.id.menu_collapse:
                int currentId = getCurrentFragmentId();
                ExpandableListView elv = null;
                switch (currentId) {
                    case FRAGMENT_TEAMS:
                        elv = findViewById(R.id.lvEquiposEx);
                        break;
                    case FRAGMENT_MATCHES:
                        elv = findViewById(R.id.lvPartidosEx);
                        break;
                }
                // Expanding or collapsing needs at least two groups on the teams or matches page;
                // otherwise the item is reported as not handled.
                if (elv != null && elv.getExpandableListAdapter().getGroupCount() > 1) {
                    for (int i = 0; i < elv.getExpandableListAdapter().getGroupCount(); i++) {
                        if (id == R.id.menu_expand) {
                            elv.expandGroup(i);
                        } else {
                            elv.collapseGroup(i);
                        }
                    }
                    return true;
                }
                break;
            case R.id.menu_default_season:
                // Grabar configuracion y salir
                if (!dbu.isFavorite(idc)) // Anadir a favoritos
                    switchFavorite(optionsMenu != null ? optionsMenu.findItem(R.id.menu_add_favorite) : mi, idc, jSeason.toString());
                dbu.setConfig("defaultseason2", idc + "");
                mPreferences.edit().putBoolean("start_with_season", true).commit();
                return true;
            case R.id.menu_history:
                // Returns false until a payload with period data has been loaded.
                if (datosPeriodos == null) return false;
                try {
                    final JSONArray periods = datosPeriodos.getJSONArray("periodos");
                    CharSequence[] items = new CharSequence[periods.length()];
                    for (int i = 0; i < periods.length(); i++) {
                        JSONObject period = periods.getJSONObject(i);
                        items[i] = period.getString("periodo");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // "current" preselects the period being shown. Picking another reuses this
                    // activity's own intent with that period's "data" JSON and the relaunch flag,
                    // then finishes and restarts so the new period is built from scratch.
                    builder.setSingleChoiceItems(items, datosPeriodos.getInt("current"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Intent mIntent = getIntent();
                            if (mIntent == null) return;
                            try {
                                mIntent.putExtra(EXTRA_SEASON_DATA, periods.getJSONObject(item).getString("data"));
                                mIntent.putExtra(EXTRA_RELAUNCH, true);
                                finish();
                                startActivity(mIntent);
                                dialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.menu_legend:
                Legend.showLegend(this, getSupportFragmentManager(), R.array.season_legend);
                return true;
            case R.id.menu_switch_visible:
                // The current visibility comes from the checkbox when called from the menu,
                // otherwise from stVisible. Stored state, the checkbox and stVisible all end up
                // flipped together.
                boolean isMenuItem = mi instanceof MenuItem;
                boolean stNow = isMenuItem ? ((MenuItem) mi).isChecked() : stVisible;
                dbu.setHiddenSeason(idc, 0, !stNow); // stNow es el estado actual
                if (isMenuItem) ((MenuItem) mi).setChecked(!stNow);
                else {
                    try {
                        if (optionsMenu != null)
                            optionsMenu.findItem(R.id.menu_switch_visible).setChecked(!stNow);
                    } catch (Exception ex) {
                    }
                }
                stVisible = !stNow;
                return true;
        }
        return false;
	}

    /**
     * Toggles teamId in the filter string by substring search and returns true when it was added.
     * Example: with "t3t7" stored, passing "t7" finds index 2, stores "t3" and returns false;
     * passing "t9" stores "t3t7t9" and returns true. setSeason counts the 't' characters in this
     * string to tell whether every team is selected.
     */
    private boolean switchTeamFiltered(String teamId) {
        String teamsSel = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
        int ix = teamsSel.indexOf(teamId);
        String newVal = (ix < 0) ? teamsSel.concat(teamId) : teamsSel.replace(teamId, "");
        mPreferences.edit().putString(CONFIG_FILTER_SELECTED, newVal).commit();
        return ix < 0;
    }

    @Override
    public void onClickHandler(View mView) {
        switch (mView.getId()) {
            case R.id.switchNotificationContainer:
                switchNotification(seasonId, jSeason.optString("pais") + "," + jSeason.optString("nombre"));
                // After the notification state changes, the matches page is redrawn if it is
                // showing, so its rows pick up the new state.
                Fragment f = getCurrentFragment();
                if (f != null && getFragmentId(f) == FRAGMENT_MATCHES) {
                    FragmentSeasonMatches fMatches = (FragmentSeasonMatches) f;
                    if (fMatches.adapter != null)
                        fMatches.adapter.notifyDataSetChanged();
                }
                return;
            case R.id.viewFilter:
                final FragmentSeasonTeams fTeams = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
                // The dialog needs the teams page and the team list from a loaded payload.
                if (fTeams == null || arrayEquipos == null) return;
                // The adapter starts with every team from arrayEquipos and with its group unset.
                final FilterTeamsAdapter adapter = new FilterTeamsAdapter();
                FilterSpinnerAdapter spinAdapter = new FilterSpinnerAdapter(this, R.layout.common_dialog_spinner, arrayGrupos);
                View dialogView = getLayoutInflater().inflate(R.layout.common_dialog, null);
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setView(dialogView, 0, 0, 0, 0);
                // The group spinner appears only with at least two real groups besides the "all
                // teams" entry, since length 2 means just "all" plus one group.
                if (arrayGrupos != null && arrayGrupos.length > 2) {
                    dialogView.findViewById(R.id.spinnerContainer).setVisibility(View.VISIBLE);
                    Spinner sp = dialogView.findViewById(R.id.spinner);
                    sp.setAdapter(spinAdapter);
                    final ImageView ivsa = dialogView.findViewById(R.id.spinnerButton);
                    // Calcular el estado de ALL
                    adapter.setSeason("0");
                    boolean status = adapter.isAllSelected();
                    ivsa.setImageResource(status ? R.drawable.ic_check_all_on : R.drawable.ic_check_all_off);
                    ivsa.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean status = adapter.switchSelectAll();
                            ((ImageView) v).setImageResource(status ? R.drawable.ic_check_all_on : R.drawable.ic_check_all_off);
                        }
                    });
                    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                   int arg2, long arg3) {
                            // arrayGruposId is index-aligned with the spinner items; position 0
                            // gives "0", the whole team list.
                            adapter.setSeason(arrayGruposId[arg2]);
                            ivsa.setImageResource(adapter.isAllSelected() ? R.drawable.ic_check_all_on : R.drawable.ic_check_all_off);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }

                // The team list is bound whether or not the group spinner is shown.
                ListView list = dialogView.findViewById(R.id.list);
                list.setAdapter(adapter);

                ViewGroup bl = dialogView.findViewById(R.id.button1);
                ((TextView) bl.getChildAt(0)).setText(R.string.all_teams);
                bl.setVisibility(View.VISIBLE);
                bl.setOnClickListener(new View.OnClickListener() {
                    // The selection is captured when the dialog is built. The stored filter is
                    // cleared and data refetched if something was selected when the dialog opened
                    // or has been ticked in it since.
                    String selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");

                    @Override
                    public void onClick(View v) {
                        // Clears the stored filter and refetches only when it was non-empty at
                        // open time or has become non-empty since; otherwise the dialog just
                        // closes.
                        if (!selected.equals("") || !mPreferences.getString(CONFIG_FILTER_SELECTED, "").equals("")) {
                            mPreferences.edit().putString(CONFIG_FILTER_SELECTED, "").commit();
                            updateSeasonDataWithFilters();
                        }
                        dialog.dismiss();
                    }
                });

                ViewGroup br = dialogView.findViewById(R.id.button3);
                ((TextView) br.getChildAt(0)).setText(R.string.selection);
                br.setVisibility(View.VISIBLE);
                br.setOnClickListener(new View.OnClickListener() {
                    // Captured when the dialog is built. The data is refetched only if the stored
                    // filter now differs, so ticking a team and unticking it again causes no
                    // request.
                    String selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");

                    @Override
                    public void onClick(View v) {
                        if (!selected.equals(mPreferences.getString(CONFIG_FILTER_SELECTED, ""))) {
                            updateSeasonDataWithFilters();
                        }
                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);

                dialog.show();
                return;
            default:
                super.onClickHandler(mView);
        }
    }

    /**
     * isFromCache is true when a page view has just been created: then the stored payload is
     * replayed only if lastData is set, and nothing is done otherwise. When isFromCache is false,
     * a missing payload leads to a network sync.
     */
    private void updateCurrent(Boolean isFromCache) {
        if (lastData) {
            onJSONRetrieved(JSON_SEASON_INFO_DIRECT, dbu.getConfig(CONFIG_DATA));
        } else if (!isFromCache) {
            updateSeasonData();
        }
    }

    public void updateSeasonData() {
        // Does nothing until the base activity has a provider.
        if (provider == null) return;
        String filter = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
        // The hash is sent only when a previous network payload supplied a non-empty one, letting
        // the server answer with an unchanged hash.
        String hash = (lastHash != null && !lastHash.equals("")) ? "&hash=" + lastHash : "";
        // Query: s=td, t = season id, off = the provider's time-zone offset, ic = the ISO code
        // from SoccerUtils, sfs = the filtered team ids (empty for none), plus the optional hash.
        // The response arrives in onJSONRetrieved as JSON_SEASON_INFO.
        provider.syncJSON(this, JSON_SEASON_INFO, "s=td&t=" + seasonId + "&off=" + provider.timeZoneOffset + "&ic=" + SoccerUtils.getIsoCod(this) + "&sfs=" + filter + hash);
        // mostrar el icono
        try {
            ImageView vi = findViewById(R.id.viewFilter);
            // The filter icon shows "on" whenever a non-empty filter was sent.
            vi.setImageResource(filter.equals("") ? R.drawable.ic_ab_select_off : R.drawable.ic_ab_select_on);
        } catch (Exception ex) {
        }
    }

    /**
     * Forces a full reload after the filter changed: the teams adapter is emptied and both
     * adapters are marked as loading for the first time, so the next network result refills them
     * instead of just redrawing.
     */
    private void updateSeasonDataWithFilters() {
        FragmentSeasonTeams fTeams = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
        FragmentSeasonMatches fMatches = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
        if (fTeams == null || fMatches == null) return;
        // Forzar uno nuevo
        fTeams.adapter.clear();
        fTeams.adapter.firstLoad = true;
        fMatches.adapter.firstLoad = true;
        updateSeasonData();
    }

    /**
     * Fills the rankings spinner from datosRankings. The adapter and selection listener are set up
     * once; later calls only reload its data when the count no longer matches. Returns early while
     * the page, its view or its adapter is missing, or when there is no ranking data.
     */
    public void updateRankingsSpinner() {
        final FragmentSeasonRanking f = (FragmentSeasonRanking) getFragmentById(FRAGMENT_RANKINGS);
        if (f == null || f.getView() == null || f.adapter == null) return;
        Spinner sp = f.getView().findViewById(R.id.rankingDatos);
        if (sp == null || datosRankings == null || datosRankings.length() <= 0) return;
        SpinnerAdapter adp = sp.getAdapter();
        // Cargar el JSON en el apadtador
        if (adp == null) {
            sp.setAdapter(RankingsSpinnerAdapter.getInstance(this, R.layout.rankings_spinner, datosRankings));
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    RankingsSpinnerAdapter rAdp = (RankingsSpinnerAdapter) arg0.getAdapter();
                    // Each spinner row maps to a "dato" key, and the ranking adapter loads the
                    // values for that key.
                    String dato = rAdp.getDato(arg2);
                    f.adapter.getValues(dato);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }
            });
        } else {
            // Data is reloaded only when the number of rows differs from the new array length.
            if (sp.getCount() != datosRankings.length()) {
                ((RankingsSpinnerAdapter) adp).setData(getResources(), datosRankings);
            }
        }
    }

    private void updateLiveMatches() {
        FragmentSeasonMatches f = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
        if (f != null && f.adapter != null)
            f.adapter.syncLiveMatches(f.list, seasonId, 0);
    }

    private void updateSeasonChat() {
        // The channel is the one set in onCreate; the result returns as JSON_SEASON_CHAT.
        provider.syncJSON(this, JSON_SEASON_CHAT, "s=ch&ch=" + getChatChannel());
    }

    @Override
    public void onJSONRetrieved(int id, String result) {
        if (id != JSON_SEASON_INFO && id != JSON_SEASON_INFO_DIRECT && id != JSON_SEASON_CHAT) {
            super.onJSONRetrieved(id, result);
            return;
        }

        try {
            JSONObject jObject = null;
            boolean bData = (id == JSON_SEASON_INFO || id == JSON_SEASON_INFO_DIRECT);
            // Parsear el resultado
            if (bData) {
                try {
                    jObject = new JSONObject(result);
                    // Comprobar si se trata de un nuevo formato
                    if (jObject.optString("v").equals("2")) {
                        // Estamos leyendo datos del formato nuevo
                        JSONObject jInfo = jObject.getJSONObject("info");
                        // Comprobar si es necesario reiniciar la temporada
                        Intent mIntent = getIntent();
                        if (Application.debug)
                            Log.d("debug", "debug: SeasonInfo " + MenuFragment.getSelected() + " > 1000000 ids " + jInfo.getInt("newid") + " != " + jInfo.getInt("id"));
                        // Checked only when MenuFragment.getSelected() is above 1000000 and this
                        // launch is not a relaunch. A change in nw, rk or tipo, or a "newid"
                        // different from "id", updates jSeason in place and restarts the activity
                        // with it; the relaunch flag then stops a second restart.
                        if (MenuFragment.getSelected() > 1000000 && !mIntent.getExtras().getBoolean(EXTRA_RELAUNCH) &&
                                (!jInfo.getString("nw").equals(jSeason.getString("nw")) ||
                                        !jInfo.getString("rk").equals(jSeason.getString("rk")) ||
                                        (jInfo.getInt("tipo") != jSeason.getInt("tipo")) ||
                                        (jInfo.getInt("newid") != jInfo.getInt("id")))) {
                            // Se ha cambiado
                            if (MenuFragment.getSelected() >= 2000000) {
                                // Lanzar resincronizacion de temporadas en el MenuFragment
                                SoccerUtils.resyncOnReload(this);
                            } else {
                                // Grabar los cambios en la base de datos
                                dbu.updateDataFavSeason(jInfo.toString());
                                // Below 2000000 the changed season is written to the favorites
                                // table and the menu list is refreshed; at 2000000 or above a full
                                // resync is scheduled instead.
                                MenuFragment.findAndRefresh(this);
                            }
                            // Cambiar la temporada y lanzar de nuevo
                            jSeason.put("nw", jInfo.getString("nw"));
                            jSeason.put("rk", jInfo.getString("rk"));
                            jSeason.put("tipo", jInfo.getInt("tipo"));
                            jSeason.put("id", jInfo.getInt("newid"));
                            jSeason.put("periodo", jInfo.getString("newperiodo"));
                            // Actualizar el resultado
                            mIntent.putExtra(EXTRA_RELAUNCH, true);
                            mIntent.putExtra(EXTRA_SEASON_DATA, jSeason.toString());
                            startActivity(mIntent);
                            finish();
                            return;
                        }
                        // Todo parece estar correcto
                        if ((id != JSON_SEASON_INFO || lastHash == null || lastHash.equals("") || !lastHash.equals(jObject.optString("hash")))) {
                            // Salvar el JSON con los datos de la temporada
                            dbu.setConfig(CONFIG_DATA, result); // Salvar el resultado directamente en el MyData/Config
                            lastData = true;
                            lastHash = jObject.optString("hash");
                            // The subtitle combines country name and period; 500 is the second
                            // argument setSubtitle takes here.
                            setSubtitle(jSeason.optString("nombre_pais") + " " + jSeason.optString("periodo"), 500);
                        } else {
                            // Sin cambios segun el Hash
                            return;
                        }
                    } else {
                        // Solo se procesa el formato nuevo
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            // Partidos
            FragmentSeasonMatches frag = (FragmentSeasonMatches) getFragmentById(FRAGMENT_MATCHES);
            if (frag != null && bData) {
                try {
                    // Highlights are added before the data so the adapters can mark those teams
                    // while loading it.
                    frag.addHighlight(hlTeam_1);
                    frag.addHighlight(hlTeam_2);
                    // id is passed along so the fragment can tell a network sync from a cache
                    // replay.
                    frag.setData(jObject.getJSONObject("partidos"), id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Equipos
            FragmentSeasonTeams fragT = (FragmentSeasonTeams) getFragmentById(FRAGMENT_TEAMS);
            if (fragT != null && bData) {
                try {
                    fragT.addHighlight(hlTeam_1);
                    fragT.addHighlight(hlTeam_2);
                    fragT.setData(jObject.getJSONObject("equipos"), id, getCurrentFragmentId());
                    // The filter button is shown once team data has reached the teams page.
                    findViewById(R.id.viewFilter).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Datos
            if (bData) {
                try {
                    // A missing section throws and skips the remaining assignments in this block,
                    // so the filter arrays can stay from an older payload.
                    datosRankings = jObject.getJSONArray("datos");
                    // Actualizar el spinner si es necesario
                    if (getCurrentFragmentId() == FRAGMENT_RANKINGS)
                        updateRankingsSpinner();
                    // Historico
                    datosPeriodos = jObject.getJSONObject("periodos");
                    // Filtros
                    arrayEquipos = jObject.getJSONObject("objetos").getString("t").split("\\<");
                    // The '<' is escaped because split takes a regular expression. Example: "s" =
                    // "A<B" and "si" = "5<6" give arrayGrupos [all teams label, A, B] and
                    // arrayGruposId ["0", "5", "6"], aligned by index.
                    arrayGrupos = (getString(R.string.all_teams) + "<" + jObject.getJSONObject("objetos").getString("s")).split("\\<");
                    arrayGruposId = ("0<" + jObject.getJSONObject("objetos").getString("si")).split("\\<");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Chat
            Fragment fChat = getFragmentById(FRAGMENT_CHAT_SEASON);
            if (fChat != null && (id == JSON_SEASON_CHAT || bData)) {
                try {
                    // A chat response carries "mensajes" at the top level. A season payload nests
                    // them under "chat", and an empty array is used when that section is missing,
                    // so the chat page still starts.
                    JSONArray messages = (id == JSON_SEASON_CHAT) ? new JSONObject(result).getJSONArray("mensajes") : (jObject.has("chat") ? jObject.getJSONObject("chat").getJSONArray("mensajes") : new JSONArray());
                    ((FragmentChat) fChat).start(this, getChatChannel(), messages);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // Cache replays leave the wait view alone; the network sync that follows hides it.
            if (id != JSON_SEASON_INFO_DIRECT) hideWaitView();
        }
    }

    public int getSeasonId() {
        return seasonId;
    }

    public int getTipo() {
        return tipo;
    }

    /**
     * Spinner adapter for group names that gives each closed spinner view the dialog list-item
     * background.
     */
    private class FilterSpinnerAdapter extends ArrayAdapter<String> {

        public FilterSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            v.setBackgroundResource(R.drawable.common_dialog_list_item);
            return v;
        }

    }

    /**
     * Rows of the filter dialog, taken from arrayEquipos and narrowed to one group by setSeason.
     * Tapping a row toggles that team in the stored filter; selected caches the stored string for
     * getView and is reset to null after each toggle so the next redraw reads it again.
     */
    private class FilterTeamsAdapter extends BaseAdapter {
        private View.OnClickListener itemClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String teamId = (String)v.getTag();
				boolean status = switchTeamFiltered(teamId);
				((ImageView) v.findViewById(R.id.teamSelected)).setImageResource(status ? R.drawable.ic_check_on : R.drawable.ic_check_off);
				selected = null; 
			}
        	
        };
        /**
         * Taken from arrayEquipos when the adapter is built, so the dialog shows the team list
         * current at that time.
         */
        private String[] items = arrayEquipos;
        private String season = null;
        private Boolean allSelected = false;
        private String selected = null;

        public FilterTeamsAdapter() {
        }

        /**
         * Narrows the rows to one group and recomputes allSelected; choosing the group already
         * shown does nothing. Group "0" means all teams and counts 't' characters in the stored
         * string against the row count.
         */
        public void setSeason(String newSeason) {
            if (season != null && season.equals(newSeason)) return;
            String sel = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
            // Marcar todos los que tenemos
            if (newSeason.equals("0")) {
                items = arrayEquipos;
                allSelected = ((sel.replaceAll("[^t]", "").length() == items.length));
            } else {
                // Group ids are wrapped in '@' so a team's group field such as "@5@6@" matches "5"
                // and "6" but not a longer id that merely contains them.
                String sFilter = "@" + newSeason + "@";
                ArrayList<String> teamsInGroup = new ArrayList<String>();
                int cSelected = 0;
                for (int i = 0; i < arrayEquipos.length; i++) {
                    String[] item = arrayEquipos[i].split("\\|");
                    if (item[3].indexOf(sFilter) >= 0) {
                        teamsInGroup.add(arrayEquipos[i]);
                        // Counts the teams in this group whose id appears in the stored filter;
                        // allSelected is true when every one does.
                        if (sel.indexOf(item[1]) >= 0) cSelected++;
                    }
                }
                items = teamsInGroup.toArray(new String[0]);
                allSelected = (cSelected == items.length);
            }
            notifyDataSetChanged();
        }

        /**
         * Toggles every row whose state equals allSelected: with everything selected all are
         * cleared, otherwise only unselected rows are added. Example: 3 rows with 1 selected and
         * allSelected false toggles the other 2, leaving all 3 selected, and returns true.
         */
        public Boolean switchSelectAll() {
            String sel = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
            for (int i = 0; i < items.length; i++) {
                String[] item = items[i].split("\\|");
                if (((sel.indexOf(item[1]) >= 0) == allSelected))
                    switchTeamFiltered(item[1]);
            }
            allSelected = !allSelected;
            selected = null;
            notifyDataSetChanged();
            return allSelected;
        }

        public Boolean isAllSelected() {
            return allSelected;
        }

        private String getSeasonName(String[] seasonsIds) {
            // Subtitles only make sense when the group spinner exists, which needs more than two
            // entries.
            if (arrayGrupos == null || arrayGrupos.length <= 2) return null;
            // The team's last group id is used. Example: "@5@6@" splits to ["", "5", "6"] because
            // Java's split drops trailing empty strings, so "6" is looked up.
            String lastSeason = seasonsIds[seasonsIds.length - 1];
            for (int i = 0; i < arrayGruposId.length; i++) {
                if (arrayGruposId[i].equals(lastSeason))
                    return arrayGrupos[i];
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.common_dialog_list_item, null);
            }
            if (selected == null)
                selected = mPreferences.getString(CONFIG_FILTER_SELECTED, "");
            String[] item = items[position].split("\\|");
            String teamId = item[1];
            ((ImageView) v.findViewById(R.id.teamSelected)).setImageResource(selected.indexOf(teamId) >= 0 ? R.drawable.ic_check_on : R.drawable.ic_check_off);
            // Field 2 must be numeric since it is parsed as the shield number.
            SoccerUtils.setImageViewTeamPicture((ImageView) v.findViewById(R.id.teamShield), null, Integer.valueOf(item[2]), 1);
            ((TextView) v.findViewById(R.id.teamName)).setText(item[0]);
            String subtitle = getSeasonName(item[3].split("\\@"));
            View subtitleContainer = v.findViewById(R.id.teamSubtitle);
            // Teams with no matching group, or dialogs without groups, get no subtitle line.
            if (subtitle == null || subtitle.equals("")) {
                subtitleContainer.setVisibility(View.GONE);
            } else {
                subtitleContainer.setVisibility(View.VISIBLE);
                ((TextView) subtitleContainer).setText(subtitle);
            }
            v.setTag(teamId);
            v.setOnClickListener(itemClick);
            return v;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Each page fragment stores its page id in its arguments from the constructor, so a fragment
     * restored by the FragmentManager keeps the same ID and getFragmentById can still find it.
     */
    public static class FragmentSeasonInfo extends Fragment {

        public FragmentSeasonInfo() {
            super();
            Bundle data = new Bundle();
            data.putInt("ID", FRAGMENT_INFO);
            setArguments(data);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.season_info, null);
        }

    }

    /**
     * Rankings page. It keeps its inflated view across onCreateView calls, and tapping a row opens
     * the player named by the row's "id_jugador".
     */
    public static class FragmentSeasonRanking extends Fragment {

        private ListView list;
        public RankingsAdapter adapter;
        private View view;

        public FragmentSeasonRanking() {
            super();
            Bundle data = new Bundle();
            data.putInt("ID", FRAGMENT_RANKINGS);
            setArguments(data);
        }

        @Override
        public void onDestroy() {
            adapter = null;
            list = null;
            view = null;
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A View can have only one parent, so the kept view is detached from the old container
            // before being handed back.
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                return view;
            }
            view = inflater.inflate(R.layout.ranking, null);
            list = view.findViewById(R.id.lvRanking);
            // The adapter takes the season id from the hosting SeasonInfo, so this fragment only
            // works inside that activity.
            adapter = new RankingsAdapter(getActivity(), list, ((SeasonInfo) getActivity()).getSeasonId());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    JSONObject item = (JSONObject) arg0.getItemAtPosition(position);
                    try {
                        ((SoccerFragmentActivity) getActivity()).launchPlayer(item.getString("id_jugador"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Teams or standings page, kept alive across view recreation like the other pages. It receives
     * the "equipos" section and, on a first load, expands groups and scrolls to a highlighted
     * team.
     */
    public static class FragmentSeasonTeams extends Fragment {

        public ExpandableListView list;
        private View view;
        public TeamsExpandableAdapter adapter;

        public FragmentSeasonTeams() {
            super();
            Bundle data = new Bundle();
            data.putInt("ID", FRAGMENT_TEAMS);
            setArguments(data);
        }

        @Override
        public void onDestroy() {
            // The adapter is emptied before the references are dropped.
            if (adapter != null)
                adapter.clear();
            adapter = null;
            list = null;
            view = null;
            super.onDestroy();
        }

        private void hideHeaderIfNecessary() {
            View v = getView();
            if (v == null || adapter == null) return;
            // Mostrar y ocultar el HEADER si es necesiario
            v.findViewById(R.id.teamsHeader).setVisibility((adapter.getSeasonType() == 0) ? View.VISIBLE : View.GONE);
        }

        /**
         * The data is loaded when the list is empty or the payload came from the network; a cache
         * replay over a filled list only triggers a redraw. currentFragment decides whether the
         * redraw happens at once.
         */
        public void setData(JSONObject json, int id, int currentFragment) {
            if (adapter == null) return;
            if (list.getCount() == 0 || id == JSON_SEASON_INFO) {
                adapter.addAll(list, json);
                // Notificar (si es necesario (fragmento activo)) el cambio de datos
                if (currentFragment == FRAGMENT_TEAMS) adapter.notifyDataSetChanged();
                if (Application.debug) Log.d("debug", "debug: teams list loaded");

                hideHeaderIfNecessary();

                // marcar los grupos
                if (adapter.firstLoad) {
                    try {
                        int hlCount = 0;
                        // Highlights count only when there are at least two groups; with one group
                        // nothing is positioned.
                        if (adapter.getGroupCount() > 1 && adapter.highLight != null)
                            hlCount = adapter.highLight.size();
                        int team1 = (hlCount > 0) ? adapter.highLight.get(0) : 0;
                        int team2 = (hlCount > 1) ? adapter.highLight.get(1) : 0;
                        // Valores negativos (grupo - 1000): grupo expandido con equipo destacado / ultimo grupo con equipo destacado
                        int whichGroup = hlCount, whichTeam = hlCount;
                        // Abrir los grupos de equipos
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            JSONObject group = (JSONObject) adapter.getGroup(i);
                            boolean expand = group.optInt("ex", 1) == 1;
                            if (expand) list.expandGroup(i);
                            // Validar si hay que expandir y posicionar
                            if (whichGroup > 0) {
                                for (int n = 0; n < adapter.getTeamCount(i); n++) {
                                    JSONObject team = (JSONObject) adapter.getChild(i, n);
                                    int teamId = team.optInt("id");
                                    if (teamId == team1 || teamId == team2) {
                                        whichTeam = i - 1000;
                                        if (expand) whichGroup = whichTeam;
                                        break; // Tenemos equipo, marcar
                                    }
                                }
                            }
                        }
                        // With no hit in an expanded group, the last group with a hit is used.
                        // Example: the only highlighted team sits in collapsed group 2, so
                        // whichTeam is -998, whichGroup is still 1 and becomes -998; group 2 is
                        // then selected and expanded.
                        if (whichGroup >= 0) whichGroup = whichTeam;
                        if (whichGroup < 0) {
                            list.setSelectedGroup(whichGroup + 1000);
                            list.expandGroup(whichGroup + 1000);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // On any error every group is expanded.
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            list.expandGroup(i);
                        }
                    }
                }
                // Cleared after every full load, so grouping and positioning run again only after
                // something sets firstLoad.
                adapter.firstLoad = false;
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        public void addHighlight(int teamId) {
            if (adapter != null)
                adapter.addHighlight(teamId);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                return view;
            }
            view = inflater.inflate(R.layout.season_teams, container, false);
            // The adapter is created together with the view and lives as long as the fragment.
            adapter = new TeamsExpandableAdapter();
            adapter.initialize(getActivity());
            list = view.findViewById(R.id.lvEquiposEx);
            list.setAdapter(adapter);
            list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView listView, View view,
                                            int groupPosition, int childPosition, long id) {
                    TeamsExpandableAdapter teamsAdapter = (TeamsExpandableAdapter) listView.getExpandableListAdapter();
                    JSONObject team = (JSONObject) teamsAdapter.getChild(groupPosition, childPosition);
                    if (team == null) return false;
                    Context ctx = listView.getContext();
                    Intent mIntent = new Intent(ctx, TeamInfo.class);
                    mIntent.putExtra(TeamInfo.EXTRA_TEAM_DATA, team.toString());
                    // A team tap opens TeamInfo with the team JSON; returning false leaves the
                    // default click handling in place.
                    ctx.startActivity(mIntent);
                    return false;
                }
            });
            ((SeasonInfo) getActivity()).updateCurrent(true);
            return view;
        }

    }

    /**
     * Matches page. It keeps its view across onCreateView calls and passes the "partidos" section
     * to a season-context adapter whose rows handle their own taps.
     */
    public static class FragmentSeasonMatches extends Fragment {

        private View view;
        public ExpandableListView list;
        public MatchesExpandableAdapter adapter;

        public FragmentSeasonMatches() {
            super();
            Bundle data = new Bundle();
            data.putInt("ID", FRAGMENT_MATCHES);
            setArguments(data);
        }

        @Override
        public void onDestroy() {
            if (adapter != null)
                adapter.clear();
            adapter = null;
            list = null;
            view = null;
            super.onDestroy();
        }

        public void setData(JSONObject json, int id) {
            if (adapter != null) {
                // As with teams, data is loaded only into an empty list or from a network sync. A
                // cache replay loaded into an empty list marks firstLoad so the later network
                // result also counts as a first load.
                if (list.getCount() == 0 || id == JSON_SEASON_INFO) {
                    adapter.addAll(json);
                    if (id == JSON_SEASON_INFO_DIRECT) adapter.firstLoad = true;
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public void addHighlight(int teamId) {
            if (adapter != null)
                adapter.addHighlight(teamId);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                return view;
            }
            view = inflater.inflate(R.layout.season_matches, null);
            adapter = new MatchesExpandableAdapter();
            adapter.initialize(getActivity());
            // The adapter gets the season context and the list it is bound to before the list
            // receives it.
            adapter.setIdContext(MatchesExpandableAdapter.CONTEXT_SEASON);
            list = view.findViewById(R.id.lvPartidosEx);
            adapter.setParent(list);
            list.setAdapter(adapter);
            list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                public boolean onChildClick(ExpandableListView listView, View v,
                                            int iGroup, int iChild, long arg4) {
                    MatchesExpandableAdapter adapter = (MatchesExpandableAdapter) listView.getExpandableListAdapter();
                    adapter.itemClick(iGroup, iChild);
                    return false;
                }
            });
            ((SeasonInfo) getActivity()).updateCurrent(true);
            return view;
        }

    }

}
