/*
 * ORMLite cache of weakly referenced objects that injects and post-constructs PostConstruct values
 * as they enter the cache.
 */
package com.evlaria.vector.free01.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
    
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T value) {
        // Identity check: putting the instance already cached for that id does nothing, so the
        // hook runs once per instance.
        if (get(clazz, id) != value) {
            super.put(clazz, id, value);
            if (value instanceof PostConstruct) {
                if ( ((PostConstruct) value).shouldPostConstruct()){
                    applicationGraph.inject(value);
                    ((PostConstruct) value).postConstruct();
                }
            }
        }
    }

    /**
     * Caches without injection or the hook.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T value) {
        super.put(clazz, id, value);
    }
}
