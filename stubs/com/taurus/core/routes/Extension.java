// Stand-in for the platform framework's extension base (com.taurus.core.routes), which no registry serves:
// the host creates the extension, calls configRoute and onStart, and onStop at shutdown.
package com.taurus.core.routes;

public abstract class Extension {
    public abstract void configRoute(Routes me);

    public abstract void onStart();

    public void onStop() {
    }
}
