// Stand-in for the platform framework's keyed value map (com.taurus.core.entity), which no registry serves.
package com.taurus.core.entity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TObject implements ITObject {
    private final Map<String, TDataWrapper> data = new LinkedHashMap<>();

    public static TObject newInstance() {
        return new TObject();
    }

    public static ITObject newFromJsonData(String json) {
        return (ITObject) TDataCodec.fromJson(TDataCodec.parse(json).getAsJsonObject()).getObject();
    }

    public static ITObject newFromBinaryData(byte[] bytes) throws IOException {
        return (ITObject) TDataCodec.fromBinary(bytes).getObject();
    }

    void put(String key, TDataWrapper value) {
        data.put(key, value);
    }

    Set<Map.Entry<String, TDataWrapper>> entries() {
        return data.entrySet();
    }

    public int size() {
        return data.size();
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    @Override
    public Integer getInt(String key) {
        Number n = TDataCodec.number(data.get(key));
        return n == null ? null : n.intValue();
    }

    @Override
    public Long getLong(String key) {
        Number n = TDataCodec.number(data.get(key));
        return n == null ? null : n.longValue();
    }

    @Override
    public Double getDouble(String key) {
        Number n = TDataCodec.number(data.get(key));
        return n == null ? null : n.doubleValue();
    }

    @Override
    public String getString(String key) {
        TDataWrapper w = data.get(key);
        return w == null || w.getObject() == null ? null : w.toString();
    }

    @Override
    public ITObject getTObject(String key) {
        TDataWrapper w = data.get(key);
        return w != null && w.getObject() instanceof ITObject ? (ITObject) w.getObject() : null;
    }

    @Override
    public ITArray getTArray(String key) {
        TDataWrapper w = data.get(key);
        return w != null && w.getObject() instanceof ITArray ? (ITArray) w.getObject() : null;
    }

    @Override
    public TDataWrapper get(String key) {
        return data.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, new TDataWrapper(TDataType.INT, value));
    }

    @Override
    public void putLong(String key, long value) {
        put(key, new TDataWrapper(TDataType.LONG, value));
    }

    public void putDouble(String key, double value) {
        put(key, new TDataWrapper(TDataType.DOUBLE, value));
    }

    @Override
    public void putString(String key, String value) {
        put(key, new TDataWrapper(TDataType.STRING, value));
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, new TDataWrapper(TDataType.BOOL, value));
    }

    @Override
    public void putTArray(String key, ITArray value) {
        put(key, new TDataWrapper(TDataType.TARRAY, value));
    }

    @Override
    public void putTObject(String key, ITObject value) {
        put(key, new TDataWrapper(TDataType.TOBJECT, value));
    }

    @Override
    public String toJson() {
        return TDataCodec.toJson(new TDataWrapper(TDataType.TOBJECT, this)).toString();
    }

    @Override
    public byte[] toBinary() {
        return TDataCodec.toBinary(new TDataWrapper(TDataType.TOBJECT, this));
    }

    @Override
    public String toString() {
        return toJson();
    }
}
