package com.example.servicejar;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Hides the detail screen's progress bar once its page has loaded.
 */
public class DetailWebViewClient extends WebViewClient {

	private final ProgressBar progressBar;

	public DetailWebViewClient(TableActivity activity) {
		this(activity.progressBar);
	}

	DetailWebViewClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		progressBar.setVisibility(View.GONE);
	}
}
