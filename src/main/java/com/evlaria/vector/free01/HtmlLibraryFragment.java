/*
 * Fragment that inflates the library layout and, on each resume, may offer the usage-tracking
 * opt-in prompt. Its services are injected in the constructor through the application graph, so
 * they are set before any lifecycle callback reads them.
 */
package com.evlaria.vector.free01;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlaria.vector.free01.analytics.TrackerServiceUtils;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {

	@Inject
	PreferencesService _preferencesService;

	@Inject
	SettingsService _settingsService;

	@Inject
	TrackerServiceUtils _trackerServiceUtils;

	public HtmlLibraryFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		Boolean showOptInAlert = _settingsService.getBoolean("Analytics/ShowOptInDialog");

		// The prompt appears only when the setting is true and no tracking choice has been stored
		// yet. A null setting skips the prompt, and the null check avoids unboxing a missing
		// value.
		if (showOptInAlert != null && showOptInAlert && _preferencesService.getBoolean(R.string.isTrackingEnabled) == null) {
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_library, container, false);
	}
}
