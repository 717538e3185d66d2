/*
 * Activity that hosts one InAppBrowserFragment in the in_app_browser container under the
 * browser_fragment key. On first creation it adds the fragment. After recreation it recovers the
 * saved reference from the state bundle and adds a new fragment only when none was saved, so the
 * browser is not duplicated.
 */
package com.evlaria.vector.free01;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evlaria.vector.free01.utils.DpsFragmentActivity;
import com.evlaria.vector.free01.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {

	private Fragment _fragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_in_app_browser);

		if (savedInstanceState == null) {
			addFragment();
		}
		else {
			_fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
			if (_fragment == null)
				addFragment();
		}
	}

	private void addFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		_fragment = new InAppBrowserFragment();
		_fragment.setRetainInstance(true);
		ft.add(R.id.in_app_browser, _fragment, "browser_fragment");
		ft.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (_fragment != null) {
			// Saving the reference under the key that onCreate reads lets the next instance find
			// the retained fragment instead of creating another.
			getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
		}
	}
}
