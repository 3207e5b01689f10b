/*
 * Runs the app's startup screen as a numbered chain of jobs, then opens the first inner screen.
 * `onResume` starts the chain, and `doNextJob` advances `currentJob` and sends each job to
 * `onJSONRetrieved`. A job either finishes at once or shows a dialog whose button calls
 * `doNextJob` to continue. The startup job fills the shared `startup` object, either from a server
 * response through `provider` or from a copy cached in preferences for up to a day, and the later
 * jobs read their sections from it. Any failure sets `stopJobs`, which halts the chain. Network
 * errors step `currentJob` back so that the same job runs again.
 */
package com.zennoria.soccer;

import compat.PackageInfoLookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `JSONAsyncActivity`, so `provider.syncJSON` reports back through `onJSONRetrieved` or
 * `onJSONFailed`, with the job number it was given.
 */
public class Loader extends Activity implements JSONAsyncActivity {
    /**
     * Public key for the time in milliseconds when the startup data was cached; writing 0 forces
     * the next run to ask the server.
     */
    public final static String PREF_STARTUP_TIME = "startup_time";
    /**
     * Preference key for a counter that `onCreate` raises by one on every creation of this
     * activity.
     */
    private final String PREF_LOAD_TIMES = "load_times";
    /**
     * Holds the startup JSON text saved by the final step, with its "fromcache" flag absent, so a
     * reload can mark it.
     */
    private final String PREF_STARTUP_DATA = "startup_data";
    /**
     * Holds the app version that was current when the cache was written; a different running
     * version discards the cache.
     */
    private final String PREF_STARTUP_VERSION = "startup_version";

    public final static String ACTION_SHOW_MATCH = "com.zennoria.pro.soccer.loader.SHOW_MATCH";
    public final static String JSON_MATCH_DATA = "com.zennoria.pro.soccer.loader.JSON_MATCH_DATA";

