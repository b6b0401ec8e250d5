/*
 * Builds zip archives and small single-color PNG images as test inputs.
 */
package testsupport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes test archives. */
public final class Jars {
    private Jars() {}

    /** Writes a zip of the entries (String or byte[] contents) at path, making its folders. */
    public static Path write(Path path, Map<String, ?> entries) throws IOException {
        // The path must have a parent folder, since getParent() is used directly.
        Files.createDirectories(path.getParent());
        try (OutputStream file = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // A byte[] value is stored unchanged, and any other value as the UTF-8 bytes of
                // its toString(). Entries follow the map's iteration order.
                zip.write(entry.getValue() instanceof byte[] bytes ? bytes : entry.getValue().toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return path;
    }

    /** A 4x4 PNG of one color. */
    public static byte[] png(int argb) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // All 16 pixels get the same ARGB value; TYPE_INT_ARGB keeps its alpha, and the PNG writer
        // keeps it as well.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, argb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
