/*
 * A card widget for one online resource that draws its icon, title, authors and up to two wrapped
 * description lines, and on hover reveals a banner image, download and follower counts and an
 * action hint. The icon is fetched on the first draw and the banner only once the card is hovered.
 * Both are downloaded through HttpUtils, decoded and shrunk on a shared two-thread pool, then
 * handed back through volatile fields that each frame reads. A plain click passes the resource to
 * the onClick consumer. A shift-click, when both instance and provider are set, runs the quick
 * download or update callback, and installedResource, replaceable through setInstalledResource,
 * picks the accent colour and the status badge.
 */
package beldavex.rebase.ui.widgets.resources;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;

public class OnlineResourceWidget extends AnimatedWidget {
    private final OnlineResource resource;
    private final Instance instance;
    private final IResourceProvider provider;

    /**
     * Written from whatever thread completes the load future, which may be a decode pool thread,
     * and read by drawContent, hence volatile; null until a load succeeds.
     */
    private volatile BufferedImage icon;
    private volatile BufferedImage banner;
    private final BufferedImage downloadIcon = ImageUtils.loadIcon("download.png");
    private final BufferedImage favoriteIcon = ImageUtils.loadIcon("heart.png");
    private final BufferedImage installedIcon = ImageUtils.loadIcon("checkmark.png");
    private final BufferedImage updateIcon = ImageUtils.loadIcon("update.png"); 

    private final Consumer<OnlineResource> onClick;
    private final Runnable onQuickDownload;
    private final Runnable onQuickUpdate; 

    private InstanceResource installedResource;
    private final Runnable refreshCallback;

    /**
     * Set after a quick download so the checkmark and "Installed" show before the caller supplies
     * installedResource; setInstalledResource clears it once a non-null value arrives.
     */
    private boolean justInstalled = false;
    /**
     * Once true, images still in flight are dropped by the ensure callbacks instead of being
     * stored.
     */
    private volatile boolean disposed;
    /**
     * Each request flag stays true after a failed load, so a bad URL is requested once and never
     * retried while the flag holds.
     */
    private volatile boolean iconLoadRequested;
    private volatile boolean bannerLoadRequested;

