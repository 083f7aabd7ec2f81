/*
 * Chooses and opens store links. The manufacturer tells which store a device has, amazonId turns a
 * package sub link into an Amazon product id, findPackage checks whether a market link resolves to
 * an installed app, and openUrl starts a view of the first of two links that some app opens.
 */
package com.selrinex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Store links for Market56119: which store the device has, product ids and opening a link. */
public final class MarketLinks {

	private MarketLinks() {
	}

	/** Amazon devices have the Amazon store. */
	public static boolean isAmazonAvailable() {
		// Build.MANUFACTURER is compared ignoring case, so "amazon" matches too.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Barnes &amp; Noble devices have their own store. */
	public static boolean isAlternateMarket() {
		return "barnesandnoble".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon product id of a "details?id=&lt;package&gt;" sub link, "" for any other sub link.
	 */
	public static String amazonId(String subLink) {
		String result = "";
		String prefix = "details?id=";
		// "details?id=com.example.app" gives "android?p=com.example.app"; "details?id=" alone,
		// with nothing after it, gives "".
		if(subLink.startsWith(prefix) && subLink.length() > prefix.length()) {
			result = "android?p=" + subLink.substring(prefix.length());
		}
		return result;
	}

	/** The market link of the sub link when an installed store opens it, else null. */
	public static String findPackage(Context context, String subLink) {
		String location = "market://" + subLink;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
		// resolveActivity only asks the package manager and starts nothing, so this check has no
		// visible effect.
		return intent.resolveActivity(context.getPackageManager()) != null ? location : null;
	}

	/** Opens the primary link, else the fallback; a toast says when neither opens. */
	public static void openUrl(Context context, String primaryUri, String fallbackUri) {
		try {
			context.startActivity(viewIntent(primaryUri));
		} catch(ActivityNotFoundException e) {
			try {
				// Reached only when no app handles the primary link; a failure here too ends in
				// the toast rather than an exception.
				context.startActivity(viewIntent(fallbackUri));
			} catch(ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Needed so the view can be started from a context that is not an activity, such as a
		// service or the application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
