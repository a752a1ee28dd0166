package com.miritix.shaniatwain;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.Locale;

/**
 * The base of the app's screens. It lays the screen out through the screen's setContentView()
 * hook, makes the layout's toolbar the action bar, and calls the screens' other hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final String TAG = "AndromoActivity";

	/**
	 * Tells which theme the app is built with.
	 */
	public static class ThemeHelper {
		/**
		 * Whether the application's theme carries the name, in any case: "material" for
		 * AppTheme.Material.
		 */
		public boolean usesTheme(Context context, String name) {
			// Throws Resources.NotFoundException when the application declares no theme, since its
			// theme id is then 0.
			String theme = context.getResources().getResourceEntryName(context.getApplicationInfo().theme);
			// Locale.ROOT keeps the lowering the same whatever the device language, so "MATERIAL"
			// still matches "material".
			return theme.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
		}
	}

	/** Lays the screen out, with setContentView(int); its layout holds a Toolbar with id toolbar. */
	protected abstract void setContentView();

	/**
	 * Logged with the title in onStart as the screen view.
	 */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Whether the layout's toolbar is the action bar; otherwise it is hidden. */
	protected abstract boolean isToolbarEnabled();

	/** Whether Up returns to the screen that opened this one rather than to the parent. */
	protected abstract boolean isDetailActivity();

	/** Whether the toolbar shows Up. */
	protected abstract boolean isParentReachable();

	/** Whether the screen colours its window itself; otherwise the window takes the theme's background colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens the parent lists; the first is the parent's home screen. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * The toolbar's colours, once the screen is built: windowColor is the toolbar's background,
	 * bodyColor its text colour; -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int windowColor, int bodyColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar lookup below, or findViewById finds no
		// toolbar.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			// setSupportActionBar has just set the action bar, so getSupportActionBar is not null
			// here.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		} else {
			// The layout must hold the toolbar even when it is disabled, since it is hidden here.
			toolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after the screen's own onCreate, so its views exist: colours the window and reports the
	 * toolbar's colours (the theme's primary colour; the text colour is left to the screen, which
	 * takes it from the toolbar theme), then has the ads load once the screen is laid out.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!getHandleCustomWindowColor()) {
			getWindow().setBackgroundDrawable(new ColorDrawable(
					ThemeUtils.getColorFromAttr(this, android.R.attr.colorBackground)));
		}
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
		}
		// Posted, so onDelayedAdLoad runs in a later main-thread message, once the decor view is
		// attached and laid out.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * There is no analytics service here: each screen view goes to the log.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
	}

	/** Shows the title in the toolbar, when the screen has one. */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/** Called once the screen is laid out, for ads that wait until then. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, after it has inflated its items. The base adds no items
	 * of its own, so the flag (false from every screen) changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// The flag is not read; the result is the platform's default.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up closes the screen. Unless it is a detail screen, it first opens the parent's home screen
	 * (the first of getParentClassNamesArray), when that is another screen.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		// The array must have at least one entry; index 0 is read unconditionally.
		String home = getParentClassNamesArray()[0];
		if (!isDetailActivity() && !home.equals(getClass().getName())) {
			// CLEAR_TOP closes the screens above a running home screen instead of stacking a
			// second copy of it.
			startActivity(new Intent().setClassName(this, home).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Finished in every case, so a detail screen returns to whatever opened it.
		finish();
		return true;
	}
}
