/*
 * Holds a toast's text, type, click action and display flags, and pushes each state to the screen
 * and the console. The constructor registers the notification with ScreenManager and logs it, so
 * it is on screen from the moment it exists. Later changes go through an Updater from update(),
 * whose setters write the shared fields and log at once. Builder instead collects values and
 * creates the notification only in build().
 */
package beldavex.rescreen.util;

import beldavex.rescreen.ui.core.ScreenManager;

/** A toast: shown as soon as it is made; every change is shown and logged at once. */
public class Notification {
    public enum Type { INFO, SUCCESS, ERROR }

    /**
     * Volatile, so a write from one thread is seen by the next read on another; a change spanning
     * several fields is not applied as one step.
     */
    private volatile String message;
    private volatile String description;
    private volatile Type type;
    private volatile Runnable action;
    private volatile boolean autoSlideOut = true;
    private volatile boolean loading;

    public Notification(String message, String description, Type type) {
        this(message, description, type, null);
    }

    public Notification(String message, String description, Type type, Runnable action) {
        this.message = message;
        this.description = description;
        this.type = type;
        this.action = action;
        ScreenManager.getInstance().show(this);
        changed();
    }

    public Updater update() {
        return new Updater();
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }

    /** What a click on the notification runs, or null. */
    public Runnable getAction() {
        return action;
    }

    /**
     * Logs one line per change; e.g. an INFO toast "Repair" with an empty description and no
     * action prints "[Notification] INFO Repair: ", and loading, a false autoSlideOut or a set
     * action each add a suffix.
     */
    private void changed() {
        System.out.println("[Notification] " + type + " " + message + ": " + description
                + (loading ? " (loading)" : "") + (autoSlideOut ? "" : " (stays)") + (action != null ? " (clickable)" : ""));
    }

    /** Changes the notification; each call applies and shows at once. */
    public class Updater {
        /**
         * Updater is an inner class, so every setter writes the enclosing notification; a chain of
         * three setters logs three lines, and commit() only hands back that same notification.
         */
        public Updater message(String value) {
            message = value;
            changed();
            return this;
        }

        public Updater description(String value) {
            description = value;
            changed();
            return this;
        }

        public Updater type(Type value) {
            type = value;
            changed();
            return this;
        }

        public Updater autoSlideOut(boolean value) {
            autoSlideOut = value;
            changed();
            return this;
        }

        public Updater loading(boolean value) {
            loading = value;
            changed();
            return this;
        }

        public Updater action(Runnable value) {
            action = value;
            changed();
            return this;
        }

        /** Ends the chain. */
        public Notification commit() {
            return Notification.this;
        }
    }

    public static class Builder {
        private String message;
        private String description;
        private Type type = Type.INFO;
        private boolean autoSlideOut = true;

        public Builder message(String value) {
            message = value;
            return this;
        }

        public Builder description(String value) {
            description = value;
            return this;
        }

        public Builder type(Type value) {
            type = value;
            return this;
        }

        public Builder autoSlideOut(boolean value) {
            autoSlideOut = value;
            return this;
        }

        public Notification build() {
            Notification notification = new Notification(message, description, type);
            // Assigned after the constructor has already shown and logged the notification, with
            // no further changed() call, so that first log line still shows the default.
            notification.autoSlideOut = autoSlideOut;
            return notification;
        }
    }
}
