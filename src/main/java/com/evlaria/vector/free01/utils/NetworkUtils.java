package com.evlaria.vector.free01.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;
import com.evlaria.vector.free01.MainApplication;
import com.evlaria.vector.free01.signal.Signal;
import com.evlaria.vector.free01.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Utilities for monitoring network connectivity and state. */
@Singleton
public class NetworkUtils {

    /**
     * Set from the injected manager in the constructor; updateNetworkInfo(NetworkInfo) fills it
     * from the application context if it is still null.
     */
    private ConnectivityManager _connectivityManager;
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * One receiver instance is reused, so every registerReceiver must be paired with an
     * unregisterReceiver before it is registered again.
     */
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();

    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    /** Injecting constructor */
    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager,
                        Application app)
    {
        _connectivityManager = connectivityManager;
        // Monitoring follows the foreground activity: each resume registers the receiver on that
        // activity and each pause unregisters it, so no broadcasts arrive while no activity is
        // resumed.
        app.registerActivityLifecycleCallbacks((new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                NetworkUtils.this.monitorNetworkState(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                NetworkUtils.this.stopMonitoringNetworkState(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        }));

        _networkChangedSignal = signalFactory.createSignal();
    }

    /** Call this to start monitoring network connectivity, likely this should be done in onResume()*/
    public void monitorNetworkState(Context context)
    {
        context.registerReceiver(_receiver, new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION));
        // Read the current state right away so isOnline is correct before any connectivity
        // broadcast arrives.
        updateNetworkInfo();
    }

    /** Call this to stop monitoring network connectivity, likely this should be done in onPause() */
    public void stopMonitoringNetworkState(Context context)
    {
        // Must get the same context that was passed to monitorNetworkState; Android throws
        // IllegalArgumentException when unregistering a receiver that context never registered.
        context.unregisterReceiver(_receiver);
    }

    /** Update the internal network information */
    public void updateNetworkInfo()
    {
        android.net.ConnectivityManager connectivityManager
            = (android.net.ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }

    /** Update the current network state used to localize connectivity state */
    synchronized void updateNetworkInfo(NetworkInfo networkInfo) {
        // Dispatches only when something changed. A null networkInfo means no active network,
        // which sets the connected flag to false.
        if (_connectivityManager == null) {
            _connectivityManager = (android.net.ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        }

        // Update unconditionally if the new network info is not equal to old
        boolean networkInfoChanged = false;
        // Compared by field values, because two NetworkInfo objects that report the same state
        // need not be the same object.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            _networkInfo = networkInfo;
            _isConnected = _networkInfo != null && _networkInfo.isConnected();
            networkInfoChanged = true;

        // The network information is the same, check if the connected state changed
        } else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            _isConnected = _networkInfo.isConnected();
            networkInfoChanged = true;
        }

        // If we detected a connection change then notify listeners
        if (networkInfoChanged) {
            // Listeners run while this object's lock is held, so they must not block waiting on
            // another thread that calls into this class.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /** @return true if we have current probable connectivity to the Internet */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    /** If online this will return the current network info describing the Wifi or celluar network
     * connection */
    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    /** This signal will be dispatched when either online state or the network info changes */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /** Returns true if the network connectivity information indicates that the user is on a metered
     * data plan */
    public boolean isNetworkMetered() {
        // Uses the manager injected into the constructor, or the one cached by
        // updateNetworkInfo(NetworkInfo).
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * Two nulls are equal and null never equals non-null. Otherwise every listed field must match.
     */
    boolean areNetworkInfosEqual(NetworkInfo info1, NetworkInfo info2) {
        if (info1 == info2) {
            return true;
        }

        // Nulls are different if one arg is null
        else if ((info1 == null) || (info2 == null)) {
            return false;
        }

        else {
            return Objects.equal(info1.getType(), info2.getType())
                && Objects.equal(info1.getSubtype(), info2.getSubtype())
                && Objects.equal(info1.getState(), info2.getState())
                && Objects.equal(info1.getDetailedState(), info2.getDetailedState())
                && Objects.equal(info1.isAvailable(), info2.isAvailable())
                && Objects.equal(info1.isFailover(), info2.isFailover())
                && Objects.equal(info1.isRoaming(), info2.isRoaming())
                && Objects.equal(info1.getExtraInfo(), info2.getExtraInfo())
                && Objects.equal(info1.getReason(), info2.getReason());
        }
    }
}
