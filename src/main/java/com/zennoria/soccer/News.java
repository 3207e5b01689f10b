/*
 * Shows a tabbed news screen with transfers, news, newspaper covers and, when the chat_service
 * preference is on, chat, each page tagged by an "ID" argument that the pager listener and
 * getFragmentById use to find it. Requests go out through provider.syncJSON with a request ID, and
 * onJSONRetrieved routes each response by that ID to the fragment's setData; every successful
 * transfers load then starts a chat load. The static ic country code is shared with
 * CountryPickerFragment and saved to preferences on each transfers request. The covers date fecha,
 * kept as dd-MM-yyyy, is shared with DatePickerFragment, which writes it back and starts a new
 * covers request.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennoria.soccer.adapter.NewsAdapter;
import com.zennoria.soccer.adapter.TransferenciasExpandableAdapter;
import com.zennoria.soccer.util.GetURLContents;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerFragmentActivity;
import com.zennoria.soccer.util.SoccerUtils;
import com.zennoria.soccer.util.TabsAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.net.URL;
import java.text.DateFormatSymbols;

import org.json.JSONArray;
import org.json.JSONObject;

public class News extends SoccerFragmentActivity implements JSONAsyncActivity {
	/**
	 * Request IDs given to syncJSON and matched again in onJSONRetrieved to pick the fragment that
	 * gets the response.
	 */
	private final int JSON_COVERS = 1;
	private final int JSON_TRANSFERENCIAS = 2;
	private final int JSON_CHAT = 3;
	/**
	 * Preference key under which updateTransferencias saves the chosen country code and onCreate
	 * reads it back.
	 */
	private static final String PREF_IC_TRANSFERS = "news_transferencias_ic";

	/**
	 * Stored under the "ID" argument of each fragment; getCurrentFragmentId and getFragmentById
	 * return and match these values.
	 */
	private static final int FRAGMENT_COVERS = 1;
	private static final int FRAGMENT_TRANSFERENCIAS = 2;

	/**
	 * Read and changed by DatePickerFragment and by the navigate and changeDate clicks; set to
	 * null in onDestroy so late responses skip it.
	 */
	public FragmentCovers mfCovers = null;

	private FragmentTransferencias mfTransferencias = null;
	/**
	 * Static so the static CountryPickerFragment can read and replace it; "cint" stands for all
	 * countries and is sent as an empty ic parameter.
	 */
	private static String ic = "cint";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		setUpNavigationDrawer();

		menuResId = R.menu.activity_news;
		chatChannel = "chat_news";
		mTabsAdapter = new TabsAdapter(this, getSupportFragmentManager());

		// Inicialización solo la primera vez
		if (savedInstanceState == null) {
			// Tab order follows addItem order: transfers, news, covers, then chat.
			mfTransferencias = new FragmentTransferencias();
			mTabsAdapter.addItem(mfTransferencias,
					getString(R.string.title_transfers));

			mTabsAdapter.addItem(
					NewsAdapter.FragmentNews.getInstance("transf", 0),
					getString(R.string.title_news));

			mfCovers = new FragmentCovers();
			mTabsAdapter.addItem(mfCovers, getString(R.string.title_covers));

			if (mPreferences.getBoolean("chat_service", false))
				mTabsAdapter.addItem(new FragmentChat(),
						getString(R.string.title_chat));
		} else {
			// After recreation the fragment manager already holds the fragments, so they are
			// looked up by ID and re-added, keeping mfTransferencias and mfCovers pointed at the
			// instances the pager shows.
			FragmentManager fm = getSupportFragmentManager();

			mfTransferencias = (FragmentTransferencias) getFragmentById(fm,
					FRAGMENT_TRANSFERENCIAS);
			mTabsAdapter.addItem(mfTransferencias,
					getString(R.string.title_transfers));

			// FRAGMENT_NEWS is the ID the news tab is fetched by here, and the same value makes
			// updateActionBarActions show the changeFeed button.
			Fragment fragNews = getFragmentById(fm, NewsAdapter.FragmentNews.FRAGMENT_NEWS);
			mTabsAdapter.addItem(fragNews, getString(R.string.title_news));

			mfCovers = (FragmentCovers) getFragmentById(fm, FRAGMENT_COVERS);
			mTabsAdapter.addItem(mfCovers, getString(R.string.title_covers));

			if (mPreferences.getBoolean("chat_service", false))
				mTabsAdapter.addItem(getFragmentById(fm, FRAGMENT_CHAT),
						getString(R.string.title_chat));
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTabsAdapter);

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.titles);
		// The second argument is the starting page, so the screen opens on position 1, the news
		// tab.
		indicator.setViewPager(mViewPager, 1);
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					// ID from the last onPageSelected; -1 until a page has been selected, so
					// nothing runs before the first selection.
					private int old = -1;

					@Override
					public void onPageSelected(int position) {
						old = getCurrentFragmentId();
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// ID argument of the fragment now on screen, compared with old so the tab
						// actions run once, only after scrolling settles on the selected page.
						int current = mTabsAdapter
								.getItem(mViewPager.getCurrentItem())
								.getArguments().getInt("ID");

						if (state != ViewPager.SCROLL_STATE_IDLE || old != current)
							return;

						updateActionBarActions(current);

						switch (current) {
						// Covers load lazily: the first visit with data still null sends the
						// request, and later visits reuse the loaded list.
						case FRAGMENT_COVERS:
							mfCovers.showDateChanger();

							if (mfCovers.data == null)
								updateCovers();
							break;
						case FRAGMENT_TRANSFERENCIAS:
							// Transfers are requested again only when the adapter has no groups.
							if (!mfTransferencias.hasData())
								updateTransferencias();
							break;
						}

					}
				});


		// Runs on every onCreate and replaces the static value with the saved code, or the device
		// ISO code when nothing is saved yet.
		ic = mPreferences.getString(PREF_IC_TRANSFERS,
				SoccerUtils.getIsoCod(this));

		addAd((LinearLayout) findViewById(R.id.lyActivityMain));
	}

	@Override
	protected void onStart() {
		super.onStart();

		setTitle(R.string.title_news);
	}

	@Override
	protected void onDestroy() {
		// With these null, a response arriving after destruction fails the null checks in
		// onJSONRetrieved instead of touching a dead fragment.
		this.mfCovers = null;
		this.mfTransferencias = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
	}

	@Override
	protected void onResume() {
		// Buttons are set for the current tab before the resume, then transfers are requested on
		// every resume, which saves ic and, on success, also reloads the chat.
		updateActionBarActions(getCurrentFragmentId());

		super.onResume();
		updateTransferencias();
	}

	/**
	 * Country and search buttons show only on the transfers tab, and changeFeed only on the
	 * FRAGMENT_NEWS tab. changeDate is hidden here off the covers tab but is shown only by
	 * FragmentCovers.showDateChanger().
	 */
	private void updateActionBarActions(int currentFragment) {
		View actionBarView = getActionBarView();

		// Country and search buttons share one visibility that depends only on the transfers tab.
		final boolean visible = currentFragment == FRAGMENT_TRANSFERENCIAS;
		final int visibility = visible ? View.VISIBLE : View.GONE;
		actionBarView.findViewById(R.id.viewChooseCountry).setVisibility(visibility);
		actionBarView.findViewById(R.id.viewShowSearch).setVisibility(visibility);

		actionBarView.findViewById(R.id.changeFeed).setVisibility(
				currentFragment == NewsAdapter.FragmentNews.FRAGMENT_NEWS ? View.VISIBLE : View.GONE);

		if(currentFragment != FRAGMENT_TRANSFERENCIAS)
			actionBarView.findViewById(R.id.ab_search).setVisibility(View.GONE); 
		else {
			// On the transfers tab the search views follow the current text: a non-empty trimmed
			// text counts as an active filter.
			String filter=((EditText) actionBarView.findViewById(R.id.ab_busqueda)).getText().toString().trim();
			boolean isFiltered = !filter.equals("");
			statusSearchViews(actionBarView, isFiltered);
		}

		if(currentFragment != FRAGMENT_COVERS)
			actionBarView.findViewById(R.id.changeDate).setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClickHandler(View v) {
		super.onClickHandler(v);
		switch (v.getId()) {
		case R.id.viewChooseCountry:
			// Picking a country changes ic and requests transfers again from inside the dialog.
			CountryPickerFragment cpf = new CountryPickerFragment();
			cpf.show(getSupportFragmentManager(), "countryPicker");
			break;
		case R.id.changeDate:
			// Crear instancia de DatepickerFragment y mostrarlo
			Bundle args = new Bundle();
			// Hands the covers date to the picker in its dd-MM-yyyy form, which DatePickerFragment
			// splits apart.
			args.putString(DatePickerFragment.ARG_FECHA, mfCovers.fecha);

			DialogFragment newFragment = new DatePickerFragment();
			newFragment.setArguments(args);

			newFragment.show(getSupportFragmentManager(), "datePicker");
			break;
		case R.id.navigatePrior:
			// navigate ignores steps past either end, so these buttons can't move the index out of
			// range.
			mfCovers.navigate(-1);
			break;
		case R.id.navigateNext:
			mfCovers.navigate(1);
			break;
		case R.id.viewShowSearch:
			// Acts only on the transfers tab; if the search bar is hidden when the click arrives,
			// the text is cleared and the list refiltered with an empty filter, so no old filter
			// stays applied.
			if(getCurrentFragmentId()==FRAGMENT_TRANSFERENCIAS){
				View ab_search = findViewById(R.id.ab_search);

				if (ab_search != null
						&& ab_search.getVisibility() == View.GONE) {
					FragmentTransferencias transferencias = (FragmentTransferencias) getCurrentFragment();
					if (transferencias != null && transferencias.adapter!=null) {
						// borrado de todo vista de búsqueda y del filtro
						((EditText) ab_search.findViewById(R.id.ab_busqueda))
								.setText("");
						transferencias.adapter.filter(transferencias.list, "");
					}
				}
			}
			break;
		}
	}

	/**
	 * Reads the covers date from ARG_FECHA, shows it in a DatePickerDialog and, when the user
	 * picks another day, writes it into mfCovers and requests covers for it.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		public static final String ARG_FECHA = "com.zennoria.datepickerfragment.fecha";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Expects dd-MM-yyyy with three parts; a missing or malformed argument throws here.
			String fecha = getArguments().getString(ARG_FECHA);
			String[] date = fecha.split("-");

			// fecha en formato dd-MM-yyyy
			int year = Integer.valueOf(date[2]);
			// DatePickerDialog months are zero-based, so month 3 in the string becomes 2.
			int month = Integer.valueOf(date[1]) - 1;
			int day = Integer.valueOf(date[0]);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			News activity = (News) getActivity();
			FragmentCovers covers = activity.mfCovers;
			// Rebuilds dd-MM-yyyy with zero padding: day 5 and month index 2 give "05-03-" plus
			// the year, the same format as fecha, so equals can tell whether the date changed.
			String fecha = ((day < 10) ? "0" + day : day) + "-"
					+ ((month + 1 < 10) ? "0" + (month + 1) : (month + 1))
					+ "-" + year;
			// Picking the date already shown sends no request.
			if(!fecha.equals(covers.fecha)){
				covers.setFecha(fecha);
				activity.updateCovers();
			}
		}
	}

	/**
	 * Lists every country code with its flag and name; a pick, the All button or the home-country
	 * button sets the static ic, requests transfers only when the code changed, and closes the
	 * dialog.
	 */
	public static class CountryPickerFragment extends DialogFragment {
		private int getCountryIndex(String[] countries, String ic) {
			// Linear search; -1 means the code is not in the array.
			for (int i = 0; i < countries.length; i++) if (ic.equals(countries[i])) return i;
			return -1;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final News activity = (News) getActivity();
			// country_codes and country_names are read as parallel arrays: the same position gives
			// a code and its name.
			final String[] countries = getActivity().getResources()
					.getStringArray(R.array.country_codes);
			final String[] country_names = getActivity().getResources()
					.getStringArray(R.array.country_names);
			final String homeCountry = SoccerUtils.getIsoCod(getActivity());
			// -1 when the device country is missing from the list, which leaves the home-country
			// button hidden.
			final int index_my = getCountryIndex(countries, homeCountry);

			// Usar la clase Builder para una construcción cómoda de diálogos
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View main = getActivity().getLayoutInflater().inflate(
					R.layout.common_dialog, null);
			final ListView list = (ListView) main.findViewById(R.id.list);

			final AlertDialog dialog = builder.create();
			// Zero padding lets the inflated layout fill the dialog.
			dialog.setView(main, 0, 0, 0, 0);

			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View view, ViewGroup parent) {
					// Rows are inflated only when no recycled view is passed in; flag and name are
					// set on every call, so a reused row shows the right country.
					if (view == null)
						view = getActivity().getLayoutInflater().inflate(
								R.layout.country_list_item, null);

					ImageView iv = (ImageView) view
							.findViewById(R.id.countryFlag);
					iv.setImageResource(SoccerUtils.flagId(parent.getContext(),
							countries[position]));
					((TextView) view.findViewById(R.id.countryName))
							.setText(country_names[position]);
					return view;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					return countries[position];
				}

				@Override
				public int getCount() {
					return countries.length;
				}
			};
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {
					String newic = countries[position];
					// Picking the country already active only closes the dialog.
					if (!ic.equals(newic)) {
						ic = newic;
						activity.updateTransferencias();
					}
					dialog.dismiss();
				}
			});

			// Buttons
			ViewGroup vgCountryCont = (ViewGroup) main
					.findViewById(R.id.button1);
			TextView tvCountryCont = (TextView) vgCountryCont.getChildAt(0);
			tvCountryCont.setText(R.string.all);
			vgCountryCont.setVisibility(View.VISIBLE);
			vgCountryCont.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ic.equals("cint")) {
						ic = "cint";
						activity.updateTransferencias();
					}

					dialog.dismiss();
				}
			});
			// button3 gives a shortcut to the device's own country, shown only when that code is
			// in the list.
			if (index_my>=0) {
				ViewGroup vgCountry = (ViewGroup) main
						.findViewById(R.id.button3);
				TextView tvCountry = (TextView) vgCountry.getChildAt(0);
				tvCountry.setText(country_names[index_my]);
				vgCountry.setVisibility(View.VISIBLE);
				vgCountry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!ic.equals(homeCountry)) {
							ic = homeCountry;
							activity.updateTransferencias();
						}

						dialog.dismiss();
					}
				});
			}

			View vgButtons = main.findViewById(R.id.buttonsContainer);
			vgButtons.setVisibility(View.VISIBLE);

			return dialog;
		}
	}

	/**
	 * Splits fecha dd-MM-yyyy and shows the day part and the locale's short month name in upper
	 * case, so month "03" takes entry 2 of getShortMonths; any parse failure or missing view
	 * leaves the texts unchanged.
	 */
	public void showCoversDateText() {
		try {
			String[] date = mfCovers.fecha.split("-");
			String month = (new DateFormatSymbols()).getShortMonths()[Integer
					.valueOf(date[1]) - 1];
			((TextView) findViewById(R.id.changeDateDay)).setText(date[0]);
			((TextView) findViewById(R.id.changeDateMonth))
					.setText(month.toUpperCase());
		} catch (Exception e) {
		}
	}

	/**
	 * Covers are always requested for the device's own country code, not for ic, with the date as
	 * the d parameter.
	 */
	public void updateCovers() {
		showCoversDateText();
		String fecha = mfCovers.fecha;
		String commands = "s=cov&ic=" + SoccerUtils.getIsoCod(this) + "&d="
				+ fecha;
		provider.syncJSON(this, JSON_COVERS, commands);
	}

	private void updateTransferencias() {
		// commit writes the preference synchronously, so the code is saved before the request goes
		// out.
		if (ic != null) mPreferences.edit().putString(PREF_IC_TRANSFERS, ic).commit();

        // Shows the flag of the chosen code on the country button; failures, such as the view not
        // being present, are ignored.
        try {
            ((ImageView) findViewById(R.id.viewChooseCountry)).setImageResource(SoccerUtils.flagId(this, ic));
        }
        catch (Exception ignored){}

		// "cint" is sent as an empty ic, which gives "s=tra&ic=".
		String commands = "s=tra&ic="
				+ (ic.equals("cint") ? "" : ic);
		provider.syncJSON(this, JSON_TRANSFERENCIAS, commands);
	}

	private void updateChat() {
		// Only called after a successful transfers response.
		String commands = "s=ch&ch=" + getChatChannel();
		provider.syncJSON(this, JSON_CHAT, commands);
	}

	@Override
	public void onJSONFailed(int id, String message){
		super.onJSONFailed(id, message);
	}


	@Override
	public void onJSONRetrieved(int id, String response) {
		super.onJSONRetrieved(id, response);
		JSONArray jsonArray;

		if (id == JSON_COVERS && mfCovers != null)
			try {
				jsonArray = new JSONArray(response);
				// keepIndex false puts the index back on the first cover for the new list, or -1
				// when the list is empty.
				mfCovers.setData(jsonArray, false);
				showCoversDateText();
			} catch (Exception e) {
				e.printStackTrace();
			}

		if (id == JSON_TRANSFERENCIAS && mfTransferencias != null) {
			try {
				jsonArray = new JSONArray(response);
				mfTransferencias.setData(jsonArray);
				updateChat();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Looked up on every response; null when the chat tab is off, and then chat responses are
		// ignored. The chat payload is an object holding a "mensajes" array.
		FragmentChat chat = (FragmentChat) getFragmentById(FRAGMENT_CHAT);
		if (id == JSON_CHAT && chat != null)
			try {
				chat.start(this, getChatChannel(), new JSONObject(response)
						.getJSONArray("mensajes"));
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	/**
	 * Shows one cover of the loaded array at a time: index picks the entry, updateCover loads its
	 * image on a background task with a file cache, and navigate and the buttons move between
	 * entries or open the large image.
	 */
	public static class FragmentCovers extends Fragment implements
			View.OnClickListener {
		/**
		 * Current position in data; -1 means no cover to show, otherwise 0 to data.length()-1.
		 */
		int index = -1;
		/**
		 * Created on first use under the app cache directory and reused for every later load.
		 */
		private File cacheDir = null;
		/**
		 * Inflated once and reused across onCreateView calls; null after onDestroy, which
		 * onPostExecute checks before touching it.
		 */
		private View view = null;
		private File bitmapFile = null;

		/**
		 * null until the first response; the pager listener uses that null to send the first
		 * covers request.
		 */
		JSONArray data;
		public String fecha;

		public FragmentCovers() {
			super();

			// The ID argument set here is what the pager listener and getFragmentById use to find
			// this fragment.
			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_COVERS);
			setArguments(args);

			this.data = null;
			this.fecha = SoccerDateUtil.dateString(0);
		}

		@Override
		public void onDestroy() {
			this.view = null;
			super.onDestroy();
		}

		/**
		 * Needs the view to exist. With keepIndex false an empty array gives index -1: buttons and
		 * progress hide and the status shows; a non-empty one gives index 0, showing buttons and
		 * progress until the image arrives.
		 */
		public void setData(JSONArray data, boolean keepIndex) {
			this.data = data;

			if (!keepIndex)
				this.index = data.length() == 0 ? -1 : 0;

			getView().findViewById(R.id.coverButtons).setVisibility(
					this.index == 0 ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.coverNavButtons).setVisibility(
					this.index == 0 ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.coverStatus).setVisibility(
					this.index == 0 ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.coverProgress).setVisibility(
					this.index == 0 ? View.VISIBLE : View.GONE);

			this.updateCover(false);
		}

		/**
		 * Puts the view into a loading state, with only the progress visible, until the next
		 * covers response reaches setData.
		 */
		public void setFecha(String fecha) {
			this.fecha = fecha;

			getView().findViewById(R.id.coverStatus)
					.setVisibility(View.GONE);
			getView().findViewById(R.id.coverProgress).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.coverContainer).setVisibility(
					View.GONE);
			getView().findViewById(R.id.coverButtons)
					.setVisibility(View.GONE);
			getView().findViewById(R.id.coverNavButtons).setVisibility(
					View.GONE);
		}

		/**
		 * Example with 3 covers: index 0 hides Prior and shows Next, index 2 shows Prior and hides
		 * Next; with index -1 or no data both hide.
		 */
		private void updateVisibleNavButtons() {
			this.getView().findViewById(R.id.navigatePrior)
					.setVisibility(index <= 0 ? View.GONE : View.VISIBLE);
			this.getView()
					.findViewById(R.id.navigateNext)
					.setVisibility(
							index < 0
									|| data == null
									|| index == data.length() - 1 ? View.GONE
									: View.VISIBLE);
		}

		/**
		 * big true loads the "big" image into the zoom view and false loads the "th" thumbnail;
		 * both go through the same cached download.
		 */
		public void updateCover(Boolean big) {
			this.updateVisibleNavButtons();

			if (this.index < 0)
				return;

			if (big && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// No hay soporte de imagen ampliada en versiones tan antiguas
				// de Android. Abrir en el navegador
				try {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://"
									+ data.getJSONObject(this.index).getString(
											"big")));
					this.getActivity().startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The directory is made once per fragment instance; mkdirs creates any missing
				// parents.
				if (this.cacheDir == null) {
					this.cacheDir = new File(this.getActivity().getCacheDir()
							.toString() + "/ws/covers/");
					if (!this.cacheDir.exists())
						this.cacheDir.mkdirs();
				}

				try {
					final JSONObject json = data.getJSONObject(this.index);
					final String url = "https://"
							+ json.optString(big ? "big" : "th");
					// Captured so the task can tell whether the user moved to another cover while
					// it ran.
					final int initialIndex = this.index;

					new AsyncTask<String, Boolean, Bitmap>() {
						// Views are looked up when the task is created on the UI thread and kept
						// for its callbacks.
						View container = getView().findViewById(
								R.id.coverContainer);
						TextView status = (TextView) getView().findViewById(
								R.id.coverStatus);
						ProgressBar progress = (ProgressBar) getView()
								.findViewById(R.id.coverProgress);

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							// A big load leaves the thumbnail views alone; only the thumbnail path
							// hides the status and shows the image view.
							if (big)
								return;
							this.status.setVisibility(View.GONE);
							container
									.findViewById(R.id.coverImage)
									.setVisibility(!big ? View.VISIBLE
											: View.GONE);
						}

						@Override
						protected void onProgressUpdate(Boolean... values) {
							super.onProgressUpdate(values);
							if (big)
								return;
							// publishProgress(false), sent just before a download, hides the cover
							// and shows the progress bar.
							this.container.setVisibility((values[0]) ? View.VISIBLE
									: View.GONE);
							this.progress.setVisibility((values[0]) ? View.GONE
									: View.VISIBLE);
						}

						@Override
						protected Bitmap doInBackground(String... imageUrl) {
							// Without the image field the URL is only the scheme.
							if (imageUrl[0].equals("https://"))
								return null;

							// Cache name is "cov", the date and the last 20 characters of the URL
							// without slashes, so the same image for the same date is read from
							// disk next time.
							String url = imageUrl[0];
							bitmapFile = new File(cacheDir
									+ "/cov"
									+ fecha
									+ url.substring(url.length() - 20).replace(
											"/", ""));

							try {
								// A cached file that fails to decode falls through and is
								// downloaded again over the same file.
								if (bitmapFile.exists()) {
									Bitmap bitmap = SoccerUtils.convertBitmap(
											BitmapFactory
													.decodeFile(bitmapFile
															.toString()),
											Bitmap.Config.RGB_565);
									if (bitmap != null)
										return bitmap;
								}

								this.publishProgress(false);
								// After the download the file is decoded only if the index is
								// still the one captured, otherwise null is returned.
								GetURLContents.hu.URLToFile(new URL(url),
										bitmapFile);

								// asegurarse de que no se han cambiado título y
								// foto mientras se descargaba
								if (index == initialIndex)
									return SoccerUtils.convertBitmap(
											BitmapFactory
													.decodeFile(bitmapFile
															.toString()),
											Bitmap.Config.RGB_565);

							} catch (Exception e) {
								e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							// asegurarse de que no se han cambiado título y
							// foto durante la descarga; nothing to show once the
							// fragment is destroyed
							if (index != initialIndex || view == null)
								return;

							// Example: index 0 of 5 covers gives the counter "1/5"; the title
							// joins the "cn" and "nm" fields with ": ", and the flag comes from
							// "ic".
							if (bitmap != null) {
								ImageView iv = (ImageView) view
										.findViewById(big ? R.id.coverImageBig
												: R.id.coverImage);
								iv.setImageBitmap(bitmap);

								// flag, title and number
								((ImageView) this.container
										.findViewById(R.id.coverFlag))
										.setImageResource(SoccerUtils.flagId(
												getActivity(),
												json.optString("ic")));
								((TextView) this.container
										.findViewById(R.id.coverTitle))
										.setText(json.optString("cn")
												+ ": "
												+ json.optString("nm"));
								((TextView) this.container.findViewById(R.id.coverCount))
										.setText((index + 1) + "/"+ data.length());

								// The large container shows only for a big load, so a later
								// thumbnail load hides it again.
								this.container
										.findViewById(R.id.coverBigContainer)
										.setVisibility(big ? View.VISIBLE
												: View.GONE);
								this.container.setVisibility(View.VISIBLE);
							} else
								this.status.setVisibility(View.VISIBLE);

							this.progress.setVisibility(View.GONE);
							super.onPostExecute(bitmap);
						}
					}.execute(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Only the exact first and last positions are checked, which keeps the index in range for
		 * the steps of -1 and 1 passed by the activity.
		 */
		public void navigate(int nav) {
			if (this.index < 0 || nav == 0)
				return;

			if (this.index == 0 && nav < 0)
				return;
			if (this.index == data.length() - 1 && nav > 0)
				return;

			this.index += nav;
			this.updateCover(false);
		}

		/**
		 * changeDate lives in the activity's action bar; updateActionBarActions hides it again off
		 * the covers tab.
		 */
		public void showDateChanger() {
			getActivity().findViewById(R.id.changeDate).setVisibility(
					View.VISIBLE);
		}

		@Override
		public void onClick(View view) {
			// With no cover loaded, every button does nothing.
			if (index < 0)
				return;

			switch (view.getId()) {
			case R.id.coverShare: {
				try {
					String url = "https"
							+ "://"
							+ data.getJSONObject(index).getString("big")
									.replaceAll("^.*\\=", "");

					String title = "["
							+ this.getString(R.string.title_covers)
							+ "] "
							+ ((TextView) getView().findViewById(
									R.id.coverTitle)).getText().toString();
					String shareText = ((TextView) getView().findViewById(
							R.id.coverTitle)).getText().toString()
							+ " - "
							+ url
							+ " - "
							+ data.getJSONObject(index).getString("site")
							+ " - Via "
							+ getString(R.string.app_name)
							+ " App";

					// Plain-text share: the subject carries the tab title and the cover title, and
					// the body adds the image URL and the "site" field.
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, shareText);
					share.putExtra(Intent.EXTRA_SUBJECT, title);
					share.putExtra(Intent.EXTRA_ORIGINATING_URI, url);
					this.getActivity().startActivity(share);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case R.id.coverLink: {
				try {
					// "site" is used as a full URI as it stands, with no scheme added.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data
							.getJSONObject(index).getString("site")));
					this.getActivity().startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case R.id.coverZoom:
				// Toggles zoom: while the large container is hidden the big image is loaded,
				// otherwise the thumbnail load hides it.
				this.updateCover(getView().findViewById(R.id.coverBigContainer)
						.getVisibility() == View.GONE);
				break;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle args) {
			// A reused view must leave its old parent first, because a view can have only one
			// parent.
			if (view != null) {
				if (view.getParent() != null)
					((ViewGroup) view.getParent()).removeView(view);

				return view;
			}

			view = inflater.inflate(R.layout.covers, null);

			// Listeners are set once, when the view is first inflated.
			view.findViewById(R.id.coverLink).setOnClickListener(this);
			view.findViewById(R.id.coverZoom).setOnClickListener(this);
			view.findViewById(R.id.coverShare).setOnClickListener(this);
			return view;
		}
	}

	/**
	 * Shows transfers in an expandable list fed by setData; the action bar search field filters
	 * it, and a tapped transfer with an xid opens an external page after a disclaimer dialog.
	 */
	public static class FragmentTransferencias extends Fragment {
		private ExpandableListView list;
		private View view;
		private TransferenciasExpandableAdapter adapter;

		public FragmentTransferencias() {
			super();

			Bundle args = new Bundle();
			args.putInt("ID", FRAGMENT_TRANSFERENCIAS);
			setArguments(args);
		}

		@Override
		public void onDestroy() {
            this.adapter = null;
            this.list = null;
            this.view = null;
            super.onDestroy();
        }

		public void setData(JSONArray data) {
			// Needs onCreateView to have run, since adapter and list are made there. All groups
			// are expanded, the first is selected, and the list swaps with the empty message when
			// it has no rows.
			this.adapter.setData(list, data);
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				list.expandGroup(i);
			}
			list.setSelectedGroup(0);
			list.setVisibility((list.getCount() == 0) ? View.GONE
					: View.VISIBLE);
			getView().findViewById(R.id.tvNoTransferencias).setVisibility((list.getCount() == 0) ? View.VISIBLE
					: View.GONE);
		}

		public boolean hasData() {
			// False before the view exists, after destroy, or when the last data had no groups;
			// the pager listener uses this to decide on a reload.
			return this.adapter != null && this.adapter.getGroupCount() > 0;
		}

		@Override
		public void onAttach(final Activity activity) {
			super.onAttach(activity);
			
			// The search field belongs to the activity, so the listener is set up on attach; the
			// filter is trimmed and lowercased before use, and consuming the search action keeps
			// the keyboard action from going further.
			EditText ab_busqueda = (EditText) activity
					.findViewById(R.id.ab_busqueda);
			if (ab_busqueda != null)
				ab_busqueda.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textview,
							int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							String filter = ((EditText) textview).getText()
									.toString();
							adapter.filter(list, filter.trim().toLowerCase());
							SoccerUtils.hideSoftKeyboard(textview);
							return true;
						}
						return false;
					}
				});
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The view and its adapter are made once; later calls reuse them after detaching the
			// view from its old parent.
			if (view != null) {
				if (view.getParent() != null)
					((ViewGroup) view.getParent()).removeView(this.view);
				return this.view;
			}

			view = inflater.inflate(R.layout.transferencias, null);
			this.adapter = new TransferenciasExpandableAdapter();

			list = (ExpandableListView) view
					.findViewById(R.id.lvTransferenciasEx);
			this.list.setAdapter(this.adapter);
			this.list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {
					JSONObject child = (JSONObject) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
					// optInt returns 0 both for a zero and for a missing xid; such rows are not
					// handled and the click is left to the list.
					if (child.optInt("xid") == 0) return false;

					// The player and transfer ids replace the two placeholders to form the link.
					String url = "https://www.transfermarkt.com/jumplist/transfers/spieler/#pid#/transfer_id/#xid#".replace("#pid#", child.optString("pid")).replace("#xid#", child.optString("xid"));
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					// A disclaimer comes before leaving the app: OK closes it and starts the
					// browser intent, Cancel only closes it.
					final AlertDialog dialog = (new AlertDialog.Builder(getActivity())).create();
					View main = getActivity().getLayoutInflater().inflate(R.layout.dialog_disclaimer_site, null);
					dialog.setView(main, 0, 0, 0, 0);

					// Buttons
					View vgButtons = main.findViewById(R.id.dialogCancelDisclaimer);
					vgButtons.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					vgButtons = main.findViewById(R.id.dialogOkDisclaimer);
					vgButtons.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							startActivity(intent);
						}
					});

					dialog.show();
					return true;
				}

				
			});

			return this.view;
		}
	}

	@Override
	public boolean doMenuItemClick(int itemId, Object extra) {
		return false;
	}	
}
