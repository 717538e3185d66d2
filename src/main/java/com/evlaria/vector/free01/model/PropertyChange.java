/*
 * Immutable record of one property edit: the changed object, the property name, and the old and
 * new values. The model's updateWith methods build these and dispatch them to change listeners as
 * a list.
 */
package com.evlaria.vector.free01.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a change to one property of a persisted model object.
 */
public class PropertyChange<T> {
        private T _changedObject;
        private String _propertyName;
        private Object _oldValue;
        private Object _newValue;

        /**
         * Wraps a single change in a new ArrayList, for callers that dispatch a list but have only
         * one edit; the list can be added to afterwards.
         */
        public static <S> List<PropertyChange<S>> createList(S changedObject, String propertyName, Object oldValue,
                        Object newValue) {
                List<PropertyChange<S>> list = new ArrayList<PropertyChange<S>>();
                list.add(new PropertyChange<S>(changedObject, propertyName, oldValue, newValue));
                return list;
        }

        public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
                _changedObject = changedObject;
                _propertyName = propertyName;
                _oldValue = oldValue;
                _newValue = newValue;
        }

        public T getChangedObject() {
                return _changedObject;
        }

        public String getPropertyName() {
                return _propertyName;
        }

        public Object getOldValue() {
                return _oldValue;
        }

        public Object getNewValue() {
                return _newValue;
        }
}
