// Plain stand-in for the platform's server host (com.taurus.permanent), which no registry serves. main does
// the host's part and no more: creates the extension class named by its argument, calls configRoute and
// onStart, and onStop at shutdown; getTimerPool() runs the extension's timed tasks.
package com.taurus.permanent;

import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TPServer {
    private static final TPServer INSTANCE = new TPServer();
    private final ScheduledExecutorService timerPool = Executors.newScheduledThreadPool(2);

    public static TPServer me() {
        return INSTANCE;
    }

    public ScheduledExecutorService getTimerPool() {
        return timerPool;
    }

    public static void main(String[] args) throws Exception {
        Extension extension = (Extension) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        extension.configRoute(new Routes());
        extension.onStart();
        Runtime.getRuntime().addShutdownHook(new Thread(extension::onStop));
    }
}
