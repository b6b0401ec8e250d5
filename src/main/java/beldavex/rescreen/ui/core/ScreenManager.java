package beldavex.rescreen.ui.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import beldavex.rescreen.util.Notification;

/** The UI thread, and the notifications shown so far. */
public class ScreenManager {
    private static final ScreenManager INSTANCE = new ScreenManager();

    /**
     * One thread runs the tasks one at a time, in the order they were submitted. It is a daemon so
     * it does not keep the JVM alive.
     */
    private final ExecutorService uiThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Rescreen-UI");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Copy-on-write lets renderers iterate while other threads add. getNotifications hands out
     * this live list.
     */
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();

    public static ScreenManager getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the UI thread, after the tasks given before it. */
    public void execute(Runnable task) {
        uiThread.execute(task);
    }

    public void show(Notification notification) {
        notifications.add(notification);
    }

    public List<Notification> getNotifications() {
        return notifications;
    }
}