    private TextView message;
    private View progress;
    private SharedPreferences preferences;
    private SoccerProvider provider;
    /**
     * Startup JSON that is shared by the jobs from JOB_GET_URL to the end of the chain; the final
     * step clears it after caching.
     */
    private JSONObject startup;
    private SoccerDBUtil dbu;
    /**
     * Stays null in debug builds, because it is only assigned by the installer check; string
     * concatenation then sends "null" as the "vi" parameter.
     */
    private String installer;
    /**
     * Favourite season entry whose "idc" matches the stored default season; it stays null when
     * there is no match or parsing fails.
     */
    private JSONObject jsonDefaultLeague;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loader);

        // An earlier successful load leaves this flag set; `doNextJob` then goes straight to the
        // final step.
        if (Application.loaded) {
            if (Application.debug) Log.d("debug", "debug: " + "Application already loaded");
        }

        // Version number
        SoccerUtils.getVersionName(this);
        ((TextView) findViewById(R.id.loaderVersion)).setText(Application.getVersion(this));
        findViewById(R.id.loaderProIndicator).setVisibility(Application.proVersion ? View.VISIBLE : View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(getResources().getColor(R.color.loader_background));
        }

        // The views and helpers are assigned here, before any job can run, because `onResume`
        // comes after `onCreate`.
        preferences = SoccerUtils.getPreferences(this);
        provider = new SoccerProvider(this, new Bundle());
        dbu = new SoccerDBUtil(this);
        message = findViewById(R.id.loaderMessage);
        progress = findViewById(R.id.loaderProgress);

        // App first launch detection
        Application.firstLaunch = dbu.getConfig("first_launch") == null;
        // Rows in url_404 are cleared on each launch, so they only cover the current session.
        dbu.clearTable("url_404");

        // Number of times loaded
        int loadTimes = preferences.getInt(PREF_LOAD_TIMES, 0) + 1;
        // The first run sees the default 0 and stores 1, which the next check uses to set the
        // sound option only once.
        preferences.edit().putInt(PREF_LOAD_TIMES, loadTimes).apply();

        if (loadTimes == 1) {
            SharedPreferences.Editor editor =
                    preferences.edit().putInt("notifications_sound_option", 2);
            editor.apply();
        }

        Application.showRating = false;

        // Cloud messaging service
        if (preferences.getBoolean("notifications_service", true)) {
            // The "notifications_service" preference (true when unset) decides whether to
            // subscribe to or unsubscribe from the messaging topics.
            CloudMessagingService.subscribeToTopics(Application.getAppContext());
        } else {
            CloudMessagingService.unsubscribeFromTopics(Application.getAppContext());
        }

        // Backgrounds
        TextView temp = (TextView) findViewById(R.id.loaderLeagues);
        // On that API level the three decorative text views are hidden; otherwise they are drawn
        // in white at 5% opacity behind the content.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            temp.setVisibility(View.GONE);
            findViewById(R.id.loaderCountries).setVisibility(View.GONE);
            findViewById(R.id.loaderWords).setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the two-argument `fromHtml` with legacy mode is used; older levels
                // only have the one-argument form.
                temp.setText(Html.fromHtml(getString(R.string.leagues), Html.FROM_HTML_MODE_LEGACY));
            } else {
                temp.setText(Html.fromHtml(getString(R.string.leagues)));
            }
            temp.setTextColor(Color.WHITE);
            temp.setAlpha(0.05f);

            temp = (TextView) findViewById(R.id.loaderCountries);
            temp.setTextColor(Color.WHITE);
            temp.setAlpha(0.05f);

            temp = (TextView) findViewById(R.id.loaderWords);
            temp.setTextColor(Color.WHITE);
            temp.setAlpha(0.05f);
        }


        // World Cup logo
        findViewById(R.id.worldCupLogo).setVisibility(SoccerDateUtil.isAfterWorldCupFinalDate() ? View.GONE : View.VISIBLE);
        // Once the World Cup final date has passed, the World Cup logo is hidden and the plain
        // loader logo replaces the main one.
        if (SoccerDateUtil.isAfterWorldCupFinalDate()) ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.ic_loader_logo);

        // Installer detection
        if (!Application.debug) {
            // Outside debug builds the activity finishes when the package manager reports no
            // installer package, except on the single device id compared here. `installer` is set
            // as a side effect and is later sent to the server.
            if ((installer = PackageInfoLookup.getInstallerPackageName(getApplicationContext().getPackageManager(), getApplicationContext().getPackageName())) == null
                    && !Application.getDeviceId(this).equals("3b7c26c7989f19b8")) {
                finish();
            }
        }
    }

    // Startup process
    @Override
    protected void onResume() {
        super.onResume();

        // -1 means no chain is running, so a resume while a job or dialog is pending does not
        // start a second chain.
        if (currentJob == -1) {
            doNextJob();
        }
    }

    /**
     * Index into `jobMessages` and the JOB_ constants. It starts at -1, so the first increment
     * gives JOB_DISCLAIMER (0); failure handlers step it back by one.
     */
    private int currentJob = -1;
    private final int JOB_DISCLAIMER = 0;
    private final int JOB_THEME = 1;
    private final int JOB_GET_URL = 2;
    private final int JOB_CHECK_VERSION = 3;
    private final int JOB_GET_DEFAULT_SEASON = 4;
    private final int JOB_GET_DEFAULT_HIDDEN = 5;
    private final int JOB_GET_START_UP = 6;
    private final int JOB_GET_MESSAGES = 7;
    private final int JOB_GET_WHATSNEW = 8;
    private final int JOB_SET_TO_CYRILLIC = 9;
    /**
     * One text per job index, plus a last empty entry at index 10 that the final step shows when
     * `currentJob` passes JOB_SET_TO_CYRILLIC.
     */
    private final String jobMessages[] = {
            "Important note...",
            "Theme picker...",
            " ",
            "Validating version...",
            "Getting default country league...",
            "Tournaments: updating default...",
            "Start up values...",
            "Checking notifications...",
            "Checking what's new...",
            "To cyrillic check...",
            ""
    };
    /**
     * Set by a failed server list, a disabled version or any exception in `onJSONRetrieved`; once
     * true, no further job runs.
     */
    private Boolean stopJobs = false;

    /**
     * Each job either finishes synchronously and re-enters through `onJSONRetrieved` →
     * `doNextJob`, or waits for a dialog or network callback that calls back here. The chain is
     * therefore recursive rather than a loop.
     */
    private void doNextJob() {
        // Set stopJobs to true if there is an error in your job that need to stop loader
        if (stopJobs) {
            progress.setVisibility(View.INVISIBLE);
            return;
        }

        // Get next job
        if (Application.loaded) {
            currentJob = -1;
        } else {
            currentJob++;
            message.setText(jobMessages[currentJob]);
        }

        if (Application.debug) Log.d("debug", "debug: " + "loader doNextJob() job=" + currentJob);

        switch (currentJob) {
            case JOB_DISCLAIMER:
                onJSONRetrieved(JOB_DISCLAIMER, "");
                break;
            case JOB_THEME:
                onJSONRetrieved(JOB_THEME, "");
                break;
            case JOB_GET_URL:
                // The favourite seasons are read before any cache check, because the server
                // request below sends them as "fav".
                String favseason = dbu.getFavouriteSeasons().trim();

                // Check version change to reset cache
                Boolean resetCache = !preferences.getString(PREF_STARTUP_VERSION, "").equals(Application.getVersion(getApplicationContext()));
                if (resetCache) {
                    SoccerUtils.removeShieldCacheFiles(getApplicationContext());
                    if (Application.debug) Log.d("debug", "debug: " + "loader removeShieldCacheFiles()");
                }

                // Try loading data from cache
                if (!resetCache && System.currentTimeMillis() - preferences.getLong(PREF_STARTUP_TIME, 0) < 24 * 60 * 60 * 1000) {
                    try {
                        String dataCache = preferences.getString(PREF_STARTUP_DATA, "");
                        if (!dataCache.equals("")) {
                            JSONObject jdataCache = new JSONObject(dataCache);
                            // The "fromcache" flag tells later jobs to skip server-only work:
                            // saving bookmarks, asking questions and rewriting the cache.
                            jdataCache.put("fromcache", true);
                            onJSONRetrieved(currentJob, jdataCache.toString());
                            // onJSONRetrieved() runs the remaining jobs recursively, or leaves
                            // them to a dialog or a repeated job, so no server request is made.
                            if (Application.debug) Log.d("debug", "debug: App loaded from cache");
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        startup = null;
                    }
                }

                // Load data from server
                if (Application.debug) Log.d("debug", "debug: App loaded from server");

                // Sends version, pro or free flag ("p" or "f"), installer, favourites, ISO code,
                // device id and bookmarked seasons. The reply arrives in `onJSONRetrieved` with
                // job JOB_GET_URL, or in `onJSONFailed`.
                provider.syncJSON(this, JOB_GET_URL, "s=startup&v=" +
                        Application.getVersion(getApplicationContext()) + "&vt=" + (Application.proVersion ?
                        "p" : "f") + "&vi=" + installer + "&fav=" + favseason + "&ic=" +
                        SoccerUtils.getIsoCod(getApplicationContext()) + "&dv=" +
                        Application.getDeviceId(getApplicationContext()) + "&sbk=" + dbu.getSeasonsBookmarked());
                break;
            case JOB_CHECK_VERSION:
                onJSONRetrieved(JOB_CHECK_VERSION, "");
                break;
            case JOB_GET_DEFAULT_SEASON:
                // Do it only if code is not in the database
                if (dbu.getConfig("defaultseason2") == null)
                    onJSONRetrieved(JOB_GET_DEFAULT_SEASON, "");
                else doNextJob();

                break;
            case JOB_GET_DEFAULT_HIDDEN:
                // Do it only if it's the first launch
                if (Application.firstLaunch)
                    onJSONRetrieved(JOB_GET_DEFAULT_HIDDEN, "");
                else doNextJob();

                break;
            case JOB_GET_START_UP:
                onJSONRetrieved(JOB_GET_START_UP, "");

                break;
            case JOB_GET_MESSAGES:
                onJSONRetrieved(JOB_GET_MESSAGES, "");

                break;
            case JOB_GET_WHATSNEW:
                // This job is skipped at once, and the chain moves on without showing a "what's
                // new" message.
                doNextJob();

                break;
            case JOB_SET_TO_CYRILLIC:
                onJSONRetrieved(JOB_SET_TO_CYRILLIC, "");

                break;
            default:
                // Set start up data to cache
                if (startup != null && !startup.optBoolean("fromcache", false)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong(PREF_STARTUP_TIME, System.currentTimeMillis());
                    editor.putString(PREF_STARTUP_DATA, startup.toString());
                    editor.putString(PREF_STARTUP_VERSION, Application.getVersion(this));
                    editor.commit();
                }

                // Loading done
                progress.setVisibility(View.INVISIBLE);
                // `Application.loaded` makes any later pass through `doNextJob` go straight to
                // this branch.
                startup = null;
                Application.loaded = true;

                // Jump to interior page
                Intent intent = null;
                Bundle bundle = getIntent().getExtras();
                String JSONData = null;
                // A launch from a match notification carries the match JSON under JSON_MATCH_DATA;
                // that takes priority over any other start screen.
                if (bundle != null) {
                    JSONData = bundle.getString(JSON_MATCH_DATA);
                }
                if (JSONData != null) {
                    ((Application)getApplication()).cleanUpActivities(false);
                    intent = new Intent(this, MatchInfo.class);
                    intent.setAction(ACTION_SHOW_MATCH);
                    intent.putExtra("com.zennoria.pro.soccer.match.info.FROM_NOTIFICATION", true);
                    intent.putExtra("com.zennoria.pro.soccer.match.info.JSON_DATA", JSONData);

                    // Only extras with a "goal_id" are passed on to clear the goal notification.
                    if (bundle.getString("goal_id") != null) CloudMessagingService.goalNotificationCleared(bundle);
                } else {
                    // Check if season start flag and show season info
                    if (jsonDefaultLeague != null && preferences.getBoolean("start_with_season", false)) {
                        try {
                            intent = new Intent(this, SeasonInfo.class);
                            intent.putExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA", jsonDefaultLeague.toString());
                            // The menu item id is the league's "idc" offset by MENU_FAV_SEASON; a
                            // missing or non-numeric "idc" falls back to the Live screen.
                            intent.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", jsonDefaultLeague.getInt("idc") + MenuFragment.MENU_FAV_SEASON);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            intent = new Intent(this, Live.class);
                        }
                    } else {
                        intent = new Intent(this, Matches.class);
                        intent.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", MenuFragment.MENU_MATCHES);
                    }
                }

                // Marks the first launch as done, so the next start reads
                // `Application.firstLaunch` as false.
                dbu.setConfig("first_launch", "n");
                // Notification launches switch at once; normal launches wait 750 ms before
                // starting the next screen and closing the loader.
                if (JSONData != null) {
                    startActivity(intent);
                    finish();
                } else {
                    try {
                        final Intent finalIntent = intent;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(finalIntent);
                                finish();
                            }
                        }, 750);
                    } catch (Exception e) {
                        startActivity(intent);
                        finish();
                    }
                }

                break;
        }
    }

    /**
     * Offers, at most once, to open the default league at startup. Every path ends in `doNextJob`,
     * either directly or from the list click.
     */
    private void askStartWithSeason() {
        // Check preferences "start with season"
        if (preferences.getBoolean("start_with_season", false)) {
            doNextJob();
            return;
        }

        // Check if there is an default season
        if (jsonDefaultLeague == null) {
            // With no default league there is nothing to offer, so "ask_sws" is set and this
            // question never comes up again.
            preferences.edit().putBoolean("ask_sws", true).commit();
            doNextJob();
            return;
        }

        if (preferences.getBoolean("ask_sws", false)) {
            doNextJob();
            return;
        }

        // Ready to ask
        preferences.edit().putBoolean("ask_sws", true).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View promptsView = this.getLayoutInflater().inflate(R.layout.common_dialog, null);

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.setView(promptsView, 0, 0, 0, 0);

        ListView list = promptsView.findViewById(R.id.list);

        // Fixed two-row list: row 0 is the default league ("nombre" with the flag of "pais"), and
        // row 1 is all matches with the "cint" flag.
        list.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return 2;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.country_list_item, null);

                        TextView tv = convertView.findViewById(R.id.countryName);
                        ImageView flag = convertView.findViewById(R.id.countryFlag);
                        if (position == 0) {
                            tv.setText(jsonDefaultLeague.optString("nombre"));
                            flag.setImageResource(SoccerUtils.flagId(parent.getContext(), jsonDefaultLeague.optString("pais")));
                        } else {
                            tv.setText(R.string.menu_allmatch);
                            flag.setImageResource(SoccerUtils.flagId(parent.getContext(), "cint"));
                        }

                        return convertView;
                    }
                });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                if (position == 0) preferences.edit().putBoolean("start_with_season", true).commit(); // Do not update start with season flag when All Matches is selected

                dialog.dismiss();
                doNextJob();
            }
        });

        dialog.show();
    }

    /**
     * Asks once, only when the language is "sr" and the option is not already on. Both paths
     * continue the chain.
     */
    private void askToCyrillic() {
        // Check preferences "to cyrillic"
        if (preferences.getBoolean("to_cyrillic", false)) {
            doNextJob();
            return;
        }

        // Update to cyrillic dialog is displayed only for Serbian language
        if (preferences.getBoolean("ask_to_cyrillic", false) || !Application.getLanguange().equals("sr")) {
            doNextJob();
            return;
        }

        // Ready to ask
        preferences.edit().putBoolean("ask_to_cyrillic", true).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View promptView = this.getLayoutInflater().inflate(R.layout.dialog_ask_cyrillic, null);
        final CheckBox cb = promptView.findViewById(R.id.dialogEnableCyrillic);
        View b = promptView.findViewById(R.id.dialogOkCyrillic);

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.setView(promptView, 0, 0, 0, 0);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is applied to the running app and stored, so the next launch
                // skips the dialog through the "to_cyrillic" check.
                boolean checked =  cb.isChecked();
                Application.setToCyrillic(checked);
                preferences.edit().putBoolean("to_cyrillic", checked).commit();

                dialog.dismiss();
                doNextJob();
            }
        });

        dialog.show();
    }

    /**
     * Returns true when the dialog was shown and the chain now waits for its buttons; false lets
     * the caller continue at once.
     */
    private boolean askDisclaimer(final String version) {
        // The dialog is skipped when "don't show again" was saved, or when it was already accepted
        // for this exact version string; a new version shows it again.
        if (!preferences.getBoolean("hidedisclaimer", false) && !preferences.getString("askdisclaimed", "").equals(version)) {
        } else return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View promptView = this.getLayoutInflater().inflate(R.layout.dialog_disclaimer, null);
        final CheckBox cbdsa = promptView.findViewById(R.id.dialogDontShowAgain);
        View b = promptView.findViewById(R.id.dialogCancelDisclaimer);

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        dialog.setView(promptView, 0, 0, 0, 0);

        // This button closes the loader without continuing the chain.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        b = promptView.findViewById(R.id.dialogOkDisclaimer);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are written only on OK: the "don't show again" choice and the
                // version that was accepted.
                preferences.edit().putBoolean("hidedisclaimer", cbdsa.isChecked()).commit();
                preferences.edit().putString("askdisclaimed", version).commit();
                dialog.dismiss();
                doNextJob();
            }
        });

        dialog.show();
        return true;
    }

    /**
     * Any stored theme of 0 or more means the user already chose one, so no dialog is shown and
     * the method returns false.
     */
    private boolean askTheme() {
        if (preferences.getInt("theme", -1) >= 0) return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View promptView = this.getLayoutInflater().inflate(R.layout.dialog_theme, null);
        Spinner spinner = promptView.findViewById(R.id.dialogThemeSpinner);

        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        // Set dialog view
        dialog.setView(promptView, 0, 0, 0, 0);

        // Set spinner default value depending on whether the World Cup final date has passed
        boolean inSoccerSeason = SoccerDateUtil.isAfterWorldCupFinalDate();
        // Spinner position 1 is preselected after the World Cup final date and position 5 before
        // it.
        int defaultTheme = inSoccerSeason ? 1 : 5;
        spinner.setSelection(defaultTheme);

        // Listen to spinner selection
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (preferences.getInt("theme", -1) != position)
                {
                    preferences.edit().putInt("theme", position).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No selection is treated as picking position 0.
                onItemSelected(parent, null, 0, 0);
            }
        });

        // Listen to ok button
        View b = promptView.findViewById(R.id.dialogOkDisclaimer);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                doNextJob();
            }
        });

        // Show dialog
        dialog.show();
        return true;
    }

    /**
     * Returns false for a null or blank message so the caller continues at once. The key/value
     * pair is stored only when OK is pressed; cancelling the dialog continues without it.
     */
    private boolean showConfigMessage(final String msg, final String title, final String key, final String value) {
        if (msg == null || msg.trim().equals("")) return false;

        // Show up config message dialog
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The key and value are written to the config table, which is what
                // JOB_GET_MESSAGES later compares against to avoid showing the same message twice.
                dbu.setConfig(key, value);
                doNextJob();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", okListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                doNextJob();
            }
        });
        builder.show();

        return true;
    }

    /**
     * Steps `currentJob` back one and zeroes the cache time before calling `doNextJob`, which
     * increments again, so the same job reruns. For example, 2 → 1 → 2, and the retry of
     * JOB_GET_URL then goes to the server instead of the cache.
     */
    private void repeatLastJob() {
        currentJob--;
        preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
        doNextJob();
    }

    @Override
    public void onJSONFailed(final int job, final String json) {
        // As in `repeatLastJob`, the step back makes the delayed `doNextJob` rerun the job that
        // failed, here after 5000 ms.
        currentJob--;
        findViewById(R.id.loaderProblems).setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextJob();
                }
            }, 5000);
    }

    @Override
    public void onJSONRetrieved(final int job, final String json) {
        // A null reply, or a startup reply that is not wrapped in braces, shows the problems
        // notice and reruns the job. Dialog jobs pass "", which passes this check.
        if (json == null || (job == JOB_GET_URL && (!json.startsWith("{") || !json.endsWith("}")))) {
            try {
                findViewById(R.id.loaderProblems).setVisibility(View.VISIBLE);
            } catch (Exception e) { /* do nothing*/ }
            repeatLastJob();
            return;
        }

        try {
            JSONObject jcmessage;
            String dcode;

            switch (job) {
                case JOB_DISCLAIMER:
                    // When a dialog is shown, the method returns without calling `doNextJob`; the
                    // dialog's button continues the chain later.
                    if (askDisclaimer(Application.getVersion(this))) return;
                    break;
                case JOB_THEME:
                    if (askTheme()) return;
                    break;
                case JOB_GET_URL:
                    // Load start up data
                    startup = new JSONObject(json);
                    // Every later job needs these six sections; if any is missing, the request is
                    // repeated instead of failing further down.
                    if (!startup.has("gu") || !startup.has("cv") || !startup.has("ntf")
                            || !startup.has("fvs") || !startup.has("top") || !startup.has("dh")) {
                        repeatLastJob();
                        return;
                    }

                    // Server URLs
                    JSONObject jservers = startup.getJSONObject("gu");
                    // On "ok", both server URLs are stored and set on the provider for later
                    // requests; anything else stops the loader with a message.
                    if (jservers.getString("result").equals("ok")) {
                        SharedPreferences.Editor editor  = preferences.edit();
                        editor.putString("url", jservers.getString("url"));
                        editor.putString("url_shield", jservers.getString("shields"));
                        editor.apply();
                        provider.setBaseURL(jservers.getString("url"));
                        SoccerProvider.setShieldURL(jservers.getString("shields"));
                    } else {
                        message.setText("I'm sorry, can't find servers");
                        message.setVisibility(View.VISIBLE);
                        stopJobs = true;
                    }

                    // A positive "pro" value turns on pro mode for this run and shows the
                    // indicator; a zero or missing value leaves the current mode.
                    if (startup.optInt("pro", 0) > 0) {
                        Application.proVersion = true;
                        try {
                            findViewById(R.id.loaderProIndicator).setVisibility(View.VISIBLE);
                        } catch (Exception e) {}
                    }

                    // Bookmarked seasons
                    if (!startup.optBoolean("fromcache", false) && !startup.optString("sbk", "").equals(""))
                        dbu.setSeasonsBookmarked(startup.optString("sbk"));

                    break;
                case JOB_CHECK_VERSION:
                    // Any "cv" result other than "ok" disables this version: the message is shown
                    // and `stopJobs` ends the chain after this job.
                    JSONObject jcversion = startup.getJSONObject("cv");
                    if (!jcversion.getString("result").equals("ok")) {
                        message.setText("Version " + Application.getVersion(this) + " is disabled");
                        message.setVisibility(View.VISIBLE);
                        stopJobs = true;
                    }
                    break;
                case JOB_GET_DEFAULT_SEASON:
                    if (!startup.optString("cl").equals(""))
                        dbu.setConfig("defaultseason2", startup.getString("cl"));
                    break;
                case JOB_GET_DEFAULT_HIDDEN:
                    // "dh" is a comma-separated list of season ids, stored in list order. For
                    // example, "12,7" gives `setHiddenSeason(12, 0, false)` and
                    // `setHiddenSeason(7, 1, false)`. A non-numeric entry throws and reaches the
                    // outer catch.
                    String[] hidden = startup.getString("dh").split(",");

                    for (int i = 0; i < hidden.length; i++)
                        dbu.setHiddenSeason(Integer.valueOf(hidden[i]), i, false);

                    break;
                case JOB_GET_START_UP:
                    // Store favorite season data into database on first launch
                    JSONObject favseason;
                    try {
                        // On the first launch the favourites come from the server and are saved;
                        // later launches read the saved copy. Any parse error only clears
                        // `jsonDefaultLeague` and does not stop the chain.
                        if (Application.firstLaunch) {
                            favseason = startup.getJSONObject("fvs");
                            dbu.setConfig("favseasonjson", favseason.toString());
                        } else {
                            favseason = new JSONObject(dbu.getConfig("favseasonjson"));
                        }

                        // Get Default clasificatin
                        String defaultSeason = dbu.getConfig("defaultseason2");

                        // Iterate to find default league
                        JSONArray jarray = favseason.getJSONArray("items");
                        // The first item whose "idc" equals the stored default season wins; when
                        // nothing matches, `jsonDefaultLeague` keeps its current value.
                        for (int i = 0; i < jarray.length(); i ++) {
                            JSONObject jleage = jarray.getJSONObject(i);
                            if (jleage.getString("idc").equals(defaultSeason)) {
                                jsonDefaultLeague = jleage;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        jsonDefaultLeague = null;
                    }

                    // Top country data
                    dbu.setConfig("topseasonjson", startup.getJSONArray("top").toString());
                    dbu.setNoShield(startup.getString("nst"));

                    // The start-with-season question is asked only on a first launch that used
                    // fresh data; `askStartWithSeason` then continues the chain.
                    if (Application.firstLaunch && !startup.optBoolean("fromcache", false)) {
                        askStartWithSeason();
                        return;
                    }

                    break;
                case JOB_GET_MESSAGES:
                    jcmessage = startup.getJSONObject("ntf");
                    dcode = dbu.getConfig("messages");

                    // A message whose id is already stored in "messages" was confirmed before, so
                    // it is skipped.
                    if (dcode != null && dcode.equals(jcmessage.getString("id"))) break;

                    final String id = jcmessage.getString("id");
                    if (showConfigMessage(jcmessage.getString("text"), getResources().getString(R.string.app_name), "messages", id)) return;
                    break;

                case JOB_GET_WHATSNEW:
                    JSONObject jwhatsnew = new JSONObject(json);
                    if (showConfigMessage(jwhatsnew.getString("text"), "What's new in " + Application.getVersion(this), "whatsnew", Application.getVersion(this))) return;
                    break;

                case JOB_SET_TO_CYRILLIC:
                    // Cached data skips the question; fresh data lets `askToCyrillic` decide, and
                    // it continues the chain itself.
                    if (!startup.optBoolean("fromcache", false)) {
                        askToCyrillic();
                        return;
                    }
            }
        } catch(final Exception e) {
            // Any parse or lookup error zeroes the cache time, so the next start fetches fresh
            // data, and stops the loader with a message.
            e.printStackTrace();
            preferences.edit().putLong(PREF_STARTUP_TIME, 0).commit();
            message.setText("Connection failure. Check App updates or retry later.");
            message.setVisibility(View.VISIBLE);
            stopJobs = true;
            return;
        }

        // Reached when a job needed no dialog or was skipped, so the chain moves straight to the
        // next job.
        doNextJob();
    }
}
