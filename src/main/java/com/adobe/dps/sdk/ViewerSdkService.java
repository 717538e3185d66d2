package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evlaria.vector.free01.MainApplication;

import javax.inject.Inject;

/**
 * The viewer's bindable service. Binding returns the SdkBinder that the application graph provides.
 */
public class ViewerSdkService extends Service
{
    @Inject SdkBinder _binder;

    @Override
    public void onCreate()
    {
        super.onCreate();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return _binder;
    }

    /**
     * The binder handed to clients of the service.
     */
    public static class SdkBinder extends Binder
    {
        @Inject
        public SdkBinder()
        {
        }
    }
}
