package com.evlaria.vector.free01.library.operation;

import java.sql.SQLException;

/**
 * Finds a stored item by ID; PersistenceUtils treats a null result as missing.
 */
public interface Queryable<T> {
	public T queryForId(String id) throws SQLException;
}
