package com.example.servicejar;

/**
 * The soft top's TopWebViewClient: hides its progress bar and opens the detail screen.
 */
public class ApplyWebClient extends TopWebViewClient {

	public ApplyWebClient(ApplyActivity activity) {
		super(activity, activity.progressBar, "softTop", ApplyActivity.softType);
	}
}
