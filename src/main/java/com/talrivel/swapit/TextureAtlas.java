/*
 * Reads sprite rectangles from XML sheet descriptions in the app's assets and turns them into
 * static TexturedQuad fields for buttons, panels, icons, font glyphs, tile themes and the logo.
 * load must run before any refresh method, because those only call fillBuffers on quads that load
 * creates. Each loadSheet call empties the shared regions list before filling it from one file, so
 * findRegion sees only the sheet read last. For that reason load builds every quad of a sheet
 * right after reading it. The refresh methods recompute vertex and texture-coordinate buffers from
 * stored sizes and offsets without reading XML again.
 */
package com.talrivel.swapit;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

public class TextureAtlas {

    /**
     * Set by load. All but the last three are regions of common/sheet.xml on texture index 1.
     * sheetLeft, sheetRight and sheetSmall are fixed-size quads starting at offset 0,0 of textures
     * 2 and 3.
     */
    public static TexturedQuad buttonShadow, buttonDecor, buttonLevelShadow, buttonLevelDecor, buttonPadlock,
            tileShadow, tileBonus, tileTransparent,
            panelBorderVertical, panelBorderHorizontal, progressBarBorder, scoreStarRoom, tutorialArrowLeft, tutorialArrowRight, tutorialArrowDown,
            dot, iconMusic, iconSound, iconAbout, iconForbidden,
            sheetLeft, sheetRight, sheetSmall;
    /**
     * Entry i is the glyph for charAt(i) of TextRenderer.TEXT_GLYPHS.
     */
    public static TexturedQuad[] smallFont = new TexturedQuad[TextRenderer.TEXT_GLYPHS.length()];
    /**
     * Same indexing as smallFont, but its regions are named with an l prefix instead of s.
     */
    public static TexturedQuad[] largeFont = new TexturedQuad[TextRenderer.TEXT_GLYPHS.length()];
    /**
     * Also regions of common/sheet.xml on texture index 1, except fullSheet, a fixed 1280 by 736
     * quad on texture 0.
     */
    public static TexturedQuad button, buttonLevel, tileBlock, arrowLeft, arrowDown, panelCornerTopLeft, panelCornerTopRight,
            panelCornerBottomLeft, panelCornerBottomRight, progressBar, scoreStar, pipeArrow, fullSheet;
    /**
     * Regions of logo/sheet.xml, drawn from texture index 2.
     */
    public static TexturedQuad logoPart1, logoPart2;
    /**
     * Becomes true only after load has built every quad; an exception thrown out of load leaves it
     * false.
     */
    public static boolean loaded = false;
    /**
     * Holds only the regions of the sheet loaded most recently, because each loadSheet call
     * replaces them, so names from earlier sheets are no longer found.
     */
    public static ArrayList<TextureRegion> regions;
    // tile theme season
    public static TexturedQuad tileSpring, tileSummer, tileAutumn, tileWinter;
    // tile theme fruits
    public static TexturedQuad tilePear, tileCoconut, tileOrange, tileGrape;
    // tile theme space
    public static TexturedQuad tileStar, tileGalaxy, tileSaturn, tileAlien;

    /**
     * Linear scan that returns the first region whose name matches exactly, or null when none
     * does, for example after a sheet failed to load. A null passed to the TexturedQuad
     * constructor throws NullPointerException when it reads the region's width.
     */
    private static TextureRegion findRegion(String regionName) {
        for (TextureRegion textureRegion : regions) {
            if (textureRegion.name.equals(regionName)) {
                return textureRegion;
            }
        }
        return null;
    }

    /**
     * Rebuilds the buffers of every common/sheet.xml quad, the glyphs and the whole-sheet quads.
     * It skips the tile themes and the logo, which have their own refresh methods, and throws
     * NullPointerException if load has not run.
     */
    public static void refreshAll() {
        // sheet 1
        button.fillBuffers();
        buttonShadow.fillBuffers();
        buttonDecor.fillBuffers();
        buttonLevel.fillBuffers();
        buttonLevelShadow.fillBuffers();
        buttonLevelDecor.fillBuffers();
        buttonPadlock.fillBuffers();
        tileShadow.fillBuffers();
        tileBlock.fillBuffers();
        tileBonus.fillBuffers();
        arrowLeft.fillBuffers();
        arrowDown.fillBuffers();
        tileTransparent.fillBuffers();
        panelCornerTopLeft.fillBuffers();
        panelCornerTopRight.fillBuffers();
        panelCornerBottomLeft.fillBuffers();
        panelCornerBottomRight.fillBuffers();
        panelBorderVertical.fillBuffers();
        panelBorderHorizontal.fillBuffers();
        progressBar.fillBuffers();
        progressBarBorder.fillBuffers();
        scoreStarRoom.fillBuffers();
        scoreStar.fillBuffers();
        pipeArrow.fillBuffers();
        tutorialArrowLeft.fillBuffers();
        tutorialArrowRight.fillBuffers();
        tutorialArrowDown.fillBuffers();
        dot.fillBuffers();
        // icons
        iconMusic.fillBuffers();
        iconSound.fillBuffers();
        iconAbout.fillBuffers();
        iconForbidden.fillBuffers();
        fullSheet.fillBuffers();

        // fonts
        for (int i = 0; i < TextRenderer.TEXT_GLYPHS.length(); i++) {
            smallFont[i].fillBuffers();
            largeFont[i].fillBuffers();
        }
        // sheets 2 and 3
        sheetLeft.fillBuffers();
        sheetRight.fillBuffers();
        sheetSmall.fillBuffers();
    }

