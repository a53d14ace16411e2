package com.obnedor.client.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Welcome splash screen which renders everything by hand.
 * <p/>
 * The component dimensions are derived once and are used both by the code
 * which paints and by the code which chooses the window size.
 */
public class SplashIcon implements Icon {
    public static final String PRODUCT_NAME = "Northwind Harbor Suite";

    public static final String FONT_RESOURCE = "EpicorLogo.ttf";
    public static final String CHEVRON_RESOURCE = "Chevrons.png";

    static final Color EPICOR_TEAL = new Color(0x25064);
    static final Color EPICOR_LIGHT_GREY = new Color(0xeef2f5);
    static final Color EPICOR_AQUA = new Color(0x90d2b5);

    public static final float LOGO_SCALE = 8;                //scale of the logo font relative to the default font

    public static final float HORIZONTAL_LOGO_FRACTION =
            0.35f;                                          //fraction of icon width filled by the logo glyph
    public static final float HORIZONTAL_LOGO_BLANK_LEAD =
            0.122188136f;                                   //how much blank space is on the left of the glyph,
    //as fraction of the glyph width.
    public static final float HORIZONTAL_LOGO_BLANK_FRACTION =
            0.24642126f;                                    //how much blank space is around the glyph
    public static final float ICON_ASPECT_RATIO =
            1920 / 1080f;                                   //width to height ratio of the icon

    public static final String PRODUCT_LOGO_FONT_NAME = "Source Sans Pro";
    public static final String COPYRIGHT_LOGO_FONT_NAME = "Source Sans Pro";

    public static final float PRODUCT_LOGO_FONT_SCALE_FACTOR =
            2.1f;                                            //relative to the default font size
    public static final float COPYRIGHT_FONT_SCALE_FACTOR =
            1.3f;                                            //relative to the default font size
    public static final float BUILD_NUMBER_FONT_SCALE_FACTOR =
            1;                                              //relative to the default font size

    /**
     * Static fields initialize in textual order, so this must stay above the font fields that
     * scale from it; otherwise they would read 0 and derive zero-size fonts.
     */
    static final float defaultFontSize = new JLabel("").getFont().getSize2D();
    /**
     * isFallbackFont is computed from this field below, so the logo font must be loaded before
     * that flag.
     */
    static final Font logoFont = getLogoFont(); //may be a fallback
    static final Font productFont = getProductFont();
    static final Font buildNumberFont = getBuildNumberFont();
    static final Font copyrightFont = getCopyrightFont();

        /*If the logo font could not be loaded from the bundled resource, a scaled
          default font is used instead and the full word mark is drawn in place of
          the logo glyph.
          */

    static final boolean isFallbackFont = isLogoFallback();

    /**
     * All rectangles are null until deriveDimensions runs; coordinates are relative to the icon's
     * top-left corner and are offset by x and y only when painting.
     */
    private Rectangle2D iconSize = null;
    private Rectangle2D logoBounds = null;
    private Rectangle2D productBounds = null;
    private Rectangle2D versionBounds = null;
    private Rectangle2D buildBounds = null;
    private Rectangle2D copyrightBounds = null;
    private Rectangle2D chevronRenderBounds = null;

    static final String productName = PRODUCT_NAME;
    static final String productVersion = getProductVersion();
    static final String buildNumber = getBuildNumber();
    static final String copyrightText = getCopyrightText();

    /**
     * Cache filled lazily by getChevrons; after a failed load it stays null, so every later call
     * tries the resource again.
     */
    static BufferedImage chevrons = null;


    /**
     * This always returns a font that is adequate for rendering the logo,
     * although not necessarily correct.
     */
    private static Font getLogoFont() {
        // Null here means the bundled font did not load, and the finally block then substitutes a
        // default font.
        Font workFont = null;
        try {
            //The first stream is only read to count the bytes for the debug log
            try (InputStream stream = SplashIcon.class.getResourceAsStream(FONT_RESOURCE);
                 InputStream stream2 = SplashIcon.class.getResourceAsStream(FONT_RESOURCE)) {
                // Counts bytes from the first stream so the second, untouched stream can still be
                // handed whole to Font.createFont.
                int countRead = 0;
                byte[] buff = new byte[1024 * 16];
                int ct;
                while ((ct = stream.read(buff)) >= 0)
                    countRead += ct;
                Logger.debug("Splash Resource has " + countRead + " bytes.", null);
                workFont = Font.createFont(Font.TRUETYPE_FONT, stream2);
                // The loaded font is sized to eight times the default label font, for example 12
                // pt becomes 96 pt.
                workFont = workFont.deriveFont(new JLabel("").getFont().getSize2D() * LOGO_SCALE);
            }
        } catch (Throwable err) {
            Logger.warn("Error loading logo font resource", err);
        } finally {
            // The fallback is only a third of the logo scale (12 pt default gives 32 pt) because
            // it must fit the whole word mark rather than a single glyph.
            if (workFont == null) {
                workFont = new JLabel("").getFont();
                workFont = workFont.deriveFont(workFont.getSize2D() * LOGO_SCALE / 3);
            }
        }
        return workFont;
    }

