package beldavex.rescreen.util;

import java.awt.image.BufferedImage;

public final class ImageUtils {
    private ImageUtils() {}

    /** A 40x40 icon from /assets/beldavex/textures/icons, or the missing texture. */
    public static BufferedImage loadIcon(String fileName) {
        // Example: "x.png" is looked up as /assets/beldavex/textures/icons/x.png.
        return ResourceManager.getInstance().getImage(new Identifier("beldavex", "textures/icons/" + fileName, Identifier.Type.ICON));
    }
}
