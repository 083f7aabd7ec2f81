package com.selrinex;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market56119 {

	public void runIntent (Context context) {
		
		Context applicationContext = context.getApplicationContext();
		Resources resources = applicationContext.getResources(); 
		String marketSubLink = resources.getString(R.string.Market56119_sublink);
		
		if (MarketLinks.isAmazonAvailable()) {
			String productId = MarketLinks.amazonId(marketSubLink);
			// An empty Amazon id only shows a toast, and a null or empty alternate location opens
			// nothing.
			if (productId.length()>0) {
				MarketLinks.openUrl(context, "amzn://apps/" + productId, "http://www.amazon.com/gp/mas/dl/" + productId);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();       
			}
		}
		else if (MarketLinks.isAlternateMarket()) {
			String marketLocation = MarketLinks.findPackage(context, marketSubLink);
			if (marketLocation != null && !marketLocation.equals("")) {
				MarketLinks.openUrl(context, marketLocation, marketLocation);
			}
		} else {
			String marketPrefix = "market://";
			String appPrefix = "http://play.google.com/store/";
			String marketLink;
			String appLink;
			if (marketSubLink.startsWith("details?") || marketSubLink.startsWith("developer?")) {
				appLink = appPrefix + "apps/" + marketSubLink;
			} else {
				appLink = appPrefix + marketSubLink;
			}
			marketLink= marketPrefix + marketSubLink;
			MarketLinks.openUrl(context, marketLink, appLink);
		}		
	}
}
