package com.evlaria.vector.free01;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.evlaria.vector.free01.library.operation.FolioArchive;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioUpdate;
import com.evlaria.vector.free01.library.operation.SectionDownload;
import com.evlaria.vector.free01.library.operation.SectionUpdate;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.Folio;
import com.evlaria.vector.free01.model.OtherFolioPart;
import com.evlaria.vector.free01.model.Section;
import com.evlaria.vector.free01.model.Subscription;
import com.evlaria.vector.free01.persistence.ModelObjectCache;
import com.evlaria.vector.free01.utils.NetworkUtils;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StubServer;

/**
 * The world of a device on Wi-Fi whose servers are the stub server (stubs/server) on 127.0.0.1:18765,
 * where res/raw/application_settings.xml points the app. Robolectric has already created MainApplication
 * (the manifest's application) when the rule starts.
 */
public class AppRule extends ExternalResource {

    private StubServer _server;

    @Override
    protected void before() throws Throwable {
        setWifiConnected(true);
        // A mounted card with room to spare, as BaseFolioDownload checks before it downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        _server = StubServer.start(18765, new File("stubs/folios"));
        // The app hears of the network through a broadcast; a test tells it directly.
        get(NetworkUtils.class).updateNetworkInfo();
        emptyStore();
    }

    /**
     * Robolectric makes a new application for every test, but the database helper and the DAOs that the
     * model and operation classes keep in static fields outlive it: each test starts from empty tables whose
     * DAOs load rows into the new application's object cache.
     */
    private static void emptyStore() throws SQLException {
        for (Dao<?, String> dao : Arrays.<Dao<?, String>>asList(Folio.getDao(), Section.getDao(), Article.getDao(),
                OtherFolioPart.getDao(), Subscription.getDao(), FolioDownload.getDao(), FolioUpdate.getDao(),
                FolioArchive.getDao(), SectionDownload.getDao(), SectionUpdate.getDao())) {
            dao.deleteBuilder().delete();
            dao.setObjectCache(get(ModelObjectCache.class));
        }
    }

    @Override
    protected void after() {
        _server.stop();
    }

    public StubServer server() {
        return _server;
    }

    /** An object of the application's own graph. */
    public static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    public static void setWifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
