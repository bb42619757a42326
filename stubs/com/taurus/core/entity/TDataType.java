// Stand-in for the platform framework's value type codes (com.taurus.core.entity), which no registry serves.
package com.taurus.core.entity;

public enum TDataType {
    NULL, BOOL, INT, LONG, DOUBLE, STRING, TOBJECT, TARRAY
}
