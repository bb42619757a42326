// Stand-in for the platform framework's keyed value map interface (com.taurus.core.entity), which no registry serves.
package com.taurus.core.entity;

public interface ITObject {
    Integer getInt(String key);

    Long getLong(String key);

    Double getDouble(String key);

    String getString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    TDataWrapper get(String key);

    boolean containsKey(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putTArray(String key, ITArray value);

    void putTObject(String key, ITObject value);

    String toJson();

    byte[] toBinary();
}
