/*
 * Writes a start script for a server folder on a background thread; any failure shows up as an
 * exceptionally completed future.
 */
package beldavex.rebase.instance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class InstanceRepairer {
    private InstanceRepairer() {}

    /** Writes an executable start.sh that runs the server jar from the server's folder. */
    public static CompletableFuture<Void> createStartScript(Instance instance) {
        return CompletableFuture.runAsync(() -> {
            Path script = Path.of(instance.getPath(), "start.sh");
            try {
                // The jar path is single-quoted with each ' written as '\'' so it stays one word,
                // e.g. a'b.jar becomes 'a'\''b.jar'; proxies get no nogui argument.
                Files.writeString(script, "#!/bin/sh\ncd \"$(dirname \"$0\")\"\nexec java -Xms1G -Xmx2G -jar '"
                        + instance.getServerJarPath().replace("'", "'\\''") + "'" + (instance.isProxyServer() ? "" : " nogui") + "\n");
                if (!script.toFile().setExecutable(true)) throw new IOException("Could not make " + script + " executable");
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