    /**
     * Same double-stream pattern as getLogoFont; on any failure it logs and returns the cached
     * value, which may still be null.
     */
    private static BufferedImage getChevrons() {
        if (chevrons == null)
            try {
                //The first stream is only read to count the bytes for the debug log
                try (InputStream stream = SplashIcon.class.getResourceAsStream(CHEVRON_RESOURCE);
                     InputStream stream2 = SplashIcon.class.getResourceAsStream(CHEVRON_RESOURCE)) {
                    int countRead = 0;
                    byte[] buff = new byte[1024 * 16];
                    int ct;
                    while ((ct = stream.read(buff)) >= 0)
                        countRead += ct;

                    Logger.debug("Chevron Resource has " + countRead + " bytes.", null);
                    // ImageIO.read returns null when no registered reader accepts the data, which
                    // also leaves the cache empty.
                    chevrons = ImageIO.read(stream2);
                }
            } catch (Throwable err) {
                Logger.warn("Error loading chevron image resource", err);
            }
        return chevrons;
    }

    private static Font getProductFont() {
        // The size 10 is only a placeholder, since deriveFont replaces it straight away with the
        // default size times the scale factor.
        Font returnMe = new Font(PRODUCT_LOGO_FONT_NAME, Font.PLAIN, 10);
        returnMe = returnMe.deriveFont(defaultFontSize * PRODUCT_LOGO_FONT_SCALE_FACTOR);
        return returnMe;
    }

    private static Font getBuildNumberFont() {
        Font returnMe = new Font(PRODUCT_LOGO_FONT_NAME, Font.PLAIN, 10);
        returnMe = returnMe.deriveFont(defaultFontSize * BUILD_NUMBER_FONT_SCALE_FACTOR);
        return returnMe;
    }

    private static Font getCopyrightFont() {
        Font returnMe = new Font(COPYRIGHT_LOGO_FONT_NAME, Font.PLAIN, 10);
        returnMe = returnMe.deriveFont(defaultFontSize * COPYRIGHT_FONT_SCALE_FACTOR);
        return returnMe;
    }

    /**
     * Reads the product version from the launcher's manifest.
     */
    private static String getProductVersion () {
        // The package implementation version comes from the manifest of the jar that loaded this
        // class; it is null when running from unpacked classes.
        String fullBuildNumber = SplashIcon.class.getPackage().getImplementationVersion();

        String productVersion = "";
        ClassLoader classLoader = SplashIcon.class.getClassLoader();
        try {
            // Every manifest on the class path is scanned, and only the one whose Main-Class is
            // the launcher supplies the ProductVersion attribute.
            Enumeration<URL> manifests = classLoader.getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                URL manifestUrl = manifests.nextElement();
                Manifest manifest;
                try (InputStream manifestStream = manifestUrl.openStream()) {
                    manifest = new Manifest(manifestStream);
                }

                String mainClass = manifest.getMainAttributes().getValue("Main-Class");
                if ("com.obnedor.client.launcher.Launcher".equals(mainClass)) {
                    productVersion = manifest.getMainAttributes().getValue("ProductVersion");
                    break;
                }
            }
        } catch (IOException err) {
            Logger.warn("Fault reading product version", err);
        }

        // Any missing value or development build yields "Development Version"; when no matching
        // manifest is found, productVersion stays empty and a release build shows "Release "
        // alone.
        if (productVersion == null || fullBuildNumber == null || "IDE-INSTANCE".equals(fullBuildNumber)
                || fullBuildNumber.contains("SNAP")) {
            productVersion = "Development Version";
        } else {
            productVersion = "Release " + productVersion;
        }

