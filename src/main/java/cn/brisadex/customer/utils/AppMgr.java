/*
 * Tracks the app's activities on one static stack: each activity is pushed through addActivity,
 * and the kill methods finish activities chosen by instance or by class, removing them from the
 * stack as they go. Every method synchronizes on the AppMgr class, so calls from several threads
 * run one at a time.
 */
package cn.brisadex.customer.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Keeps track of the running activities.
 */
public class AppMgr {

	private static Stack<Activity> mActivitiesStack = new Stack<Activity>();

	private AppMgr() {
	}

	/**
	 * Returns the live stack, not a copy, so changes made through it bypass the class lock.
	 */
	public static synchronized Stack<Activity> getActivitiesStack() {
		return mActivitiesStack;
	}

	public static synchronized void addActivity(Activity activity) {
		if (activity != null) {
			mActivitiesStack.push(activity);
		}
	}

	/**
	 * Each given activity is removed from the stack and finished, even one that was never tracked.
	 */
	public static synchronized void killActivities(Activity... activities) {
		for (Activity activity : activities) {
			mActivitiesStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Classes match by exact name, so a subclass of a listed class is not finished.
	 */
	public static synchronized void killActivities(Class<?>... classes) {
		if (classes == null || classes.length == 0) {
			return;
		}
		for (Iterator<Activity> iterator = mActivitiesStack.iterator(); iterator.hasNext();) {
			Activity activity = iterator.next();
			for (Class<?> clazz : classes) {
				if (activity.getClass().getName().equals(clazz.getName())) {
					iterator.remove();
					activity.finish();
				}
			}
		}

	}

	/**
	 * Stack.peek throws EmptyStackException when nothing is tracked, and killTopActivity inherits
	 * that.
	 */
	public static synchronized Activity getTopActivity() {
		return mActivitiesStack.peek();
	}

	public static synchronized void killTopActivity() {
		killActivities(getTopActivity());
	}

	/**
	 * Pops from the top, so activities finish newest first.
	 */
	public static synchronized void killAllActivities() {
		while (!mActivitiesStack.isEmpty()) {
			Activity activity = mActivitiesStack.pop();
			activity.finish();
			System.out.println(activity.getClass().getSimpleName() + "is finishing...");
		}
	}

	/**
	 * An empty or null argument returns without finishing anything rather than finishing all;
	 * activities to keep are matched by equals against the given instances.
	 */
	public static synchronized void killActivitiesExcept(Activity... activities) {
		if (activities == null || activities.length == 0) {
			return;
		}
		for (Iterator<Activity> iterator = mActivitiesStack.iterator(); iterator.hasNext();) {
			Activity activity = iterator.next();
			List<Activity> keepActivitiesList = Arrays.asList(activities);
			if (!keepActivitiesList.contains(activity)) {
				iterator.remove();
				activity.finish();
			}
		}

	}

	public static synchronized void killActivitiesExcept(Class<?>... classes) {
		if (classes == null || classes.length == 0) {
			return;
		}
		for (Iterator<Activity> iterator = mActivitiesStack.iterator(); iterator.hasNext();) {
			Activity activity = iterator.next();
			boolean shouldFinish = true;
			for (Class<?> clazz : classes) {

				if (activity.getClass().getName().equals(clazz.getName())) {
					shouldFinish = false;
					break;
				}
			}
			if (shouldFinish) {
				iterator.remove();
				activity.finish();
			}
		}
	}

	public static synchronized void exit(Context context) {
		killAllActivities();

		android.os.Process.killProcess(android.os.Process.myPid());

		System.exit(0);

		ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityMgr.restartPackage(context.getPackageName());
	}

}
