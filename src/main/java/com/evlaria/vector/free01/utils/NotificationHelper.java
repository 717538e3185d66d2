package com.evlaria.vector.free01.utils;

import android.app.Notification;
import android.app.NotificationManager;

import com.evlaria.vector.free01.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/** API for creating and posting notifications */
@Singleton
public class NotificationHelper {
    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        // NOTIFICATION_SERVICE is a static constant reached through an instance. The manager is
        // looked up once and kept.
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(
            MainApplication.getAppContext().NOTIFICATION_SERVICE);
    }

    /** Returns a new builder which can be used to construct a Notification object */
    public Notification.Builder getNewBuilder() {
        // Built on the application context, so the builder holds no reference to an activity.
        return new Notification.Builder(MainApplication.getAppContext());
    }

    public void managerNotify(int id, Notification notification) {
        // Posting again with an id that is still shown replaces that notification.
        _notificationManager.notify(id, notification);
    }

    public void managerCancel(int id) {
        _notificationManager.cancel(id);
    }
}
