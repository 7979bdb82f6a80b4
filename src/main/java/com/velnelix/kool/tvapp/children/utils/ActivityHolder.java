package com.velnelix.kool.tvapp.children.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's activities, so that all of them can be finished at once.
 */
public class ActivityHolder {
	private static final ActivityHolder instance = new ActivityHolder();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityHolder getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void finishAllActivity() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
