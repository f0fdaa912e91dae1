/*
 * Resets WebViews to an empty state, then shows or hides them; disableWebView finds the view with
 * id web_view in the given group.
 */
package com.cymelia.docushare.android.helpers;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cymelia.docushare.android.R;

public class WebViews {

	public static void clearWebView(WebView webView) {
		webView.destroyDrawingCache();
		webView.clearCache(false);
		webView.clearView();
		// Below this level, only the cache and drawing are cleared, and the loaded page is not
		// replaced.
		if (AndroidVersions.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			webView.loadUrl("about:blank");
		}
	}
	
	public static void clearWebViewAndMakeVisible(WebView webView) {
		clearWebView(webView);
		webView.setVisibility(View.VISIBLE);
	}
	
	public static void disableWebView(ViewGroup viewGroup) {
		WebView webView = (WebView) viewGroup.findViewById(R.id.web_view);
		clearWebView(webView);
		webView.setVisibility(View.GONE);
	}
	
}
