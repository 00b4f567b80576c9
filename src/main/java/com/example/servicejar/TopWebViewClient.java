package com.example.servicejar;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Hides the game top's progress bar once its page has loaded, and opens the detail screen
 * (TableActivity) for the page's links "detail:ID".
 */
public class TopWebViewClient extends DetailWebViewClient {

	private final Activity activity;
	private final String pageName;
	private final String flag;

	public TopWebViewClient(TopActivity activity) {
		this(activity, activity.progressBar, "gameTop", TopActivity.gameType);
	}

	TopWebViewClient(Activity activity, ProgressBar progressBar, String pageName, String flag) {
		super(progressBar);
		this.activity = activity;
		this.pageName = pageName;
		this.flag = flag;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith("detail:")) {
			return false;
		}
		Intent intent = new Intent(activity, TableActivity.class);
		intent.putExtra("id", url.substring("detail:".length()));
		intent.putExtra("pagename", pageName);
		intent.putExtra("flag", flag);
		activity.startActivity(intent);
		return true;
	}
}
