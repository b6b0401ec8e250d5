/*
 * Takes and restores backups of an instance folder, choosing by the instance's backend: SSH
 * instances are archived and restored with remote shell commands, all others with java.util.zip on
 * local paths. createBackup writes the archive first, then rewrites the local index, so an
 * archiving failure leaves the index unchanged. restoreBackup reads the instance from the
 * BackupInfo, a transient field that createBackup fills and Gson does not, so it takes the objects
 * createBackup returned.
 */
package beldavex.rebase.backup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.util.ssh.SSHManager;

/**
 * Backups of instance folders. Local instances are zipped into backupsDir/instanceId; SSH
 * instances are archived with tar on their host, under ~/.remotely/backups/instanceId. Each
 * folder's backups.json lists them; expired ones are removed when the next one is taken.
 */
public class BackupManager {
    private static final String INDEX_FILE = "backups.json";

    /**
     * The local root; an instance's index lives in its subfolder here even when its archives live
     * on the SSH host.
     */
    private final Path backupsDir;
    private final Gson gson = new Gson();

    public BackupManager(Path backupsDir) {
        this.backupsDir = backupsDir;
    }

    public CompletableFuture<BackupInfo> createBackup(Instance instance, String description, List<String> excludedPaths, Duration retention) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                long now = System.currentTimeMillis();
                String id = UUID.randomUUID().toString();
                Path dir = backupsDir.resolve(instance.getInstanceId());
                Files.createDirectories(dir);
                String file;
                SSHManager ssh = sshOf(instance);
                if (ssh != null) {
                    // The remote archive keeps the same instanceId/id layout as the local folder,
                    // under the host's home folder.
                    file = ssh.getRemoteHost().getHomeDirectory() + "/.remotely/backups/" + instance.getInstanceId() + "/" + id + ".tar.gz";
                    // Each excluded path becomes a quoted --exclude=./path, matching the
                    // ./-prefixed member names tar gives when archiving '.' after -C.
                    String excludes = excludedPaths.stream().map(path -> " --exclude=" + ssh.shQuote("./" + path)).collect(Collectors.joining());
                    ssh.runRemoteCommandWithOutput("mkdir -p \"$(dirname " + ssh.shQuote(file) + ")\" && tar -czf " + ssh.shQuote(file)
                            + excludes + " -C " + ssh.shQuote(instance.getPath()) + " .");
                } else {
                    file = dir.resolve(id + ".zip").toString();
                    zip(Path.of(instance.getPath()), Path.of(file), excludedPaths);
                }
                // retention sets the expiry, for example 7 days gives now + 604800000 ms; a
                // duration too large for milliseconds throws ArithmeticException and fails the
                // future.
                BackupInfo backup = new BackupInfo(id, instance, file, description, now, now + retention.toMillis(), List.copyOf(excludedPaths));

