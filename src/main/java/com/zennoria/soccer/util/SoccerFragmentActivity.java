/*
 * Base activity for the soccer screens. It applies the saved theme, owns the tabbed ViewPager, the
 * navigation drawer, the custom action bar and the ad banner, and turns taps on team, season,
 * match and player links into background JSON requests whose replies open the matching detail
 * activity. onCreate builds the preferences, provider and database helper. onStart inflates the
 * action bar and registers a receiver that finishes the screen on a global finish broadcast.
 * onResume marks the menu selection and starts a one-second chat refresh loop on the shared
 * Handler, which onPause stops. The nested FragmentChat is a chat page found through its "ID"
 * argument; favorites, bookmarks and notification bells go through the database helper and
 * preferences, keyed by the protected bookmarkType.
 */
package com.zennoria.soccer.util;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennoria.Application;
import com.zennoria.soccer.Live;
import com.zennoria.soccer.MatchInfo;
import com.zennoria.soccer.Matches;
import com.zennoria.soccer.MenuFragment;
import com.zennoria.soccer.PlayerInfo;
import com.zennoria.soccer.R;
import com.zennoria.soccer.RateApp;
import com.zennoria.soccer.SeasonInfo;
import com.zennoria.soccer.Settings;
import com.zennoria.soccer.TeamInfo;
import com.zennoria.soccer.WidgetMatches;
import com.zennoria.soccer.ad.Ad;
import com.zennoria.soccer.adapter.ChatAdapter;
import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.database.SoccerDBUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerFragmentActivity extends AppCompatActivity implements JSONAsyncActivity {
	/**
	 * Request ids handed to provider.syncJSON by the launch methods and handed back to
	 * onJSONRetrieved or onJSONFailed, so the reply can be matched to the kind of detail screen
	 * that asked for it.
	 */
	private final int JSON_SEASON_INFO = 1001;
	private final int JSON_TEAM_INFO = 1002;
	private final int JSON_MATCH_INFO = 1003;
	private final int JSON_PLAYER_INFO = 1004;

	protected MenuFragment mMenuDrawerFragment;
	protected ViewPager mViewPager;
	protected TabsAdapter mTabsAdapter;
	public SharedPreferences mPreferences;
	public SoccerProvider provider;
	protected SoccerDBUtil dbu;

	/**
	 * Fixed at construction from Application.proVersion, so a pro build never creates an ad view
	 * in addAd.
	 */
	private final boolean adEnabled = ! Application.proVersion;
	protected AdView adView;

    public String chatChannel;

	/**
	 * active is true between onStart and onStop; paused is true until the first onResume and again
	 * after each onPause, and the chat refresh loop checks it on every tick.
	 */
	private boolean active = true;
	private boolean paused = true;
	private int exitAttempts = 0;
	/**
	 * Each launching field holds the id whose request is still in flight. A second tap on the same
	 * id is ignored until onJSONRetrieved or onJSONFailed resets the field to null.
	 */
	private String launchingPlayer = null;
	private String launchingSeason = null;
	private String launchingTeam = null;
	private String launchingMatch = null;

    public Menu optionsMenu;
	/**
	 * Options menu resource; 0 means onCreateOptionsMenu inflates nothing and the viewMenu button
	 * does nothing.
	 */
	protected int menuResId = 0;
    protected String bookmarkType;
    /**
     * Value the chat page stores under its "ID" argument; getFragmentById and navigateToFragment
     * look it up by this value.
     */
    protected static final int FRAGMENT_CHAT = -432;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so views built afterwards use it. THEMES is
		// indexed by the stored "theme" preference (default 1); if that index or the colour lookup
		// throws, the exception is caught and the activity keeps its default theme.
		try {
			setTheme(Settings.THEMES[
					SoccerUtils.getPreferences(this).getInt("theme", 1)]);
			// Navigation bar colouring needs API 21 and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so
			// older devices skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setNavigationBarColor(SoccerUtils.getThemeColor(this, R.attr.statusbar_background));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);

		//Preferencias generales de la app:
		mPreferences = SoccerUtils.getPreferences(this);
		
		//Proveedor de los JSON en background:
		provider = new SoccerProvider(this, new Bundle());
		
		//Helper de BBDD:
		dbu = new SoccerDBUtil(this);

		//Inicializamos el proceso de conexiones JSON:
		launchingPlayer = null;
		launchingSeason = null;
		launchingTeam = null;
		launchingMatch = null;
		
		//Llamada para que el usuario nos valore:
		if (Application.showRating) {
			// The flag is cleared before the rating screen starts, so only the first activity
			// created after it was raised shows the prompt.
			Application.showRating = false;
			startActivity(new Intent(this, RateApp.class));
		}

        // The tracker is kept for the analytics event logged in each onResume, so it has to be set
        // here before any resume.
        mAnalytics = ((Application)getApplication()).getAnalyticsTracker();
	}

	/**
	 * The custom action bar is a view in the layout with id actionBar; this returns null for
	 * layouts that lack it, and callers such as updateActionBar check for that.
	 */
	public View getActionBarView() {
		return findViewById(R.id.actionBar);
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;

        // The bar's content is inflated only while the container is empty, so repeated onStart
        // calls don't stack a second copy of soccer_action_bar.
        ViewGroup ab = (ViewGroup) getActionBarView();
        if (ab != null && ab.getChildCount() == 0)
            getLayoutInflater().inflate(R.layout.soccer_action_bar, ab);

        // The receiver is registered once per instance and unregistered in onDestroy, not onStop,
        // so a stopped screen in the back stack still receives the finish broadcast.
        if (mFinishReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.zennoria.ACTION_FINISH_ALL");
			mFinishReceiver = new FinishReceiver();
			this.registerReceiver(mFinishReceiver, filter);
		}

		updateNickNameView();
	}
	
	@Override
	protected void onStop() {
		active = false;
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() {

		// The Handler is checked for null because this method sets it to null further down;
		// removing taskChatUpdate first keeps the loop from reposting itself after teardown.
		if (mHandler != null)
			mHandler.removeCallbacks(taskChatUpdate);
		taskChatUpdate = null;
		chatChannel = null;
		// The chat's refresh loop runs whether or not its page was ever shown.
		FragmentChat fragmentChat = (FragmentChat)getFragmentById(FRAGMENT_CHAT);
		if (fragmentChat != null)
			fragmentChat.notifyAdapter.removeCallbacks(fragmentChat.taskNotifyAdapter);

		// Each tab page has its drawables unbound and its children removed so their bitmaps can be
		// released. The per-tab try swallows errors, so a page with no view or a failing unbind
		// doesn't stop the remaining pages.
		if (mTabsAdapter != null) {
			for (int i = 0; i < mTabsAdapter.getCount(); i++) {
				try {
					View tabView = mTabsAdapter.getItem(i).getView();
					//Borramos los drawables de la vista:
					SoccerUtils.unbindedDrawable = 0;
					SoccerUtils.unbindDrawables(tabView);
					if (Application.debug) Log.d("debug", "debug: Tab=" + i + " Unbinded Drawables=" + SoccerUtils.unbindedDrawable);
					//Y borramos directamente todas las vistas del contenedor:
					if (tabView != null && tabView instanceof ViewGroup)
						((ViewGroup) tabView).removeAllViews();
				} catch (Exception e) {}
			}
		}
		
		optionsMenu = null;
		
		//Borramos todas las variables y objetos significativos:
		dbu = null;
		mViewPager = null;
		mTabsAdapter = null;
		mPreferences = null;
		mHandler = null;
		exitTask = null;
		// The provider's finalize is called directly to release its resources before the reference
		// is dropped.
		if (provider != null) {
			provider.finalize();
			provider = null;
		}
		if (mFinishReceiver != null) {
			// Matches the single registration made in onStart; the field is nulled so a second
			// pass can't unregister twice.
			unregisterReceiver(mFinishReceiver);
			mFinishReceiver = null;
		}
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
		// Requests a collection after the page views and drawables have been released above.
		System.gc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// On low memory only the cached team shields are cleared; the rest of the screen state is
		// kept.
		SoccerUtils.clearShieldsCache();
	}

	/**
	 * Holds what SoccerUtils.cancelShieldsDownload returned when the screen last paused.
	 */
	public int pendingShields = 0;
	@Override
	protected void onPause() {

		// mMenuDrawerFragment must already exist, so setUpNavigationDrawer has to run before the
		// first pause. The drawer is closed and the bar reset to its closed-menu state so the
		// screen resumes with titles and actions showing.
		mMenuDrawerFragment.closeDrawer();
		updateActionBar(false);

		((Application)getApplication()).activityPaused();

		pendingShields = SoccerUtils.cancelShieldsDownload();

		// Setting paused makes taskChatUpdate return without reposting on its next tick, backing
		// up the removeCallbacks just below.
		paused = true;

		mHandler.removeCallbacks(taskChatUpdate);

		FragmentChat fragmentChat = (FragmentChat)getFragmentById(FRAGMENT_CHAT);
		// Leaves the same "ws/" + channel topic that FragmentChat.start subscribes to, and marks
		// the chat as not started while the screen is paused.
		if (fragmentChat != null) {
			fragmentChat.started = false;
			CloudMessagingService.unsubscribeFromTopic("ws/" + chatChannel);
		}

		if (adView != null)
			adView.pause();

		super.onPause();
		
		// Zero enter and exit animations make the switch to the next screen instant.
		overridePendingTransition(0, 0);

		// BOOKMARKS
        WidgetMatches.log("onDestroy()"
                    + " menu-selected=" + MenuFragment.getSelected()
                    + " last-selected=" + MenuFragment.getLastSelected()
                    + " bookmark-type=" + bookmarkType
                    + " action=" + getIntent().getAction()
        );
		// Runs only when a screen opened through the SHOW_MATCH action, outside the menu
		// (selection -1) and with a bookmark type, is finishing. It starts Matches with menu item
		// 2 selected and no animation, so closing that match leads to the matches list.
		if (isFinishing()
                && MenuFragment.getSelected() == -1
                && bookmarkType != null
                && "com.zennoria.pro.soccer.loader.SHOW_MATCH".equals(getIntent().getAction()))
		{
			Intent intent = new Intent(this, Matches.class);
			intent.putExtra("com.zennoria.pro.soccer.menufragment.item_selected", 2);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}

    }
	
	// Refresco periódico del chat mientras es el fragment visible:
	private Runnable taskChatUpdate = new Runnable() {
		// Adapter size seen on the previous tick. When it changes, for example from 5 to 6
		// messages, the list jumps to position 0 and count becomes 6; with no change the scroll
		// position is left alone.
		private int count = 0;

		@Override
		public void run() {
			// While paused the task returns without reposting, so the loop ends until onResume
			// posts it again.
			if (getPaused()) return;
			try {
				if (getCurrentFragmentId() == FRAGMENT_CHAT) {
					FragmentChat fragmentChat = (FragmentChat) getFragmentById(FRAGMENT_CHAT);
					if (fragmentChat != null && fragmentChat.list != null) {
						fragmentChat.adapter.notifyDataSetChanged();
						if (count != fragmentChat.adapter.getCount())
							fragmentChat.list.setSelection(0);
						count = fragmentChat.adapter.getCount();
						fragmentChat.checkNoMessages();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The repost happens after the try, so an exception in one tick doesn't stop the
			// one-second loop.
			mHandler.postDelayed(taskChatUpdate, 1000);
		}
	};

	//Cuando la actividad se reanuda...
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the chat task is posted at the end of this method; otherwise its first
		// tick would return at once and end the loop.
		paused = false;
		
		//Comprobamos el estado de la conexión:
		ConnectionChangeReceiver.checkOnline(this);
		
		// Debug builds send no screen event, so only release runs are counted.
		if (!Application.debug) {
			Bundle params = new Bundle();
			params.putString("content_type", "Activity~");
			params.putString("content", getClass().getSimpleName());
			mAnalytics.logEvent("select_content", params);
		}
		
		// Determinamos si lanzamos la App a través del Menu con intent de select page:
		int selected = 0;
		// selected comes from the intent's item_selected extra (0 when the extra is missing). An
		// intent without extras yields 2 when the local class name is "Matches".
		// Application.activityResumed gets true only for a selection from 1 to 999999.
		if (getIntent().getExtras() != null)
			selected = getIntent().getExtras().getInt("com.zennoria.pro.soccer.menufragment.item_selected");
		else if ("Matches".equals(getLocalClassName()))
			selected = 2;
			
		// Notificamos a la Application la reanudación:
		((Application)getApplication()).activityResumed((selected != 0
				&& selected < 1000000),
				this
		);
		// A selection of 0 is stored as -1, the value onBackPressed, onPause, onClickHandler and
		// the finish receiver treat as a screen not opened from the menu. For example, extra 3
		// stores 3, while a screen started with no extras and not named Matches stores -1.
		MenuFragment.setSelected(selected == 0 ? -1 : selected);
		
		//Refrescamos el menú con el item pagina actual seleccionado:
		MenuFragment.findAndRefresh(this);
			
		statusViewBell();
		Fragment f = getCurrentFragment();
		// A news page re-reads its country each time the screen resumes, and the wait overlay is
		// hidden once it is shown.
		if (f != null && f instanceof NewsAdapter.FragmentNews) {
			((NewsAdapter.FragmentNews)f).readCountry();
			hideWaitView();
		}
			
		// The welcome flag is written once, on a first launch, and never cleared here.
		if (Application.firstLaunch && !mPreferences.getBoolean("user_welcome", false)) {
			mPreferences.edit().putBoolean("user_welcome", true).commit();
		}
		
		//Ocultamos la vista de espera para versiones con hardware antiguos:
		View w = findViewById(R.id.waitView);
		// Below API 11 the wait view is dropped at once instead of waiting for hideWaitView.
		if (w != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			w.setVisibility(View.GONE);
		
		updateNickNameView();
		
		//Status icono menu general:
		View abMenu, ab = getActionBarView();
		// The dots button shows a back arrow for screens outside the menu (selected 0) and the
		// menu icon otherwise.
		abMenu = ab.findViewById(R.id.ab_menu_button_dots);
		((ImageView)abMenu).setImageResource(selected == 0
				? R.drawable.ic_ab_atras
				: R.drawable.ab_menu
		);
		// updateActionBar reads this tag and rotates the button only when it is 0, the back-arrow
		// case.
		abMenu.setTag(R.integer.tagChecked, selected);

        // The chat leaves set-nick mode once a nick has been saved, for example after returning
        // from the Settings page that the set-nickname button opens.
        Fragment frag = getFragmentById(FRAGMENT_CHAT);
        if (frag != null) {
			FragmentChat fragChat = (FragmentChat)frag;
			if (fragChat.mode == FragmentChat.CHAT_MODE_SET_NICK && !mPreferences.getString("chat_nick", "").equals(""))
				fragChat.setChatMode(FragmentChat.CHAT_MODE_READ);
		}

        if (frag != null) {
			// With the chat_service preference off, the chat shortcut viewChat is hidden even
			// though the page exists.
			if (mPreferences.getBoolean("chat_service", false))
				((FragmentChat) frag).checkNoMessages();
			else
				findViewById(R.id.viewChat).setVisibility(View.GONE);
		}

		if (adView != null)
			adView.resume();

		// onPause removed any earlier post, so a resume starts exactly one refresh loop.
		mHandler.post(taskChatUpdate);
	}

	@Override
	public void setTitle(int resId) {
		// Both setTitle overloads write into the custom ab_title view rather than the platform
		// title; a layout without that view makes them throw.
		TextView tv = (TextView)findViewById(R.id.ab_title);
		tv.setText(getResources().getString(resId));
	}
	
	@Override
	public void setTitle(CharSequence title) {
		TextView tv = (TextView)findViewById(R.id.ab_title);
		tv.setText(title);
	}

	public void setSubtitle(CharSequence subtitle, long delay) {
		final TextView subView = (TextView)findViewById(R.id.ab_subtitle);
		// The subtitle animates only when a delay is given, the text is not empty, the text
		// differs from what is shown, and the device is API 14 or higher. Any other case sets the
		// text directly and hides the view for an empty string.
		Boolean animate = ! subtitle.equals("") && ! subtitle.equals(subView.getText().toString());
		if (delay > 0 && animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (subView.getVisibility() == View.GONE) {
				final View titleView = findViewById(R.id.ab_title);
				subView.setVisibility(View.INVISIBLE);
				subView.setText(subtitle);
				// Measuring with 0, 0 (unspecified) gives the subtitle's natural size while it is
				// still invisible. With a height of 20 px and a width of 120 px, the title starts
				// 11 px lower and slides up over 750 ms, while the subtitle starts 120 px to the
				// left and slides in over 1000 ms.
				subView.measure(0, 0);
				titleView.setTranslationY(subView.getMeasuredHeight() / 2 + 1);
				subView.setTranslationX(-subView.getMeasuredWidth());
				subView.invalidate();
				titleView.invalidate();
				titleView.animate().translationY(0).setStartDelay(delay).setDuration(750).start();
				subView.animate().translationX(0).setStartDelay(delay).setDuration(1000).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animator) {
						// The subtitle stays INVISIBLE through the start delay and shows only when
						// its slide begins.
						subView.setVisibility(View.VISIBLE);
					}
					@Override public void onAnimationCancel (Animator animator) {}
					@Override public void onAnimationEnd (Animator animator) {}
					@Override public void onAnimationRepeat (Animator animator) {}
				}).start();
			} else {
				// The subtitle is already visible, so only the new text slides in from the left;
				// the title stays in place.
				subView.setText(subtitle);
				subView.measure(0, 0);
				subView.setTranslationX(-subView.getMeasuredWidth());
				subView.invalidate();
				subView.animate().translationX(0).setStartDelay(delay).setDuration(1000).start();
			}
		} else {
			// A delay of 0 from the one-argument overload always lands here, so the change is
			// applied without animation.
			subView.setText(subtitle);
			subView.setVisibility(subtitle.equals("") ? View.GONE : View.VISIBLE);
		}
	}

	public void setSubtitle(CharSequence subtitle) {
		setSubtitle(subtitle, 0);
	}

	public String getChatChannel() {
		return chatChannel;
	}

	protected void addAd(final LinearLayout adLayout) {
		// Nothing is added on pro builds, or when an ad view already exists and isn't GONE.
		if (! adEnabled || (adView != null && adView.getVisibility() != View.GONE)) return;
		// The ad view is created 500 ms later on the shared Handler, and the view Ad.getAdView
		// returns replaces adView.
		mHandler.postDelayed(new Runnable() {
			@Override public void run() {
			adView = Ad.getAdView(SoccerFragmentActivity.this, adLayout);
			}
		}, 500);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back handling runs in order: a chat page in write mode drops to read mode and consumes
		// the press; then an open drawer is closed (closeDrawer returns true) and consumes it;
		// only after that does the exit logic run.
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {

			int id = getFragmentId(currentFragment);

			if (id == FRAGMENT_CHAT) {
				FragmentChat fragmentChat = (FragmentChat) currentFragment;
				if (fragmentChat.mode == FragmentChat.CHAT_MODE_WRITE) {
					fragmentChat.setChatMode(FragmentChat.CHAT_MODE_READ);
					return;
				}
			}

		}

		// Cerramos el drawer del menú lateral:
		if (mMenuDrawerFragment != null && mMenuDrawerFragment.closeDrawer())
			return;
		
		// Esperamos a un segundo intento para salir del módulo o la aplicación si estamos en home:
		if (MenuFragment.getSelected() != -1) {
			// On menu screens the first press shows a toast and schedules exitTask to reset the
			// counter after 3000 ms. A second press inside that window stops shield downloads,
			// clears the shield cache, sends the user home through the Application and finishes
			// this screen.
			if (exitAttempts == 0) {
				exitAttempts++;
				Toast.makeText(this, getResources().getString(R.string.message_exit), Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(exitTask, 3000);
			} else {
				Application.loaded = false;
				// La aplicación por el MenuFragment nos devuelve al home:
				((Application)getApplication()).goHome(this);
				// Cancelar la descarga de escudos antes de salir ...
				SoccerUtils.cancelShieldsDownload();
				SoccerUtils.clearShieldsCache();
				super.onBackPressed();
		   }
		} else {
           // Screens not opened from the menu (selection -1) close on the first press.
           super.onBackPressed();
           System.gc();
		}
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept in optionsMenu so statusFavorite can update the favorite item later;
		// inflating only when menuResId is positive leaves the menu empty otherwise.
		super.onCreateOptionsMenu(menu);
		if (menuResId > 0)
			getMenuInflater().inflate(menuResId, menu);
        optionsMenu = menu;
		return true;
	}
	
	/**
	 * Shared handler for option-menu and popup-menu items. This version handles nothing and
	 * returns false, which makes onOptionsItemSelected return false as well.
	 */
	public boolean doMenuItemClick(int itemId, Object obj) {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item toggles the drawer. Any other item goes to doMenuItemClick, and only when
		// that returns true is the platform handler's result returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			mMenuDrawerFragment.toggleDrawer();
			return true;
		default:
			if (doMenuItemClick(item.getItemId(), item))
				return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	protected Fragment getFragment(int position) {
		// With no TabsAdapter yet there are no pages, so every lookup built on this returns null.
		if (mTabsAdapter == null) return null;
		return mTabsAdapter.getItem(position);
	}
	
	protected int getFragmentId(Fragment fragment) {
		// The fragment must be non-null and carry arguments; the id is the "ID" int, and a missing
		// key reads as 0.
		return fragment.getArguments().getInt("ID");
	}
	
	protected int getFragmentId(int position) {
		return getFragmentId(getFragment(position));
	}

    protected int getCurrentFragmentId() {
        // Returns 0 before a ViewPager exists, so a comparison with FRAGMENT_CHAT is simply false.
        if (mViewPager == null) return 0;
        return getFragmentId(mViewPager.getCurrentItem());
    }

    protected View getCurrentFragmentView() {
        if (mViewPager == null) return null;
        // The child view is taken at the index of the current page.
        return mViewPager.getChildAt(mViewPager.getCurrentItem());
    }

    public Fragment getCurrentFragment() {
        if (mViewPager == null) return null;
        return getFragment(mViewPager.getCurrentItem());
    }

    /**
	 * Devuelve una referencia al Fragment por Id que se corresponde
	 * con TabsAdapter que inicializó sus páginas.
	 */
	protected Fragment getFragmentById(int id) {
		if (mTabsAdapter == null) return null;
		for (int i = 0; i < mTabsAdapter.getCount(); i++) {
			// The scan stops at the first page that is null and returns null, so pages after it
			// are never checked.
			if (getFragment(i) == null) return null;
			Bundle args = getFragment(i).getArguments();
			if (args != null && args.getInt("ID") == id)
				return getFragment(i);
		}
		return null;
	}
	
	/**
	 * Devuelve una referencia al Fragment buscando en al contenedor por
	 * Id del atributo ID.
	 */
	protected Fragment getFragmentById (FragmentManager fm, int id) {
		// Searches every fragment the given manager holds, skipping those without arguments, and
		// returns the first whose "ID" matches.
		List<Fragment> fragments = fm.getFragments();
		for (int i = 0; i < fragments.size(); i++) {
			Bundle args = fragments.get(i).getArguments();
			if (args == null) continue;
			if (args.getInt("ID") == id)
				return fragments.get(i);
		}
		return null;
	}

	public boolean navigateToFragment(int id) {
		// navigateToFragment first confirms that a page with this id exists, then selects the
		// first position whose id matches. It returns false when none does, and it needs both
		// mTabsAdapter and mViewPager.
		if (getFragmentById(id) == null) return false;
		for (int pos = 0; pos < mTabsAdapter.getCount(); pos++)
			if (getFragmentId(pos) == id) {
				mViewPager.setCurrentItem(pos);
				return true;
			}
		return false;
	}

	protected void setUpNavigationDrawer() {
		// The DrawerLayout goes into the static Application.appMenu and the drawer fragment is
		// wired to it. onPause and the action bar buttons depend on mMenuDrawerFragment being set
		// here.
		Application.appMenu = (DrawerLayout)findViewById(R.id.drawer_layout);
		mMenuDrawerFragment = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mMenuDrawerFragment.setUp(R.id.navigation_drawer, Application.appMenu);
	}
	
	public Boolean getActive() {
		return active;
	}
	
	public Boolean getPaused() {
		return paused;
	}

    /**
     * Chat page. It is created with its "ID" argument and its adapter, receives messages through
     * start and onChatMessageReceived, and keeps one inflated view that is reused across
     * onCreateView calls.
     */
    public static class FragmentChat extends Fragment implements ChatMessagesListener {

		/**
		 * The mode constants are distinct bits, 1, 2 and 4; mode starts at 0, so the first
		 * setChatMode call always runs.
		 */
		public static final int CHAT_MODE_SET_NICK = 1;
		public static final int CHAT_MODE_READ = 2;
		public static final int CHAT_MODE_WRITE = 4;

		public ChatAdapter adapter;
		public ListView list;
		/**
		 * True after start until the activity pauses; this class only writes it.
		 */
		public boolean started;
        public int mode;
		/**
		 * Number of messages shown in the counter badge, set from the loaded array, from a posted
		 * message or from a pushed one.
		 */
		private int count;
		/**
		 * Stays 0 after setData and becomes 1 when a message is pushed, which lets the one-second
		 * notify loop refresh the adapter.
		 */
		private int refresh;
		private View noMessages;
		private View counter;
		/**
		 * The inflated chat layout. Once createView has built it, it is reused and never rebuilt.
		 */
		private View view;

		/**
		 * The "ID" argument is set here so getFragmentById finds the page, and the adapter exists
		 * before any view so start can feed it first.
		 */
		public FragmentChat() {
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_CHAT);
			setArguments(args);
			started = false;
			refresh = 0;
			adapter = new ChatAdapter();
		}

		/**
		 * The no-argument Handler binds to the constructing thread's Looper; the loop reposts
		 * every 1000 ms but refreshes the adapter only after a pushed message has set refresh.
		 */
		Handler notifyAdapter = new Handler();
		Runnable taskNotifyAdapter = new Runnable() {
			@Override
			public void run() {
				if (adapter != null && refresh > 0)
					adapter.notifyDataSetChanged();
				notifyAdapter.postDelayed(this, 1000);
			}
		};
		
		/**
		 * Subscribes to "ws/" + canal, registers this page as the global chat listener, points the
		 * adapter at the channel, loads the messages and updates the badge. c must be an Activity
		 * because of the cast below.
		 */
		public void start(Context c, String canal, JSONArray chatData) {

		    if (Application.debug)
		        Log.d("debug", "debug: chat starting channel=" + canal);

			CloudMessagingService.subscribeToTopic("ws/" + canal);
			Application.mChatListener = this;
			adapter.setCanal(canal);
			
			started = true;

			setData(chatData);

			checkNoMessages((Activity)c);

			// A start again (restored state, next reply) keeps one loop.
			notifyAdapter.removeCallbacks(taskNotifyAdapter);
			notifyAdapter.postDelayed(taskNotifyAdapter, 1000);
		}

		@Override
		public void onDestroy() {
			// The notify loop reposts itself forever, so it has to be removed when the fragment is
			// destroyed or it keeps running.
			notifyAdapter.removeCallbacks(taskNotifyAdapter);
			super.onDestroy();
		}

		// Asigna los mensajes del chat:
		private void setData(JSONArray chatData) {
			// Loading a new array resets refresh to 0 and sets count to its length, or to 0 for
			// null.
			refresh = 0;
			adapter.setMensajes(chatData);
			count = chatData != null ? chatData.length() : 0;
		}

		public void checkNoMessages() {
		    checkNoMessages(getActivity());
		}
		/**
		 * noMessages exists only after createView, so before that only the badge is updated. Count
		 * 0 shows the placeholder and hides the list and badge. The badge view is looked up once
		 * from the activity and cached, switches to 9sp text from 100 messages up, and makes the
		 * viewChat shortcut visible.
		 */
		public void checkNoMessages(Activity activity) {
			if (noMessages != null) {
				boolean status = (count == 0);
				noMessages.setVisibility(status ? View.VISIBLE : View.GONE);
				list.setVisibility(status ? View.GONE : View.VISIBLE);
			}
			if (counter == null && activity != null)
				counter = activity.findViewById(R.id.viewChatCount);
			if (counter != null) {
				((TextView) counter).setText("" + count);
				counter.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
				if (count >= 100)
					((TextView) counter).setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
				if (activity != null)
					activity.findViewById(R.id.viewChat).setVisibility(View.VISIBLE);
			}
		}

		public void setChatMode(int newMode) {

			// Nothing happens when the mode is unchanged, or on a jump from set-nick straight to
			// write, since writing needs a nick. Without a view only the mode field changes; an
			// unknown mode returns without changing it.
			if (newMode == mode || (mode == CHAT_MODE_SET_NICK && newMode == CHAT_MODE_WRITE))
				return;
		    if (view != null) {
				View mensajeAccion = view.findViewById(R.id.mensajeAccion);
				View mensajeSetNickname = mensajeAccion.findViewById(R.id.mensajeSetNickname);
				View mensajeWrite = mensajeAccion.findViewById(R.id.mensajeWrite);
				final View mensajeWriteContainer = view.findViewById(R.id.mensajeWriteContainer);
				final View mensajeTexto = mensajeWriteContainer.findViewById(R.id.mensajeTexto);
				final View mensajeMaterialShadow = view.findViewById(R.id.mensajeMaterialShadow);
				switch (newMode) {
					case CHAT_MODE_SET_NICK:
						mensajeAccion.setVisibility(View.VISIBLE);
						mensajeSetNickname.setVisibility(View.VISIBLE);
						mensajeWrite.setVisibility(View.GONE);
						mensajeWriteContainer.setVisibility(View.GONE);
						mensajeMaterialShadow.setVisibility(View.GONE);
						break;
					case CHAT_MODE_READ: {
						mensajeAccion.setVisibility(View.VISIBLE);
						mensajeSetNickname.setVisibility(View.GONE);
						mensajeWrite.setVisibility(View.VISIBLE);
						// Read mode: the write box slides up by its own height in 300 ms and is
						// then hidden, the action row slides in from twice its height below, and
						// the shadow fades out and is hidden. The keyboard closes when the action
						// slide ends.
						TranslateAnimation containerSlide = new TranslateAnimation(0, 0, 0, -mensajeWriteContainer.getHeight());
						containerSlide.setDuration(300);
						containerSlide.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mensajeWriteContainer.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						mensajeWriteContainer.startAnimation(containerSlide);
						TranslateAnimation actionSlide = new TranslateAnimation(0, 0, mensajeAccion.getHeight() * 2, 0);
						actionSlide.setDuration(300);
						actionSlide.setInterpolator(new AccelerateDecelerateInterpolator());
						actionSlide.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mensajeWriteContainer.setVisibility(View.GONE);
								SoccerUtils.hideSoftKeyboard(mensajeTexto);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						mensajeAccion.startAnimation(actionSlide);
						AlphaAnimation shadowFade = new AlphaAnimation(1, 0);
						shadowFade.setDuration(300);
						shadowFade.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mensajeMaterialShadow.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						mensajeMaterialShadow.startAnimation(shadowFade);
						break;
					}
					case CHAT_MODE_WRITE: {
						// Write mode: the box is made INVISIBLE and measured so its height is
						// known before layout, then slides down from minus that height and becomes
						// visible as it starts. When it ends it takes focus and opens the
						// keyboard, while the action row slides away and the shadow fades in.
						mensajeWriteContainer.setVisibility(View.INVISIBLE);
						mensajeSetNickname.setVisibility(View.GONE);
						mensajeWriteContainer.measure(0, 0);
						final int height = mensajeWriteContainer.getMeasuredHeight();
						TranslateAnimation containerSlide = new TranslateAnimation(0, 0, -height, 0);
						containerSlide.setDuration(300);
						containerSlide.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								mensajeWriteContainer.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mensajeWriteContainer.setVisibility(View.VISIBLE);
								mensajeTexto.requestFocus();
								SoccerUtils.showSoftKeyboard(mensajeTexto);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						mensajeWriteContainer.startAnimation(containerSlide);
						TranslateAnimation actionSlide = new TranslateAnimation(0, 0,
								0,
								mensajeAccion.getHeight() * 2);
						actionSlide.setDuration(300);
						actionSlide.setInterpolator(new AccelerateDecelerateInterpolator());
						actionSlide.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mensajeAccion.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						mensajeAccion.startAnimation(actionSlide);
						AlphaAnimation shadowFade = new AlphaAnimation(0, 1);
						shadowFade.setDuration(300);
						shadowFade.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								mensajeMaterialShadow.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						mensajeMaterialShadow.startAnimation(shadowFade);
						break;
					}
					default:
						return;
				}

			}
			mode = newMode;
		}

		// Asigna la vista del Fragment, asociando todos los evento del Chat:
		public void createView(final LayoutInflater inflater) {

			// Builds the view once. The hosting activity must be a SoccerFragmentActivity because
			// of the cast, and the layout is inflated with no parent so onCreateView can attach it
			// wherever the pager needs.
			if (view != null) return;

            final SoccerFragmentActivity activity = (SoccerFragmentActivity) getActivity();

			view = inflater.inflate(R.layout.chat, null);
			noMessages = view.findViewById(R.id.tvNoMensajes);
			adapter.setCanal(activity.getChatChannel());
			list = (ListView) view.findViewById(R.id.lvMensajes);
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// The preferences come from the activity field and are captured for all the listeners
			// below; the nick captured here only picks the starting mode.
			final SharedPreferences prefs = activity.mPreferences;
			final String nick = prefs.getString("chat_nick", "");
			final EditText et = (EditText) view.findViewById(R.id.mensajeTexto);

			// Opens Settings at initial page 2 so a nick can be entered; onResume then moves the
			// chat from set-nick to read mode.
			view.findViewById(R.id.mensajeSetNickname).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), Settings.class);
					intent.putExtra("com.zennoria.pro.soccer.settings.initial_page", 2);
					v.getContext().startActivity(intent);
				}
			});

			final View mensajeWriteContainer = view.findViewById(R.id.mensajeWriteContainer);
			// The write box's visibility decides the toggle: GONE opens write mode, anything else
			// returns to read mode.
			view.findViewById(R.id.mensajeWrite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean active = mensajeWriteContainer.getVisibility() == View.GONE;
					setChatMode(active ? CHAT_MODE_WRITE : CHAT_MODE_READ);
				}
			});

			// Tapping the shadow over the list closes the write box.
			view.findViewById(R.id.mensajeMaterialShadow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setChatMode(CHAT_MODE_READ);
				}
			});

			// Posting returns to read mode first. Blank text is ignored and left in the field; a
			// missing nick shows a toast and keeps the text. Otherwise a JSON message is added
			// locally with false as addMensaje's second argument (pushed messages pass true), and
			// count follows the adapter.
			view.findViewById(R.id.mensajePost).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setChatMode(CHAT_MODE_READ);
					Context context = v.getContext();
					String nickname = prefs.getString("chat_nick", "");
					String mensaje = et.getText().toString();
					if (mensaje.trim().equals("")) return;
					if (nickname.equals("")) {
						Toast.makeText(context, "" + getString(R.string.settings_chat_nick_invalid), Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						JSONObject jMensaje = new JSONObject();
						jMensaje.put("tipo", "mensaje");
						jMensaje.put("canal", adapter.getCanal());
						jMensaje.put("nick", nickname);
						jMensaje.put("device_id", Application.getDeviceId(context));
						jMensaje.put("texto", mensaje.trim());
						// Time is in whole seconds, not milliseconds.
						jMensaje.put("tiempo", System.currentTimeMillis() / 1000);
						JSONObject extra = new JSONObject();
						// The app field is the version, with "p" appended on pro builds.
						extra.put("app", "" + Application.getVersion(context)
								+ (Application.proVersion ? "p" : ""));
						extra.put("lang", SoccerUtils.getSupportedLanguage(prefs, context));
						jMensaje.put("extra", extra);
						mensaje = jMensaje.toString();
						adapter.addMensaje(mensaje, false);
						count = adapter.getCount();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The field is cleared even when building the JSON failed.
					et.setText("");
					checkNoMessages();
				}
			});
			// A released back key inside the text field closes the write box and consumes the key,
			// so the activity's own back handling doesn't also run.
			et.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						setChatMode(CHAT_MODE_READ);
						return true;
					}
					return false;
				}
			});

			// Insertar apodo del otro usuario (msg chat) en el texto a colocar:
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a message addresses its author; an empty nick or the user's own nick
					// does nothing. The nick is appended unless the text already starts with it,
					// then ": " is added. For example "hi" with nick N1 becomes "hi N1: ", and an
					// empty field becomes "N1: ".
					String nick = ((JSONObject)parent.getItemAtPosition(position)).optString("nick");
					if (nick.equals("") || nick.equals(Application.getNickName(getView().getContext()))) return;
					EditText et = (EditText) getView().findViewById(R.id.mensajeTexto);
					if (!et.getText().toString().trim().startsWith("" + nick))
						et.setText((et.getText().toString().trim() + " " + nick).trim() + ": ");
					et.setSelection(et.getText().length());
					setChatMode(CHAT_MODE_WRITE);
				}
			});

			// The flag shows the current language; a tap lists every code from lang_codes with its
			// flag and the name at the same index in lang_names, so the two arrays must line up.
			final ImageView vlang = (ImageView) view.findViewById(R.id.mensajeSetLang);
			final String language = SoccerUtils.getSupportedLanguage(prefs, getActivity());
			vlang.setImageResource(SoccerUtils.langId(getActivity(), language));
			vlang.setOnClickListener(new View.OnClickListener() {
				String[] codes, names;
				@Override public void onClick(View v) {

					// The arrays are reloaded on each tap, before the adapter that reads them is
					// built.
					codes = v.getContext().getResources().getStringArray(R.array.lang_codes);
					names = v.getContext().getResources().getStringArray(R.array.lang_names);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder
					.setItems(codes, null)
					.setAdapter(new BaseAdapter() {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null)
						 		convertView = inflater.inflate(R.layout.country_list_item, null, false);
						 	// Rows are recycled through convertView; only the flag and name are
						 	// reset for each position.
						 	int langId = SoccerUtils.langId(parent.getContext(), codes[position]);
						 	(((ImageView)convertView.findViewById(R.id.countryFlag)))
						 		.setImageResource(langId);
							(((TextView)convertView.findViewById(R.id.countryName)))
									.setText(names[position]);
								return convertView;
							}
							@Override
							public Object getItem(int position) {
								return codes == null ? null : codes[position];
							}
							@Override
							public int getCount() {
								return codes == null ? 0 : codes.length;
							}
							@Override
							public long getItemId(int position) {
								return position;
							}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing a language updates the flag, stores it as
							// user_default_language and sets the adapter's target language.
							vlang.setImageResource(SoccerUtils.langId(getActivity(), codes[which]));
							prefs.edit().putString("user_default_language", codes[which]).commit();
							adapter.toLanguage = codes[which];
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
            // With no saved nick the chat opens in set-nick mode, otherwise in read mode.
            setChatMode(nick.equals("") ? CHAT_MODE_SET_NICK : CHAT_MODE_READ);

			checkNoMessages();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveState) {
			// A view can have only one parent, so the kept view is detached from its previous
			// container before it is returned again.
			if (view != null) {
				// Reutilizamos la vista ya creada:
				if (view.getParent() != null) {
					ViewGroup parent = (ViewGroup)view.getParent();
					if (parent != null)
						parent.removeView(view);
				}
				return view;
			} else
				createView(inflater);
			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Channel and messages are saved as strings so onViewStateRestored can start the chat
			// again.
			if (adapter != null) {
				outState.putString("canal", adapter.getCanal());
				if (adapter.mensajes != null)
					outState.putString("mensajes", adapter.mensajes.toString());
			}
			super.onSaveInstanceState(outState);
		}
		
		@Override
		public void onViewStateRestored(Bundle savedInstanceState) {
			super.onViewStateRestored(savedInstanceState);
			try {
				// With no saved state, or no saved messages, these calls throw; the exception is
				// caught and start is skipped.
				String canal = savedInstanceState.getString("canal");
				JSONArray mensajes = new JSONArray(savedInstanceState.getString("mensajes"));
				this.start(getActivity(), canal, mensajes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onChatMessageReceived(String jMensaje) {
			// Pushed messages update count and set refresh to 1, and the next notify tick redraws
			// the list.
			adapter.addMensaje(jMensaje, true);
			count = adapter.getCount();
			refresh = 1;
		}

		@Override
		public String getChannel() {
			// Returns null only when there is no adapter; the value is the adapter's current
			// channel.
			return adapter == null ? null : adapter.getCanal();
		}

	}

	@Override
	public void onJSONRetrieved(int hiloId, String data) {

		// Each reply clears its launching id first, so the same item can be requested again, then
		// starts the detail activity with the raw data and no animation.
		switch (hiloId) {
		case JSON_SEASON_INFO: // Launch Season From a Team Info:
			launchingSeason = null;
			// Lanzamos la actividad definitiva de detalle de temporada:

			Intent intent = new Intent(this, SeasonInfo.class);
			intent.putExtra("com.zennoria.pro.soccer.season.JSON_SEASON_DATA", data);
			//Si se trata de un equipo marcar en la temporada en el team:

			if (bookmarkType != null) {
				// A "team" bookmark type casts this screen to TeamInfo and a "match" type casts it
				// to MatchInfo, so those types are expected only on those screens. A match
				// highlights both of its teams.
				if (bookmarkType.equals("team"))
                    intent.putExtra("com.zennoria.pro.soccer.season.HIGHLIGHT_1", ((TeamInfo) this).getTeamId());
				else if (bookmarkType.equals("match")) {
					JSONObject match = ((MatchInfo) this).getMatch();
					if (match != null) {
						intent.putExtra("com.zennoria.pro.soccer.season.HIGHLIGHT_1", match.optInt("id_equipo_1"));
						intent.putExtra("com.zennoria.pro.soccer.season.HIGHLIGHT_2", match.optInt("id_equipo_2"));
					}
				}
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			break;
		case JSON_TEAM_INFO: // Launch Team From a Season Info or Match Info:
			launchingTeam = null;
			// Lanzamos la actividad definitiva de detalle de equipo:
			Intent teamIntent = new Intent(this, TeamInfo.class);
			teamIntent.putExtra("com.zennoria.pro.soccer.team.JSON_TEAM_DATA", data);
			teamIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(teamIntent);
			break;
		case JSON_MATCH_INFO: // Launch Match Info:
			launchingMatch = null;
			// Lanzamos la actividad definitiva de detalle de partido:
			Intent matchIntent = new Intent(this, MatchInfo.class);
			try {
				//Convertimos los datos en un JSONObject:
				JSONObject jDatos;
				// The match data is parsed and from_listview set to false; if parsing fails,
				// MatchInfo still starts, but without the JSON_DATA extra.
				jDatos = new JSONObject(data);
				//Marcamos que no viene del listado:
				jDatos.put("from_listview", false);
				matchIntent.putExtra("com.zennoria.pro.soccer.match.info.JSON_DATA", jDatos.toString());
			} catch (Exception e) { e.printStackTrace(); }
			matchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(matchIntent);
			break;
		case JSON_PLAYER_INFO: // Launch Player Info:
			launchingPlayer = null;
			// Lanzamos la actividad definitiva de detalle de jugador:
			try {
				//Verificar antes si tiene información:
				JSONObject jResult = new JSONObject(data);
				// A player whose info field is "n" or empty gets a toast and no screen; unparsable
				// data skips this check and launches anyway.
				String info = jResult.optString("info");
				if (info.equals("n") || info.equals("")) {
					Toast.makeText(this, getResources().getString(R.string.message_without_information), Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Intent playerIntent = new Intent(this, PlayerInfo.class);
			playerIntent.putExtra("com.zennoria.pro.soccer.jugador.JSON_PLAYER_DATA", data);
			playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(playerIntent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onJSONFailed(int hiloId, String data) {
		// A failure only clears the launching id, so the next tap on the same item sends a new
		// request.
		switch (hiloId) {
		
		case JSON_SEASON_INFO: // Launch Season Info:
			//Si ha fallado reseteamos el lanzamiento como si no se pudiera disparar el nuevo:
			launchingSeason = null;
			break;
		case JSON_TEAM_INFO: // Launch Team Info:
			//Si ha fallado reseteamos el lanzamiento como si no se pudiera disparar el nuevo:
			launchingTeam = null;
			break;
		case JSON_MATCH_INFO: // Launch Match Info:
			//Si ha fallado reseteamos el lanzamiento como si no se pudiera disparar el nuevo:
			launchingMatch = null;
			break;
		case JSON_PLAYER_INFO: // Launch Player Info:
			//Si ha fallado reseteamos el lanzamiento como si no se pudiera disparar el nuevo:
			launchingPlayer = null;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Tarea que reinicia los intentos de salida tras el retardo:
	 */
	private Handler mHandler = new Handler();
	/**
	 * Posted 3000 ms after the first back press on a menu screen; resetting the counter means a
	 * later press counts as a first press again.
	 */
	private Runnable exitTask = new Runnable() {
        public void run() {
        	exitAttempts = 0;
        }
	};
	
	
	/**
	 * Receiver para los eventos de cierre de ventanas.
	 */
	private FinishReceiver mFinishReceiver = null;
	private class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// The screen closes when the broadcast has no extras, when it was not opened from a
			// menu item (selection 0 or less, or 1000000 and more), or when the broadcast carries
			// ALL true. For example, a screen opened with item 2 ignores a broadcast with extras
			// but no ALL.
			int selected = 0;
			Bundle extras = intent.getExtras();
			if (getIntent().getExtras() != null)
				selected = getIntent().getExtras().getInt("com.zennoria.pro.soccer.menufragment.item_selected");
			//Procesamos el cierre solo cuando no es accedida desde Menu y desde finish o por flag de cierre global:
			Boolean proceed = (extras == null || selected <= 0 || selected >= 1000000 || extras.getBoolean("ALL", false));
			if (Application.debug) Log.d("debug", "debug: finishing received selected=" + selected + " proceed=" + proceed);
			if (! proceed) return;
			finish();
		}
	};

	public void launchSeason(String seasonId) {
		// seasonId must be non-null. A repeat of the pending id is dropped; otherwise the id is
		// added to the query and the reply arrives as JSON_SEASON_INFO.
		if (seasonId.equals(launchingSeason)) return;
		launchingSeason = seasonId;
		//Obtenemos el id de la temporada para la petición asíncrona:
		provider.syncJSON(this, JSON_SEASON_INFO,
			"s=sth&to=" +
			launchingSeason
		);
	}
	
	public void launchPlayer(String playerId) {
		if (playerId.equals(launchingPlayer)) return;
		// The id must parse as an integer, or this throws; ids of 0 or less, such as "0", are
		// ignored.
		if (Integer.valueOf(playerId) <= 0) return;
		launchingPlayer = playerId;
		provider.syncJSON(this, JSON_PLAYER_INFO,
			"s=ph&p=" +
			launchingPlayer
		);
	} 
	
	public void launchTeam(String teamId) {
		if (teamId.equals(launchingTeam)) return;
		launchingTeam = teamId;
		provider.syncJSON(this, JSON_TEAM_INFO,
			"s=th&t=" +
			launchingTeam
		);
	}
	
	public void launchMatch(String matchId) {
		if (matchId.equals(launchingMatch)) return;
		launchingMatch = matchId;
		provider.syncJSON(this, JSON_MATCH_INFO,
			"s=mh&m=" +
			launchingMatch
		);
	}
	
	// HANDLER DE LOS LINK UTILIZADOS EN FICHAS DE MATCH INFO Y SEASON INFO:
	public void onClickHandler(View v) {
		// Team and season links carry their id in the view tag, and a view without a tag does
		// nothing.
		int id = v.getId();
		switch (id) {
		case R.id.Escudo1:
		case R.id.ContainerEquipo1:
		case R.id.Escudo2:
		case R.id.ContainerEquipo2:
			if (v.getTag() != null)
				launchTeam(v.getTag().toString());
			break;
		case R.id.NombreTemporada:
		case R.id.headerSeasonInfo:
		case R.id.viewTournament:
			if (v.getTag() != null)
				launchSeason(v.getTag().toString());
			break;
		case R.id.ab_menu_button:
		case R.id.ab_menu_button_dots:
		case R.id.ab_app_name:
		case R.id.ab_subtitle:
		case R.id.ab_titles:
			// Action bar taps close a screen opened outside the menu and toggle the drawer on menu
			// screens.
			if (MenuFragment.getSelected() == -1)
				finish();
			else
				mMenuDrawerFragment.toggleDrawer();
			break;
		case R.id.changeFeed:
			Fragment f = getCurrentFragment();
			if (f instanceof NewsAdapter.FragmentNews)
				((NewsAdapter.FragmentNews)f).showCountryPicker();
			break;
		case R.id.switchViewBellsContainer:
			// Flips view_bells, marks both match lists' tournament filters as changed, shows a
			// toast when filtering turns on, and refreshes the switch icon.
			Live.visibleTournamentsChanged = Matches.visibleTournamentsChanged = true;
			Boolean viewBells = mPreferences.getBoolean("view_bells", false);
			mPreferences.edit().putBoolean("view_bells", !viewBells).commit();
			if (!viewBells)
				Toast.makeText(this, "" + getString(R.string.filter_bookmarks), Toast.LENGTH_SHORT).show();
			statusViewBell();
			break;
		case R.id.viewChat:
			navigateToFragment(FRAGMENT_CHAT);
			break;
		case R.id.viewMenu:
			// Below API 11 the platform options menu opens; otherwise a popup is built from the
			// same menu resource.
			if (menuResId != 0) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					openOptionsMenu();
				} else {
					PopupMenu popup = new PopupMenu(this, v);
					popup.getMenuInflater().inflate(menuResId, popup.getMenu());
					// The checks on the popup come from stFavorite and stVisible, the states last
					// recorded by statusFavorite and the subclasses.
					MenuItem item = popup.getMenu().findItem(R.id.menu_add_favorite);
					if (item != null)
						item.setChecked(stFavorite);
					item = popup.getMenu().findItem(R.id.menu_switch_visible);
					if (item != null)
						item.setChecked(stVisible);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return doMenuItemClick(item.getItemId(), item);
						}
					});
					// On MatchInfo the delete-bookmark item is shown only when the match exists,
					// its estado is 1 and it is bookmarked under bookmarkType.
					item = popup.getMenu().findItem(R.id.menu_del_bookmark);
					if (item != null && this instanceof MatchInfo) {
						JSONObject match = ((MatchInfo)this).getMatch();
						item.setVisible (match != null
								&& match.optInt("estado") == 1
								&& dbu.isBookmarked(bookmarkType, match.optInt("id"))
						);
					}
					popup.show();
				}
			}
			break;
		case R.id.viewSettings:
			startActivity(new Intent(this, Settings.class));
			break;
		case R.id.viewShowSearch:
			// The search field lives in the button's grandparent. When the field is GONE it is
			// shown, focused and given the keyboard; otherwise it is hidden and the keyboard
			// closed.
			View viewParent = (View)v.getParent().getParent();
			View viewSearch = viewParent.findViewById(R.id.ab_search);
			Boolean visible = viewSearch.getVisibility() == View.GONE;
			statusSearchViews(viewParent, visible);
			if (visible) {
				viewSearch.requestFocus();
				SoccerUtils.toggleSoftKeyboard(viewSearch);
			} else
				SoccerUtils.hideSoftKeyboard(viewSearch);
			break;
		}
	}

	/**
	 * Actualizar estado del switch de búsqueda simple:
	 */
	protected void statusSearchViews(View viewParent, boolean visible) {
		// The search icon switches to a cancel icon while the field is visible.
		viewParent.findViewById(R.id.ab_search)
				.setVisibility(visible ? View.VISIBLE : View.GONE);
		((ImageView)viewParent.findViewById(R.id.viewShowSearch))
			.setImageResource(visible
					? R.drawable.ic_action_cancel_search
					: R.drawable.ic_action_search
			);
	}
	
	/**
	 * Actualizar estado del switch de favoritos:
	 */
	protected void statusViewBell() {
		// The bell switch shows the on icon when view_bells is set, and the theme's off icon
		// otherwise.
		Boolean activeBell = mPreferences.getBoolean("view_bells", false);
		View view = findViewById(R.id.switchViewBells);
		((ImageView)view)
			.setImageResource(activeBell
					? R.drawable.ic_switch_bookmark_on
					: SoccerUtils.getThemeResource(this, R.attr.switchViewBookmarkOff)
			);
	}
	
	/**
	 * Actualizar estado del favorito desde el menú de opciones:
	 */
	protected void statusFavorite(Object item, Boolean add) {
		// The passed item is checked, then the options menu's favorite item gets the same state;
		// below API 11 the title switches between add and delete instead. Anything that isn't a
		// MenuItem only updates stFavorite.
		Boolean isOld = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
		if (item instanceof MenuItem) {
			((MenuItem)item).setChecked(add);
			if (isOld)
				((MenuItem)item).setTitle(add
						? R.string.menu_del_favorite
						: R.string.menu_add_favorite
				);
			if (optionsMenu != null)
				item = optionsMenu.findItem(R.id.menu_add_favorite);
		}
		if (item instanceof MenuItem) {
			((MenuItem)item).setChecked(add);
			if (isOld)
				((MenuItem)item).setTitle(add
						? R.string.menu_del_favorite
						: R.string.menu_add_favorite
				);
		}
		stFavorite = add;
	}
	
	/**
	 * Cambiar el estado del favorito (llamado desde el menú de opciones):
	 */
	protected void switchFavorite(Object item, int teamId, String teamName) {
		// item must be a MenuItem. Its checked state is flipped and stored as a favorite for
		// teamId, and the drawer is refreshed to show it.
		MenuItem menu = (MenuItem)item;
		Boolean add = ! menu.isChecked();
		// Realizamos el favorito o cancelación:
		dbu.setFavoriteSeason(teamId, 0, add, teamName);
		statusFavorite(menu, add);
		MenuFragment.findAndRefresh(this);
	}

    private int getBellResourceId (Boolean on) {
        // With no bookmark type there is no bell, and 0 is returned.
        if (bookmarkType == null) return 0;
        return on ? R.drawable.ic_ab_viewbell_on : R.drawable.ic_ab_viewbell_off;
    }

	// Actualizar el estado de notificación en la vista:
    protected boolean stVisible;
    public void updateNotificationBell(int id) {
        // The indicator shows only when the notification service preference (default on) is on and
        // the database marks this id as notifying. The bell icon follows the bookmark state alone.
        if (bookmarkType == null) return;
        boolean notificatorOn = mPreferences.getBoolean("notifications_service", true),
                notifies = notificatorOn && dbu.getBookmarkNotifica(bookmarkType, id);
		findViewById(R.id.switchNotificationContainer).setVisibility(View.VISIBLE);
        boolean bookmarked = dbu.isBookmarked(bookmarkType, id);
        ((ImageView)findViewById(R.id.switchNotification))
            .setImageResource(getBellResourceId(bookmarked));
        View vnotify = findViewById(R.id.switchNotificationIndicator);
        vnotify.setVisibility(! notifies ? View.GONE : View.VISIBLE);
    }

    /**
	 * Cambiar el estado de las notificaciones de team o match en competiciones:
	 */
    protected boolean stFavorite;
    protected void switchNotification (int id, String name) {
        // With the service off, the tap only adds or removes the bookmark and redraws the bell.
        if (bookmarkType == null) return;

		// Si el servicio de notificaciones está desactivado solo gestionamos el favorito:
		if (! mPreferences.getBoolean("notifications_service", true)) {
			//Añadir o eliminar los favoritos con volunta del usuario:
			if (dbu.isBookmarked(bookmarkType, id))
				dbu.delBookmark(bookmarkType, id);
			else
                dbu.addBookmark(bookmarkType, id, name);
			//Y actualizar el botón:
			updateNotificationBell(id);
			return;
		}

		//Comprobar en la BBDD que tiene activado el notificador:
		Boolean setNotifica = ! dbu.getBookmarkNotifica(bookmarkType, id);
        // A tap that turns notifications on bookmarks an unbookmarked item and drops its saved
        // notification config. A player already bookmarked is removed instead, and a notifying
        // player has its flag switched. A notifying match only loses its config; its flag is left
        // unchanged, so setNotifica stays false.
        if (setNotifica || bookmarkType.equals("player")) {
            boolean bookmarked = dbu.isBookmarked(bookmarkType, id);
            if (setNotifica && !bookmarked) {
				dbu.addBookmark(bookmarkType, id, name);
				// Eliminar la configuración del match si se vuelve a activar ...
				mPreferences.edit()
						.remove(SoccerUtils.calcNotificationConfigKey(bookmarkType, id))
						.commit();
				if (bookmarkType.equals("player"))
					Toast.makeText(this, getResources().getString(R.string.message_added_to_bookmarks), Toast.LENGTH_SHORT).show();
			} else if (setNotifica && bookmarked && bookmarkType.equals("player"))
				dbu.delBookmark(bookmarkType, id);
            else if (bookmarkType.equals("player"))
				dbu.switchNotificaBookmark(this, bookmarkType, id);
            else if (bookmarkType.equals("match"))
                mPreferences.edit()
                    .remove(SoccerUtils.calcNotificationConfigKey(bookmarkType, id))
                    .commit();
            // The flag is re-read from the database after the change, so the sync below and the
            // settings dialog use the stored value.
            setNotifica = dbu.getBookmarkNotifica(bookmarkType, id);
            updateNotificationBell(id);
		}
		//Sincronizar las suscripciones si queda notificado:
		if (setNotifica) {
			// Subscriptions are resynced only while the item is notifying. A player that stops
			// notifying leaves its "ws/player_" + id topic.
			syncBookmarks();
		} else if (bookmarkType.equals("player"))
			//Dejamos de escuchar el topic del jugador:
			CloudMessagingService.unsubscribeFromTopic(CloudMessagingService.FCM_TOPIC_ID + bookmarkType + "_" + id);

		//Decidimos en función del tipo de match ...
		if (! bookmarkType.equals("player"))
			new SoccerNotificationSettings(this)
				.show(setNotifica, bookmarkType, id);
    }
	
	public void updateActionBar(Boolean menuOpen) {
		View ab = getActionBarView();
		if (ab == null) return;		
		// The dots button rotates to 180 while the menu is open only when its tag is 0; a missing
		// tag throws and is caught.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				View abMenu = ab.findViewById(R.id.ab_menu_button_dots);
				Integer checked = (Integer)abMenu.getTag(R.integer.tagChecked);
				if (checked == 0)
					abMenu.animate().rotation(menuOpen ? 180 : 0).setDuration(250).start();
			} catch (Exception e) {
				if (Application.debug) e.printStackTrace();
			}
		}
		// An open menu shows settings and hides the actions and titles; a closed menu does the
		// reverse.
		ab.findViewById(R.id.ab_settings).setVisibility(menuOpen ? View.VISIBLE : View.GONE);
		ab.findViewById(R.id.ab_actions).setVisibility(menuOpen ? View.GONE : View.VISIBLE);
		ab.findViewById(R.id.ab_titles).setVisibility(menuOpen ? View.GONE : View.VISIBLE);
	}

	protected void syncBookmarks(Boolean resetAll) {
		// The subscription list from the database is stored under mqttServiceTopics before the
		// topics are subscribed, and the lists are marked changed only while bookmark filtering is
		// on.
		mPreferences.edit().putString("mqttServiceTopics", dbu.getBookmarkPushSubcriptions(this)).apply();
		CloudMessagingService.subscribeToTopics(this);
		if (mPreferences.getBoolean("view_bells", false))
			Live.visibleTournamentsChanged = Matches.visibleTournamentsChanged = true;
	}

	public void syncBookmarks() {
		syncBookmarks(false);
	}

	/**
	 * Ocultar la vista de espera si estuviera activa:
	 */
	protected void hideWaitView() {
		// Only a visible wait view is animated. From API 14 the progress fades to full alpha after
		// 100 ms over 100 ms, then the container slides right by 1.2 times its width (360 px for a
		// 300 px container) in 210 ms and both are hidden.
		final View v = findViewById(R.id.waitView);
		if (v != null && v.getVisibility() != View.GONE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					final View container = v.findViewById(R.id.waitContainer);
					// Quitar el progress:
					ViewPropertyAnimator
							vpa = v.findViewById(R.id.waitProgress).animate();
					vpa.setStartDelay(100);
					vpa.alpha(1)
							.setDuration(100)
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									TranslateAnimation animate = new TranslateAnimation(
											0,
											container.getWidth() * 1.2f,
											0, 0
									);
									animate.setInterpolator(new AccelerateInterpolator());
									animate.setDuration(210);
									animate.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
											container.setVisibility(View.GONE);
											v.setVisibility(View.GONE);
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}
									});
									container.startAnimation(animate);
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}

								@Override
								public void onAnimationRepeat(Animator animation) {

								}
							})
							.start();
				} catch (Exception e) {
					// If the animation setup throws, the view is hidden at once instead.
					if (Application.debug) e.printStackTrace();
					v.setVisibility(View.GONE);
				}
			} else
				v.setVisibility(View.GONE);
		}
	}

	/**
	 * Actualizar nick de la conexión en el drawer:
	 */
	public void updateNickNameView() {
		try {
			// Shows the app name when no nick is set; a layout without menuExtraInfo makes this
			// throw, and the error is swallowed.
			TextView viewNickName = (TextView)findViewById(R.id.menuExtraInfo);
			String nick = Application.getNickName(this);
			viewNickName.setText(nick.equals("") ? getString(R.string.app_name) : nick);
		} catch (Exception e) {}
	}

	/**
	 * Set in onCreate from the Application and used for the screen event logged in onResume.
	 */
	private FirebaseAnalytics mAnalytics;

}
