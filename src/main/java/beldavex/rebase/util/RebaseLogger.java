/*
 * Prints each message to standard output with the local time to the millisecond and a Rebase tag.
 */
package beldavex.rebase.util;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public final class RebaseLogger {
    private RebaseLogger() {}

    public static void log(String message) {
        System.out.println("[" + LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + "] [Rebase] " + message);
    }
}
