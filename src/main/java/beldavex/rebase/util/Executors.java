package beldavex.rebase.util;

import java.util.concurrent.Executor;

public final class Executors {
    /** Daemon threads for blocking I/O such as processes and remote commands. */
    public static final Executor IO = java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
        // Every thread gets the same name.
        Thread thread = new Thread(runnable, "Rebase-IO");
        // Daemon threads, so pending I/O never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private Executors() {}
}
