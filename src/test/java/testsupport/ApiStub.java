package testsupport;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import beldavex.rebase.Rebase;
import stubs.ApiStubServer;

/** Starts the web API stand-in in the test JVM, and helps tests wait for background work. */
public class ApiStub implements BeforeAllCallback {
    /**
     * This runs before each test class. start() builds the server only when none is running, so
     * all classes share one.
     */
    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        ApiStubServer.start();
    }

    /** A fresh root folder with the managers built, once the version list has loaded. */
    public static Rebase freshRebase() throws Exception {
        Rebase rebase = Rebase.init(Files.createTempDirectory("rebase"));
        waitFor(() -> !rebase.getLocalBaseVersions().isEmpty());
        return rebase;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s. A condition that is already true returns at once.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
