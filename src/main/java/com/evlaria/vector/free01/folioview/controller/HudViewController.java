/*
 * Controls the action bar and system UI of an activity, which together act as a heads-up display.
 * initWithFolio sets up the bar from folio data, showHud reveals it and arms a 3-second timer, and
 * the timer's task calls hideHud, which hides the bar, goes fullscreen and clears the timer. The
 * timer is a Runnable posted on the activity's content view, and the synchronized start and stop
 * methods keep at most one such task pending.
 */
package com.evlaria.vector.free01.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.library.model.Marketplace;
import com.evlaria.vector.free01.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController
{
	/**
	 * A weak reference avoids keeping the activity alive, so each method checks whether it has
	 * been cleared.
	 */
	private final WeakReference<Activity> _activity;
	private final SettingsService _settingsService;
	
	/**
	 * Package-private constructor that rejects a null activity up front.
	 */
	HudViewController(Activity contextActivity, SettingsService settingsService)
	{
		super();
        if (contextActivity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }

		_activity = new WeakReference<Activity>(contextActivity);	
		_settingsService = settingsService;
	}

	public void initWithFolio(Folio folio)
	{
		Activity activity = _activity.get();
		if(activity != null)
		{
			// Android requires window features to be requested before content is added, so this
			// must run before the activity sets its content view.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

			ActionBar theActionBar = activity.getActionBar();
			// Up navigation is turned on for every marketplace except Samsung.
			if(this._settingsService.getMarketplace() != Marketplace.SAMSUNG)
				theActionBar.setDisplayHomeAsUpEnabled(true);
			theActionBar.setTitle(folio.getMagazineTitle());
			theActionBar.setSubtitle(folio.getFolioNumber());
		}
	}
	
	// support for hiding the HUD automatically after a delay
	private Runnable _hudTimerTask = null;
	/**
	 * Static nested class, so it holds only the explicit controller reference and not a hidden
	 * outer instance.
	 */
	static final class HudTimerTask implements Runnable
	{
		private final HudViewController _controller;

		HudTimerTask(HudViewController controller)
		{
			super();
			_controller = controller;
		}
		@Override
		public void run()
		{
			_controller.hideHud();
		}
	}
	public synchronized void startHudTimer()
	{
		// Cancelling any earlier task first means repeated calls restart the 3-second delay
		// instead of stacking hides.
		this.stopHudTimer();
		_hudTimerTask = new HudTimerTask(this);
		getContentView().postDelayed(_hudTimerTask, 3000);
	}
	public synchronized void stopHudTimer()
	{
		if(_hudTimerTask != null)
		{
			// The same Runnable instance that was posted must be passed to removeCallbacks.
			getContentView().removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}

	@SuppressLint("InlinedApi")
	public void hideHud()
	{
		Activity activity = _activity.get();
		if(activity != null)
		{
			activity.getActionBar().hide();
		}

		View v = getContentView();
		
		if(v != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			{
				// Layout flags keep the content laid out as if fullscreen, so hiding and showing
				// the bars does not reflow it.
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
				if(activity.hasWindowFocus())
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			}
			// This drops the pending task reference after the HUD hides, whether the timer fired
			// or hideHud was called directly.
			this.stopHudTimer();
		}
	}
	@SuppressLint("InlinedApi")
	public void showHud()
	{
		Activity activity = _activity.get();
		if(activity != null)
		{
			activity.getActionBar().show();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			{
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		View v = getContentView();
		if(v != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			{
				// FULLSCREEN is dropped but the layout flags stay, so the status bar reappears
				// over unchanged content.
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
			// Showing the HUD always re-arms the auto-hide timer.
			this.startHudTimer();		
		}
	}

	/**
	 * Returns false once the activity has been cleared.
	 */
	public boolean hudIsVisible()
	{
		Activity activity = _activity.get();
		if(activity != null)
			return activity.getActionBar().isShowing();
		else
			return false;
	}

	private View getContentView()
	{
		Activity activity = _activity.get();
		if(activity != null)
			return activity.findViewById(android.R.id.content);
		else
			return null;
	}
	
}
