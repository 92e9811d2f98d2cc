package com.brameto.lagukoesplusoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the subclass sets its layout in setContentView(), and a toolbar with
 * the id "toolbar" in it becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Whether one of an activity's parent classes is an activity of this app. The answer is
	 * remembered per activity class and style.
	 */
	public static class ParentCheck {
		private final Map<String, String> reachableParents = new HashMap<String, String>();

		public boolean isReachable(Activity activity, String style) {
			return getReachableParent(activity, style) != null;
		}

		/** The first parent class that the package declares as an activity, or null. */
		String getReachableParent(Activity activity, String style) {
			String key = activity.getClass().getName() + "/" + style;
			if (!reachableParents.containsKey(key)) {
				String found = null;
				if (activity instanceof AndromoActivity) {
					for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
						try {
							activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
							found = className;
							break;
						}
						catch (PackageManager.NameNotFoundException e) {
							// not an activity of this app; try the next one
						}
					}
				}
				reachableParents.put(key, found);
			}
			return reachableParents.get(key);
		}
	}

	private static final ParentCheck parentCheck = new ParentCheck();

	private Toolbar toolbar;

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isParentReachable() {
		return parentCheck.isReachable(this, "material");
	}

	/** A detail activity always offers up navigation, which goes back to the screen it came from. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** When true, the status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called once the toolbar's colours are known, after the subclass's onCreate. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColorPrimary) {
	}

	/** Called once the screen is first laid out; ads that wait for the content load here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			int backgroundColor = getToolbarBackgroundColor();
			if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= 21)) {
				getWindow().setStatusBarColor(backgroundColor);
			}
			onToolbarSwatchReady(backgroundColor, getToolbarTextColor());
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	private int getToolbarBackgroundColor() {
		Drawable background = toolbar.getBackground();
		if (background instanceof ColorDrawable) {
			return ((ColorDrawable) background).getColor();
		}
		return ThemeUtils.resolveColor(this, R.attr.colorPrimary);
	}

	private int getToolbarTextColor() {
		return ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
	}

	public void setToolbarTitle(int stringRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		}
		else {
			setTitle(stringRes);
		}
	}

	/**
	 * Finishes the options menu that the subclass has inflated; with tintIcons, the action icons
	 * take the toolbar's text colour.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons && (toolbar != null)) {
			int color = getToolbarTextColor();
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = parentCheck.getReachableParent(this, "material");
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
