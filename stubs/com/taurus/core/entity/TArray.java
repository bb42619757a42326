// Stand-in for the platform framework's typed value list (com.taurus.core.entity), which no registry serves.
package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

public class TArray implements ITArray {
    private final List<TDataWrapper> data = new ArrayList<>();

    public static ITArray newInstance() {
        return new TArray();
    }

    public static ITArray newFromJsonData(String json) {
        return (ITArray) TDataCodec.fromJson(TDataCodec.parse(json).getAsJsonArray()).getObject();
    }

    void add(TDataWrapper value) {
        data.add(value);
    }

    List<TDataWrapper> items() {
        return data;
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public Integer getInt(int index) {
        Number n = TDataCodec.number(data.get(index));
        return n == null ? null : n.intValue();
    }

    @Override
    public ITObject getTObject(int index) {
        Object o = data.get(index).getObject();
        return o instanceof ITObject ? (ITObject) o : null;
    }

    @Override
    public TDataWrapper get(int index) {
        return data.get(index);
    }

    @Override
    public void addInt(int value) {
        add(new TDataWrapper(TDataType.INT, value));
    }

    @Override
    public void addTObject(ITObject value) {
        add(new TDataWrapper(TDataType.TOBJECT, value));
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public String toJson() {
        return TDataCodec.toJson(new TDataWrapper(TDataType.TARRAY, this)).toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
