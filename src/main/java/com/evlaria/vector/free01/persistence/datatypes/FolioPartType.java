/*
 * Lets ORMLite store a FolioPart field as a string column holding the part's localStorageId. When
 * reading, it turns that id back into an object by querying Article's DAO and then
 * OtherFolioPart's. A single shared instance is exposed through the static getSingleton, which
 * ORMLite looks up when a field names this class as its persister.
 */
package com.evlaria.vector.free01.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.evlaria.vector.free01.model.Article;
import com.evlaria.vector.free01.model.FolioPart;
import com.evlaria.vector.free01.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * Supports persistence of FolioParts in the ORMLite framework
 */
@SuppressWarnings("unused")
public class FolioPartType extends BaseDataType {

    private static final String[] _associatedClassNames = new String[]{
            FolioPart.class.getName()
    };
    private static final FolioPartType _singleton = new FolioPartType();

    private FolioPartType() {
        // Values are stored as SqlType.STRING.
        super(SqlType.STRING, new Class[0]);
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton() {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public boolean isValidForField(Field field) {
        // Subtypes such as Article and OtherFolioPart are accepted, because the check uses
        // isAssignableFrom.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public Class<?> getPrimaryClass() {
        return FolioPart.class;
    }

    @Override
    public boolean isAppropriateId() {
        // A FolioPart field cannot serve as a table's id column.
        return false;
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    // Looks the id up as an Article first, then as an OtherFolioPart.
    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        String value = (String) sqlArg;
        FolioPart part = Article.getDao().queryForId(value);
        if (part == null) {
            part = OtherFolioPart.getDao().queryForId(value);
            if (part == null) {
                // An id found in neither table throws instead of returning null, so a dangling
                // reference stops the whole row from loading.
                throw new SQLException("Could not find FolioPart for id: " + value);
            }
        }
        return part;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try {
            FolioPart part = (FolioPart) javaObject;
            // A null part is stored as SQL NULL. A non-FolioPart object fails the cast, and the
            // ClassCastException is wrapped in an SQLException.
            return (part == null) ? null : part.getLocalStorageId();
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
        }
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // The raw string id is passed on unchanged to sqlArgToJava.
        return results.getString(columnPos);
    }
}