        return productVersion;
    }

    //--Derive the build number shown on the splash screen:
    private static String getBuildNumber () {
        // A missing or IDE version is treated as "8.0-SNAPSHOT", which the branch below turns into
        // an empty string.
        String fullBuildNumber = SplashIcon.class.getPackage().getImplementationVersion();
        if (fullBuildNumber == null || "IDE-INSTANCE".equals(fullBuildNumber))
            fullBuildNumber = "8.0-SNAPSHOT";
        // Splitting on dots, for example "9.1-SNAPSHOT" gives ["9", "1-SNAPSHOT"], so a snapshot
        // suffix stays attached to the last part.
        String[] bits = fullBuildNumber.split("\\.");
        if (bits.length >= 2) {
            //Snapshot versions starting with 8 show nothing; other snapshots show
            // their version number marked as a development build.
            if (fullBuildNumber.contains("SNAP")) {
                if (bits[0].equals("8")) {
                    fullBuildNumber = "";
                } else {
                    // Drops the "-SNAPSHOT" suffix before splitting again: "9.1-SNAPSHOT" gives
                    // "Build 9.1.x (DEV)" and "9.1.2-SNAPSHOT" gives "Build 9.1.2 (DEV)".
                    String subVer = fullBuildNumber.split("-")[0];
                    bits = subVer.split("\\.");
                    if (bits.length == 2)
                        fullBuildNumber = bits[0] + "." + bits[1] + ".x (DEV)";
                    else
                        fullBuildNumber = bits[0] + "." + bits[1] + "." + bits[2] + " (DEV)";
                    fullBuildNumber = "Build " + fullBuildNumber;
                }
            } else {//other versions show the whole version number if it has at least three parts
                // For example "9.1.2" gives "Build 9.1.2", while "9.1" gives an empty string; a
                // version with no dot also ends up empty.
                if (bits.length >= 3)
                    fullBuildNumber = "Build " + fullBuildNumber;
                else
                    fullBuildNumber = "";
            }
        } else
            fullBuildNumber = "";
        return fullBuildNumber;
    }

    private static String getCopyrightText () {
        char copyright = '\u00A9';
        String rawText;
        // The resource name is resolved relative to this class's package.
        InputStream textStream = SplashIcon.class.getResourceAsStream("COPYRIGHT");
        if (textStream == null) {
            rawText = "&copy; " + Calendar.getInstance().get(Calendar.YEAR) + " Northwind Labs Incorporated.  All Rights Reserved";
        } else {
            rawText = streamToString(textStream);
            try { textStream.close(); }
            catch (IOException eat) { }  // The text is already read.
            // Unreadable text, or any text containing '{', falls back to the built-in notice with
            // the current year.
            if (rawText == null || rawText.indexOf('{') >= 0) {
                rawText = "&copy; " + Calendar.getInstance().get(Calendar.YEAR) + " Northwind Labs Incorporated.  All Rights Reserved";
            }
        }
        // Replaces &copy; in any letter case with the © character and trims surrounding
        // whitespace.
        return rawText.replaceAll("\\&[Cc][Oo][Pp][Yy];", copyright + "").trim();
    }

    private static String streamToString (InputStream textStream) {
        // The buffer starts empty and grows only when full, to pos plus its old length plus 1024,
        // so capacity runs 0, 1024, 3072, 9216.
        byte[] output = new byte[0];
        int pos = 0;
        while (true) {
            int bytesToRead;
            // When the buffer is full, grow it; otherwise read only into the remaining free space.
            if (pos >= output.length) {
                bytesToRead = output.length + 1024;
                if (output.length < pos + bytesToRead)
                    output = Arrays.copyOf(output, pos + bytesToRead);
            } else
                bytesToRead = output.length - pos;

            int cc;
            try {
                cc = textStream.read(output, pos, bytesToRead);
            } catch (IOException e) {
                Logger.warn("Error reading copyright text", e);
                return null;
            }

            // A negative count marks end of stream; the array is trimmed to the bytes actually
            // read so no trailing zero bytes reach the string.
            if (cc < 0) {
                if (output.length != pos)
                    output = Arrays.copyOf(output, pos);
                // Bytes are decoded with the platform default charset.
                return new String(output);
            } else
                pos += cc;
        }
    }

    private static boolean isLogoFallback () {
        // Any font whose name lacks the bundled font's name counts as a fallback, including the
        // default font substituted in getLogoFont.
        return !logoFont.getFontName().contains("Epicor Logo");
    }

    public void paintIcon (Component comp, Graphics g, int x, int y) {
        // Works on a copy so the hint, color, stroke and font changes below do not leak into the
        // caller's Graphics.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        // The fill starts one pixel above and left of the origin and reaches exactly to x + width
        // and y + height.
        g2d.setColor(EPICOR_LIGHT_GREY);
        //Background, extended by one pixel past the top and left edges
        g2d.fill(new Rectangle2D.Double(x - 1, y - 1,
            iconSize.getWidth() + 1,
            iconSize.getHeight() + 1));

        // Uses the same cached bitmap on every paint after the first successful load.
        BufferedImage chevronImage = getChevrons();
        double targetHeight = chevronRenderBounds.getHeight();
        Graphics2D chevronGraphics = (Graphics2D)g2d.create();
        chevronGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        // Uniform scaling that makes the bitmap exactly as tall as chevronRenderBounds; its width
        // then follows the image's own aspect ratio rather than the bounds width.
        double scaling = targetHeight / chevronImage.getHeight();
        // The origin moves to the bottom-right corner of the chevron bounds, and drawing at
        // negative width and height below anchors the image's bottom-right corner there.
        chevronGraphics.translate(chevronRenderBounds.getMaxX() + x, chevronRenderBounds.getMaxY() + y);
        chevronGraphics.scale(scaling, scaling);
        int renderX = -chevronImage.getWidth();
        int renderY = -chevronImage.getHeight();
        chevronGraphics.drawImage(chevronImage, renderX, renderY, null);
        chevronGraphics.dispose();

        g2d.setColor(EPICOR_TEAL);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setStroke(new BasicStroke((float)(copyrightBounds.getHeight() * 3 + 2), BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND));
        // The line runs across the full icon width; round caps extend past both ends, where they
        // are clipped to the component.
        g2d.drawLine(x, (int)(y + copyrightBounds.getCenterY() + 2),
            (int)(x + iconSize.getWidth()), (int)(y + copyrightBounds.getCenterY() + 2));

        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setColor(EPICOR_TEAL);
        g2d.setFont(logoFont);
        // Text is drawn with its baseline at each rectangle's maxY, so the rectangles from
        // deriveDimensions act as baseline boxes.
        g2d.drawString(isFallbackFont ? "NORTHWIND" : "E",
            (float) (x + logoBounds.getMinX()), (float) (y + logoBounds.getMaxY()));

        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setFont(productFont);
        g2d.setColor(EPICOR_TEAL);
        g2d.drawString(productName, (float) (x + productBounds.getMinX()), (float) (y + productBounds.getMaxY()));
        // The version shares the product font and sits one version-line height below the product
        // name.
        g2d.drawString(productVersion, (float) (x + versionBounds.getMinX()), (float) (y + versionBounds.getMaxY()));
        g2d.setFont(buildNumberFont);
        // An empty build number draws nothing but still keeps its slot in the layout.
        g2d.drawString(buildNumber, (float) (x + buildBounds.getMinX()), (float) (y + buildBounds.getMaxY()));

        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g2d.setFont(copyrightFont);
        g2d.setColor(Color.WHITE);
        // Drawn last so the white text lands on top of the stripe.
        g2d.drawString(copyrightText,
            (float) (x + copyrightBounds.getMinX()), (float) (y + copyrightBounds.getMaxY()));
        g2d.dispose();
    }

    /**
     * The first size query computes every layout rectangle, which paintIcon depends on.
     */
    public int getIconWidth () {
        if (iconSize == null)
            deriveDimensions();
        return (int) iconSize.getWidth();
    }

    public int getIconHeight () {
        if (iconSize == null)
            deriveDimensions();
        return (int) iconSize.getHeight();
    }

    private void deriveDimensions () {
        /*The icon size is derived from the measured size of the logo glyph;
          all other elements are positioned relative to the logo and the icon size.
            */
        Rectangle2D fontBounds;
        double logoFontAdjustment;
        // The fallback measures the whole word mark with no blank-space correction, so its sizes
        // do not match the real glyph.
        if (isFallbackFont) {
            fontBounds = logoFont.getStringBounds("NORTHWIND", new FontRenderContext(
                null, true, true));
            Logger.warn("Rendering with fallback font, splash page dimensions will be broken.", null);
            logoFontAdjustment = 1d;
        } else {
            //Only the non-blank part of the glyph counts towards the logo width
            fontBounds = logoFont.getStringBounds("E", new FontRenderContext(
                null, true, true));
            logoFontAdjustment = 1 - HORIZONTAL_LOGO_BLANK_FRACTION;
        }

        // Example: a glyph 100 px wide gives 100 / 0.35 * (1 - 0.2464), about 215.3 px wide, and
        // 215.3 / (1920/1080), about 121.1 px high.
        double windowWidth = fontBounds.getWidth() / HORIZONTAL_LOGO_FRACTION * logoFontAdjustment;
        double windowHeight = windowWidth / ICON_ASPECT_RATIO;

        Rectangle2D componentSize = new Rectangle2D.Double(0, 0,
            windowWidth, windowHeight);

        double fontMaxX = fontBounds.getMaxX();
        double fontMinX = fontBounds.getMinX();
        double fontMaxY = fontBounds.getMaxY();
        double fontMinY = fontBounds.getMinY();


        // With glyph height h the logo rectangle starts at (h/3, h) and is h/3 high, so its
        // baseline falls at 4h/3; for h = 120 that is 160.
        double newFontMinY = fontMaxY - fontMinY;
        double newFontHeight = (fontMaxY - fontMinY) / 3;
        double newFontMinX = (fontMaxY - fontMinY) / 3;
        double newFontWidth = fontMaxX - fontMinX;

        logoBounds = new Rectangle2D.Double(newFontMinX, newFontMinY, newFontWidth, newFontHeight);

        // Shifts the left edge past the glyph's blank lead so the text below lines up with the
        // visible stroke instead of the glyph box.
        double logoTrueMinX = newFontMinX + fontBounds.getWidth() * HORIZONTAL_LOGO_BLANK_LEAD;

        Rectangle2D productStringBounds = productFont.getStringBounds(productName,
            new FontRenderContext(null, true, true));

        // The product baseline sits one logo-rectangle height (h/3) below the logo baseline; for h
        // = 120 that is 200.
        double productY = logoBounds.getMaxY() + logoBounds.getHeight();
        double productX = logoTrueMinX;
        productBounds = new Rectangle2D.Double(productX, productY - productStringBounds.getHeight(),
            productStringBounds.getWidth(), productStringBounds.getHeight());

        Rectangle2D versionStringBounds = productFont.getStringBounds(productVersion,
            new FontRenderContext(null, true, true));
        double versionX = productBounds.getMinX();
        // Adding the version string height to the product baseline puts the version baseline
        // exactly one line lower.
        double versionY = productBounds.getMaxY() + versionStringBounds.getHeight();
        versionBounds = new Rectangle2D.Double(versionX, versionY - versionStringBounds.getHeight(),
            versionStringBounds.getWidth(), versionStringBounds.getHeight());


        Rectangle2D buildStringBounds = buildNumberFont.getStringBounds(buildNumber,
            new FontRenderContext(null, true, true));
        double buildX = versionBounds.getMinX();
        // Half the height difference between the version and build fonts is added so the build
        // line gets gaps comparable to the larger font's line spacing.
        double correctionY = (versionBounds.getHeight() - buildStringBounds.getHeight()) / 2;
        double buildY = versionBounds.getMaxY() + buildStringBounds.getHeight() + correctionY;
        buildBounds = new Rectangle2D.Double(buildX, buildY - buildStringBounds.getHeight(),
            buildStringBounds.getWidth(), buildStringBounds.getHeight());

        Rectangle2D copyrightStringBounds = copyrightFont.getStringBounds(copyrightText,
            new FontRenderContext(null, true, true));

        double copyMinY = componentSize.getMaxY() - copyrightStringBounds.getHeight() * 2.2;

        double copyMinX = logoTrueMinX;

        copyrightBounds = new Rectangle2D.Double(copyMinX, copyMinY + 1,
            copyrightStringBounds.getWidth(), copyrightStringBounds.getHeight());

        // Example: for a 215.3 px wide icon the chevron area starts at 0.95 of the center, about
        // 102.3 px, and spans half the width, about 107.7 px.
        double chevronMinX = componentSize.getCenterX() * 19 / 20;
        double chevronHeight =  (componentSize.getMaxY() / 2) - (componentSize.getMaxY() - copyrightBounds.getMaxY());
        double chevronMinY = copyrightBounds.getCenterY() - chevronHeight;
        chevronRenderBounds = new Rectangle2D.Double(chevronMinX, chevronMinY,
            componentSize.getWidth() / 2, chevronHeight);

        // iconSize is assigned last, so the null check in the size getters treats the layout as
        // done only after every rectangle is set.
        iconSize = componentSize;
    }

}
