/*
 * Loads images from the classpath by Identifier and caches each result, whether the loaded image
 * or a placeholder. A single eagerly created instance first draws a checkerboard, then tries the
 * bundled missing icon with that checkerboard as its fallback, so a placeholder exists before any
 * lookup. Icon-type images are redrawn at 40x40, while others come back as decoded.
 */
package beldavex.rescreen.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ResourceManager {
    private static final ResourceManager INSTANCE = new ResourceManager();
    
    /**
     * Failed loads are stored here too, so a broken identifier is not read again.
     */
    private final Map<Identifier, BufferedImage> imageCache = new ConcurrentHashMap<>();
    
    private final BufferedImage missingTexture;

    private ResourceManager() {
        BufferedImage fallback = generateMissingTexture();
        BufferedImage loaded = null;
        
        try {
            // The missing icon is of icon type, so it is scaled to 40x40, matching the generated
            // texture.
            loaded = loadImageInternal(new Identifier("beldavex", "textures/icons/missing.png", Identifier.Type.ICON), fallback);
        } catch (Exception e) {
            // the generated texture is used instead
        }
        
        this.missingTexture = (loaded != null) ? loaded : fallback;
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public BufferedImage getImage(Identifier id) {
        if (id == null) return missingTexture;
        
        // computeIfAbsent keeps whatever the loader returns, including missingTexture after a
        // failure.
        return imageCache.computeIfAbsent(id, this::loadImageInternalSafe);
    }

    private BufferedImage loadImageInternalSafe(Identifier id) {
        try {
            return loadImageInternal(id, missingTexture);
        } catch (Exception e) {
            System.err.println("Error reading image resource: " + id.toResourcePath());
            e.printStackTrace();
            return missingTexture;
        }
    }

    private BufferedImage loadImageInternal(Identifier id, BufferedImage fallback) {
        String resourcePath = id.toResourcePath();
        
        try (InputStream stream = ResourceManager.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                System.err.println("Failed to load resource: " + resourcePath);
                return fallback;
            }
            
            BufferedImage original = ImageIO.read(stream);
            // ImageIO.read returns null when no reader fits; the resource then gets the fallback.
            if (original == null) return fallback;

            if (id.type() == Identifier.Type.ICON) {
                BufferedImage scaled = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaled.createGraphics();
                // The image is stretched to fill 40x40, so its aspect ratio is not kept.
                g2d.drawImage(original, 0, 0, 40, 40, null);
                g2d.dispose();
                return scaled;
            }
            
            return original;
        } catch (Exception e) {
            System.err.println("Error reading image resource: " + resourcePath);
            e.printStackTrace();
            return fallback;
        }
    }

    public BufferedImage getMissingTexture() {
        return missingTexture;
    }

    private BufferedImage generateMissingTexture() {
        int size = 40;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With size 40, d is 8, giving a 5x5 grid of 8-pixel cells.
        int d = size / 5;
        Color magenta = new Color(255, 0, 255, 255);
        Color black = new Color(0, 0, 0, 255);

        for (int y = 0; y < size; y += d) {
            for (int x = 0; x < size; x += d) {
                // Even cell-index sums are magenta: cell (0,0) is magenta, (1,0) is black, and
                // corner (4,4), whose sum is 8, is magenta.
                boolean m = (x / d + y / d) % 2 == 0;
                g.setColor(m ? magenta : black);
                g.fillRect(x, y, d, d);
            }
        }
        g.dispose();
        return img;
    }
}
