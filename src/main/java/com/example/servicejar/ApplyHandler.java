package com.example.servicejar;

import android.os.Handler;

/**
 * The soft top's handler, handed to its page interface AppTop.
 */
public class ApplyHandler extends Handler {

	final ApplyActivity activity;

	public ApplyHandler(ApplyActivity activity) {
		this.activity = activity;
	}
}
