/*
 * Persists a store subscription through ORMLite, built from a purchase Receipt and later refreshed
 * from newer receipts. Changes go only through updateWith, which needs a key accepted by the
 * subscription or the injected library model. It compares and sets the dates under the write lock,
 * marks the object unpersisted, and dispatches the changes after the lock is released. Readers
 * take the read lock. getHashKey yields a value key of store, product and token, so two
 * subscriptions of the same purchase compare equal as map keys.
 */
package com.evlaria.vector.free01.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlaria.vector.free01.library.model.LibraryModel;
import com.evlaria.vector.free01.library.model.Marketplace;
import com.evlaria.vector.free01.persistence.PersistenceManager;
import com.evlaria.vector.free01.purchasing.Receipt;
import com.evlaria.vector.free01.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A store subscription taken from a receipt, stored in the "subscription" table. A subscription
 * without an end date is active. The library operations update it with the LibraryModel's key.
 */
@DatabaseTable
public class Subscription extends ContentImpl<Subscription> {
        /**
         * Filled by static injection, which must run before getDao is first called.
         */
        @Inject
        static PersistenceManager _persistenceManager;
        /**
         * Created on the first getDao call, then shared by every instance and by getInternalDao.
         */
        static Dao<Subscription, String> _dao = null;

        /**
         * Instance injection; validateKey reads it, so it must be set before updateWith runs.
         */
        @Inject
        LibraryModel _libraryModel;

        public static Dao<Subscription, String> getDao() throws SQLException {
                if (_dao == null) {
                        _dao = _persistenceManager.createDao(Subscription.class);
                }
                return _dao;
        }

        @DatabaseField(columnName = "marketplace")
        protected Marketplace _marketplace = null;
        @DatabaseField(columnName = "productId")
        protected String _productId = null;
        @DatabaseField(columnName = "purchaseToken")
        protected String _purchaseToken = null;
        @DatabaseField(columnName = "startDate")
        protected Date _startDate = null;
        @DatabaseField(columnName = "endDate")
        protected Date _endDate = null;

        Subscription() {
                // ORMLite only
        }

        /**
         * The period fields are copied as given and may be null; a null end date leaves the new
         * subscription active.
         */
        Subscription(Receipt receipt) {
                super(NEW_INSTANCE);
                _marketplace = receipt.marketplace;
                _productId = receipt.productId;
                _purchaseToken = receipt.purchaseToken;
                _startDate = receipt.subscriptionStartDate;
                _endDate = receipt.subscriptionEndDate;
        }

        @Override
        public void postConstruct() {
                // Registers this instance in the cache kept for Subscription, before the base
                // class's own post-construction steps run.
                addToCache(Subscription.class);
                super.postConstruct();
        }

        /**
         * Takes the subscription period of the receipt, which may clear the end date. Returns true
         * if it changed.
         */
        public boolean updateWith(ModificationKey key, Receipt receipt) {
                // The key is checked before the lock is taken, so a wrong key throws without
                // changing a field or sending a signal.
                if (!validateKey(key)) {
                        throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
                }
                // Holds one PropertyChange per field that differs; its emptiness decides the
                // persisted flag, the signal and the return value.
                List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();

                _writeLock.lock();
                try {
                        // Objects.equal counts two nulls as equal. A receipt with no end date on
                        // an already active subscription records nothing, while one that clears an
                        // existing end date records endDate old to null.
                        if (!Objects.equal(_startDate, receipt.subscriptionStartDate)) {
                                changes.add(new PropertyChange<Subscription>(this, "startDate", _startDate, receipt.subscriptionStartDate));
                                _startDate = receipt.subscriptionStartDate;
                        }
                        if (!Objects.equal(_endDate, receipt.subscriptionEndDate)) {
                                changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
                                _endDate = receipt.subscriptionEndDate;
                        }
                        if (!changes.isEmpty()) {
                                // Cleared only on a real change, so an unchanged receipt does not
                                // force a save.
                                _persisted.set(false);
                        }
                } finally {
                        _writeLock.unlock();
                }
                if (!changes.isEmpty()) {
                        // Sent outside the write lock, so listeners run without holding it.
                        _changedSignal.dispatch(changes);
                }
                return !changes.isEmpty();
        }

        public SubscriptionHashKey getHashKey() {
                _readLock.lock();
                try {
                        // A new key on each call, with all three fields read under one read lock.
                        return new SubscriptionHashKey(_marketplace, _productId, _purchaseToken);
                } finally {
                        _readLock.unlock();
                }
        }

        /**
         * Null while the subscription is active.
         */
        public Date getEndDate() {
                _readLock.lock();
                try {
                        return _endDate;
                } finally {
                        _readLock.unlock();
                }
        }

        @Override
        public long getDownloadSize() {
                // A subscription has no content of its own to download.
                return 0;
        }

        /**
         * Accepts the subscription's own key or the LibraryModel's.
         */
        @Override
        public boolean validateKey(ModificationKey key) {
                // The subscription's own key is tried first; the library model is asked only when
                // that fails.
                return super.validateKey(key) || _libraryModel.validateKey(key);
        }

        @Override
        protected Dao<Subscription, String> getInternalDao() throws SQLException {
                // Routes the base class's persistence through the same shared DAO that getDao
                // returns.
                return getDao();
        }

        /**
         * Identifies one purchase: the same store, product and purchase token.
         */
        public static class SubscriptionHashKey {
                /**
                 * Final fields keep the hash steady while the key sits in a map.
                 */
                private final Marketplace _marketplace;
                private final String _productId;
                private final String _purchaseToken;

                SubscriptionHashKey(Marketplace marketplace, String productId, String purchaseToken) {
                        _marketplace = marketplace;
                        _productId = productId;
                        _purchaseToken = purchaseToken;
                }

                @Override
                public boolean equals(Object other) {
                        if (!(other instanceof SubscriptionHashKey)) {
                                return false;
                        }
                        SubscriptionHashKey key = (SubscriptionHashKey) other;
                        // The marketplace is compared by reference and the strings by value, with
                        // null equal to null.
                        return _marketplace == key._marketplace && Objects.equal(_productId, key._productId)
                                        && Objects.equal(_purchaseToken, key._purchaseToken);
                }

                @Override
                public int hashCode() {
                        // Hashes the same three fields that equals compares, so equal keys hash
                        // alike.
                        return Objects.hashCode(_marketplace, _productId, _purchaseToken);
                }
        }
}
