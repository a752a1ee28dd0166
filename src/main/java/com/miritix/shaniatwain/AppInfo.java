package com.miritix.shaniatwain;

import android.content.Context;

/**
 * The application's name, as the manifest labels it.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** The string resource of the application's label, or 0 when the label is plain text. */
	public static int getAppNameId(Context context) {
		// labelRes is 0 when the manifest's label is literal text rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The application's name: the string labelId (from getAppNameId), else the plain label. */
	public static String getAppName(Context context, int labelId) {
		if (labelId != 0) {
			return context.getString(labelId);
		}
		// loadLabel falls back to the package name when there is no label at all.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
