/*
 * File helpers: a hex digest of a file's content and moving files to the trash. trashFiles works
 * through its paths in order and stops at the first failure, so paths before it are already
 * trashed. Where the desktop has no trash action, it writes the file and its .trashinfo record
 * into the freedesktop.org trash layout itself.
 */
package beldavex.rescreen.util;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;

public final class FileUtils {
    private FileUtils() {}

    /** The SHA-1 of the file's bytes, as lower-case hex. */
    public static String calculateSHA1(Path path) throws IOException {
        return digestHex(path, "SHA-1");
    }

    /** The digest of the file's bytes by that algorithm (such as SHA-256), as lower-case hex. */
    public static String digestHex(Path path, String algorithm) throws IOException {
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(path), MessageDigest.getInstance(algorithm))) {
            // Reading to the end through the digest stream feeds every byte into the digest; the
            // data itself is thrown away.
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Moves the files to the trash: the desktop's when there is one, else the freedesktop.org trash
     * folder ($XDG_DATA_HOME/Trash, by default ~/.local/share/Trash).
     */
    public static void trashFiles(Path... paths) {
        for (Path path : paths) {
            try {
                // The desktop trash is used only when the AWT desktop exists and supports this
                // action; otherwise the manual layout below is used.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
                    if (!Desktop.getDesktop().moveToTrash(path.toFile())) throw new IOException("Could not move " + path + " to the trash");
                    continue;
                }
                String dataHome = System.getenv("XDG_DATA_HOME");
                // A set but blank XDG_DATA_HOME is treated as unset.
                Path trash = (dataHome != null && !dataHome.isBlank() ? Path.of(dataHome) : Path.of(System.getProperty("user.home"), ".local", "share")).resolve("Trash");
                Files.createDirectories(trash.resolve("files"));
                Files.createDirectories(trash.resolve("info"));
                String name = path.getFileName().toString();
                // Chooses a name free in both folders: if "a.txt" is taken, it tries "a.txt.2",
                // then "a.txt.3", and so on.
                for (int i = 2; Files.exists(trash.resolve("files").resolve(name)) || Files.exists(trash.resolve("info").resolve(name + ".trashinfo")); i++) {
                    name = path.getFileName() + "." + i;
                }
                // The info record is written before the move, so a trashed file is never left
                // without one.
                Path info = trash.resolve("info").resolve(name + ".trashinfo");
                Files.writeString(info, "[Trash Info]\nPath=" + path.toAbsolutePath()
                        + "\nDeletionDate=" + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "\n");
                try {
                    Files.move(path, trash.resolve("files").resolve(name));
                } catch (IOException e) {
                    // If the move fails, the record is removed so no entry points at a file that
                    // never arrived.
                    Files.deleteIfExists(info);
                    throw e;
                }
            } catch (IOException e) {
                // Rethrown unchecked, which ends the loop for all remaining paths.
                throw new UncheckedIOException(e);
            }
        }
    }
}
