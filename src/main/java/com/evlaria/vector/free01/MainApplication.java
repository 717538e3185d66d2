/*
 * Application subclass that, on creation, stores static references to itself and its context. It
 * then builds the Dagger object graph from getModules, injects static fields, and runs the viewer
 * upgrade, all before the framework's own onCreate. Other classes reach the graph through
 * getApplication().getApplicationGraph(). The activities and fragments that inject in their
 * constructors therefore depend on init having completed first.
 */
package com.evlaria.vector.free01;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evlaria.vector.free01.debug.log.DpsLog;
import com.evlaria.vector.free01.debug.log.DpsLogCategory;
import com.evlaria.vector.free01.persistence.UpgradeHelper;
import com.evlaria.vector.free01.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Creates application-wide context, provides access to the DI {@link ObjectGraph},
 * and defines constants that are used throughout the application.
 */
public class MainApplication extends Application {
	
	//region constants
	public static final Version VIEWER_VERSION = new Version(32, 0, 0);
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
	//endregion
	
	//region members
	private static Context _context;
	private static MainApplication _application;
	private static Activity _currentActivity;
	private ObjectGraph _graph;
	//endregion
	
    @Override
	public void onCreate() {
		MainApplication._context = getApplicationContext();
		MainApplication._application = this;
		
		// init runs before super.onCreate, so the graph exists and the upgrade has run before the
		// statics are read by other components. Subclasses can override getModules to supply
		// different modules.
		init();
		super.onCreate();
	}
	
	protected void init() {
		_graph = ObjectGraph.create(getModules().toArray());
		_graph.injectStatics();

        // The upgrade is fetched from the graph that was just built, so it has to come after
        // create and injectStatics.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
	}
	
	protected List<Object> getModules() {
	    return Arrays.asList((Object) new ApplicationModule(this));
	}
	
	public static Context getAppContext() {
		return MainApplication._context;
	}
	
	public static Activity getCurrentActivity() {
		return MainApplication._currentActivity;
	}
	
	public static void setCurrentActivity(Activity activity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
		MainApplication._currentActivity = activity;
	}
	
	public static MainApplication getApplication() {
		return MainApplication._application;
	}
	
	public static String getResourceString(int resourceId) {
		return getAppContext().getResources().getString(resourceId);
	}
	
	public ObjectGraph getApplicationGraph() {
		return _graph;
	}
}
