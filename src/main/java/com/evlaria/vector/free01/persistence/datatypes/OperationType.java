/*
 * Lets ORMLite store an Operation field as a string column holding the operation's id. Reading
 * looks the id up in four DAOs in a fixed order: SectionDownload, SectionUpdate, FolioDownload and
 * FolioUpdate. The first match is returned. Writing stores an id only for operations that
 * implement Persistable; all others become NULL. A single shared instance is exposed through the
 * static getSingleton for ORMLite to use.
 */
package com.evlaria.vector.free01.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.evlaria.vector.free01.library.operation.FolioDownload;
import com.evlaria.vector.free01.library.operation.FolioUpdate;
import com.evlaria.vector.free01.library.operation.Operation;
import com.evlaria.vector.free01.library.operation.SectionDownload;
import com.evlaria.vector.free01.library.operation.SectionUpdate;
import com.evlaria.vector.free01.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Supports persistence of Operations in the ORMLite framework
 */
@SuppressWarnings("unused")
public class OperationType extends BaseDataType {

    private static final String[] _associatedClassNames = new String[]{
            Operation.class.getName()
    };
    private static final OperationType _singleton = new OperationType();

    private OperationType() {
        super(SqlType.STRING, new Class[0]);
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static OperationType getSingleton() {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    /**
     * If the same id exists in more than one table, the earlier DAO in this order wins. An id
     * found nowhere returns null rather than throwing, so the field simply loads as null.
     */
    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        Operation operation = null;
        String id = (String)sqlArg;

        operation = SectionDownload.getDao().queryForId(id);

        if (operation == null) {
            operation = SectionUpdate.getDao().queryForId(id);

            if (operation == null) {
                operation = FolioDownload.getDao().queryForId(id);

                if (operation == null) {
                    operation = FolioUpdate.getDao().queryForId(id);
                }
            }
        }

        return operation;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try {
            Operation operation = (Operation)javaObject;
            String key = null;
            // A null reference fails instanceof, so both null and non-Persistable operations are
            // written as NULL and getId is never called on them.
            if (operation instanceof Persistable)
                key = operation.getId();
            return key;
        } catch (Exception e) {
            // A non-Operation value fails the cast, and the ClassCastException is wrapped here.
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field) {
        // Any Operation subtype is accepted, because the check uses isAssignableFrom.
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public Class<?> getPrimaryClass() {
        return Operation.class;
    }

    @Override
    public boolean isAppropriateId() {
        // An Operation field cannot serve as a table's id column.
        return false;
    }

    @Override
    public boolean isComparable() {
        return false;
    }
}
