// Plain stand-in for the platform's server host (com.taurus.permanent), which no registry serves. main does
// the host's part and no more: creates the extension class named by its argument, calls configRoute and
// onStart, and onStop at shutdown; getTimerPool() runs the extension's timed tasks.
package com.taurus.permanent;

import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TPServer {
    private static final TPServer INSTANCE = new TPServer();
    private final ScheduledExecutorService timerPool = new ScheduledThreadPoolExecutor(2) {
        /** A task that throws is printed and runs again at its next period. */
        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
            return super.scheduleAtFixedRate(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, delay, period, unit);
        }
    };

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