    /**
     * The icon is decoded to fit 64x64 although it is drawn at 48x48; the banner is decoded to fit
     * 640x200.
     */
    private static final int ICON_TARGET_SIZE = 64;
    private static final int BANNER_TARGET_WIDTH = 640;
    private static final int BANNER_TARGET_HEIGHT = 200;
    /**
     * Static and shared by every widget, so at most two decodes run at once; daemon threads do not
     * keep the JVM alive on exit.
     */
    private static final ExecutorService IMAGE_DECODE_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread t = new Thread(runnable);
        t.setName("OnlineResourceWidget-ImageDecode");
        t.setDaemon(true);
        return t;
    });

    /**
     * Assigned to the inherited accentType on every frame in drawContent.
     */
    private final Accent ACCENT_NICE = ThemeManager.getAccent("nice");
    private final Accent ACCENT_CALM = ThemeManager.getAccent("calm");
    private final Accent ACCENT_DEFAULT = ThemeManager.getDefaultAccent();

    /**
     * The widget starts at 0,0 with size 200x60 and the title as its label; a null instance or
     * provider turns off shift-click quick actions.
     */
    public OnlineResourceWidget(OnlineResource resource, Consumer<OnlineResource> onClick, Instance instance, IResourceProvider provider, InstanceResource installedResource, Runnable refreshCallback, Runnable onQuickDownload, Runnable onQuickUpdate) {
        super(0,0, 200, 60, resource.title);
        this.setCursorHoverReactive(true);
        this.resource = resource;
        this.onClick = onClick;
        this.instance = instance;
        this.provider = provider;
        this.installedResource = installedResource;
        this.refreshCallback = refreshCallback;
        this.onQuickDownload = onQuickDownload;
        this.onQuickUpdate = onQuickUpdate;
        this.animateElevation = true;
        this.justInstalled = false;
        this.disposed = false;
        this.iconLoadRequested = false;
        this.bannerLoadRequested = false;
    }

    /**
     * Dropping both images lets them be collected, and the disposed flag stops late results from
     * putting them back.
     */
    public void cleanup() {
        disposed = true;
        icon = null;
        banner = null;
        iconLoadRequested = false;
        bannerLoadRequested = false;
    }

    /**
     * Runs on every frame, so the request flag turns it into a single request; with a null or
     * blank URL nothing is fetched and the grey placeholder stays.
     */
    private void ensureIconLoaded() {
        if (iconLoadRequested || icon != null || resource.iconUrl == null || resource.iconUrl.isBlank())
            return;
        iconLoadRequested = true;
        loadScaledRemoteImage(resource.iconUrl, ICON_TARGET_SIZE, ICON_TARGET_SIZE).thenAccept(img -> {
            if (disposed || img == null)
                return;
            icon = img;
        });
    }

    /**
     * Same single-request scheme as the icon, but drawContent only calls it while hovered, so
     * banners of cards never hovered are never downloaded.
     */
    private void ensureBannerLoaded() {
        if (bannerLoadRequested || banner != null || resource.bannerUrl == null || resource.bannerUrl.isBlank())
            return;
        bannerLoadRequested = true;
        loadScaledRemoteImage(resource.bannerUrl, BANNER_TARGET_WIDTH, BANNER_TARGET_HEIGHT).thenAccept(img -> {
            if (disposed || img == null)
                return;
            banner = img;
        });
    }

    /**
     * exceptionally maps any download or decode failure to null, so callers only ever see an image
     * or null and never an exception.
     */
    private CompletableFuture<BufferedImage> loadScaledRemoteImage(String urlString, int maxWidth, int maxHeight) {
        if (urlString == null || urlString.isBlank())
            return CompletableFuture.completedFuture(null);

        return HttpUtils.downloadToMemory(urlString)
                .thenApplyAsync(data -> decodeScaledImage(data, maxWidth, maxHeight), IMAGE_DECODE_EXECUTOR)
                .exceptionally(exception -> null);
    }

    /**
     * Reads the first image's size from its header before decoding, so large images can be
     * subsampled during the read instead of decoded at full size; scaleDown then makes the exact
     * fit. Any exception, and data with no matching reader, gives null.
     */
    private BufferedImage decodeScaledImage(byte[] data, int maxWidth, int maxHeight) {
        if (data == null || data.length == 0)
            return null;

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                ImageInputStream imageInputStream = ImageIO.createImageInputStream(inputStream)) {
            if (imageInputStream == null)
                return null;

            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInputStream);
            if (!readers.hasNext())
                return null;

            ImageReader reader = readers.next();
            try {
                // Forward-only seeking and ignoring metadata are enough because only image index 0
                // is read.
                reader.setInput(imageInputStream, true, true);

                int sourceWidth = reader.getWidth(0);
                int sourceHeight = reader.getHeight(0);

                ImageReadParam readParam = reader.getDefaultReadParam();
                int subsampling = calculateSubsampling(sourceWidth, sourceHeight, maxWidth, maxHeight);
                if (subsampling > 1) {
                    readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
                }

                BufferedImage image = reader.read(0, readParam);
                return scaleDown(image, maxWidth, maxHeight);
            } finally {
                // Disposing in finally releases the reader whether the read succeeds or throws.
                reader.dispose();
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Uses the floor of the larger ratio, so the subsampled image stays at least as large as the
     * box on its limiting axis. Example: a 300x200 icon into 64x64 gives ratios 4.69 and 3.13,
     * subsampling 4, a 75x50 read, and scaleDown finishes it at 64x43. A box side of zero or less
     * counts as ratio 1.
     */
    private int calculateSubsampling(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0)
            return 1;

        float widthRatio = maxWidth > 0 ? (float) sourceWidth / maxWidth : 1f;
        float heightRatio = maxHeight > 0 ? (float) sourceHeight / maxHeight : 1f;
        float ratio = Math.max(widthRatio, heightRatio);

        if (ratio <= 1f)
            return 1;

        // A ratio between 1 and 2, such as 1000x300 into 640x200 (1.56), floors to 1, so the full
        // image is read and scaleDown alone shrinks it.
        int subsampling = (int) Math.floor(ratio);
        return Math.max(1, subsampling);
    }

    /**
     * Returns the source unchanged when it already fits; otherwise it redraws it into a new ARGB
     * image with bilinear filtering, keeping the aspect ratio.
     */
    private BufferedImage scaleDown(BufferedImage source, int maxWidth, int maxHeight) {
        if (source == null)
            return null;

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0)
            return source;
        if (sourceWidth <= maxWidth && sourceHeight <= maxHeight)
            return source;

        // The smaller factor makes both sides fit; Math.max(1, ...) keeps a very thin image from
        // reaching a zero side, which BufferedImage rejects.
        float ratio = Math.min((float) maxWidth / sourceWidth, (float) maxHeight / sourceHeight);
        int targetWidth = Math.max(1, Math.round(sourceWidth * ratio));
        int targetHeight = Math.max(1, Math.round(sourceHeight * ratio));

        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = scaled.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        graphics2D.dispose();

        return scaled;
    }

    /**
     * Wrapped lines are cached and rebuilt only when the text width changes.
     */
    private String[] wrappedDescription = null;
    private int lastWrappedWidth = -1;

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ensureIconLoaded();
        if (hovered)
            ensureBannerLoaded();

        // The icon sits 5px from the left edge, so text starts 10px past it at x+58 and gets the
        // widget width minus 63.
        int iconSize = 48;
        int textX = this.getX() + iconSize + 10;
        int textWidth = this.getWidth() - iconSize - 15;

        BufferedImage currentBanner = banner;
        // Only used when a banner exists, where the hover target is 1; the gradient then slides
        // from the left edge to almost the left edge.
        int expandedGradientWidth = currentBanner == null ? getWidth()/3 : 1;
        float elevationOffset = elevationOffsets.getOrDefault(this.hashCode(), 0f);
        // Animates toward 0 while hovered and 1 otherwise; it becomes the overlay alpha below, so
        // the banner shows through only on hover. The key mixes the uuid and description hash to
        // give each card its own animation slot.
        float bannerReveal = ThemeManager.getAnimatedValue(uuid.hashCode()+(resource.description!=null?resource.description.hashCode():0), hovered ? 0f : 1f, 0.2);
        int animatedGradientWidth = ThemeManager.getAnimatedValue(uuid.hashCode()+143, hovered ? expandedGradientWidth:0, hovered ? 1 : 1.5);

        int globalTextColor = ThemeManager.getColor(ThemeColor.text);
        int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);
        if (currentBanner != null) {
            ctx.enableScissor(getX()+1, getY()+2+elevationOffset, getX()+getWidth()-1, getY() + getHeight()-1+elevationOffset);
            
            // Cover fit, filling the widget and letting the scissor crop the overflow. Example: a
            // 200x60 widget (aspect 3.33) with a 640x200 banner (3.2) takes the else branch,
            // giving drawW 200, drawH 62.5 and drawY 1.25 above the top.
            float widgetAspect = (float)getWidth() / getHeight();
            float bannerAspect = (float)currentBanner.getWidth() / currentBanner.getHeight();
            
            float drawW, drawH, drawX, drawY;
            
            if (bannerAspect > widgetAspect) {
                drawH = getHeight();
                drawW = drawH * bannerAspect;
                drawX = getX() + (getWidth() - drawW) / 2.0f;
                drawY = getY();
            } else {
                drawW = getWidth();
                drawH = drawW / bannerAspect;
                drawX = getX();
                drawY = getY() + (getHeight() - drawH) / 2.0f;
            }
            
            ctx.drawBufferedImage(currentBanner, drawX, drawY, drawW, drawH);

            // bannerReveal 1 gives alpha 255, fully hiding the banner under the background colour;
            // 0 leaves it fully visible.
            int overlayAlpha = (int)(bannerReveal * 255);
            int overlayColor = (overlayAlpha << 24) | (bgColor & 0x00FFFFFF);
            
            ctx.fill((int)drawX, (int)drawY, (int)(drawX + drawW + 1), (int)(drawY + drawH), overlayColor);

            int transparentBg = bgColor & 0x00FFFFFF;
            
            // Blends from a fully transparent copy of the background to the opaque background,
            // starting at the animated gradient offset.
            ctx.fillGradient(getX()+animatedGradientWidth, getY()+1, getX()+getWidth(), getY() + getHeight()-1, transparentBg, bgColor, true);
            ctx.disableScissor();
        }

        // Nice marks an available update and calm an installed resource. Without quick actions, or
        // when nothing is installed, the default accent is used, though justInstalled overrides it
        // to calm further down.
        if (canQuickDownload() && installedResource != null) {
            if (installedResource.availableUpdate != null)
                accentType = ACCENT_NICE;
            else
                accentType = ACCENT_CALM;

        } else {
            accentType = ACCENT_DEFAULT;
        }
        
        BufferedImage currentIcon = icon;
        if (currentIcon != null) {
            ctx.drawBufferedImage(currentIcon, this.getX() + 5, this.getY() + (this.getHeight() - iconSize) / 2f, iconSize, iconSize);
            // A 10px badge in the icon's lower-right corner shows the update icon when an update
            // exists and the checkmark otherwise, including when only justInstalled is set.
            if (installedResource != null || justInstalled) {
                BufferedImage statusIcon = (installedResource != null && installedResource.availableUpdate != null) ? updateIcon
                        : installedIcon;
                ctx.drawPixelArt(statusIcon, this.getX() + 5 + iconSize - 12,
                        this.getY() + (this.getHeight() - iconSize) / 2f + iconSize - 12, 10, 10);
            }
        } else {
            // A semi-transparent black square stands in for the icon until it loads.
            ctx.fill(this.getX() + 5, this.getY() + (this.getHeight() - iconSize) / 2,
                    this.getX() + 5 + iconSize, this.getY() + (this.getHeight() - iconSize) / 2 + iconSize,
                    0x80000000);
        }

        ctx.enableScissor(getX()+1, getY()+1, getX()+getWidth()-1, getY() + getHeight()-1);

        String title = resource.title != null ? resource.title : "Unknown";
        ctx.drawText(title, textX, this.getY() + 6, globalTextColor, Config.shadow);

        String authorsText = "by ";
        if (resource.authors != null && !resource.authors.isEmpty()) {
            authorsText += String.join(", ", resource.authors);
        } else {
            authorsText += "Unknown";
        }
        ctx.drawText(authorsText, textX, this.getY() + 18, globalDarkTextColor, Config.shadow);

        if (resource.description != null) {
             // Line endings are unified to \n before wrapping so every platform's text splits the
             // same way.
             if (wrappedDescription == null || lastWrappedWidth != textWidth) {
                 String safeDesc = resource.description.replace("\r\n", "\n").replace("\r", "\n");
                 wrappedDescription = wrapText(safeDesc, textWidth);
                 lastWrappedWidth = textWidth;
             }
             
              // At most two lines fit under the author line; further lines are never drawn.
              for (int i = 0; i < Math.min(2, wrappedDescription.length); i++) {
                 int targetColor = hovered ? globalTextColor : globalDarkTextColor;
                 // while hovered the description fades out to make room for the stats line
                 ctx.drawText(wrappedDescription[i], textX, this.getY() + 30 + (i * 11), ThemeManager.getAnimatedColor(uuid.hashCode()+i+wrappedDescription[i].hashCode(), (hovered ? 0x04888888 : targetColor)), Config.shadow);
             }
        }
        ctx.disableScissor();

        String downloads = formatCount(resource.downloads);
        String followers = formatCount(resource.followers);
        
        int statsY = this.getY() + 30;
        // Fades to the text colour on hover and to a zero-alpha copy of the background otherwise;
        // the check below skips the stats when the animated colour equals 0.
        int secondTextColor = ThemeManager.getAnimatedColor(uuid.hashCode()+"Click To Open".hashCode(), hovered ? globalTextColor : bgColor & 0x00FFFFFF);

        if (secondTextColor != 0) {
            if (hovered) ctx.drawPixelArt(downloadIcon, textX-1, statsY, 8, 8);
            ctx.drawText(downloads, textX+9, statsY, secondTextColor, Config.shadow);
    
            // The follower icon and count are placed after the measured width of the download
            // text, so long counts push them right.
            if (hovered) ctx.drawPixelArt(favoriteIcon, textX+TextRenderer.tr.getWidth(downloads)+5+10, statsY, 8, 8);
            ctx.drawText(followers, textX+TextRenderer.tr.getWidth(downloads)+14+10, statsY, secondTextColor, Config.shadow);
        }
        // The hint follows the same decisions as onClick, so the text shown matches what a click
        // would do.
        String actionText;
        if (justInstalled) {
            actionText = "Installed";
            accentType = ACCENT_CALM;
        } else if (hasShiftDown() && canQuickDownload()) {
            if (installedResource != null) {
                if (installedResource.availableUpdate != null) {
                    actionText = "Shift+Click to Update";
                } else {
                    actionText = "Installed";
                }
            } else {
                actionText = "Shift+Click to Download";
            }
        } else {
            actionText = "Click To View";
        }
        // The last argument is the shadow flag, so the hint gets a shadow only while hovered.
        ctx.drawText(actionText, textX, this.getY() + this.getHeight() - 12, secondTextColor, hovered);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (hasShiftDown() && canQuickDownload()) {
                if (installedResource != null) {
                    if (installedResource.availableUpdate != null && onQuickUpdate != null) {
                        onQuickUpdate.run();
                    } else {
                        new Notification("Already Installed", resource.title+" is already up-to-date.", Notification.Type.INFO);
                    }
                } else if (!justInstalled && onQuickDownload != null) {
                    onQuickDownload.run();
                    justInstalled = true;
                }
            } else {
                onClick.accept(resource);
            }
        }
    }

    /**
     * Quick actions need both an instance and a provider.
     */
    private boolean canQuickDownload() {
        return instance != null && provider != null;
    }

    public OnlineResource getResource() {
        return resource;
    }

    /**
     * A null argument leaves justInstalled as it is, so a recent quick download keeps its
     * checkmark.
     */
    public void setInstalledResource(InstanceResource installedResource) {
        this.installedResource = installedResource;
        if (this.installedResource != null) {
            this.justInstalled = false;
        }
    }

    /**
     * Splits each source line on single spaces and fills lines greedily, measuring each candidate
     * with TextRenderer; every source line yields at least one output line.
     */
    private String[] wrapText(String text, int maxWidth) {
        if (text == null)
            return new String[0];

        return text.lines()
                .flatMap(line -> {
                    List<String> wrappedLines = new ArrayList<>();
                    StringBuilder currentLine = new StringBuilder();

                    for (String word : line.split(" ")) {
                        if (TextRenderer.tr.getWidth(currentLine + " " + word) > maxWidth) {
                            wrappedLines.add(currentLine.toString());
                            currentLine = new StringBuilder(word);
                        } else {
                            if (!currentLine.isEmpty())
                                currentLine.append(" ");
                            currentLine.append(word);
                        }
                    }
                    wrappedLines.add(currentLine.toString());
                    return wrappedLines.stream();
                })
                .toArray(String[]::new);
    }

    /**
     * The exponent is the base-1000 logarithm, which picks the suffix. Example: 1234567 gives exp
     * 2, value 1.234567 and "1.2M"; 1500 gives "1.5k". String.format uses the default locale, so
     * the decimal separator can vary.
     */
    private String formatCount(long count) {
        if (count < 1000)
            return String.valueOf(count);
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }
}
