/*
 * Stand-in for the Google Analytics for Mobile tracker, which no registry here serves. It keeps
 * the pages tracked since the session started; dispatch() hands them to the log, tagged
 * "GoogleAnalyticsTracker" with the account id, and clears them. Nothing goes to the network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pages = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
		pages.clear();
	}

	public synchronized void trackPageView(String page) {
		pages.add(page);
	}

	public synchronized void dispatch() {
		for (String page : pages) {
			Log.i("GoogleAnalyticsTracker", accountId + " " + page);
		}
		pages.clear();
	}
}
