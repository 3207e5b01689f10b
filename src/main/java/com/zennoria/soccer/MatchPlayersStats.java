/*
 * Shows one match from a JSON string passed in the intent: a header with the teams, score, local
 * date and crests, and four pager tabs that each list player statistics. onCreate parses the
 * string into jMatch, fills the header and builds a TabsAdapter of four fragments, hooked to a
 * ViewPager and a title indicator. Each fragment builds its list once, gives it its own adapter,
 * and calls back updateMPSListView, which passes jMatch to that adapter. jMatch must be set before
 * the fragments create their views. Tapping a row opens that player through launchPlayer.
 */
package com.zennoria.soccer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.adapter.MatchPlayerStatsAdapter;
import com.zennoria.soccer.item.MatchPlayerStatsItem;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayersStats extends SoccerFragmentActivity {
    /**
     * Fragment ids 1 to 4, stored under "ID" in each fragment's arguments. Each fragment sets its
     * adapter's tabIndex to its id minus one, so summary gets 0, offensive 1, defensive 2 and
     * passing 3.
     */
    private static final int FRAGMENT_DEFENSIVE = 3;
    private static final int FRAGMENT_OFFENSIVE = 2;
    private static final int FRAGMENT_PASSING = 4;
    private static final int FRAGMENT_SUMMARY = 1;
    /**
     * Intent extra key under which the caller must put the match JSON as a string.
     */
    public static String JSON_MATCH_DATA = "com.zennoria.pro.soccer.mps.JSON_DATA";
    /**
     * Parsed match shared by the header code, the tournament menu item and updateMPSListView; it
     * stays null if parsing fails.
     */
    private JSONObject jMatch;
    int selectedItem = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_player_stats);
        setUpNavigationDrawer();
        menuResId = R.menu.activity_match_players_stats;

        try {// Data por defecto
            // If the extras are missing or the string is not valid JSON, the exception is printed
            // and jMatch keeps its previous value, null on a fresh activity.
            jMatch = new JSONObject(getIntent().getExtras().getString(JSON_MATCH_DATA));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first missing key or bad value throws and skips every later header step. For
        // example, a missing "resultado" also leaves the date and both crests unset.
        try {
            jMatch = new JSONObject(getIntent().getExtras().getString(JSON_MATCH_DATA));
            ((TextView) findViewById(R.id.Equipo1)).setText(jMatch.getString("equipo_1"));
            ((TextView) findViewById(R.id.Equipo2)).setText(jMatch.getString("equipo_2"));
            ((TextView) findViewById(R.id.Resultado)).setText(jMatch.getString("resultado"));
            ((TextView) findViewById(R.id.Fecha)).setText(new SoccerDateUtil(getResources()).dateLocal(jMatch.getString("fecha"), jMatch.getString("hora")));
            ImageView vEscudo1 = (ImageView) findViewById(R.id.Escudo1);
            ImageView vEscudo2 = (ImageView) findViewById(R.id.Escudo2);
            SoccerUtils.setImageViewTeamPicture(vEscudo1, jMatch.getInt("id_equipo_1"), 1);
            SoccerUtils.setImageViewTeamPicture(vEscudo2, jMatch.getInt("id_equipo_2"), 1);
            // The tag holds a query fragment built from the tournament and team ids. For
            // tournament 12 and team 34 it reads "&ss=12&t=34".
            vEscudo1.setTag("&ss=" + jMatch.getString("id_torneo") + "&t=" + jMatch.getString("id_equipo_1"));
            vEscudo2.setTag("&ss=" + jMatch.getString("id_torneo") + "&t=" + jMatch.getString("id_equipo_2"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentManager fm = getSupportFragmentManager();

        mTabsAdapter = new TabsAdapter(this, fm);
        // On a first launch each tab gets a new fragment. After recreation the fragment manager
        // has already restored the old ones, so each is looked up by its id to avoid a second
        // copy. Pages are added in the order summary, defensive, offensive, passing.
        mTabsAdapter.addItem((savedInstanceState == null) ? new FragmentMPSSummary() : getFragmentById(fm, FRAGMENT_SUMMARY), getString(R.string.title_summary));
        mTabsAdapter.addItem((savedInstanceState == null) ? new FragmentMPSDefensive() : getFragmentById(fm, FRAGMENT_DEFENSIVE), getString(R.string.title_defensive));
        mTabsAdapter.addItem((savedInstanceState == null) ? new FragmentMPSOffensive() : getFragmentById(fm, FRAGMENT_OFFENSIVE), getString(R.string.title_offensive));
        mTabsAdapter.addItem((savedInstanceState == null) ? new FragmentMPSPassing() : getFragmentById(fm, FRAGMENT_PASSING), getString(R.string.title_passing));
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTabsAdapter);

        // The indicator takes its page titles from the adapter through the pager, so it must be
        // bound after setAdapter.
        TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.titles);
        mIndicator.setViewPager(mViewPager);

        LinearLayout container = findViewById(R.id.lyActivityMain);// get the
        // reference of
        // linearlayout
        addAd(container);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity starts, so the title is set again after returning from
        // another screen.
        setTitle(R.string.title_activity_match_players_stats);
    }

    @Override
    public boolean doMenuItemClick(int idMenuItem, Object object) {

        // Returns true for the two items handled here and false for any other id.
        switch (idMenuItem) {
            case R.id.menu_legend:
                Legend.showLegend(this, getSupportFragmentManager(), R.array.mps_legend);
                return true;
            case R.id.menu_tournament:
                try {
                    // A missing "id_torneo" is printed, and the item is still reported as handled.
                    super.launchSeason(jMatch.getString("id_torneo"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
        }

        return false;
    }

    /**
     * Hands the whole match JSON to the adapter of the player list inside view. Any failure, such
     * as a null jMatch or a view without mpsLvPlayers, is printed and ignored.
     */
    public void updateMPSListView(View view) {

        try {
            MatchPlayerStatsAdapter mpsAdapter = (MatchPlayerStatsAdapter) ((ListView) view.findViewById(R.id.mpsLvPlayers)).getAdapter();
            // Each tab's adapter receives the same full match string.
            mpsAdapter.syncMatchPlayerStats(jMatch.toString());
        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    /**
     * Only hides the wait view through the base class.
     */
    public void updated() {
        hideWaitView();
    }

    /**
     * Passing tab. The static adapter field is shared by all instances of this class.
     */
    public static class FragmentMPSPassing extends Fragment {
        private static MatchPlayerStatsAdapter aMPS;
        private ListView lMPS;
        private View view;

        /**
         * Stores id 4 so the activity can find this fragment again after recreation.
         */
        public FragmentMPSPassing() {
            Bundle args = new Bundle();
            args.putInt("ID", FRAGMENT_PASSING);
            setArguments(args);
        }

        @Override
        public void onDestroy() {
            // Clears the adapter's data and drops the cached view, so the next onCreateView
            // inflates a fresh one.
            if (aMPS != null) {
                aMPS.clear();
            }
            aMPS = null;
            lMPS = null;
            view = null;
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is kept while the fragment lives, and the pager can request it again. A
            // View may have only one parent, so it is detached from the old one before being
            // returned; otherwise adding it would throw IllegalStateException.
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } else {

                // Inflated with no root, so the list is built and filled only on the first call.
                view = inflater.inflate(R.layout.mps_passing, null);
                aMPS = new MatchPlayerStatsAdapter(getActivity());
                // Passing id 4 gives tabIndex 3.
                aMPS.tabIndex = FRAGMENT_PASSING - 1;
                lMPS = view.findViewById(R.id.mpsLvPlayers);
                lMPS.setAdapter(aMPS);
                lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> _aV, View _v,
                                            int _pos, long _id) {
                        // Reads the tapped row's item and opens that player by its "id_jugador"
                        // value.
                        MatchPlayerStatsItem mpsItem = (MatchPlayerStatsItem) _aV
                                .getItemAtPosition(_pos);
                        ((SoccerFragmentActivity) getActivity())
                                .launchPlayer(mpsItem.get("id_jugador"));

                    }
                });
                ((MatchPlayersStats) getActivity()).updateMPSListView(view);
            }
            // Returns the cached view, whether reused or just built.
            return view;
        }
    }

    /**
     * Defensive tab, built like the passing tab; its static adapter is likewise shared by all
     * instances.
     */
    public static class FragmentMPSDefensive extends Fragment {
        private static MatchPlayerStatsAdapter aMPS;
        private ListView lMPS;
        private View view;

        /**
         * Stores id 3 for lookup after recreation.
         */
        public FragmentMPSDefensive() {
            Bundle args = new Bundle();
            args.putInt("ID", FRAGMENT_DEFENSIVE);
            setArguments(args);
        }

        @Override
        public void onDestroy() {
            // Clears and releases the adapter and view so a later onCreateView rebuilds them.
            if (aMPS != null) {
                aMPS.clear();
            }
            aMPS = null;
            lMPS = null;
            view = null;
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A reused view is detached from its old parent before being returned.
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } else {

                view = inflater.inflate(R.layout.mps_defensive, null);
                aMPS = new MatchPlayerStatsAdapter(getActivity());
                // Defensive id 3 gives tabIndex 2.
                aMPS.tabIndex = FRAGMENT_DEFENSIVE - 1;
                lMPS = view.findViewById(R.id.mpsLvPlayers);
                lMPS.setAdapter(aMPS);
                lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> _aV, View _v,
                                            int _pos, long _id) {
                        // A tap opens the player whose "id_jugador" the row holds.
                        MatchPlayerStatsItem mpsItem = (MatchPlayerStatsItem) _aV
                                .getItemAtPosition(_pos);
                        ((SoccerFragmentActivity) getActivity())
                                .launchPlayer(mpsItem.get("id_jugador"));

                    }
                });
                ((MatchPlayersStats) getActivity()).updateMPSListView(view);
            }
            return view;
        }
    }

    /**
     * Offensive tab, same structure as the others, with its own shared static adapter.
     */
    public static class FragmentMPSOffensive extends Fragment {
        private static MatchPlayerStatsAdapter aMPS;
        private ListView lMPS;
        private View view;

        /**
         * Stores id 2 for lookup after recreation.
         */
        public FragmentMPSOffensive() {
            Bundle args = new Bundle();
            args.putInt("ID", FRAGMENT_OFFENSIVE);
            setArguments(args);
        }

        @Override
        public void onDestroy() {
            if (aMPS != null) {
                aMPS.clear();
            }
            aMPS = null;
            lMPS = null;
            view = null;
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The list, adapter and click handler are created only when no view is cached.
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } else {

                view = inflater.inflate(R.layout.mps_offensive, null);
                aMPS = new MatchPlayerStatsAdapter(getActivity());
                // Offensive id 2 gives tabIndex 1.
                aMPS.tabIndex = FRAGMENT_OFFENSIVE - 1;
                lMPS = (ListView) view.findViewById(R.id.mpsLvPlayers);
                lMPS.setAdapter(aMPS);
                lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> _aV, View _v, int _pos, long _id) {
                        // A row tap launches the player screen with that row's "id_jugador".
                        MatchPlayerStatsItem mpsItem = (MatchPlayerStatsItem) _aV
                                .getItemAtPosition(_pos);
                        ((SoccerFragmentActivity) getActivity())
                                .launchPlayer(mpsItem.get("id_jugador"));

                    }
                });
                ((MatchPlayersStats) getActivity()).updateMPSListView(view);
            }
            return view;
        }
    }

    /**
     * Summary tab, same structure as the others; it is the first page added to the pager.
     */
    public static class FragmentMPSSummary extends Fragment {
        private static MatchPlayerStatsAdapter aMPS;
        private ListView lMPS;
        private View view;

        /**
         * Stores id 1 for lookup after recreation.
         */
        public FragmentMPSSummary() {
            Bundle args = new Bundle();
            args.putInt("ID", FRAGMENT_SUMMARY);
            setArguments(args);
        }

        @Override
        public void onDestroy() {
            // Releases the shared adapter and cached view when this instance is destroyed.
            if (aMPS != null) {
                aMPS.clear();
            }
            aMPS = null;
            lMPS = null;
            view = null;
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A cached view is detached from its old parent and reused without being refilled.
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            } else {

                view = inflater.inflate(R.layout.mps_summary, null);
                aMPS = new MatchPlayerStatsAdapter(getActivity());
                // Summary id 1 gives tabIndex 0.
                aMPS.tabIndex = FRAGMENT_SUMMARY - 1;
                lMPS = (ListView) view.findViewById(R.id.mpsLvPlayers);
                lMPS.setAdapter(aMPS);
                lMPS.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> _aV, View _v, int _pos, long _id) {
                        // A row tap opens the tapped player by "id_jugador".
                        MatchPlayerStatsItem mpsItem = (MatchPlayerStatsItem) _aV
                                .getItemAtPosition(_pos);
                        ((SoccerFragmentActivity) getActivity())
                                .launchPlayer(mpsItem.get("id_jugador"));

                    }
                });
                ((MatchPlayersStats) getActivity()).updateMPSListView(view);
            }
            // The same view object is returned on every call until onDestroy.
            return view;
        }
    }
}