    /**
     * Order matters: each loadSheet replaces regions, so every quad that needs a sheet is created
     * after that sheet is read and before the next one. A new list is made on each call, so a
     * repeated load starts empty.
     */
    public static void load(GameController gameController) {
        regions = new ArrayList<>();

        // sheet 1
        loadSheet(gameController, "common/sheet.xml");

        button = new TexturedQuad(gameController, findRegion("button"), 1);
        buttonShadow = new TexturedQuad(gameController, findRegion("button-shadow"), 1);
        buttonDecor = new TexturedQuad(gameController, findRegion("button-decor"), 1);
        buttonLevel = new TexturedQuad(gameController, findRegion("button-level"), 1);
        buttonLevelShadow = new TexturedQuad(gameController, findRegion("button-level-shadow"), 1);
        buttonLevelDecor = new TexturedQuad(gameController, findRegion("button-level-decor"), 1);
        buttonPadlock = new TexturedQuad(gameController, findRegion("button-padlock"), 1);

        tileShadow = new TexturedQuad(gameController, findRegion("tile-shadow"), 1);
        tileBlock = new TexturedQuad(gameController, findRegion("tile-block"), 1);
        tileBonus = new TexturedQuad(gameController, findRegion("tile-bonus"), 1);
        arrowLeft = new TexturedQuad(gameController, findRegion("arrow-left"), 1);
        arrowDown = new TexturedQuad(gameController, findRegion("arrow-down"), 1);
        tileTransparent = new TexturedQuad(gameController, findRegion("tile-transparent"), 1);
        panelCornerTopLeft = new TexturedQuad(gameController, findRegion("panel-corner-top-left"), 1);
        panelCornerTopRight = new TexturedQuad(gameController, findRegion("panel-corner-top-right"), 1);
        panelCornerBottomLeft = new TexturedQuad(gameController, findRegion("panel-corner-bottom-left"), 1);
        panelCornerBottomRight = new TexturedQuad(gameController, findRegion("panel-corner-bottom-right"), 1);
        panelBorderVertical = new TexturedQuad(gameController, findRegion("panel-border-vertical"), 1);
        panelBorderHorizontal = new TexturedQuad(gameController, findRegion("panel-border-horizontal"), 1);
        progressBar = new TexturedQuad(gameController, findRegion("progress-bar"), 1);
        progressBarBorder = new TexturedQuad(gameController, findRegion("progress-bar-border"), 1);
        scoreStarRoom = new TexturedQuad(gameController, findRegion("score-star-room"), 1);
        scoreStar = new TexturedQuad(gameController, findRegion("score-star"), 1);
        tutorialArrowLeft = new TexturedQuad(gameController, findRegion("tutorial-arrow-left"), 1);
        tutorialArrowRight = new TexturedQuad(gameController, findRegion("tutorial-arrow-right"), 1);
        tutorialArrowDown = new TexturedQuad(gameController, findRegion("tutorial-arrow-down"), 1);
        dot = new TexturedQuad(gameController, findRegion("dot"), 1);

        iconMusic = new TexturedQuad(gameController, findRegion("icon-music"), 1);
        iconSound = new TexturedQuad(gameController, findRegion("icon-sound"), 1);
        iconAbout = new TexturedQuad(gameController, findRegion("icon-about"), 1);
        iconForbidden = new TexturedQuad(gameController, findRegion("icon-forbidden"), 1);

        pipeArrow = new TexturedQuad(gameController, findRegion("pipe-arrow"), 1);
        // Not read from XML: covers 1280 by 736 pixels of texture 0 from offset 0,0, unflipped.
        fullSheet = new TexturedQuad(gameController, 1280, 736, 0, 0, 0, false, false);

        for (int i = 0; i < TextRenderer.TEXT_GLYPHS.length(); i++) {
            char ch = TextRenderer.TEXT_GLYPHS.charAt(i);
            // Region names are a prefix plus the glyph code in lowercase hex, at least two digits:
            // 'A' (65) becomes s41 here and l41 below, and code 9 becomes s09.
            smallFont[i] = new TexturedQuad(gameController, findRegion(String.format("s%02x", (int) ch)), 1);
            largeFont[i] = new TexturedQuad(gameController, findRegion(String.format("l%02x", (int) ch)), 1);
        }

        // Fixed-size quads from offset 0,0 of textures 2 and 3; sheetRight and sheetSmall share
        // texture 3 with different sizes.
        sheetLeft = new TexturedQuad(gameController, 380, 736, 2, 0, 0, false, false);
        sheetRight = new TexturedQuad(gameController, 938, 736, 3, 0, 0, false, false);
        sheetSmall = new TexturedQuad(gameController, 970, 360, 3, 0, 0, false, false);

        // theme season
        loadSheet(gameController, "tiles-seasons/sheet.xml");

        // These lookups see only tiles-seasons/sheet.xml, since the loadSheet call above replaced
        // regions.
        tileSpring = new TexturedQuad(gameController, findRegion("tile-spring"), 4);
        tileSummer = new TexturedQuad(gameController, findRegion("tile-summer"), 4);
        tileAutumn = new TexturedQuad(gameController, findRegion("tile-autumn"), 4);
        tileWinter = new TexturedQuad(gameController, findRegion("tile-winter"), 4);

        // theme fruits
        loadSheet(gameController, "tiles-fruits/sheet.xml");

        tilePear = new TexturedQuad(gameController, findRegion("tile-pear"), 4);
        tileCoconut = new TexturedQuad(gameController, findRegion("tile-coconut"), 4);
        tileOrange = new TexturedQuad(gameController, findRegion("tile-orange"), 4);
        tileGrape = new TexturedQuad(gameController, findRegion("tile-grape"), 4);

        // theme space
        loadSheet(gameController, "tiles-space/sheet.xml");

        tileStar = new TexturedQuad(gameController, findRegion("tile-star"), 4);
        tileGalaxy = new TexturedQuad(gameController, findRegion("tile-galaxy"), 4);
        tileSaturn = new TexturedQuad(gameController, findRegion("tile-saturn"), 4);
        tileAlien = new TexturedQuad(gameController, findRegion("tile-alien"), 4);

        // logo
        loadSheet(gameController, "logo/sheet.xml");

        // The logo uses texture index 2, the same index as sheetLeft.
        logoPart1 = new TexturedQuad(gameController, findRegion("logo-part-1"), 2);
        logoPart2 = new TexturedQuad(gameController, findRegion("logo-part-2"), 2);

        loaded = true;
    }

