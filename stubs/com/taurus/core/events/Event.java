// Stand-in for the platform framework's event (com.taurus.core.events), which no registry serves.
package com.taurus.core.events;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final String type;
    private final Map<String, Object> params = new HashMap<>();

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setParameter(String key, Object value) {
        params.put(key, value);
    }

    public Object getParameter(String key) {
        return params.get(key);
    }
}
