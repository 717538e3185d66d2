/*
 * Contract for persistable, operation-owning content that reports its download size and local
 * storage identifier.
 */
package com.evlaria.vector.free01.model;

import com.evlaria.vector.free01.library.operation.OperationOwner;
import com.evlaria.vector.free01.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {

    long getDownloadSize();

    String getLocalStorageId();
}
