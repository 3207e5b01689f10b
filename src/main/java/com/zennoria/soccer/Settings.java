/*
 * Builds a three-tab settings screen. Each tab fragment loads its views' state from the shared
 * preferences, and the activity's onClickHandler handles clicks by view id: it writes the changed
 * key and updates the matching runtime state in Application or SoccerUtils. The theme spinner sets
 * mThemeChanged, and onDestroy uses that flag to send the user home and start Loader so the new
 * theme applies. The chat and notification toggles enable or disable their dependent options
 * through enableChatOptions and enableNotificationOptions, which onResume runs again. A nickname
 * typed in the chat tab is filtered locally, sent to the server by checkNickname, and stored only
 * when onJSONRetrieved gets an ok result.
 */
package com.zennoria.soccer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.Application;
import com.zennoria.soccer.util.CloudMessagingService;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the three settings fragments in a ViewPager and holds the preference keys they share. As a
 * JSONAsyncActivity it also receives the server reply for the nickname check.
 */
public class Settings
    extends SoccerFragmentActivity
    implements JSONAsyncActivity {
  public final static String SETTINGS_CHAT = "chat_service";
  public final static String SETTINGS_CHAT_NICK = "chat_nick";
  public final static String SETTINGS_NOTIFICATIONS = "notifications_service";
  public final static String SETTINGS_NOTIFICATION_INTERVAL = "notifications_interval";
  public final static String SETTINGS_VIEWBELLS = "view_bells";
  public final static String SETTINGS_NOT_MATCH_LINEUP = "notify_match_lineup";
  public final static String SETTINGS_NOT_MATCH_START = "notify_match_start";
  public final static String SETTINGS_NOT_MATCH_FINISH = "notify_match_finish";
  public final static String SETTINGS_NOT_MATCH_GOAL = "notify_match_goal";
  public final static String SETTINGS_NOT_MATCH_REDCARD = "notify_match_redcard";
  public final static String SETTINGS_NOT_MATCH_HALFTIME = "notify_match_halftime";
  public final static String SETTINGS_NOT_MATCH_RESTART = "notify_match_restart";
  public final static String SETTINGS_NOT_PLAYER_IN = "notify_player_in";
  public final static String SETTINGS_NOT_PLAYER_OUT = "notify_player_out";
  public final static String SETTINGS_NOT_PLAYER_INJURED = "notify_player_injured";
  public final static String SETTINGS_NOT_PLAYER_GOAL = "notify_player_goal";
  public final static String SETTINGS_NOT_PLAYER_PENALTYMISSED = "notify_player_penaltymissed";
  public final static String SETTINGS_NOT_PLAYER_OWNGOAL = "notify_player_owngoal";
  public final static String SETTINGS_NOT_PLAYER_ASSIST = "notify_player_assist";
  public final static String SETTINGS_NOT_PLAYER_RED = "notify_player_red";
  public final static String SETTINGS_NOT_PLAYER_YELLOW = "notify_player_yellow";
  public final static String SETTINGS_NOT_PLAYER_LINED = "notify_player_lined";
  public final static String SETTINGS_NOT_PLAYER_BENCH = "notify_player_bench";
  public final static String SETTINGS_MUTED_MATCHES = "muted_matches";
  /**
   * Derived value: onClickHandler keeps it equal to "chat enabled OR notifications enabled"
   * whenever either toggle is clicked.
   */
  public final static String SETTINGS_PUSH = "push_service";
  public final static String SETTINGS_NOT_SOUND = "notifications_sound";
  /**
   * Holds the sound spinner position, while SETTINGS_NOT_SOUND holds only whether that position is
   * above zero.
   */
  public final static String SETTINGS_NOT_SOUND_OPTION = "notifications_sound_option";
  public final static String SETTINGS_NOT_VIBRATION = "notifications_vibration";
  public final static String SETTINGS_THEME = "theme";
  public final static String SETTINGS_TO_CYRILLIC = "to_cyrillic";
  public final static String SETTINGS_NARROW_FONT = "settings_narrow_font";
  public final static String SETTINGS_URLBASE = "url";
  public final static String SETTINGS_URLSHIELD = "url_shield";
  public final static String SETTINGS_LASTNOTIFICATION = "ultima_notificacion";
  public final static String SETTINGS_NO_SHIELDS = "no_shields";
  /**
   * Index of the tab to open: 0 general, 1 notifications, 2 chat, matching the order in which
   * onCreate adds the fragments.
   */
  public final static String EXTRA_INITIAL_PAGE = "com.zennoria.pro.soccer.settings.initial_page";
  public final static String SETTINGS_START_WITH_SEASON = "start_with_season";
  public final static String SETTINGS_USER_LANGUAGE = "user_default_language";

  // Available themes
  public final static int[] THEMES = {
      R.style.AppTheme_Light,
      R.style.AppTheme,
      R.style.AppTheme_Purple,
      R.style.AppTheme_Green,
      R.style.AppTheme_Blue,
      R.style.AppTheme_Red
  };
  /**
   * Default for SETTINGS_CHAT wherever it is read, so chat counts as off until the user enables
   * it.
   */
  public final static boolean SETTINGS_CHAT_DEFAULT = false;

  /**
   * These ids are stored under the "ID" argument of each fragment, one per tab.
   */
  private static final int FRAGMENT_SETTINGS = 1;
  private static final int FRAGMENT_SETTINGS_NOTIFICATIONS = 2;
  private static final int FRAGMENT_SETTINGS_CHAT = 3;
  /**
   * Request tag that tells the JSON callbacks a reply belongs to the nickname check.
   */
  private static final int JSON_CHECK_NICK = 1;
  /**
   * Set in onCreate. The chat tab reads it through getActivity(), so it must be assigned before
   * that tab builds its view.
   */
  SharedPreferences mPreferences;
  /**
   * Public so FragmentSettings can flag a theme change on its host activity; onDestroy reads it
   * and resets it.
   */
  public boolean mThemeChanged = false;

  /**
   * General tab: season start, shields, Cyrillic, narrow font, theme, image cache and version
   * text.
   */
  public static class FragmentSettings
      extends Fragment {
    public FragmentSettings() {
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_SETTINGS);
      setArguments(args);
    }

    /**
     * Set a Checkbox when needed
     */
    private void setCheckBox(View view, SharedPreferences prefs, String key, boolean def, boolean enabled) {
      ((CheckBox)view).setChecked(prefs.getBoolean(key, def));
      // Disabling only blocks user input; the stored value is still shown.
      view.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
      // Inflated with no parent, so the pager attaches the view itself.
      View v = inflater.inflate(R.layout.settings, null);
      SharedPreferences prefs = SoccerUtils.getPreferences(getActivity());
      CheckBox cb = (CheckBox)v.findViewById(R.id.settingsStartWithSeason);
      setCheckBox(cb, prefs, SETTINGS_START_WITH_SEASON, false, true);
      // The label text carries a "#" placeholder that is replaced by the default-season menu
      // title.
      cb.setText(getString(R.string.settings_start_with_season).replace("#", getString(R.string.menu_default_season)));
      setCheckBox(v.findViewById(R.id.settingsNoShields), prefs, SETTINGS_NO_SHIELDS, false, true);

      // The Cyrillic option can only be toggled when the app language is "sr". Otherwise it shows
      // the stored value, disabled.
      setCheckBox(v.findViewById(R.id.settingsToCyrillic),
                  prefs,
                  SETTINGS_TO_CYRILLIC,
                  false,
                  Application.getLanguange().equals("sr"));

      // Defaults to checked and is always disabled here, so this tab only displays the stored
      // narrow-font value.
      setCheckBox(v.findViewById(R.id.settingsNarrowFont), prefs, SETTINGS_NARROW_FONT, true, false);

      Spinner theme = (Spinner)v.findViewById(R.id.settingsTheme);
      // The stored position is an index into THEMES. The default 1 selects R.style.AppTheme.
      theme.setSelection(prefs.getInt(SETTINGS_THEME, 1));
      theme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0,
                                   View arg1,
                                   int position,
                                   long arg3) {
          // Spinners call this listener for the selection set above; comparing with the stored
          // value keeps that first call from flagging a restart. For example, stored 1 and
          // position 1 writes nothing, while position 3 stores 3 and sets mThemeChanged.
          if (prefs.getInt(SETTINGS_THEME, 1) != position) {
            prefs.edit().putInt(SETTINGS_THEME, position).commit();
            ((Settings)getActivity()).mThemeChanged = true;
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
          // With no selection the theme is treated as position 0, the first entry of THEMES.
          onItemSelected(arg0, null, 0, 0);
        }
      });

      try {
        View eraseImages = v.findViewById(R.id.settingsDeleteImages);
        // Enabled only when the shield cache directory holds more than one file, so two or more
        // files are needed.
        eraseImages.setEnabled(SoccerUtils.getShieldDownload(getActivity()).cacheDir.listFiles().length > 1);
      } catch (Exception e) {
        // If reading the cache fails, for example when listFiles returns null because the
        // directory does not exist, the delete button stays usable.
        v.findViewById(R.id.settingsDeleteImages).setEnabled(true);
      }

      TextView versionInfo = (TextView)v.findViewById(R.id.settingsVersionInfo);
      // For example, a pro build shows the app name, then "PRO ", then the version string.
      versionInfo.setText(getString(R.string.app_name)
          + " "
          + (Application.proVersion ? "PRO " : "")
          + Application.getVersion(getActivity()));

      return v;
    }
  }

  /**
   * Chat tab: the chat toggle and the nickname field, whose edits are checked before they are
   * sent.
   */
  public static class FragmentSettingsChat
      extends Fragment {
    public FragmentSettingsChat() {
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_SETTINGS_CHAT);
      setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.settings_chat, null);
      // Uses the activity's preference field, not SoccerUtils.getPreferences as the other tabs do.
      final SharedPreferences prefs = ((Settings)getActivity()).mPreferences;
      ((CheckBox)v.findViewById(R.id.settingsChat)).setChecked(prefs.getBoolean(SETTINGS_CHAT, SETTINGS_CHAT_DEFAULT));
      ((Settings)getActivity()).enableChatOptions(v);
      // Enabled or disabled by enableChatOptions according to the chat checkbox state checked just
      // above.
      EditText nick = ((EditText)v.findViewById(R.id.settingsChatNick));
      nick.setText(prefs.getString(SETTINGS_CHAT_NICK, ""));
      nick.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Only the Done action is handled; returning false for other actions leaves them to the
          // default handling.
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            SoccerUtils.hideSoftKeyboard(v);
            String newNick = v.getText().toString();
            // Returning true here consumes the action, so an unchanged nick triggers no server
            // request.
            if (newNick.equals(prefs.getString(SETTINGS_CHAT_NICK, ""))) return true; // Did not change!
            // Removes everything except ASCII letters and digits; spaces are removed too, so the
            // trim changes nothing.
            String testNick = newNick.replaceAll("[^0-9A-Za-z]", "").trim();
            // The nick is rejected if filtering changed it. For example, "Ana_9" filters to
            // "Ana9", which differs from the input and raises the error. " Bob " filters to "Bob",
            // which equals the trimmed input, so "Bob" is sent.
            if (testNick.equals("") ||
                !testNick.equals(v.getText().toString().trim())) {
              v.setError(getString(R.string.settings_chat_nick_invalid));
              ((EditText)v).selectAll();
            } else ((Settings)getActivity()).checkNickname(testNick);
          } else return false;
          return true;
        }
      });

      return v;
    }
  }

  /**
   * Notifications tab: master toggle, match events, player events that only pro builds can change,
   * and the sound choice.
   */
  public static class FragmentSettingsNotifications
      extends Fragment {
    public FragmentSettingsNotifications() {
      Bundle args = new Bundle();
      args.putInt("ID", FRAGMENT_SETTINGS_NOTIFICATIONS);
      setArguments(args);
    }

    /**
     * Set a Checkbox when needed
     */
    private void setCheckBox(View view, SharedPreferences prefs, String key, boolean def, boolean enabled) {
      ((CheckBox)view).setChecked(prefs.getBoolean(key, def));
      view.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.settings_notifications, null);
      final SharedPreferences prefs = SoccerUtils.getPreferences(getActivity());
      // The notice is shown only in non-pro builds.
      v.findViewById(R.id.settingsNotProVersion).setVisibility(Application.proVersion ? View.GONE :
                                                               View.VISIBLE);

      // Every notification key defaults to enabled when it has never been stored.
      setCheckBox(v.findViewById(R.id.settingsNotifications), prefs, SETTINGS_NOTIFICATIONS, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotVibration), prefs, SETTINGS_NOT_VIBRATION, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchLineUp), prefs, SETTINGS_NOT_MATCH_LINEUP, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchStart), prefs, SETTINGS_NOT_MATCH_START, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchFinish), prefs, SETTINGS_NOT_MATCH_FINISH, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchGoal), prefs, SETTINGS_NOT_MATCH_GOAL, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchRedCard), prefs, SETTINGS_NOT_MATCH_REDCARD, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchHalftime), prefs, SETTINGS_NOT_MATCH_HALFTIME, true, true);
      setCheckBox(v.findViewById(R.id.settingsNotMatchRestart), prefs, SETTINGS_NOT_MATCH_RESTART, true, true);
      // Player-event options show their stored value, but only pro builds can toggle them.
      // enableNotificationOptions later also ties them to the master toggle.
      setCheckBox(v.findViewById(R.id.settingsNotPlayerIn), prefs, SETTINGS_NOT_PLAYER_IN, true, Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerOut),
                  prefs,
                  SETTINGS_NOT_PLAYER_OUT,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerInjured),
                  prefs,
                  SETTINGS_NOT_PLAYER_INJURED,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerGoal),
                  prefs,
                  SETTINGS_NOT_PLAYER_GOAL,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerPenaltyMissed),
                  prefs,
                  SETTINGS_NOT_PLAYER_PENALTYMISSED,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerOwngoal),
                  prefs,
                  SETTINGS_NOT_PLAYER_OWNGOAL,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerAssist),
                  prefs,
                  SETTINGS_NOT_PLAYER_ASSIST,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerRed), prefs, SETTINGS_NOT_PLAYER_RED, true, Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerYellow),
                  prefs,
                  SETTINGS_NOT_PLAYER_YELLOW,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerLined),
                  prefs,
                  SETTINGS_NOT_PLAYER_LINED,
                  true,
                  Application.proVersion);
      setCheckBox(v.findViewById(R.id.settingsNotPlayerBench),
                  prefs,
                  SETTINGS_NOT_PLAYER_BENCH,
                  true,
                  Application.proVersion);

      Spinner sound = (Spinner)v.findViewById(R.id.settingsNotSound);

      // NOT_SOUND may be set while SOUND_OPTION is not, so fall back
      // to the NOT_SOUND value when no option has been stored yet.
      sound.setSelection(prefs.getInt(SETTINGS_NOT_SOUND_OPTION,
                                      prefs.getBoolean(SETTINGS_NOT_SOUND,
                                                       true) ? 1 : 0));
      // Writes both keys in one commit so the boolean and the option always agree. For example,
      // position 2 stores option 2 and sound true, and position 0 stores option 0 and sound false.
      sound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> arg0,
                                   View arg1,
                                   int position,
                                   long arg3) {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean(SETTINGS_NOT_SOUND, position > 0);
          editor.putInt(SETTINGS_NOT_SOUND_OPTION, position);
          editor.commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
          // With no selection the sound is stored as option 0, which means sound off.
          onItemSelected(arg0, null, 0, 0);
        }
      });
      ((Settings)getActivity()).enableNotificationOptions(v);
      // On these versions the sound and vibration settings are hidden, but they stay in the
      // layout, so the enabling code still finds them.
      if (Build.VERSION.SDK_INT >=
          Build.VERSION_CODES.O) { // Sound and vibration selectors are hidden from Android O on
        v.findViewById(R.id.settingsNotSoundTitle).setVisibility(View.GONE);
        v.findViewById(R.id.settingsNotSoundContainer).setVisibility(View.GONE);
        v.findViewById(R.id.settingsNotVibration).setVisibility(View.GONE);
      }
      return v;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must supply the pager, the title indicator and the navigation drawer used below.
    setContentView(R.layout.activity_settings);

    setUpNavigationDrawer();
    // Locks the app menu drawer closed while settings are shown.
    if (Application.appMenu != null) Application.appMenu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    int initialPage;
    Bundle extras = getIntent().getExtras();
    Resources res = getResources();
    mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());
    TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.titles);

    // The order here defines the page indexes that EXTRA_INITIAL_PAGE refers to.
    mTabsAdapter.addItem(new FragmentSettings(), res.getString(R.string.menu_settings));
    mTabsAdapter.addItem(new FragmentSettingsNotifications(), res.getString(R.string.settings_notifications));
    mTabsAdapter.addItem(new FragmentSettingsChat(), res.getString(R.string.title_chat));
    mViewPager = (ViewPager)findViewById(R.id.pager);
    mViewPager.setAdapter(mTabsAdapter);

    // Check if we are changing to a specific page
    initialPage = (extras != null ? extras.getInt(EXTRA_INITIAL_PAGE) : 1);
    // With no extras the pager opens on page 1, the notifications tab. With extras that lack the
    // key, getInt returns 0 and the general tab opens.
    indicator.setViewPager(mViewPager, initialPage);
    mPreferences = SoccerUtils.getPreferences(this);
    mThemeChanged = false;
  }

  @Override
  protected void onDestroy() {
    // When a new theme was chosen, the app is marked not loaded, the user is sent home and Loader
    // is started again, so the theme is applied from scratch.
    if (mThemeChanged) {
      try { // Restart the app to apply the theme change
        Application.loaded = false;
        ((Application)getApplication()).goHome(this);
        startActivity(new Intent(this, Loader.class));
      } catch (Exception e) {
        // A failed restart is only logged, and the activity is still destroyed.
        e.printStackTrace();
      }
    }
    mThemeChanged = false;
    super.onDestroy();
  }

  /**
   * Handles clicks by view id and writes the matching preference. Ids it does not know go to the
   * parent handler. After a chat or notifications toggle it also recomputes the push flag.
   */
  @Override
  public void onClickHandler(View v) {
    SharedPreferences.Editor editor = mPreferences.edit();
    // Holds the new checkbox state, or null for plain buttons. The checkbox cases below read it.
    Boolean value = v instanceof CheckBox ? ((CheckBox)v).isChecked() : null;
    // Only these two toggles can change whether push is needed, so only they trigger the
    // recomputation after the switch.
    boolean withNotifications = (v.getId() == R.id.settingsChat || v.getId() == R.id.settingsNotifications);
    // Read before the switch so the new push value can be compared with the old one.
    boolean wasPush = mPreferences.getBoolean(SETTINGS_PUSH, true);

    switch (v.getId()) {
    case R.id.viewSettings:
      mMenuDrawerFragment.toggleDrawer();
      break;
    case R.id.settingsChat:
      // The runtime chat state and the preference are updated together. enableChatOptions then
      // searches the whole pager for the nickname field.
      Application.setChatEnabled(value);
      editor.putBoolean(SETTINGS_CHAT, value);
      enableChatOptions(mViewPager);
      break;
    case R.id.settingsDeleteImages:
      // Removes the cached files on disk and disables the button until the general tab is rebuilt.
      SoccerUtils.removeShieldCacheFiles(this);
      v.setEnabled(false);
      // Clear memory cache of shields
      SoccerUtils.cancelShieldsDownload();
      SoccerUtils.clearShieldsCache();
      // Resetting startup_time is also what the resync button does.
      editor.putLong("startup_time", 0); // So that we will resync here...
      Toast.makeText(this,
                     getResources().getString(R.string.settings_remove_cache_images_done),
                     Toast.LENGTH_SHORT).show();
      break;
    case R.id.settingsNoShields:
      editor.putBoolean(SETTINGS_NO_SHIELDS, value);
      // The shield downloader reads the flag at once. Turning shields back on also cancels running
      // downloads and clears the in-memory cache.
      SoccerUtils.getShieldDownload(this).noShields = value;
      if (!value) {
        SoccerUtils.cancelShieldsDownload();
        SoccerUtils.clearShieldsCache();
      }
      break;
    case R.id.settingsToCyrillic:
      Application.setToCyrillic(value);
      editor.putBoolean(SETTINGS_TO_CYRILLIC, value);
      break;
    case R.id.settingsNarrowFont:
      Application.setNarrowFont(value);
      editor.putBoolean(SETTINGS_NARROW_FONT, value);
      break;
    /////////////////////// NOTIFICATION OPTIONS /////////////////////////
    case R.id.settingsNotifications:
      // enableNotificationOptions then grays out or enables the dependent options with the new
      // state.
      Application.setNotificationsEnabled(value);
      editor.putBoolean(SETTINGS_NOTIFICATIONS, value);
      enableNotificationOptions(mViewPager);
      break;
    case R.id.settingsNotVibration:
      editor.putBoolean(SETTINGS_NOT_VIBRATION, value);
      break;
    case R.id.settingsNotMatchLineUp:
      editor.putBoolean(SETTINGS_NOT_MATCH_LINEUP, value);
      break;
    case R.id.settingsNotMatchStart:
      editor.putBoolean(SETTINGS_NOT_MATCH_START, value);
      break;
    case R.id.settingsNotMatchFinish:
      editor.putBoolean(SETTINGS_NOT_MATCH_FINISH, value);
      break;
    case R.id.settingsNotMatchGoal:
      editor.putBoolean(SETTINGS_NOT_MATCH_GOAL, value);
      break;
    case R.id.settingsNotMatchRedCard:
      editor.putBoolean(SETTINGS_NOT_MATCH_REDCARD, value);
      break;
    case R.id.settingsNotMatchHalftime:
      editor.putBoolean(SETTINGS_NOT_MATCH_HALFTIME, value);
      break;
    case R.id.settingsNotMatchRestart:
      editor.putBoolean(SETTINGS_NOT_MATCH_RESTART, value);
      break;
    case R.id.settingsNotPlayerIn:
      editor.putBoolean(SETTINGS_NOT_PLAYER_IN, value);
      break;
    case R.id.settingsNotPlayerOut:
      editor.putBoolean(SETTINGS_NOT_PLAYER_OUT, value);
      break;
    case R.id.settingsNotPlayerInjured:
      editor.putBoolean(SETTINGS_NOT_PLAYER_INJURED, value);
      break;
    case R.id.settingsNotPlayerGoal:
      editor.putBoolean(SETTINGS_NOT_PLAYER_GOAL, value);
      break;
    case R.id.settingsNotPlayerPenaltyMissed:
      editor.putBoolean(SETTINGS_NOT_PLAYER_PENALTYMISSED, value);
      break;
    case R.id.settingsNotPlayerOwngoal:
      editor.putBoolean(SETTINGS_NOT_PLAYER_OWNGOAL, value);
      break;
    case R.id.settingsNotPlayerAssist:
      editor.putBoolean(SETTINGS_NOT_PLAYER_ASSIST, value);
      break;
    case R.id.settingsNotPlayerRed:
      editor.putBoolean(SETTINGS_NOT_PLAYER_RED, value);
      break;
    case R.id.settingsNotPlayerYellow:
      editor.putBoolean(SETTINGS_NOT_PLAYER_YELLOW, value);
      break;
    case R.id.settingsNotPlayerLined:
      editor.putBoolean(SETTINGS_NOT_PLAYER_LINED, value);
      break;
    case R.id.settingsNotPlayerBench:
      editor.putBoolean(SETTINGS_NOT_PLAYER_BENCH, value);
      break;

    case R.id.settingsPrivacyPolicy:
      Intent priv = new Intent(Intent.ACTION_VIEW,
                               Uri.parse("https://app-blog.example/p/privacy-policy.html"));
      startActivity(priv);
      break;
    case R.id.settingsResync:
      // A zero startup time is written, the same value that clearing the image cache writes.
      editor.putLong("startup_time", 0);
      break;
    case R.id.settingsStartWithSeason:
      editor.putBoolean(SETTINGS_START_WITH_SEASON, value);
      break;
    default:
      // Any click not matched here, including the drawer menu items, goes to the parent activity.
      super.onClickHandler(v);
      break;
    }
    // Runs after every click, even when the switch wrote nothing. apply updates the in-memory
    // preferences at once, so the reads below see the new values.
    editor.apply();
    if (withNotifications) {
      // Topic subscription is requested only while notifications are on. Turning them off does not
      // unsubscribe here.
      if (mPreferences.getBoolean(SETTINGS_NOTIFICATIONS, true)) CloudMessagingService.subscribeToTopics(this);
      // For example, if chat is off and notifications were just turned off, isPush is false. If
      // wasPush was true, the stored flag becomes false.
      Boolean isPush = mPreferences.getBoolean(SETTINGS_CHAT, SETTINGS_CHAT_DEFAULT)
          || mPreferences.getBoolean(SETTINGS_NOTIFICATIONS, true);
      // The flag is written only when its value changes.
      if (isPush != wasPush) {
        mPreferences.edit().putBoolean(SETTINGS_PUSH, isPush).apply();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on the whole pager because each method finds its checkbox among the pager's child views
    // wherever that tab is attached.
    enableNotificationOptions(mViewPager);
    enableChatOptions(mViewPager);
  }

  public ViewPager getViewPager() {
    return mViewPager;
  }

  /**
   * Enables the vibration, sound and player-event options from the master notifications checkbox
   * found under v. Match-event checkboxes are left unchanged.
   */
  public void enableNotificationOptions(View v) {
    try {
      // If the notifications tab is not in the hierarchy under v, findViewById returns null and
      // the exception is swallowed, so calling this early is harmless.
      boolean enable = ((CheckBox)v.findViewById(R.id.settingsNotifications)).isChecked();
      v.findViewById(R.id.settingsNotVibration).setEnabled(enable);
      v.findViewById(R.id.settingsNotSound).setEnabled(enable);

      // Player options need both the master toggle and a pro build. Example: pro with
      // notifications off leaves them disabled.
      v.findViewById(R.id.settingsNotPlayerIn).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerOut).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerInjured).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerGoal).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerPenaltyMissed).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerOwngoal).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerAssist).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerRed).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerYellow).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerLined).setEnabled(enable && Application.proVersion);
      v.findViewById(R.id.settingsNotPlayerBench).setEnabled(enable && Application.proVersion);
    } catch (Exception e) {
    }
  }

  /**
   * Enables the nickname field only while the chat checkbox under v is checked. As above, a
   * missing chat tab makes this a silent no-op.
   */
  public void enableChatOptions(View v) {
    try {
      boolean enable = ((CheckBox)v.findViewById(R.id.settingsChat)).isChecked();
      v.findViewById(R.id.settingsChatNick).setEnabled(enable);
    } catch (Exception e) {
    }
  }

  /**
   * Asks the server whether the nick can be used
   */
  public void checkNickname(String nick) {
    // Shows the progress indicator and hides the valid mark until a JSON callback ends the check.
    findViewById(R.id.settingsChatNickProgress).setVisibility(View.VISIBLE);
    findViewById(R.id.settingsChatNickValid).setVisibility(View.GONE);
    // The query carries the device id and the nickname. From the chat tab the nickname holds only
    // ASCII letters and digits. The reply comes back through the JSON callbacks with tag
    // JSON_CHECK_NICK.
    provider.syncJSON(this, JSON_CHECK_NICK, "s=cnk&d=" + Application.getDeviceId(this) + "&n=" + nick);
  }

  @Override
  public void onJSONFailed(final int tag, final String response) {
    // Only the nickname request owns this progress view. The parent handler then runs for every
    // failure, nickname included.
    if (tag == JSON_CHECK_NICK) {
      findViewById(R.id.settingsChatNickProgress).setVisibility(View.GONE);
    }
    super.onJSONFailed(tag, response);
  }

  @Override
  public void onJSONRetrieved(final int tag, final String response) {
    // Replies for other tags go to the parent. For the nickname the progress is hidden first, so
    // it also disappears when parsing fails.
    if (tag == JSON_CHECK_NICK) {
      findViewById(R.id.settingsChatNickProgress).setVisibility(View.GONE);
      try {
        JSONObject result = new JSONObject(response);
        EditText nick = (EditText)findViewById(R.id.settingsChatNick);
        // On "ok" the nick returned by the server, not the one typed, is stored, shown in the
        // field and given to Application. Then the valid mark and the nickname view are updated.
        if (result.getString("result").equals("ok")) {
          // commit writes synchronously, so the new nick is saved before the confirmation toast
          // appears.
          mPreferences.edit().putString(SETTINGS_CHAT_NICK, result.getString("nick")).commit();
          nick.setText(result.getString("nick"));
          Application.setNickName(result.getString("nick"));
          findViewById(R.id.settingsChatNickValid).setVisibility(View.VISIBLE);
          updateNickNameView();
          Toast.makeText(this, getString(R.string.settings_chat_nick_valid), Toast.LENGTH_SHORT).show();
        } else {
          // Any result other than "ok" is reported as a nick already in use. The text is selected
          // so the user can retype it at once.
          nick.setError(getString(R.string.settings_chat_nick_exists));
          nick.selectAll();
        }
      } catch (JSONException e) {
        // A malformed reply is only logged; the field keeps the typed text and the stored nick is
        // unchanged.
        e.printStackTrace();
      }
    } else super.onJSONRetrieved(tag, response);
  }
}
