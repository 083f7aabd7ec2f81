/*
 * Static helpers the screens call while setting up their action bar. getThemeId finds the theme,
 * applyTheme sets the activity's label as the title and applyActionBarTheme colours it from that
 * theme. setupActionBar adds home as up and a background that a ThemeResolver found by key, and
 * handleOptionsItem answers the shared menu items. Nothing is kept between calls except each
 * ThemeResolver's own cache.
 */
package com.selrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The screens' theme and action bar: the theme an activity runs with, its label, the styling of
 * the action bar and its title, and the items of default_options_menu.
 */
public final class ThemeHelper {

	private ThemeHelper() {
	}

	/**
	 * Looks up a screen's resources by key. The resource for a key is the drawable named
	 * "actionbar_" + key; 0 means there is none.
	 */
	public static class ThemeResolver {

		/**
		 * Caches every lookup, misses included as 0, so getIdentifier runs at most once per key
		 * for this resolver.
		 */
		private final Map<String, Integer> resources = new HashMap<String, Integer>();

		public int resolve(Context context, String key) {
			Integer resId = resources.get(key);
			if(resId == null) {
				// For key podcast this looks up the drawable actionbar_podcast in the app's
				// package; getIdentifier gives 0 when there is none.
				resId = context.getResources().getIdentifier("actionbar_" + key, "drawable", context.getPackageName());
				resources.put(key, resId);
			}
			return resId;
		}
	}

	/**
	 * The theme the activity runs with: its own from the manifest, else the application's. It is
	 * never -1, which the screens use for "not resolved yet".
	 */
	public static int getThemeId(Context context) {
		// The application's theme is the starting value and the answer for any context that is not
		// an activity.
		int themeId = context.getApplicationInfo().theme;
		if(context instanceof Activity) {
			try {
				themeId = context.getPackageManager().getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
			} catch(PackageManager.NameNotFoundException e) {
				// Keep the application's theme.
			}
		}
		return themeId;
	}

	/** The activity's label (a station screen's is the station's name), else the application's. */
	public static String getAppName(Context context, int themeId) {
		if(context instanceof Activity) {
			CharSequence title = ((Activity)context).getTitle();
			if(title != null) return title.toString();
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Home as up, and the background image the resolver gave (none for 0). */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int backgroundResId) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		if(backgroundResId != 0) {
			actionBar.setBackgroundDrawable(actionBar.getThemedContext().getResources().getDrawable(backgroundResId));
		}
	}

	/** Shows the activity's label as the title, in the theme's colours. */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getAppName(activity, themeId));
		applyActionBarTheme(actionBar, themeId);
	}

	/**
	 * Colours the title with the title colour of the theme's action bar style. The title is left
	 * as it is when the theme names none.
	 */
	public static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		CharSequence title = actionBar.getTitle();
		// Must run after the title is set, as applyTheme does it.
		if(themeId == 0 || title == null) return;

		Context context = actionBar.getThemedContext();
		// Walks two steps down the theme: first the theme's action bar style, then that style's
		// title text style, where the colour lives. A 0 at either step ends the method.
		int barStyle = getStyledResource(context, themeId, android.R.attr.actionBarStyle);
		int titleStyle = barStyle == 0 ? 0 : getStyledResource(context, barStyle, android.R.attr.titleTextStyle);
		if(titleStyle == 0) return;

		TypedArray a = context.obtainStyledAttributes(titleStyle, new int[] { android.R.attr.textColor });
		// hasValue tells a missing colour from one that really is 0, which getColor's default
		// could not.
		boolean hasColor = a.hasValue(0);
		int color = a.getColor(0, 0);
		a.recycle();
		if(hasColor) {
			SpannableString coloured = new SpannableString(title.toString());
			// The span covers the whole title, and the title is rebuilt from its plain text, so
			// any earlier spans on it are dropped.
			coloured.setSpan(new ForegroundColorSpan(color), 0, coloured.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			actionBar.setTitle(coloured);
		}
	}

	private static int getStyledResource(Context context, int styleId, int attr) {
		// getResourceId gives 0 when the style does not set the attribute; recycle returns the
		// array for reuse.
		TypedArray a = context.obtainStyledAttributes(styleId, new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** PodcastPreferences' action bar: whether the title shows, and home as up. */
	public static void styleActionBar(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void setActionBarTitle(ActionBar actionBar, CharSequence title) {
		actionBar.setTitle(title);
	}

	/**
	 * The items of default_options_menu: About shows dialog 0, Preferences opens
	 * PodcastPreferences and Rate opens the store link. Any other item gives false.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		// True tells the caller the item was handled; false lets it pass the item on.
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.about:
			activity.showDialog(0);
			break;

			case R.id.preferences:
			activity.startActivity(new Intent(activity, PodcastPreferences.class));
			break;

			case R.id.rate:
			new Market56119().runIntent(activity);
			break;

			default:
			result = false;
		}
		return result;
	}
}
