/*
 * Holds app-wide static state: the Context and an ARBitmapPool built from an injected BitmapPool,
 * plus helpers for memory limits, OS version checks and fixed preference values. Static injection
 * must fill _bitmapPool and _deviceUtils before init(), and init() must come before
 * getAppContext(), getBitmapPool() or close() are useful. getMaxHeapLimit() calls
 * getMemoryClass(), and both go through getAppContext() to reach ActivityManager.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.evlaria.vector.free01.foliomodel.Dimension;
import com.evlaria.vector.free01.image.BitmapPool;
import com.evlaria.vector.free01.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

public class ARApp {

    /**
     * Null until init() runs; close() calls clear() on it, so close() has to follow init().
     */
    private static ARBitmapPool _arBitmapPool = null;
    private static Context _context = null;
    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
    /**
     * Zero means the limit has not been computed yet; once set, it is reused.
     */
    private static double sMaxHeapLimit = 0;

    private static final int HONEYCOMB = 11;
    private static final int ICE_CREAM_SANDWICH = 14;

    private static final String NEXUS_7 = "Nexus 7";

    /**
     * Static injection sets these two fields. init() reads _bitmapPool when it is called, so if it
     * runs before injection the pool wraps null.
     */
    @Inject static BitmapPool _bitmapPool;
    @Inject static DeviceUtils _deviceUtils;

    public ARApp() {
    }

    /**
     * Each call replaces the stored context and builds a new ARBitmapPool.
     */
    public static void init(Context context) {
        _context = context;
        _arBitmapPool = new ARBitmapPool(_bitmapPool);
    }

    public static void close() {
        _arBitmapPool.clear();
        _context = null;
    }

    /**
     * Returns null, with an error log, before init() or after close(). Callers such as
     * getCurrentMemoryUsage() dereference the result without checking it.
     */
    public static final Context getAppContext()
    {
        Context context = null;
        if(_context == null){
            Log.e("ARApp", "NULL context");
        }
        else{
            context = _context.getApplicationContext();
        }
        return context;
    }

    public static boolean checkAndUpdateFirstLaunch() {
        return false;
    }

    /**
     * On API 14 and above, reports Dalvik PSS alone. Below that, it reports total PSS minus native
     * PSS. Both are in kilobytes.
     */
    public static int getCurrentMemoryUsage()
    {
        int memUsage = 0;
        int pid = android.os.Process.myPid();
        android.app.ActivityManager activityManager = (android.app.ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});

        if(runningOnICSOrAbove()){
            memUsage = memoryInfo[0].dalvikPss;
        }
        else{
            memUsage = memoryInfo[0].getTotalPss() - memoryInfo[0].nativePss;
        }


        Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + memoryInfo[0].dalvikPss + "  otherPss = " + memoryInfo[0].otherPss +
                "  nativePss = " + memoryInfo[0].nativePss + "  totalPss = " + memoryInfo[0].getTotalPss());
        return memUsage;
    }

    public static boolean runningOnHoneycombOrAbove()
    {
        return Build.VERSION.SDK_INT >= HONEYCOMB;
    }

    public static boolean isNexus7()
    {
        return (android.os.Build.MODEL.equalsIgnoreCase(NEXUS_7));
    }

    /**
     * The memory class is in megabytes, and the limit is that value times 1024 times a fraction.
     * For example, a memory class of 64 gives 64*1024*0.8 = 52428.8 on API 11 and above, or
     * 45875.2 below. A computed result of 0 is not cached and is recomputed on every call.
     */
    public static double getMaxHeapLimit()
    {
        if(sMaxHeapLimit == 0){
            int memoryClass = getMemoryClass();
            if(runningOnHoneycombOrAbove()){
                sMaxHeapLimit = memoryClass * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT;
            } else {
                sMaxHeapLimit = memoryClass * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT;
            }
            Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + memoryClass + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + Build.VERSION.SDK_INT);
        }
        return sMaxHeapLimit;
    }

    /**
     * Returns the large memory class when the reflective call succeeds on API 11 and above.
     * Otherwise it returns the normal memory class.
     */
    private static int getMemoryClass()
    {
        ActivityManager am = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        int largeMemoryClass = memoryClass;
        if(runningOnHoneycombOrAbove())
        {
            // getLargeMemoryClass is looked up reflectively; fall back to the normal memory class on failure
            try {
                largeMemoryClass = (Integer) ActivityManager.class.getMethod("getLargeMemoryClass").invoke(am);
            }
            catch (NoSuchMethodException e) {
                largeMemoryClass = memoryClass;
            }
            catch(IllegalArgumentException ex){
                largeMemoryClass = memoryClass;
            }
            catch(IllegalAccessException ex){
                largeMemoryClass = memoryClass;
            }
            catch(InvocationTargetException ex){
                largeMemoryClass = memoryClass;
            }
        }
        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemoryClass);
        return largeMemoryClass;
    }

    public static boolean runningOnICSOrAbove()
    {
        return (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH);
    }

    /**
     * The view mode is not stored; getViewModePreference() always returns 2.
     */
    public static void setViewModePreference(int viewMode)
    {
        //nothing to do here
    }

    public static int getViewModePreference()
    {
        return 2;
    }

    public static void setNightModePreference(boolean isNight)
    {
        //nothing to do here
    }

    /**
     * Always false; setNightModePreference() stores nothing.
     */
    public static boolean getNightModePreference()
    {
        return false;
    }

    public static ARBitmapPool getBitmapPool()
    {
        return _arBitmapPool;
    }

    public static Dimension getDeviceScreenDimension()
    {
        // Delegates to the injected DeviceUtils, so injection must have run first.
        return _deviceUtils.getUsableScreenDimensions();
    }
}
