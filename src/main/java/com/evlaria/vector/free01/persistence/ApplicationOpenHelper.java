/*
 * Opens the app's SQLite database through ORMLite at schema version 5, loading table config from a
 * raw resource, and hands version changes to the injected UpgradeHelper. Its constructor allows
 * only one live instance per process and registers two custom data persisters so ORMLite can read
 * those column types.
 */
package com.evlaria.vector.free01.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.evlaria.vector.free01.R;
import com.evlaria.vector.free01.persistence.datatypes.FolioPartType;
import com.evlaria.vector.free01.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "com.evlaria.vector.free01.db";

    /**
     * Raising this, for example to 6, makes the platform call onUpgrade with oldVersion 5 and
     * newVersion 6 on databases already installed.
     */
    private static final int DATABASE_VERSION = 5;

    @Inject
    UpgradeHelper _upgradeHelper;

    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // The counter is not decremented after a successful construction, so any second
        // construction, such as calling new after Dagger built one, throws; the failed attempt
        // first rolls back its own increment.
        if (_instanceCount.incrementAndGet() != 1) {
            // only a single instance is allowed
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        } else {
            //register data types so the ORM can automatically read them out of the database
            DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
            DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
        }
    }

    @Override public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

    }

    @Override public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        _upgradeHelper.upgradeDatabase(db, oldVersion, newVersion);
    }
}
