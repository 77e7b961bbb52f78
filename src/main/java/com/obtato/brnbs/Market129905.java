package com.obtato.brnbs;

import android.content.Context;
import android.widget.Toast;

public class Market129905 {
	public void runIntent(final Context context) {
		String partialLink = context.getApplicationContext().getResources().getString(R.string.Market129905_sublink);
		// The Amazon store needs an app ID taken from the link. If the ID is empty, only a toast
		// is shown.
		if (MarketLinks.isAmazonStore()) {
			String appId = MarketLinks.extractAppId(partialLink);
			if (appId.length() > 0)
			{
				MarketLinks.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isCustomStore()) {
			String url = MarketLinks.getStoreUrl(context, partialLink);
			// A null or empty custom-store URL does nothing.
			if (url != null && !url.equals(""))
				MarketLinks.openMarketLink(context, url, url);
		} else {
			String targetUri;
			if (partialLink.startsWith("details?") || partialLink.startsWith("developer?"))
				targetUri = "http://play.google.com/store/apps/" + partialLink;
			else if (partialLink.startsWith("dev?"))
				targetUri = "https://play.google.com/store/apps/" + partialLink;
			else
				targetUri = "http://play.google.com/store/" + partialLink;
			MarketLinks.openMarketLink(context, "market://" + partialLink, targetUri);
		}
	}
}
