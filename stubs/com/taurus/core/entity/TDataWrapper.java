// Stand-in for the platform framework's typed value holder (com.taurus.core.entity), which no registry serves.
package com.taurus.core.entity;

public class TDataWrapper {
    private final TDataType typeId;
    private final Object object;

    public TDataWrapper(TDataType typeId, Object object) {
        this.typeId = object == null ? TDataType.NULL : typeId;
        this.object = object;
    }

    public TDataType getTypeId() {
        return typeId;
    }

    public Object getObject() {
        return object;
    }

    /** The bare value, so a wrapped 5 prints as 5. */
    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
