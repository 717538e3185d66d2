package com.evlaria.vector.free01.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.configuration.SettingsService;
import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.folioview.FolioActivity;
import com.evlaria.vector.free01.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A controller of launching activity to open a folio
 */
@Singleton
public class FolioOpenController
{
    /** Instance of SettingsService */
    @Inject
    SettingsService _settingsService;

    /** Cached value of the auto-open setting, read on first use */
    private Boolean _autoOpenConfig = null;

    /**
     * Constructor
     */
    @Inject
    public FolioOpenController() {
    }

    /**
     * Check whether the folio can be opened automatically
     * @param folio a folio to open
     * @return true if the folio can be opened, else false
     */
    public boolean canAutoOpenFolio(Folio folio) {
        // Read config setting one time
        if (_autoOpenConfig == null) {
            // Read only on the first call and kept for the life of this singleton, so later
            // changes to the setting are not seen. A missing setting counts as false.
            _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
            if (_autoOpenConfig == null)
                _autoOpenConfig = false;
        }

        // Even with the setting on, a folio that isn't viewable is never auto-opened. When the
        // setting is off, folio is not examined.
        return _autoOpenConfig && folio.isViewable();
    }

    /**
     * Open presentation of a folio
     * @param folio folio object
     */
    public void openFolio(Folio folio) {
     // Launch the folio in full screen
        Activity currentActivity = MainApplication.getCurrentActivity();
        // Without a current activity there is nothing to start from, so the request is dropped and
        // only logged.
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            intent.putExtra("folioId", folio.getId());
            // An existing FolioActivity in the task is brought to the front instead of a new one
            // being created, and it receives this intent through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    /**
     * Open presentation of a folio stored in a folder
     * @param folio folder containing the folio contents
     */
    public void openFolio(File folio) {
        // Launch the folio in full screen
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            // The folder is passed as a file Uri under a different key from the id-based overload.
            intent.putExtra("folio_dir", Uri.fromFile(folio));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
