/*
 * Library screen host. When it is the task root, or was launched without FLAG_ACTIVITY_NEW_TASK,
 * it locks orientation and places either the HTML or the native library fragment under
 * libraryFragmentTag; otherwise it finishes at once. It also shows the authentication dialog on
 * request. Sign-in goes to the library fragment when that fragment handles sign-in, and to
 * LibraryModel otherwise. Dependencies are injected in the constructor, before onCreate runs.
 */
package com.evlaria.vector.free01;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.evlaria.vector.free01.auth.AuthProgressDialogFactory;
import com.evlaria.vector.free01.auth.AuthenticationFragment;
import com.evlaria.vector.free01.auth.AuthenticationHandlerFactory;
import com.evlaria.vector.free01.auth.ISignInHandler;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.operation.SignIn;
import com.evlaria.vector.free01.purchasing.PurchasingActivity;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.AssetUtils;
import com.evlaria.vector.free01.utils.DeviceUtils;
import com.evlaria.vector.free01.utils.ExternalIntentHandler;
import com.evlaria.vector.free01.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * Hosts the library fragment (HTML or native) and handles sign-in requests.
 */
public class LibraryActivity extends PurchasingActivity implements ISignInHandler {
	
	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;

	public LibraryActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mask test is true unless the NEW_TASK bit is set. For example, a launch that carries
		// that flag while other activities sit below this one fails both tests, so the activity
		// finishes.
		if (isTaskRoot() || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != Intent.FLAG_ACTIVITY_NEW_TASK) {
			_deviceUtils.setOrientationFromManifestLock(this);
			super.setContentView(R.layout.activity_library);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();

			// Reusing a fragment the manager already restored under this tag avoids stacking a
			// second library fragment after recreation. replace then puts whichever fragment was
			// chosen into the container.
			Fragment fragment = fragmentManager.findFragmentByTag("libraryFragmentTag");
			if(fragment == null){
				if(isHTMLLibraryEnabled()){
					fragment = new HtmlLibraryFragment();
				}else{
					fragment = new NativeLibraryFragment();
				}
			}
			ft.replace(R.id.libraryContainer, fragment, "libraryFragmentTag");
			ft.commit();
		}
	    else {
	    	DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
	    	finish();
	    }
	}

	public void showAuthentication() {
		FragmentManager fragmentManager = getFragmentManager();

		// The tag check keeps repeated calls from opening a second dialog.
		// executePendingTransactions applies the show at once, so an immediate second call already
		// finds the tag.
		if (fragmentManager.findFragmentByTag("authDialog") == null) {
			AuthenticationFragment authDialog = new AuthenticationFragment();
			authDialog.show(fragmentManager, "authDialog");
			fragmentManager.executePendingTransactions();
		}
	}

	public boolean shouldDisableNativeAlert() {
		return isHTMLLibraryEnabled();
	}

	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}

	@Override
	public SignIn signIn(final String username, final String password) {
		SignIn signInOperation;
		FragmentManager fragmentManager = getFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("libraryFragmentTag");
		if(fragment instanceof ISignInHandler){
			signInOperation = ((ISignInHandler) fragment).signIn(username, password);
		}else{
			signInOperation = _libraryModel.signIn(username, password);
		}

		// A null operation means sign-in could not start yet. The handler calls signIn once when
		// the current state-changing operation is removed, and meanwhile the caller receives null.
		// If that retry also returns null, it registers another one-shot retry.
		if (signInOperation == null) {
			// retry once the current state-changing operation has been removed
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
				@Override
				public void onDispatch(Object sender) {
					signIn(username, password);
				}
			});
			return null;
		}
		return signInOperation;
	}
}
