// Stand-in for the platform framework's event listener (com.taurus.core.events), which no registry serves.
package com.taurus.core.events;

public interface IEventListener {
    void handleEvent(Event event);
}
