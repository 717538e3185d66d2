/*
 * Value object for one entitlement parsed from the server's entitlements XML. Equality, hashing
 * and the text form are all built from the same four nullable fields, so equal objects hash alike.
 */
package com.evlaria.vector.free01.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement {
    
    public String productId = null;
    /**
     * Filled from the entitlement's source element.
     */
    public String type = null;
    /**
     * This field and subscriberType come from the id and type children of the nested
     * subscriberInfo element.
     */
    public String subscriberId = null;
    public String subscriberType = null;

    public Entitlement() {        
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(productId, type, subscriberId,
                subscriberType);
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        
        // null or any non-Entitlement gives false. Fields are compared null-safely, so two
        // entitlements with every field null are equal.
        if (obj instanceof Entitlement) {
            Entitlement e = (Entitlement)obj;
            
            isEqual = Objects.equal(this.productId, e.productId) &&
                      Objects.equal(this.type, e.type) &&
                      Objects.equal(this.subscriberId, e.subscriberId) &&
                      Objects.equal(this.subscriberType, e.subscriberType);
        }
        
        return isEqual;
    }
}
