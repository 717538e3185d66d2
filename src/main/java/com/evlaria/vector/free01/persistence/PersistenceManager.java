/*
 * Creates ORMLite DAOs on the shared database connection, first creating each entity's table if it
 * is missing and attaching the shared model cache.
 */
package com.evlaria.vector.free01.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {
    @Inject
    ModelObjectCache _modelObjectCache;
    
    @Inject
    ApplicationOpenHelper _helper;
    
    @Inject
    public PersistenceManager() {
    }
    
    /**
     * Every DAO gets the same ModelObjectCache, so objects read through it pass its injection
     * hook; a SQLException from table or DAO creation propagates to the caller.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> daoClass, Class<ID> idClass) throws SQLException {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        TableUtils.createTableIfNotExists(connectionSource, daoClass);
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, daoClass);
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }
    
    public <T> Dao<T, String> createDao(Class<T> daoClass) throws SQLException {
        return createDao(daoClass, String.class);
    }
}
