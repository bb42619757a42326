// Stand-in for the platform framework's typed value list interface (com.taurus.core.entity), which no registry serves.
package com.taurus.core.entity;

public interface ITArray {
    int size();

    Integer getInt(int index);

    ITObject getTObject(int index);

    TDataWrapper get(int index);

    void addInt(int value);

    void addTObject(ITObject value);

    void clear();

    String toJson();
}
