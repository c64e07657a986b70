/*
 * Shows Toast messages from a string or a string resource, with short and long shorthands and
 * MessageFormat variants; every call ends in one of the two show methods, which do nothing when
 * the context is null.
 */
package cn.brisadex.customer.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.MessageFormat;

public class Toaster {

	public static void show(Context context, int resId, int duration) {
		if (context != null) {
			Toast.makeText(context, resId, duration).show();
		}
	}

	/**
	 * An empty or null message is dropped instead of showing a blank toast.
	 */
	public static void show(Context context, String message, int duration) {
		if (context != null && !TextUtils.isEmpty(message)) {
			Toast.makeText(context, message, duration).show();
		}
	}

	public static void showLong(Context context, int resId) {
		show(context, resId, Toast.LENGTH_LONG);
	}

	public static void showShort(Context context, int resId) {
		show(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, String message) {
		show(context, message, Toast.LENGTH_LONG);
	}

	public static void showShort(Context context, String message) {
		show(context, message, Toast.LENGTH_SHORT);
	}

	/**
	 * MessageFormat fills {0}, {1} and so on from args, so "Paid {0}" with 5 gives "Paid 5"; a
	 * single quote in the pattern starts quoted text.
	 */
	public static void showLong(Context context, String message, Object... args) {
		String finalMessage = MessageFormat.format(message, args);
		show(context, finalMessage, Toast.LENGTH_LONG);
	}

	public static void showShort(Context context, String message, Object... args) {
		String finalMessage = MessageFormat.format(message, args);
		show(context, finalMessage, Toast.LENGTH_SHORT);
	}

	/**
	 * The context is checked first because getString needs it.
	 */
	public static void showLong(Context context, int resId, Object... args) {
		if (context != null) {
			String formatMessage = context.getString(resId);
			showLong(context, formatMessage, args);
		}
	}

	public static void showShort(Context context, int resId, Object... args) {
		if (context != null) {
			String formatMessage = context.getString(resId);
			showShort(context, formatMessage, args);
		}
	}

}
