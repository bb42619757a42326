// Stand-in for the platform framework's callback interface (com.taurus.core.util), which no registry serves.
package com.taurus.core.util;

@FunctionalInterface
public interface ICallback<T> {
    void action(T t);
}
