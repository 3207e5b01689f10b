/*
 * Static helpers shared across the app for theme lookups, score and rating display, image loading
 * and small system tasks. Two shared objects are created lazily: a database helper held in a
 * private field and a shield image downloader held in Application.shieldDownloader. Every image
 * setter goes through that downloader and creates it on first use. The rating helpers follow one
 * pattern: parse a decimal written with a comma or a dot, round it to one decimal place, then pick
 * a bucket. Many methods swallow exceptions and fall back to 0 or to the input unchanged.
 */
package com.zennoria.soccer.util;

import compat.PackageInfoLookup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class SoccerUtils
{

	/**
	 * Incremented by unbindDrawables for each background whose callback it clears; nothing in this
	 * class resets it.
	 */
	public static int unbindedDrawable = 0;
	/**
	 * Created by initializeDBUtil and set back to null by finalizeDBU, so the next getDBU builds a
	 * new helper.
	 */
	private static SoccerDBUtil dbu = null;


	/**
	 * Private so the class cannot be instantiated; all members are static.
	 */
	private SoccerUtils() {}


	public static String getVersionName(Context context) {
		String ret = "";
		try {
			PackageInfo packageInfo = PackageInfoLookup.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0); 
			ret = packageInfo.versionName;
			// Turns the global debug flag on whenever the version name contains "d". On
			// NameNotFoundException the flag is left as it was and "" is returned.
			Application.debug = ret.contains("d");
		}
		catch(PackageManager.NameNotFoundException e) {}
		return ret;	
	}


	private static void initializeDBUtil(Context context) {
		// Builds a helper only when none exists, so all getDBU callers share one instance until
		// finalizeDBU.
		if (dbu==null) dbu = new SoccerDBUtil(context);
	}


	private static ShieldDownload initializeShieldDownloader(Context context) {
		if (Application.shieldDownloader==null) {
			Application.shieldDownloader = new ShieldDownload(context);
			// The no_shields preference is read only when the downloader is built, so a later
			// change takes effect only after the downloader is recreated.
			Application.shieldDownloader.noShields = getPreferences(context).getBoolean("no_shields", false);
		}
		return Application.shieldDownloader;
	}


	public static int getThemeColor(Context context, int attr) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(attr, typedvalueattr, true);
		// data holds the resolved value, such as a packed colour. getThemeResource reads
		// resourceId instead, for drawables and styles.
		return typedvalueattr.data;		
	}
    
    
	public static int getThemeResource(Context context, int attr) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(attr, typedvalueattr, true);
		return typedvalueattr.resourceId;		
	}
	

	public static int cancelShieldsDownload() {
		if (Application.shieldDownloader==null) return 0;
		try {
			// The count is read before cancel so the caller learns how many tasks were still
			// pending.
			int pendingTasks = Application.shieldDownloader.getTasksCount();
			Application.shieldDownloader.cancel();
			return pendingTasks;
		}
		catch (Exception e) {
			// On any failure the downloader is dropped, so the next getShieldDownload builds a new
			// one.
			Application.shieldDownloader=null;
			return 0;
		}
	}


	public static void clearShieldsCache() {
		clearShieldsCache(0);
	}


	public static void removeShieldCacheFiles(Context context) {
		// Goes through getShieldDownload, which may create the downloader just to reach its cache
		// directory.
		File cacheDir = getShieldDownload(context).cacheDir;
		if (cacheDir.exists()) {
		    File[] files = cacheDir.listFiles();
		    for (File file : files) {
		        file.delete();
		    }
		}
	}


	/**
	 * Clears only when more than limit entries are cached; limit = 0 clears whenever anything is
	 * cached.
	 */
	public static void clearShieldsCache(int limit) {
		// For example, with limit 50, 51 cached entries trigger clear and 50 do not. Nothing
		// happens while no downloader exists.
		if (Application.shieldDownloader!=null && Application.shieldDownloader.getCachedCount()>limit) {
			Application.shieldDownloader.clear(false);
		}
	}
	

	public static void unbindDrawables(View view) {
		if (view == null) return;
		if (view.getBackground() != null) {
			unbindedDrawable++;
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because its children come from an adapter and it does not support
		// removeAllViews.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}


	public static SoccerDBUtil getDBU(Context context) {
		initializeDBUtil(context);
		return dbu;
	}


	public static void finalizeDBU() {
		try {
			// Any failure, including a null helper, is ignored. The field is cleared either way.
			dbu.finalize();
		}
		catch (Exception e) {}
		dbu = null;
	}


	public static ShieldDownload getShieldDownload(Context context) {
		return initializeShieldDownloader(context);
	}


	public static String getIsoCod(Context context) {
		// The context is not used. Returns the default locale's country lower-cased, for example
		// "es".
		return Locale.getDefault().getCountry().toLowerCase(Locale.US);
	}


	public static String getLanguageIsoCod() {
		// Keeps the first two letters of the default locale's language.
		return Locale.getDefault().getLanguage().toLowerCase().substring(0,2);
	}


	public static String getSupportedLanguage(SharedPreferences prefs, Context context) {
		// A stored user choice takes precedence; otherwise the device language is used.
		String lang = prefs.getString("user_default_language", getLanguageIsoCod());
		if (lang.equals("")) lang = "en";
		String[] locs = context.getResources().getStringArray(R.array.lang_codes);
		boolean ok = false;
		for (int i=0; i<locs.length; i++) {
			if (lang.equals(locs[i])) {
				ok = true;
				break;
			}
		}
		// A code not listed in lang_codes, for example "xx", falls back to "en".
		if (!ok) lang = "en";
		return lang;
	}


    public static int pixelsFromDp(Resources res, int dp){
        DisplayMetrics metrics = res.getDisplayMetrics();
        // For example, 16 dp at density 2.0 gives 32 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,metrics);
    }
    

	public static int resultadoBackground(String resultado, Boolean local) {
		int ret = 0;
		try {
			resultado = resultado.replace("*", "");
			int goles1 = Integer.valueOf(resultado.substring(0, 1).trim());
			// Expects a fixed layout such as "3 - 1": one digit at index 0 and the away score from
			// index 4. Asterisks are stripped first. A parse failure leaves 0.
			int goles2 = Integer.valueOf(resultado.substring(4).trim());
			if (goles1 == goles2) ret = R.drawable.box_draw;
				else {
					// For "3 - 1", the local side gets box_win and the other side box_lose. Equal
					// scores were already handled above, so <= acts as < here.
					if (local) ret = ((goles1 > goles2) ? R.drawable.box_win : R.drawable.box_lose);
					else ret = ((goles1 <= goles2) ? R.drawable.box_win : R.drawable.box_lose);
		        }
		}
		catch (Exception e) {
		}
		return ret;
	}
	

	public static SpannableStringBuilder resultadoBoldWinner(Context context, String resultado) {
		SpannableStringBuilder str = new SpannableStringBuilder(resultado); 
		try {
			String goles = resultado.replace("*", "");
			int goles1 = Integer.valueOf(goles.substring(0, 2).trim());
			// Reads two characters for the home score and the rest from index 3, as in "2 : 1".
			// Layouts that don't parse leave the text unstyled.
			int goles2 = Integer.valueOf(goles.substring(3).trim());
			if (goles1 != goles2) {
				int pos = resultado.indexOf(":");
				if (pos>0) {
					// Colours the losing side with the perdedor attribute. For "2 : 1" (colon at
					// 2) the span covers index 3 to the end. For "0 : 3" it covers 0 to 2.
					str.setSpan(new ForegroundColorSpan(getThemeColor(context, R.attr.match_item_resultado_perdedor)), (goles1 >= goles2) ? pos+1 : 0, (goles1 >= goles2) ? resultado.length() : pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
		    }
		}
		catch (Exception e) {
		}
		return str;
	}
	

	public static SpannableStringBuilder resultadoRecentGoal(Context context, String resultado, String side) {
		SpannableStringBuilder str = new SpannableStringBuilder(resultado); 
		try {
			int pos = resultado.indexOf(":");
			if (pos>0) {
				// Side "1" colours the text before the colon; any other side colours the text
				// after it. Without a colon the text is returned unstyled.
				str.setSpan(new ForegroundColorSpan(getThemeColor(context, R.attr.match_recent_goal_text)), (side.equals("1")) ? 0 : pos+1, (!side.equals("1")) ? resultado.length() : pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		catch (Exception e) {
		}
		return str;
	}
	

	/**
	 * An empty rating keeps rating_meter8. For "7,46": the comma becomes a dot, round(74.6)=75,
	 * giving 7.5, which is rating_meter3. Values below 1 also keep meter8. Non-numeric text throws
	 * NumberFormatException, which is not caught here.
	 */
	public static int ratingColor(Context context, String rating) {
		int ret = R.attr.rating_meter8;
		if (!rating.equals("")) {
			double num = Double.valueOf(rating.replace(',','.'));
			num = Math.round(num*10);
			num = num/10;
			if (num>=10f) ret = R.attr.rating_meter0;
			else if (num>=9f) ret = R.attr.rating_meter1;
			else if (num>=8f) ret = R.attr.rating_meter2;
			else if (num>=7f) ret = R.attr.rating_meter3;
			else if (num>=6f) ret = R.attr.rating_meter4;
			else if (num>=5.5) ret = R.attr.rating_meter5;
			else if (num>=5f) ret = R.attr.rating_meter6;
			else if (num>=1f) ret = R.attr.rating_meter7;
		}
		ret = getThemeColor(context, ret);
		return ret;
	}


	public static int ratingLineupColor(Context context, String rating) {
		int ret = R.color.rating_meter8;
		if (!rating.equals("")) {
			double num = Double.valueOf(rating.replace(',','.'));
			num = Math.round(num*10);
			num = num/10;
			if (num>=10f) ret = R.color.rating_meter0;
			else if (num>=9f) ret = R.color.rating_meter1;
			else if (num>=8f) ret = R.color.rating_meter2;
			else if (num>=7f) ret = R.color.rating_meter3;
			else if (num>=6f) ret = R.color.rating_meter4;
			else if (num>=5.5) ret = R.color.rating_meter5;
			else if (num>=5f) ret = R.color.rating_meter6;
			else if (num>=1f) ret = R.color.rating_meter7;
		}
		// Same buckets as ratingColor, but taken from fixed colour resources instead of theme
		// attributes.
		ret = context.getResources().getColor(ret);
		return ret;
	}
	

	public static int ratingBox(Context context, String rating) {
		try {
			int ret = 0;
			if (!rating.equals("")) {
				double num = Double.valueOf(rating.replace(',','.'));
				num = Math.round(num*10);
				num = num/10;
				if (num>=10f) ret = R.attr.boxRating0;
				else if (num>=9f) ret = R.attr.boxRating1;
				else if (num>=8f) ret = R.attr.boxRating2;
				else if (num>=7f) ret = R.attr.boxRating3;
				else if (num>=6f) ret = R.attr.boxRating4;
				else if (num>=5.5) ret = R.attr.boxRating5;
				else if (num>=5f) ret = R.attr.boxRating6;
				else if (num>=1f) ret = R.attr.boxRating7;
				else ret = R.attr.boxRating8;
			}
			// Resolves the chosen attribute to the drawable that the theme defines for it.
			ret = getThemeResource(context, ret);
			return ret;
		}
		catch (NumberFormatException e) {
			// Only a number-format failure lands here, and it returns a fixed drawable without any
			// theme lookup.
			return R.drawable.box_lightgray;
		}
	}
	

	/**
	 * pro selects the "i" icon variants, except at level 1, where both choices give the same icon.
	 * Ratings of 9 and of 10 or more share level 6. Empty text or values below 1 give 0.
	 */
	public static int ratingMeter(String rating, Boolean pro) {
		try {
			int ret = 0;
			if (!rating.equals("")) {
				double num = Double.valueOf(rating.replace(',','.'));
				num = Math.round(num*10);
				num = num/10;
				if (num>=10f) ret = (pro) ? R.drawable.ic_level_6i : R.drawable.ic_level_6;
					else if (num>=9f) ret = (pro) ? R.drawable.ic_level_6i : R.drawable.ic_level_6;
					else if (num>=8f) ret = (pro) ? R.drawable.ic_level_5i : R.drawable.ic_level_5;
					else if (num>=7f) ret = (pro) ? R.drawable.ic_level_4i : R.drawable.ic_level_4;
					else if (num>=6f) ret = (pro) ? R.drawable.ic_level_3i : R.drawable.ic_level_3;
					else if (num>=5f) ret = (pro) ? R.drawable.ic_level_2i : R.drawable.ic_level_2;
					else if (num>=1f) ret = (pro) ? R.drawable.ic_level_1 : R.drawable.ic_level_1;
			}
		return ret;
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	

	public static Double round(Double d) {
		// Rounds to two decimals: 7.456 becomes 745.6, which rounds to 746, giving 7.46.
		return ((double)Math.round(d*100))/100;
	}


	public static String format(Double d, int decs) {
		// With decs below 1 the value is truncated, not rounded: 7.9 gives "7".
		if (decs<1) return ""+d.intValue();
		String zeros = "";
		for (int i=0; i<decs; i++) zeros = zeros+"0";
		// DecimalFormat uses the default locale's symbols, so the separator may come out as a
		// comma.
		DecimalFormat df = new DecimalFormat("0."+zeros);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(d);
	}
	
	
	public static String ratingRounded(String rating, int decs) {
		Double d = Double.valueOf(rating);
		// Values above 10 are treated as scaled by ten: "74" becomes 7.4, while "10" stays 10.
		// "7.46" with decs 1 rounds to 7.46 and then, HALF_UP, formats as "7.5".
		if (d>10) d = d/10;
		d = round(d);
		return format(d, decs);
	}
	
	
	public static void ratingSetCommonTextView(TextView tv, String rating, Boolean withIcons) {
		// The literal text "null" is treated as zero. Other values are rounded to one decimal and
		// shown with a comma.
		String r = (rating.equals("null")) ? "0,0" : ratingRounded(rating,1).replace('.',',');
		String text = r;
		// "10,0" is shown as "10" and zero as blank. The background still uses r, which the rating
		// helpers accept because they turn the comma back into a dot.
		if (r.equals("10,0")) text = "10";
		else if (r.trim().equals("0,0")) text = "";
		tv.setText(text);
		if (withIcons) tv.setBackgroundResource(ratingBox(tv.getContext(),r));
			else tv.setBackgroundColor(ratingColor(tv.getContext(),r));
	}

	
	public static int rankingBox(Context context, int position) {
		int ret = R.attr.ranking_losers;
		// Only position 0 gets the leader colour; every other position gets the losers colour.
		if (position==0) ret = R.attr.ranking_leader;
		return getThemeColor(context, ret);
	}
	

	/**
	 * Resources are looked up in the "com.zennoria.pro.soccer" package. The raw key is returned when
	 * no rk_ string exists.
	 */
	public static String rankingTitle(Resources resources, String key) {
		String ret = key;
		int resId = resources.getIdentifier("rk_"+key, "string", "com.zennoria.pro.soccer");
		if (resId!=0) ret = resources.getString(resId); 
		return ret;
	}
	

	public static int flagId(Context context, String code) {
		// Dashes are dropped before the lookup, so "es-ca" looks up "flg_esca". Returns 0 when no
		// such drawable exists.
		return context.getResources().getIdentifier("flg_"+code.replace("-", ""), "drawable", "com.zennoria.pro.soccer");
	}

	
	public static int langId(Context context, String code) {
		// Unlike flagId, the code is used as given, dashes included.
		return context.getResources().getIdentifier("lang_"+code, "drawable", "com.zennoria.pro.soccer");
	}

	
	public static String shortName(String name) {
		String ret = "";
		
		// Trimmed names shorter than 12 characters are returned unchanged.
		if (name.trim().length()<12) return name.trim();

		try {
			String[] words = name.trim().split(" ");
			// When the last word is a single letter (ignoring dots), the full trimmed name is
			// kept.
			if (words[words.length-1].replace(".","").length()==1) return name.trim();
			for (int i=0; i<words.length-1; i++) {
				// Words longer than two letters become initials and shorter ones stay whole. "Juan
				// Pablo de la Cruz" becomes "J. P. de la Cruz".
				if (words[i].length()>2) ret = ret+words[i].substring(0,1)+". ";
					else ret = ret+words[i]+" ";
				}
			   ret = ret + words[words.length-1];
			   ret = ret.trim();
		}
		catch (Exception e) {
			// On a failure inside the loop, the untrimmed name is returned.
			ret = (name==null) ? "" : name;
		}
		return ret;
	}

	
	public static String penaltyText(String score) {
		String ret = score;
		ret = ret.replaceAll("[\\(\\)]",""); 
		ret = ret.replace('-',':').trim();
		// "(4-3)" becomes "P 4:3". A score that is empty after stripping parentheses, such as
		// "()", gives "PEN".
		ret = (ret.equals("")) ? "PEN" : "P "+ret;
		return ret;
	}
	

	public static String getTeamPictureURL(Context context, int id, boolean big) {
		// Shield URLs are built from the provider's base URL and the team id; the big variant adds
		// ".big".
		if (big) return SoccerProvider.getShieldsURL(context)+"/"+id+".big.png";
			else return SoccerProvider.getShieldsURL(context)+"/"+id+".png";
	}
	

	public static String getPlayerPictureURL(int id) {
		return "https://players-cdn.example/img/players/"+id+".jpg";
	}


	public static String getTransferTeamPicture(int id) {
		return "https://tmssl.akamaized.net//images/wappen/head/"+id+".png";
	}


	public static void setImageViewTeamPicture(ImageView imageView, ImageView mask, final int teamId, final int emptyResourceId, final boolean rounded) {
		String url = getTeamPictureURL(imageView.getContext(),teamId,false);
		if (Application.shieldDownloader==null) initializeShieldDownloader(imageView.getContext());
		// Creates the shared downloader on first use. Small shields always use the empty_shield
		// placeholder, and rounded is passed through.
		Application.shieldDownloader.download(imageView, mask, url, R.drawable.empty_shield, teamId, true, rounded);
	}


	public static void setImageViewTeamPicture(ImageView imageView, ImageView mask, final int teamId, final int emptyResourceId) {
		// Defaults rounded to false.
		setImageViewTeamPicture(imageView, mask, teamId, emptyResourceId, false);
	}


	public static void setImageViewTeamPicture(ImageView imageView, final int teamId, final int emptyResourceId) {
		setImageViewTeamPicture(imageView, null, teamId, emptyResourceId);
	}


	public static void setImageViewBigTeamPicture(ImageView imageView, ImageView mask, final int teamId, final int emptyResourceId) {
		String url = getTeamPictureURL(imageView.getContext(),teamId,true);
		if (Application.shieldDownloader==null) initializeShieldDownloader(imageView.getContext());
		// Big shields use the empty_shield_big placeholder.
		Application.shieldDownloader.download(imageView, mask, url, R.drawable.empty_shield_big, teamId, true);
	}


	public static void setImageViewBigTeamPicture(ImageView imageView, final int teamId, final int emptyResourceId) {
		setImageViewBigTeamPicture(imageView, null, teamId, emptyResourceId);
	}


	public static void setImageViewTrasnferTeamPicture(ImageView imageView, final int teamId, final boolean bordered) {
		if (teamId==0) {
			// Team id 0 shows the placeholder directly and starts no download.
			imageView.setImageResource(R.drawable.empty_shield);
			}
		else {
			String url = getTransferTeamPicture(teamId);
			if (Application.shieldDownloader==null) initializeShieldDownloader(imageView.getContext());
			Application.shieldDownloader.download(imageView, null, url, R.drawable.empty_shield, teamId, true, bordered);
		}
	}


	public static void setImageViewPlayerPicture(ImageView imageView, ImageView mask, final int playerId, final int emptyResourceId, final boolean rounded) {
		
		if (Application.shieldDownloader==null) initializeShieldDownloader(imageView.getContext());
		// The player id serves as the download's id, and the caller's placeholder is used.
		Application.shieldDownloader.download(imageView, mask, getPlayerPictureURL(playerId), emptyResourceId, playerId, rounded);
		
	}
	

	public static void setImageViewPlayerPicture(ImageView imageView, ImageView mask, final int playerId, final boolean rounded) {
		// The placeholder comes from the theme's emptyPlayer attribute.
		setImageViewPlayerPicture(imageView, mask, playerId, getThemeResource(imageView.getContext(), R.attr.emptyPlayer), rounded);
	}
	

	public static void setImageViewPlayerPicture(ImageView imageView, final int playerId) {
		setImageViewPlayerPicture(imageView, null, playerId, getThemeResource(imageView.getContext(), R.attr.emptyPlayer), false);
	}
	

	public static void setImageViewUrlPicture(ImageView imageView, ImageView mask, final String url, final int emptyResourceId, final boolean rounded) {
		
		if (Application.shieldDownloader==null) initializeShieldDownloader(imageView.getContext());
		// Pictures given by URL pass id 0 to the downloader.
		Application.shieldDownloader.download(imageView, mask, url, emptyResourceId, 0, false, rounded);
		
	}
	

	public static SharedPreferences getPreferences(Context context) {
		// All preference reads and writes in this class go to this one private file.
		return context.getSharedPreferences("FOOTBALLWS", Context.MODE_PRIVATE);
	}


	public static void hideSoftKeyboard(View view) {
		try {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Any exception, for example a view without a window token, is printed and otherwise
			// ignored.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
	}


	public static void showSoftKeyboard(View view) {
		try {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
	}


	public static void toggleSoftKeyboard(View view) {
		try {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Toggles the keyboard globally; the view only supplies the context used to reach the
			// service.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
	}


	public static String calcNotificationConfigKey(String type, int id) {
		// For example, type "team" and id 12 give "not_config_team_12".
		return "not_config_"+type+"_"+id;
	}


	public static void resyncOnReload(Context context) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		// Sets the stored startup time to 0. commit writes synchronously before returning.
		ed.putLong("startup_time", 0L);
		ed.commit();
	}


	public static Bitmap convertBitmap(Bitmap src, Bitmap.Config dstFormat) {
        if (src==null) return null;
		// Redraws src onto a new bitmap of the same size, so its pixels are stored in dstFormat.
		// src itself is not changed.
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), dstFormat);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
	}
	
	
	public static void shortVibration(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 75 ms; does nothing when no vibrator service is returned.
		if (v!=null) v.vibrate(75);
	}


	public static boolean isScreenOn(Context context) {
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			boolean screenOn;
			// isInteractive is used from API 20 (KITKAT_WATCH) on; older releases use isScreenOn.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) screenOn = pm.isInteractive(); else screenOn = pm.isScreenOn();
			return screenOn;
		}
		catch (Exception e) {
			if (Application.debug) e.printStackTrace();
			// If the check fails, the screen is reported as on.
			return true;
		}
	}
	
	
	 public static Activity getViewActivity(View view) {
		 Context context = view.getContext();
		 // Walks down the chain of wrapped base contexts until an Activity is found. Returns null
		 // when none is found.
		 while (context instanceof ContextWrapper) {
			 if (context instanceof Activity) {
				 return (Activity)context;
			 }
			 context = ((ContextWrapper)context).getBaseContext();
		 }
		 return null;
	 }


	 public static int classificationBox(boolean forecast, int classification) {
		 // Negative values get one fixed colour. The forecast branch has distinct colours for 0 to
		 // 3, the other branch for 0 to 2. Any higher value gets the default colour.
		 if (classification>=0) {
			 if (forecast) {
				 switch (classification) {
				 case 0: return 0xdd33ca00;
				 case 1: return 0xdd338a00;
				 case 2: return 0xdd338a8a;
				 case 3: return 0xdd338acd;
				 default: return 0xffbababa;
				 }
			 }
			 else {
				 switch (classification) {
				 case 0: return 0xee8a3300;
				 case 1: return 0xeeba3300;
				 case 2: return 0xeefa3300;
				 default: return 0xffbababa;
				 }
			 }
		 }
		 else return 0xff444444;
	 }
	 
	 
	 public static int classificationMeaningBox(int classification, boolean grid) {
		 // Here a negative value gets the same colour as the default case. grid uses the same
		 // palette as the forecast branch of classificationBox.
		 if (classification<0) return 0xffbababa;
		 if (grid) {
			 switch (classification) {
			 case 0: return 0xdd33ca00;
			 case 1: return 0xdd338a00;
			 case 2: return 0xdd338a8a;
			 case 3: return 0xdd338acd;
			 default: return 0xffbababa;
			 }
		 }
		 else {
			 switch (classification) {
			 case 0: return 0xee8a3300;
			 case 1: return 0xeeba3300;
			 case 2: return 0xeefa3300;
			 default: return 0xffbababa;
			 }
		 }
	 }
	 
	 
	 public static int progressToMillis(int progress) {
		 // Maps a zero-based progress value to whole minutes: 0 gives 60000 ms and 4 gives 300000
		 // ms.
		 return 1000 * 60 * (progress+1);
	 }

	 
}