    /**
     * Replaces regions with the entries of one XML asset. Each TextureRegion start tag at any
     * depth becomes one region built from its name, x, y, width and height attributes. Other
     * attributes are ignored, an absent number stays 0 and an absent name stays null. Any
     * exception, such as a missing asset, malformed XML or a non-integer attribute, is logged at
     * SEVERE under a logger named from the controller's toString and not rethrown. regions then
     * keeps whatever was added before the failure.
     */
    private static void loadSheet(GameController gameController, String path) {
        try {
            // Cleared first so names from the previous sheet cannot answer lookups meant for this
            // one, even when opening the asset fails.
            regions.clear();

            InputStream inputStream = gameController.assets.open(path);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // The encoding is given explicitly rather than detected, so the sheet files must be
            // UTF-16.
            xmlPullParser.setInput(inputStream, "UTF-16");

            int eventType = xmlPullParser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals("TextureRegion")) {
                    TextureRegion textureRegion = new TextureRegion();

                    // load data
                    for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                        String name = xmlPullParser.getAttributeName(i);
                        if (name.equals("name")) {
                            textureRegion.name = xmlPullParser.getAttributeValue(i);
                        } else if (name.equals("x")) {
                            // x and y are the region's pixel offset within the sheet, stored as
                            // left and top; TexturedQuad divides them by the texture size.
                            textureRegion.left = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                        } else if (name.equals("y")) {
                            textureRegion.top = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                        } else if (name.equals("width")) {
                            textureRegion.width = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                        } else if (name.equals("height")) {
                            textureRegion.height = Integer.parseInt(xmlPullParser.getAttributeValue(i));
                        }
                    }

                    regions.add(textureRegion);
                }

                eventType = xmlPullParser.next();
            }
            inputStream.close();
        } catch (Exception e) {
            Logger.getLogger(gameController.toString()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Rebuilds the season tile buffers, which refreshAll leaves out; load must have run first.
     */
    public static void refreshSeasons() {
        // theme seasons
        tileSpring.fillBuffers();
        tileSummer.fillBuffers();
        tileAutumn.fillBuffers();
        tileWinter.fillBuffers();
    }

    /**
     * Same as refreshSeasons, for the fruit tiles.
     */
    public static void refreshFruits() {
        // theme fruits
        tilePear.fillBuffers();
        tileCoconut.fillBuffers();
        tileOrange.fillBuffers();
        tileGrape.fillBuffers();
    }

    /**
     * Same as refreshSeasons, for the space tiles.
     */
    public static void refreshSpace() {
        // theme space
        tileStar.fillBuffers();
        tileGalaxy.fillBuffers();
        tileSaturn.fillBuffers();
        tileAlien.fillBuffers();
    }

    /**
     * Rebuilds only the two logo quads, which refreshAll also leaves out.
     */
    public static void refreshLogo() {
        // logo
        logoPart1.fillBuffers();
        logoPart2.fillBuffers();
    }
}
