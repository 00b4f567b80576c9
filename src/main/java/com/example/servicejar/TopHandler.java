package com.example.servicejar;

import android.os.Handler;

/**
 * The game top's handler, handed to its page interface GameTop.
 */
public class TopHandler extends Handler {

	final TopActivity activity;

	public TopHandler(TopActivity activity) {
		this.activity = activity;
	}
}
