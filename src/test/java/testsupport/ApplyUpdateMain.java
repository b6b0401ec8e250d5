package testsupport;

import java.nio.file.Path;

import beldavex.rebase.Rebase;
import beldavex.rebase.update.ApplicationUpdateManager;
import beldavex.rebase.update.ReleaseInfo;
import beldavex.rescreen.util.Notification;

/** Run in a child JVM: finds, downloads and applies the update of a jar-launched program; exits 3 if applying returns. */
public final class ApplyUpdateMain {
    private ApplyUpdateMain() {}

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]);
        Rebase.init(root);
        ApplicationUpdateManager updates = new ApplicationUpdateManager(root, new JarManager(Path.of(args[1])));
        // orElseThrow ends the child JVM with an exception when no release is found.
        ReleaseInfo release = updates.checkForUpdates().join().orElseThrow();
        updates.downloadUpdate(release);
        // Exit code 2 marks a failed download, which keeps it apart from exit code 3 when applying
        // returns.
        if (JarManager.awaitUpdateOutcome(0).getType() != Notification.Type.SUCCESS) System.exit(2);
        updates.applyUpdate();
        System.exit(3);
    }
}
