/*
 * Turns activity start and stop events into app-level APP_START, APP_INSTALL and APP_CLOSE events
 * for a single handler. Activity class names are kept in a list. The first start after
 * initWithHandler, or after a close, dispatches APP_START, plus APP_INSTALL once per install,
 * tracked by a boolean in SharedPreferences. The stop that empties the list outside a
 * configuration change dispatches APP_CLOSE and re-arms the startup event. Calls made before
 * initWithHandler do nothing.
 */
package com.evlaria.vector.free01.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor {
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    private List<String> _startedActivities;
    private boolean _shouldDispatchStartupEvent = false;
    private Signal.Handler<TrackEvent> _handler = null;

    @Inject
    public AnalyticsAppStartCloseMonitor() {
    }

    /**
     * Only the first handler is kept; later calls return early without resetting the list or the
     * flag.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (this._handler != null) {
            return;
        }
        this._handler = handler;
        this._startedActivities = new LinkedList<>();
        this._shouldDispatchStartupEvent = true;
    }

    public void monitorActivityStarted(TrackEvent event) {
        TrackEvent appInstallEvent;
        if (this._handler != null) {
            // One name is added per start, so an activity class started twice needs two stops
            // before the list empties.
            this._startedActivities.add(event.activityClassName);
            if (this._shouldDispatchStartupEvent) {
                event.activity.getCacheDir();
                TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
                this._handler.onDispatch(appStartEvent);
                // The flag is written only after APP_INSTALL is dispatched; apply updates the
                // in-memory preferences at once, so a later check in the same process already sees
                // true.
                if (isFreshInstall()) {
                    appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
                    this._handler.onDispatch(appInstallEvent);
                    persistInstalledFlag();
                }
                this._shouldDispatchStartupEvent = false;
            }
        }
    }

    public List<String> getStartedActivitiesList() {
        // Returns the live list, not a copy, and null before initWithHandler.
        return this._startedActivities;
    }

    private boolean isFreshInstall() {
        return !this._sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE).getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag() {
        SharedPreferences prefs = this._sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appInstalled", true);
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent event) {
        // remove drops one matching entry even during a configuration change; then no APP_CLOSE is
        // sent and the startup flag stays false, so the next start dispatches no APP_START.
        if (this._handler != null && this._startedActivities.remove(event.activityClassName) && !event.isChangingConfigurations && this._startedActivities.size() == 0) {
            TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
            this._handler.onDispatch(appCloseEvent);
            this._shouldDispatchStartupEvent = true;
        }
    }
}
