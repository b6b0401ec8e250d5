package beldavex.rebase.instance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import beldavex.rebase.util.RebaseLogger;

/** The log lines of one instance, such as its "[Progress:N] ..." lines while it is created. */
public class InstanceLogger {
    private final String name;
    /**
     * Copy-on-write, so the live list from getLines can be iterated while other threads add lines.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    InstanceLogger(String name) {
        this.name = name;
    }

    public void addLog(String line) {
        lines.add(line);
        RebaseLogger.log("[" + name + "] " + line);
    }

    public List<String> getLines() {
        return lines;
    }
}