                List<BackupInfo> kept = new ArrayList<>();
                // Entries expiring at or before now are removed with their archives; the new
                // backup is added after the loop, so even a zero retention keeps it until the next
                // call.
                for (BackupInfo old : readIndex(dir)) {
                    if (old.expires > now) {
                        kept.add(old);
                    } else if (ssh != null) {
                        ssh.runRemoteCommandWithOutput("rm -f " + ssh.shQuote(old.file));
                    } else {
                        Files.deleteIfExists(Path.of(old.file));
                    }
                }
                kept.add(backup);
                // The index is replaced whole with the kept entries plus the new one.
                Files.writeString(dir.resolve(INDEX_FILE), gson.toJson(kept));
                RebaseLogger.log("Backup " + id + " of " + instance.getName() + " taken: " + description);
                return backup;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /** Puts the folder back as it was when the backup was taken; files added since are removed. */
    public CompletableFuture<Void> restoreBackup(BackupInfo backup) {
        return CompletableFuture.runAsync(() -> {
            Instance instance = backup.instance;
            try {
                SSHManager ssh = sshOf(instance);
                if (ssh != null) {
                    String keep = backup.excludedPaths.stream().map(path -> " ! -path " + ssh.shQuote("./" + path) + " ! -path " + ssh.shQuote("./" + path + "/*"))
                            .collect(Collectors.joining());
                    // -mindepth 1 spares the instance folder and -depth deletes contents before
                    // their folders; tar runs only if find succeeds, and the excluded paths,
                    // absent from the archive, stay as they were.
                    ssh.runRemoteCommandWithOutput("cd " + ssh.shQuote(instance.getPath()) + " && find . -mindepth 1 -depth" + keep
                            + " -delete && tar -xzf " + ssh.shQuote(backup.file));
                } else {
                    unzip(Path.of(backup.file), Path.of(instance.getPath()), backup.excludedPaths);
                }
                RebaseLogger.log("Backup " + backup.id + " of " + instance.getName() + " restored");
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Null for any backend other than SshBackend, including a null one; otherwise it connects
     * before returning the manager.
     */
    private static SSHManager sshOf(Instance instance) throws Exception {
        if (!(instance.getBackend() instanceof SshBackend backend)) return null;
        backend.connect();
        return backend.getSshManager();
    }

    private List<BackupInfo> readIndex(Path dir) throws IOException {
        Path index = dir.resolve(INDEX_FILE);
        // No index yet means no backups; Gson returns null for empty content, which also becomes
        // an empty list.
        if (!Files.exists(index)) return List.of();
        List<BackupInfo> backups = gson.fromJson(Files.readString(index), new TypeToken<List<BackupInfo>>() {}.getType());
        return backups != null ? backups : List.of();
    }

    private static boolean isExcluded(String relativePath, List<String> excludedPaths) {
        // 'mods' excludes 'mods' and 'mods/a.jar' but not 'mods2'.
        return excludedPaths.stream().anyMatch(excluded -> relativePath.equals(excluded) || relativePath.startsWith(excluded + "/"));
    }

    private static String relative(Path root, Path path) {
        // Slashes replace backslashes so Windows paths compare with excluded paths and zip names
        // written with '/'.
        return root.relativize(path).toString().replace('\\', '/');
    }

    /** Zips the folder's content; executable files are marked with the entry comment "x". */
    private static void zip(Path root, Path zipFile, List<String> excludedPaths) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> paths = Files.walk(root)) {
            // Sorting puts each folder before its contents, since a parent path compares lower
            // than its children.
            for (Path path : (Iterable<Path>) paths.filter(p -> !p.equals(root)).sorted()::iterator) {
                String name = relative(root, path);
                if (isExcluded(name, excludedPaths)) continue;
                boolean directory = Files.isDirectory(path);
                ZipEntry entry = new ZipEntry(directory ? name + "/" : name);
                entry.setLastModifiedTime(Files.getLastModifiedTime(path));
                // java.util.zip entries carry no permission bits, so the executable flag rides in
                // the entry comment that unzip checks.
                if (!directory && Files.isExecutable(path)) entry.setComment("x");
                out.putNextEntry(entry);
                if (!directory) Files.copy(path, out);
                out.closeEntry();
            }
        }
    }

    private static void unzip(Path zipFile, Path root, List<String> excludedPaths) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order deletes files before the folders holding them; the root and excluded
            // paths stay.
            for (Path path : paths.filter(p -> !p.equals(root)).sorted(Comparator.reverseOrder()).toList()) {
                if (!isExcluded(relative(root, path), excludedPaths)) Files.delete(path);
            }
        }
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                Path target = root.resolve(entry.getName()).normalize();
                // Entries that resolve outside the folder, such as '../x', stop the restore with
                // an IOException.
                if (!target.startsWith(root)) throw new IOException("Bad zip entry: " + entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if ("x".equals(entry.getComment()) && !target.toFile().setExecutable(true)) throw new IOException("Could not make " + target + " executable");
                }
                // Set after writing, since copying the content sets the time to now.
                Files.setLastModifiedTime(target, entry.getLastModifiedTime());
            }
        }
    }
}
