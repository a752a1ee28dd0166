package com.miritix.shaniatwain;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource the theme attribute refers to, or 0 when the theme does not set it. */
	public static int getResourceIdFromAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs follows references to their end. The result is also 0 when the attribute
		// holds a plain value rather than a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the theme (or theme overlay) applied over its own. */
	public static Context wrapTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return getColorFromAttr(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the fallback when the theme has none. */
	public static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour the theme attribute gives (a colour list gives its default), or 0 when unset. */
	public static int getColorFromAttr(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		// The array must be recycled. The finally block recycles it even when getColor throws for
		// a value that is not a colour.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
