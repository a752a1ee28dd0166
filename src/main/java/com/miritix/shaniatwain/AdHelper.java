package com.miritix.shaniatwain;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: this build has no ad network, so no ad is ever loaded or shown; the screens' ad
 * layout is hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	/** Would load a content ad into the layout; with no ad network, hides it. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
		// Gone rather than invisible, so the ad layout takes no room on the screen.
		layout.setVisibility(View.GONE);
	}

	/** Would drop the loaded ad so the next load fetches a new one; none is ever loaded. */
	public static void resetContentAd() {
	}
}
