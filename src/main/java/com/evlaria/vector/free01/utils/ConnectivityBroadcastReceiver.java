/*
 * Refreshes the shared NetworkUtils with the currently active network each time a broadcast
 * arrives. The field is filled only by the inject call at the start of onReceive, so that call
 * must come before it is used.
 */
package com.evlaria.vector.free01.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evlaria.vector.free01.MainApplication;

import javax.inject.Inject;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    @Inject NetworkUtils _networkUtils;

    @Override
    public void onReceive(final Context context, Intent intent) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that null is passed on
        // to updateNetworkInfo.
        _networkUtils.updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }
}
