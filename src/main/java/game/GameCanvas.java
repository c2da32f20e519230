/*
 * Runs the whole front end of the game on one canvas. A worker thread started from start() loads
 * every resource file while a splash screen and a filling loading bar are painted, then loops
 * through menu and play states until stop() sets gameState to -1 and the wrapper is asked to
 * destroy the app. Key presses go straight to GameEngine during play, or through pendingKey to the
 * loop, which hands them to currentMenu; onItemAction, set as listener on the menus built here,
 * turns choices into new menus, scenes or level starts. Progress is kept as one record in the
 * store a_op, written by saveProgress and read back during loading. paint picks its drawing path
 * from screenState and from the flag bits of currentMenu.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import c.GMIDlet;
import wrapper.WrapperMIDlet;

/**
 * Implements Runnable so that the same run method serves twice: on the caller's thread it performs
 * state 1 and starts gameThread, which then runs all later states.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Keeps the app, takes the Display of the wrapper instance, and seeds the static random from
     * the clock; loading itself waits for start().
     */
    public GameCanvas(GMIDlet app) {
        midlet = app;
        display = Display.getDisplay(WrapperMIDlet.getInstance());
        random = new Random(System.currentTimeMillis());
        // a start after an exit begins loading again
        gameState = 1;
    }

    /**
     * Ends the game loop, which then hands the exit to the wrapper, and stops the music.
     */
    public final void stop() {
        gameState = -1;
        GMIDlet.playMusic(-1);
    }

    /**
     * Performs state 1 directly: that step makes the canvas current, sets gameState to 2 and
     * starts gameThread on this Runnable, so start returns at once while loading continues on the
     * new thread.
     */
    public final void start() {
        run();
    }

    /**
     * Dispatches on screenState: 1 hands painting to the engine, -3 shows the splash image or the
     * logo screen, -1 shows the loading background, and any other value paints currentMenu in one
     * of three styles chosen by its flag bits, followed by the scrolling ticker.
     */
    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        TextRenderer.graphics = g;
        // frameCounter cycles through 0 to 7, one step per paint, and is reset at 8.
        frameCounter = (byte) (frameCounter + 1);
        if (frameCounter >= 8) {
            frameCounter = 0;
        }
        int width = getWidth();
        int height = getHeight();
        int centerX = width >> 1;
        int centerY = height >> 1;

        // Earlier painting may have left a translation on the shared Graphics; translating by the
        // negated current offsets puts the origin back at the top-left before the full-screen clip
        // is set.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, width, height);
        if (screenState == 1) {
            engine.paint();
            return;
        } else if (screenState == -3) {
            // splashImage is only set while state 2 shows the first splash and is cleared
            // afterwards, so later splash paints fall back to paintSplash.
            if (splashImage != null) {
                GMIDlet.graphics.setColor(0xffffff);
                GMIDlet.graphics.fillRect(0, 0, width, height);
                GMIDlet.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            paintSplash();
            return;
        } else if (screenState == -1) {
            paintBackground();
            return;
        }
        if (currentMenu == null) {
            return;
        }
        // Bit 0x10 marks message and text menus: they get the background, and with bit 0x20 (paged
        // text) or bit 8 also the panel sprite raised by 32 pixels.
        if ((currentMenu.flags & 0x10) != 0) {
            if ((currentMenu.flags & 0x20) == 0 && (currentMenu.flags & 8) == 0) {
                paintBackground();
            } else {
                paintBackground();
                panelSprite.begin();
                panelSprite.draw(0, -32);
            }
            // Bit 4 adds the loading bar along the bottom; createMessageMenu sets flags 20, that
            // is 0x10 plus 4, so level messages show the bar beneath their text.
            if ((currentMenu.flags & 4) != 0) {
                paintLoadingBar();
                loadingBar.draw(centerX, height - (loadingBar.getHeight() + -loadingBar.getBaseline()));
            }
            // Bit 0x8000 adds textTable[46], centred with its top at mid-screen.
            if ((currentMenu.flags & 0x8000) != 0) {
                TextRenderer.draw(1, textTable[46], getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            GMIDlet.graphics.translate(0, 0);
            // Menus flagged 0x80 are painted under paintLock, the lock held while loadLanguage
            // replaces the string tables, so such a paint waits while a language switch is in
            // progress.
            if ((currentMenu.flags & 0x80) != 0) {
                synchronized (paintLock) {
                    currentMenu.paint(GMIDlet.graphics);
                }
            } else {
                currentMenu.paint(GMIDlet.graphics);
            }
        } else if ((currentMenu.flags & 0x40) != 0) {
            paintChoices();
        } else {
            // Plain menus get the background, the panel sprite and, while the small panel is in
            // use, the board sprite.
            int menuHeight = paintBackground();
            panelSprite.begin();
            panelSprite.draw(0, 0);
            if (showingPanel) {
                // Board animations from 6 on match menu rows, e.g. selectedIndex 2 plays animation
                // 8; play is only called when the row changed, so a running animation is not
                // restarted every frame.
                if (boardSprite.anime - 6 != currentMenu.selectedIndex) {
                    boardSprite.play(6 + currentMenu.selectedIndex, false);
                }
                if (boardSprite != null) {
                    boardSprite.begin();
                    // paintBackground always returns 99, so menuHeight >> 2 is 24 and the board
                    // sits 24 pixels above the bottom edge.
                    boardSprite.draw(28, height - (menuHeight >> 2));
                }
            }
            // A negative height means the menu has not been given one yet; it then reaches from
            // its y to the bottom of the screen and is laid out again.
            if (currentMenu.height < 0) {
                currentMenu.height = height - currentMenu.y;
                currentMenu.layout();
            }
            if ((currentMenu.flags & 0x80) != 0) {
                synchronized (paintLock) {
                    currentMenu.paint(GMIDlet.graphics);
                }
            } else {
                currentMenu.paint(GMIDlet.graphics);
            }
        }
        // The ticker is drawn in screen coordinates, so any translation left by the menu paint is
        // removed first.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        paintTicker();
    }

    public final void showNotify() {
        // A non-zero shownAt ends the wait in waitForResume.
        shownAt = System.currentTimeMillis();
    }

    public final void hideNotify() {
        // Marks the canvas hidden, so the next waitForResume in the game loop blocks until
        // showNotify; shownAt is zeroed so that the wait really happens, the music timer is
        // switched off and a running level is hidden.
        hiddenAt = System.currentTimeMillis();
        shownAt = 0L;
        timeoutAt = Long.MAX_VALUE;
        GMIDlet.resetTicks();
        if (engine != null) {
            engine.hide();
        }
    }

    /**
     * Shows one page of the text file (0: about, 1: help with two pages).
     */
    private final void showTextPage(int arg0, Menu arg1) {
        // The menu being left is widened first; if reading fails in the try block, the positioning
        // at the end of this method still applies to that menu instead of a new text page.
        currentMenu.width = largePanelWidth;
        DataInputStream textFile;
        Class cls;
        try {
            cls = getClass();
            // Each language has its own text file, named from languageCodes as read from /lang.
            String fileName = "/text__" + languageCodes[languageIndex] + ".txt";
            String filePath = fileName.startsWith("/") ? "/a" : "/a/";
            InputStream sfName = cls.getResourceAsStream(filePath + fileName);
            textFile = new DataInputStream(sfName);

            Menu textMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
            // Flags 536 are 0x200, 0x10 and 8, so paint draws this menu as a text page with the
            // panel sprite.
            textMenu.flags = 536;
            textMenu.gap = 20;
            textMenu.x = 5;
            textMenu.listener = this;
            // The footer item is given arg1, the menu the page was opened from.
            textMenu.footer = new MenuItem(3, 14, arg1);

            // The file starts with the pages as sections: a count, then that many entries, each a
            // short length followed by its bytes. Skipping arg0 sections reaches the wanted page,
            // e.g. help (1) skips the one about section.
            for (int i = 0; i < arg0; i++) {
                short sectionCount = textFile.readShort();
                for (int j = 0; j < sectionCount; j++) {
                    textFile.skipBytes(textFile.readShort());
                }
            }
            // textBlocks is the number of strings of the wanted page, each read with readUTF.
            int textBlocks = textFile.readShort();
            if (demoMode && (arg0 == 0)) {
                textMenu.addText(1, "DEMO", 3);
            }
            for (; textBlocks-- > 0;) {
                textMenu.addText(2, textFile.readUTF(), 3);
            }

            // The help page has a second section for its second page. Both item lists are kept in
            // itemLists, and the loop in state 3 swaps currentMenu.items between them on the left
            // and right keys, starting at page 0 with only pageAfter set.
            if (arg0 == 1) {
                textMenu.flags |= 0x20;
                textMenu.pageAfter = true;
                itemLists = new Vector[2];
                itemLists[0] = textMenu.items;
                textMenu.items = new Vector();
                int altCount = textFile.readShort();
                for (; altCount-- > 0;) {
                    textMenu.addText(2, textFile.readUTF(), 3);
                }
                itemLists[1] = textMenu.items;
                pageIndex = 0;
                textMenu.items = itemLists[0];
            }
            textFile.close();
            // The about page ends with the app version taken from the MIDlet-Version property.
            if (arg0 == 0) {
                textMenu.addText(2, textTable[25] + ": " + WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"), 3);
            }
            textMenu.layout();

            showMenu(textMenu);
        } catch (Exception e5) {
        }

        // Places the large panel (animation 7) and moves the open menu to the left edge of the
        // large panel minus 26 pixels, 20 pixels above menuTop, with a fixed height of 152.
        panelSprite.x = largePanelX;
        panelSprite.play(7, false);
        currentMenu.x = largeCentreX - (largePanelWidth >> 1) - 26;
        currentMenu.y = menuTop - 20;
        currentMenu.width = getWidth();
        currentMenu.height = 152;
        currentMenu.layout();
        showingPanel = false;
    }

    /**
     * Writes the layout that state 2 reads back: language, settings and lastPick as single bytes,
     * then levelUnlocks (levelCount bytes), levelFlags (one byte per bonus level), the three
     * counters, and soundLevel last. With soundLevel 0 the last byte is left out, so on reload the
     * final readByte fails and soundLevel keeps its default of 2.
     */
    public final void saveProgress() {
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        try {
            baos = new ByteArrayOutputStream(150);
            dos = new DataOutputStream(baos);
            dos.writeByte(languageIndex);
            dos.writeByte(GMIDlet.settings);
            // lastPick -1 is written as the byte 0xFF.
            dos.writeByte(lastPick);
            dos.write(levelUnlocks);
            dos.write(levelFlags);
            dos.write(counters);
            if (soundLevel > 0) {
                dos.write(soundLevel);
            }
            baos.close();
            dos.close();
            byte[] bytes = baos.toByteArray();
            boolean failed = false;
            RecordStore file = null;
            try {
                // The store holds one record: the first save adds it, which gives it id 1 in a new
                // store, and later saves overwrite record 1.
                file = RecordStore.openRecordStore("a_op", true);
                if (file.getNumRecords() == 0) {
                    file.addRecord(bytes, 0, bytes.length);
                } else {
                    file.setRecord(1, bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                failed = true;
            } finally {
                try {
                    if (file != null) {
                        file.closeRecordStore();
                    }
                    // a store that could not be written is removed
                    if (failed) {
                        RecordStore.deleteRecordStore("a_op");
                    }
                } catch (RecordStoreException e2) {
                }
            }

        } catch (IOException e9) {
        }
    }

    /**
     * State machine of the app: 1 makes the canvas current and restarts run on gameThread, 2 loads
     * everything, 3 runs the menus, 4 starts a level and 5 runs it. Any code may set gameState to
     * switch, and -1 leaves the loop so the wrapper is asked to destroy the app.
     */
    public final void run() {
        // Zero until state 2 sets a deadline two seconds after the splash images.
        splashUntil = 0L;
        while (gameState != -1) {
            switch (gameState) {
                case 1: // start loading
                {
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    // The new thread re-enters run with gameState already 2, while the calling
                    // thread returns here.
                    gameState = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;
                }
                case 2: // resources are loaded here
                {
                    // stays 1 while no language was saved before
                    int askLanguage = 1;
                    try {
                        DataInputStream in;
                        String fileName;
                        Class cls;
                        try {
                            cls = getClass();
                            fileName = "/br";
                            // fileName always starts with a slash, so the path is /a followed by
                            // the name, e.g. /a/br for the first splash image; every resource
                            // below is found the same way.
                            String filePath = fileName.startsWith("/") ? "/a" : "/a/";
                            InputStream sfName = cls.getResourceAsStream(filePath + fileName);
                            in = new DataInputStream(sfName);
                            // The image is kept only in splashImage, which paint draws centred on
                            // white while screenState is -3.
                            splashImage = GMIDlet.loadImage(in, -1);
                            in.close();
                            repaint();
                            // Each splash stays about a second, as the thread sleeps after asking
                            // for the repaint.
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        try {
                            // loadMenuImages sets backgroundImage and tileImage; clearing
                            // splashImage makes the next paint use them through paintSplash.
                            loadMenuImages();
                            splashImage = null;
                            Thread.sleep(1000L);
                            repaint();
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        // The loading screen stays at least until splashUntil; near the end of
                        // state 2 the thread waits out what is left while moving the bar.
                        splashUntil = System.currentTimeMillis() + 2000L;
                        Menu.owner = this;
                        cls = getClass();
                        fileName = "/l0";
                        String filePath = fileName.startsWith("/") ? "/a" : "/a/";
                        InputStream sfName = cls.getResourceAsStream(filePath + fileName);
                        in = new DataInputStream(sfName);
                        // The first short of /l0 is skipped; then come the key codes, the image
                        // count and a second count for initImages, a map, and the loading bar
                        // sprite.
                        in.readShort();
                        // GMIDlet.keys is filled from the file; this class uses entry 0 as the
                        // fire key, entry 1 as the second confirm key and entries 9 and 10 for
                        // paging.
                        in.readFully(GMIDlet.keys);
                        // itemTotal is the number of images in /l and scales the loading bar
                        // below.
                        byte itemTotal = in.readByte();
                        GMIDlet.initImages(itemTotal, in.readByte());
                        GMIDlet.loadMap(in);
                        loadingBar = new Sprite();
                        loadingBar.read(in);
                        in.close();
                        loadingBar.mode = 1;
                        loadingBar.load();
                        loadingBar.fixed = true;
                        loadingBar.prepare();
                        // Frame 0 of animation 0 is the empty bar; later setFrame calls raise the
                        // frame up to 19 as loading proceeds.
                        loadingBar.setFrame(0, 0);

                        try {
                            cls = getClass();
                            fileName = "/ib0";
                            filePath = fileName.startsWith("/") ? "/a" : "/a/";
                            sfName = cls.getResourceAsStream(filePath + fileName);
                            in = new DataInputStream(sfName);
                            // Image slot 25 holds the menu background painted by paintBackground,
                            // which scenes without their own image reuse.
                            GMIDlet.loadImage(in, 25);
                            in.close();
                        } catch (IOException e299) {
                        }

                        cls = getClass();
                        fileName = "/lang";
                        filePath = fileName.startsWith("/") ? "/a" : "/a/";
                        // This file is opened through the wrapper, unlike the other resources.
                        sfName = WrapperMIDlet.getInstance().handleGetResourceAsStream(cls, filePath + fileName);
                        in = new DataInputStream(sfName);
                        // the key list is read until the end of the stream
                        try {
                            // The file starts with the language code list, then key and value
                            // pairs.
                            languageCodes = GMIDlet.loadStrings(in);
                            languageCount = languageCodes.length;
                            while (true) {
                                String key = in.readUTF();
                                // portalURL enables the portal entry of the extras menu; a key
                                // named demo carries no value and turns on demoMode, which limits
                                // the playable levels and adds DEMO to the about page.
                                if ("portalURL".equals(key)) {
                                    portalUrl = in.readUTF();
                                }
                                if ("demo".equals(key)) {
                                    demoMode = true;
                                }
                            }
                        } catch (Exception e) {
                            // The stream is closed only here, because the loop above can only end
                            // with an exception.
                            in.close();
                        }

                        RecordStore file = null;
                        try {
                            // Opened without create, so a first run throws and askLanguage stays
                            // 1; otherwise the first byte of record 1 is the saved language.
                            file = RecordStore.openRecordStore("a_op", false);
                            byte[] languageData = file.getRecord(1);
                            languageIndex = languageData[0];
                            askLanguage = 0;
                        } catch (Exception e) {
                        } finally {
                            if (file != null) {
                                try {
                                    file.closeRecordStore();
                                } catch (RecordStoreException e9) {
                                }
                            }
                        }

                        cls = getClass();
                        // The loading screen overlay is per language; with no saved language,
                        // languageIndex is still 0.
                        fileName = "/sp__" + languageCodes[languageIndex];
                        filePath = fileName.startsWith("/") ? "/a" : "/a/";
                        sfName = cls.getResourceAsStream(filePath + fileName);
                        in = new DataInputStream(sfName);
                        overlaySprite = new Sprite();
                        overlaySprite.mode = 1;
                        overlaySprite.read(in);
                        overlaySprite.readBody(in);
                        in.close();
                        overlaySprite.fixed = true;
                        overlaySprite.prepare();
                        overlaySprite.setFrame(0, 0);
                        overlaySprite.measure();
                        // Centred horizontally; vertically it ends 10 pixels plus the bar's height
                        // less its baseline above mid-screen.
                        overlaySprite.x = (getWidth() - overlaySprite.getWidth()) >> 1;
                        overlaySprite.y = (getHeight() >> 1) - (loadingBar.getHeight() + -loadingBar.getBaseline()) - 10;
                        overlaySprite.play(0, false);
                        cls = getClass();
                        fileName = "/l";
                        filePath = fileName.startsWith("/") ? "/a" : "/a/";
                        sfName = cls.getResourceAsStream(filePath + fileName);
                        in = new DataInputStream(sfName);
                        int itemIndex = 0;
                        // Two images are loaded before screenState -1 switches to the loading
                        // screen, and serviceRepaints makes that screen appear before the long
                        // loop starts.
                        GMIDlet.loadImage(in, itemIndex++);
                        GMIDlet.loadImage(in, itemIndex++);
                        splashImage = null;
                        screenState = -1;
                        repaint();
                        serviceRepaints();
                        for (; itemIndex < itemTotal;) {
                            GMIDlet.loadImage(in, itemIndex++);
                            // The bar moves through frames 0 to 12 as images load, e.g. with 24
                            // images the sixth sets frame 6 * 12 / 24 = 3.
                            loadingBar.setFrame(0, itemIndex * 12 / itemTotal);
                            repaint();
                        }
                        // Levels form three groups: 0 to levelMilestone - milestoneGap - 1
                        // (sectionMenuA), then milestoneGap levels up to levelMilestone - 1
                        // (sectionMenuC), then levelMilestone to levelCount - 1 (sectionMenuB).
                        levelCount = in.readByte();
                        levelMilestone = in.readByte();
                        // New games start with levels 0 to 4, the first three of the middle group
                        // and the first of the last group unlocked, e.g. with levelMilestone 40
                        // also 27, 28, 29 and 40; the saved record read later overwrites this
                        // array's contents.
                        levelUnlocks = new byte[levelCount];
                        levelUnlocks[0] = 1;
                        levelUnlocks[1] = 1;
                        levelUnlocks[2] = 1;
                        levelUnlocks[3] = 1;
                        levelUnlocks[4] = 1;
                        levelUnlocks[levelMilestone - milestoneGap] = 1;
                        levelUnlocks[levelMilestone - milestoneGap + 1] = 1;
                        levelUnlocks[levelMilestone - milestoneGap + 2] = 1;
                        levelUnlocks[levelMilestone] = 1;
                        // Bonus flags and list positions start at zero and are also overwritten
                        // from the save.
                        for (int i = 0; i < levelFlags.length; i++) {
                            levelFlags[i] = 0;
                        }
                        for (int j = 0; j < counters.length; j++) {
                            counters[j] = 0;
                        }

                        // Indices into Sprite.templates for the engine icon, the goal sprite, the
                        // board and, further on, the panel; the two bytes in between are skipped.
                        playerSprite = in.readByte();
                        in.readByte();
                        in.readByte();
                        spriteIndexA = in.readByte();
                        spriteIndexB = in.readByte();
                        int N = in.readShort();
                        bonusData = new byte[N];
                        in.readFully(bonusData);
                        N = in.readShort();
                        pickupData = new byte[N];
                        in.readFully(pickupData);
                        paletteIndex = in.readByte();

                        // segmentOffsets holds the running sum of segmentLengths, e.g. lengths 3,
                        // 5, 2 give offsets 0, 3, 8.
                        N = in.readShort();
                        GameEngine.segmentLengths = new byte[N];
                        GameEngine.segmentOffsets = new byte[N];
                        in.readFully(GameEngine.segmentLengths);
                        int j = 0;
                        for (int i = 0; i < N; i++) {
                            GameEngine.segmentOffsets[i] = (byte) j;
                            j += GameEngine.segmentLengths[i];
                        }
                        sceneA = in.readByte();
                        sceneB = in.readByte();
                        sceneC = in.readByte();
                        for (int i = 0; i < 6; i++) {
                            extraBytes[i] = in.readByte();
                        }
                        spriteIndexC = in.readByte();
                        musicOn = in.readByte();
                        // levelIds lists the levels that have their own intro scene;
                        // findLevelIndex turns a level into its position here.
                        levelIds = new byte[in.readShort()];
                        in.readFully(levelIds);

                        // FrameData.maps gets one byte array per entry, each preceded by its
                        // length.
                        N = in.readShort();
                        FrameData.maps = new byte[N][];
                        for (int i = 0; i < N; i++) {
                            short mapSize = in.readShort();
                            FrameData.maps[i] = new byte[mapSize];
                            in.readFully(FrameData.maps[i]);
                        }
                        loadAnimations(in);
                        loadChoices(in);
                        // Frames 13 to 19 mark the later loading steps; frames 14 to 19 are also
                        // used again by the template loop and the final wait.
                        loadingBar.setFrame(0, 13);
                        repaint();
                        GMIDlet.loadBlock(in);
                        in.close();

                        // text formatter and images
                        TextRenderer.load(getClass());
                        cls = getClass();
                        fileName = "/spr";
                        filePath = fileName.startsWith("/") ? "/a" : "/a/";
                        sfName = cls.getResourceAsStream(filePath + fileName);
                        in = new DataInputStream(sfName);
                        // /spr holds sprite headers only; each header is given its index as id and
                        // stored as a template before any template is loaded.
                        short spriteCount = in.readShort();
                        Sprite.allocateTemplates(spriteCount);
                        for (int idx = 0; idx < spriteCount; idx++) {
                            Sprite tpl = new Sprite();
                            tpl.read(in);
                            tpl.id = idx;
                            Sprite.templates[idx] = tpl;
                        }
                        in.close();
                        // Templates load with mode 1 and are then set to mode 0; the bar runs from
                        // frame 14 toward 20, e.g. with 30 templates idx 15 gives 14 + 15 * 6 / 30
                        // = 17.
                        for (int idx = 0; idx < spriteCount; idx++) {
                            Sprite tpl = Sprite.templates[idx];
                            tpl.mode = 1;
                            tpl.load();
                            tpl.mode = 0;
                            loadingBar.setFrame(0, 14 + idx * 6 / spriteCount);
                            repaint();
                        }
                        repaint();
                        // Working sprites are copies built from templates by the indices read from
                        // /l.
                        GameEngine.iconSprite = new Sprite(Sprite.templates[playerSprite]);
                        GameEngine.iconSprite.load();
                        GameEngine.goalSprite = new Sprite(Sprite.templates[spriteIndexA]);
                        GameEngine.goalSprite.load();
                        boardSprite = new Sprite(Sprite.templates[spriteIndexB]);
                        boardSprite.load();
                        boardSprite.prepare();
                        boardSprite.reset();
                        boardSprite.x = 0;
                        boardSprite.y = 0;
                        boardSprite.play(0, false);
                        panelSprite = new Sprite(Sprite.templates[spriteIndexC]);
                        panelSprite.load();
                        panelSprite.prepare();
                        panelSprite.reset();
                        panelSprite.fixed = true;
                        panelSprite.setFrame(0, 0);
                        panelSprite.measure();
                        // Animation 0 of the panel gives the small panel width and animation 6 the
                        // large one; showMenu places menus by the positions derived here.
                        smallPanelWidth = panelSprite.getWidth();
                        panelSprite.setFrame(6, 0);
                        panelSprite.measure();
                        largePanelWidth = panelSprite.getWidth();
                        // e.g. a small width of 120 gives smallPanelX 64 and smallCentreX 124; a
                        // large width of 200 gives largePanelX 110 and largeCentreX 210.
                        smallPanelX = smallPanelWidth - 40 - 16;
                        largePanelX = largePanelWidth - 90;
                        panelY = getHeight() - 50;
                        panelSprite.y = panelY;
                        // The panel sits 50 pixels above the bottom, and menuTop is 4 pixels above
                        // the panel's baseline.
                        menuTop = panelSprite.y + panelSprite.getBaseline() - 4;
                        smallCentreX = smallPanelX + (smallPanelWidth >> 1);
                        largeCentreX = largePanelX + (largePanelWidth >> 1);
                        loadTunes();
                        Menu.owner = this;
                    } catch (IOException e) {
                    }

                    loadingBar.setFrame(0, 14);
                    repaint();

                    DataInputStream reader = null;
                    RecordStore file = null;
                    boolean failed = false;
                    try {
                        // Opens the full save: a missing or unreadable store is deleted and reader
                        // stays null.
                        file = RecordStore.openRecordStore("a_op", false);
                        reader = new DataInputStream(new ByteArrayInputStream(file.getRecord(1)));
                    } catch (Exception e) {
                        failed = true;
                    } finally {
                        if (file != null) {
                            try {
                                file.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                        }
                        if (failed) {
                            try {
                                RecordStore.deleteRecordStore("a_op");
                            } catch (RecordStoreException e32) {
                            }
                        }
                    }

                    savedTimes = new long[5];
                    savedNames = new String[5];
                    // With reader null the first read throws, and the catch only clears the saved
                    // name and time lists, so every field not yet read keeps its default or the
                    // value set in the earlier steps.
                    try {
                        languageIndex = reader.readByte();
                        GMIDlet.settings = reader.readByte();
                        scenesOn = false;
                        // Setting 8 drives the scenes before menus. scenesOn follows it.
                        if (GMIDlet.getSetting(8) == 1) {
                            scenesOn = true;
                        }
                        // languageIndex here repeats the value read earlier from the same record.
                        lastPick = reader.readByte();
                        reader.readFully(levelUnlocks);
                        reader.readFully(levelFlags);
                        reader.readFully(counters);
                        soundLevel = reader.readByte();
                    } catch (Exception ex) {
                        for (int i = 0; i < 5; i++) {
                            savedTimes[i] = 0L;
                            savedNames[i] = null;
                        }
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e278) {
                            }
                        }
                    }

                    loadingBar.setFrame(0, 15);
                    repaint();
                    // Texts are loaded only once the saved language is known.
                    loadLanguage();
                    loadingBar.setFrame(0, 16);
                    repaint();
                    GameEngine.init(getWidth(), getHeight(), levelCount);
                    loadingBar.setFrame(0, 17);
                    repaint();
                    getWidth();
                    mainMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
                    mainMenu.flags = 0;

                    settingsItem = new MenuItem(0, 3);
                    helpItem = new MenuItem(0, 7);
                    aboutItem = new MenuItem(0, 8);
                    exitItem = new MenuItem(0, 13);
                    startItem = new MenuItem(0, 4);
                    extrasItem = new MenuItem(0, 41);
                    continueItem = new MenuItem(0, 1);
                    confirmExitItem = new MenuItem(0, 23);
                    // Six items keep the main menu on the small panel, whose animation showMenu
                    // picks from the item count.
                    mainMenu.addItem(startItem);
                    mainMenu.addItem(settingsItem);
                    mainMenu.addItem(helpItem);
                    mainMenu.addItem(aboutItem);
                    mainMenu.addItem(extrasItem);
                    mainMenu.addItem(exitItem);
                    mainMenu.layout();
                    mainMenu.listener = this;

                    resumeItem = new MenuItem(0, 17);
                    restartItem = new MenuItem(0, 44);
                    returnItem = new MenuItem(0, 6);
                    // nextItem has the same text id as returnItem but is a separate object, as
                    // onItemAction tells them apart by identity.
                    nextItem = new MenuItem(0, 6);

                    // The scene speech box ends at mid-screen and can grow upward to boxMaxHeight,
                    // e.g. a 320 pixel screen gives boxCenterY 160 and boxMaxHeight 158.
                    boxCenterY = getHeight() >> 1;
                    boxMaxHeight = getHeight() - boxCenterY - 2;
                    quitLevelItem = new MenuItem(0, 39);
                    mainMenuItem = new MenuItem(0, 38);

                    buildLevelMenus();
                    exitMenu = createExitMenu();
                    pauseMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
                    pauseMenu.addItem(resumeItem);
                    pauseMenu.addItem(restartItem);
                    pauseMenu.addItem(settingsItem);
                    pauseMenu.addItem(helpItem);
                    pauseMenu.addItem(quitLevelItem);
                    pauseMenu.addItem(mainMenuItem);
                    pauseMenu.layout();
                    pauseMenu.listener = this;

                    portalItem = new MenuItem(0, 42);
                    awardsItem = new MenuItem(0, 40);

                    portalMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
                    // The portal link is listed only when /lang gave a non-empty portalURL.
                    if (portalUrl != null && !portalUrl.equals("")) {
                        portalMenu.addItem(portalItem);
                    }
                    portalMenu.addItem(awardsItem);
                    portalMenu.commandItem = returnItem;
                    portalMenu.footer = new MenuItem(3, 14, mainMenu);
                    portalMenu.layout();
                    portalMenu.listener = this;

                    portalConfirmItem = new MenuItem(0, 23);

                    repaint();
                    // soundLabels[0] is replaced from the texts in loadLanguage; the other labels
                    // are bars of growing length.
                    soundItem = new MenuItem(0, -1, soundLabels);
                    soundItem.kind = 18;
                    // The three speed choices map to tick rates 2, 4 and 8 in onItemAction.
                    speedItem = new MenuItem(0, -1, new String[]{"II", "IIII", "IIIIII"});
                    speedItem.kind = 33;
                    scenesItem = new MenuItem(0, new int[]{22, 21}, null);
                    scenesItem.kind = 36;
                    bonusInfoItem = new MenuItem(0, new int[]{22, 21}, null);
                    bonusInfoItem.kind = 40;
                    // languageItem stays null with a single language, and it is only touched when
                    // more than one language exists.
                    if (languageCount > 1) {
                        int[] langSettings = new int[languageCount];
                        for (int i = 0; i < languageCount; i++) {
                            langSettings[i] = 12;
                        }
                        languageItem = new MenuItem(0, langSettings, null);
                        languageItem.kind = 11;
                    }

                    loadingBar.setFrame(0, 19);
                    repaint();
                    // Waits out splashUntil in 200 ms steps while the bar moves toward frame 19,
                    // e.g. 1000 ms left gives stage 19 - 5 = 14, and after the sleep frame 15 is
                    // shown.
                    long remainingTime = splashUntil - System.currentTimeMillis();
                    while (remainingTime > 0L) {
                        int stage = (int) (19L - remainingTime / 200L);
                        if (stage < 0) {
                            loadingBar.setFrame(0, 0);
                        }
                        try {
                            Thread.sleep(200L);
                            remainingTime -= 200L;
                            if (stage++ > 0 && stage <= 19) {
                                loadingBar.setFrame(0, stage);
                                repaint();
                            }
                        } catch (InterruptedException e40) {
                        }
                    }
                    transitionDone = false;

                    // Without a saved language and with several on offer, the language picker
                    // opens first; otherwise setting 3 is set to 0 and the sound question opens on
                    // the large panel.
                    if (askLanguage != 0 && languageCount > 1) {
                        languageMenu = createLanguageMenu();
                        showMenu(languageMenu);
                    } else {
                        GMIDlet.setSetting(3, 0);
                        soundMenu = createSoundMenu();
                        showMenu(soundMenu);
                        panelSprite.x = largePanelX;
                        panelSprite.play(6, false);
                        showingPanel = false;
                    }
                    gameState = 3;
                    // The splash images are dropped once loading ends.
                    backgroundImage = null;
                    tileImage = null;
                    if (overlaySprite != null && overlaySprite.visible) {
                        overlaySprite.clear();
                    }
                    continue;
                }
                case 3: {
                    // Menu loop: about ten passes a second, each handling the one key left by
                    // keyPressed and repainting.
                    while (gameState == 3) {
                        // if screen was hidden, wait for lifecycle events
                        waitForResume();
                        // timeoutAt is set by waitForResume after a return to a menu, so music 0
                        // restarts a second after the canvas is shown again.
                        if (System.currentTimeMillis() > timeoutAt) {
                            timeoutAt = Long.MAX_VALUE;
                            GMIDlet.playMusic(0);
                        }
                        int keyEvent = pendingKey;
                        pendingKey = 0;
                        if (keyEvent != 0 && currentMenu != null) {
                            if ((currentMenu.flags & 0x20) != 0) {
                                // paged text: left and right keys turn the pages
                                if (keyEvent != GMIDlet.keys[10] && keyEvent != GMIDlet.keys[9]
                                        && keyEvent != Canvas.KEY_NUM4 && keyEvent != Canvas.KEY_NUM6) {
                                    currentMenu.onKey(keyEvent);
                                } else {
                                    // This is the left key: back one page. When page 0 is reached,
                                    // pageBefore is cleared.
                                    if (keyEvent != GMIDlet.keys[10] && keyEvent != Canvas.KEY_NUM6) {
                                        if (currentMenu.pageBefore) {
                                            currentMenu.pageAfter = true;
                                            if (--pageIndex == 0) {
                                                currentMenu.pageBefore = false;
                                            } else {
                                                currentMenu.pageBefore = true;
                                            }
                                        }
                                    } else if (currentMenu.pageAfter) {
                                        currentMenu.pageBefore = true;
                                        // Moving right sets pageBefore and clears pageAfter on the
                                        // last list, e.g. with the two help lists page 1 is the
                                        // last.
                                        if (++pageIndex == itemLists.length - 1) {
                                            currentMenu.pageAfter = false;
                                        } else {
                                            currentMenu.pageAfter = true;
                                        }
                                    }
                                    currentMenu.items = itemLists[pageIndex];
                                    currentMenu.layout();
                                }
                            } else {
                                currentMenu.onKey(keyEvent);
                            }
                        }
                        repaint();
                        serviceRepaints();
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(100L);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    continue;
                }
                case 4: {
                    // Entered from startLevel: the engine starts and play continues in state 5.
                    engine.start();
                    gameState = 5;
                    GMIDlet.resetTicks();
                    continue;
                }
                case 5: {
                    while (gameState == 5) {
                        boolean wasHidden = waitForResume();
                        // The game pauses on the fire key or when the engine's lostAt has been
                        // set for at least a second. This only happens while no input prompt or
                        // pause is active. Coming back from being hidden always pauses.
                        if (((!waitingInput && !pausedFlag) || wasHidden)
                                && (wasHidden || pendingKey == GMIDlet.keys[0]
                                || (engine.lostAt != 0L && System.currentTimeMillis() - engine.lostAt >= 1000L))) {
                            pendingKey = 0;
                            gameState = 3;
                            engine.hide();
                            pauseMenu.layout();
                            showMenu(pauseMenu);
                            if (!wasHidden) {
                                GMIDlet.resetTicks();
                            }
                            break;
                        }
                        // While the engine waits for input, the fire key confirms through
                        // engine.confirm and keys[1] dismisses without it; both clear the tips
                        // and, unless autoStart is set, pausedFlag.
                        if (waitingInput && engine != null) {
                            if (pendingKey == GMIDlet.keys[0]) {
                                engine.confirm();
                                waitingInput = false;
                                if (!GameEngine.autoStart) {
                                    pausedFlag = false;
                                }
                                pendingKey = 0;
                                GameEngine.tipLines = null;
                            }
                            if (pendingKey == GMIDlet.keys[1]) {
                                waitingInput = false;
                                if (!GameEngine.autoStart) {
                                    pausedFlag = false;
                                }
                                pendingKey = 0;
                                GameEngine.tipLines = null;
                            }
                        }

                        // A finished level: the level is cancelled, a message for the next level
                        // shows, the unlocks are updated and saved, and the next step is chosen
                        // from the new levelIndex.
                        if (engine.isDone()) {
                            if (engine != null) {
                                GameEngine.cancelLevel();
                            }
                            int idx = levelIndex + 1;
                            // howMany is -1 at levelMilestone and at levelCount, so
                            // createMessageMenu shows only its fixed item there.
                            int howMany = (idx != levelMilestone) && (idx != levelCount) ? idx : -1;
                            showMenu(createMessageMenu(false, howMany, false));
                            repaint();
                            serviceRepaints();
                            GMIDlet.resetTicks();
                            // a finished level unlocks the next locked one of its group
                            if (levelUnlocks[levelIndex] == 1) {
                                levelUnlocks[levelIndex] = 2;
                                // A level below levelMilestone unlocks the next locked one below
                                // levelMilestone, so the first and middle groups share this
                                // search; later levels search up to levelCount. Only the first
                                // finish of a level unlocks anything, as the level must still be
                                // 1.
                                if (levelIndex < levelMilestone) {
                                    for (int j = levelIndex + 1; j < levelMilestone; j++) {
                                        if (levelUnlocks[j] == 0) {
                                            levelUnlocks[j] = 1;
                                            break;
                                        }
                                    }
                                }
                                if (levelIndex >= levelMilestone) {
                                    for (int j = levelIndex + 1; j < levelCount; j++) {
                                        if (levelUnlocks[j] == 0) {
                                            levelUnlocks[j] = 1;
                                            break;
                                        }
                                    }
                                }
                            }
                            saveProgress();
                            if (engine != null) {
                                GameEngine.cancelLevel();
                                engine.release();
                                engine = null;
                            }
                            levelIndex++;
                            // In demo mode levels 3 up to levelMilestone - 1, and the end of all
                            // levels, lead to the demo message instead.
                            if (demoMode && (((levelIndex > 2) && (levelIndex < levelMilestone)) || (levelIndex == levelCount))) {
                                showDemoMessage();
                                break;
                            }

                            // Still in the first group: counters[indexA] stores the finished
                            // level's index, and one KEY_NUM8 goes to sectionMenuA, the key
                            // buildLevelMenus repeats counters[indexA] times to restore the list
                            // after a rebuild.
                            if (levelIndex < (levelMilestone - milestoneGap)) {
                                counters[indexA] = (byte) (levelIndex - 1);
                                saveProgress();
                                sectionMenuA.onKey(Canvas.KEY_NUM8);
                                slotIndex = -1;
                                // A bonus slot is found when the finished level is listed in
                                // bonusLevels and not yet collected, e.g. finishing level 19 gives
                                // slot 1.
                                for (int m = 0; m < bonusLevels.length; m++) {
                                    if (levelIndex - 1 == bonusLevels[m]) {
                                        slotIndex = (byte) m;
                                        if (levelFlags[slotIndex] == 1) {
                                            slotIndex = -1;
                                        }
                                        break;
                                    }
                                }
                                // With setting 16 on, the bonus is recorded and scene 62 of kind 8
                                // names it; nextItem steps through its lines.
                                if (slotIndex >= 0 && GMIDlet.getSetting(16) == 1) {
                                    levelFlags[slotIndex] = 1;
                                    saveProgress();
                                    Menu choiceMenu = createChoiceMenu(62, 8);
                                    choiceMenu.commandItem = nextItem;
                                    choiceMenu.listener = this;
                                    choiceMenu.layout();
                                    showMenu(choiceMenu);
                                    gameState = 3;
                                    break;
                                }
                                // Otherwise returnItem with pauseMenu goes through the level start
                                // branch of onItemAction for the new levelIndex.
                                gameState = 3;
                                onItemAction(returnItem, pauseMenu);
                                break;
                            }
                            // Reaching the first middle level plays scene 61 of kind 6.
                            if (levelIndex == (levelMilestone - milestoneGap)) {
                                Menu choiceMenu = createChoiceMenu(61, 6);
                                choiceMenu.commandItem = nextItem;
                                choiceMenu.listener = this;
                                choiceMenu.layout();
                                showMenu(choiceMenu);
                                gameState = 3;
                                break;
                            }
                            // After the last middle level levelIndex goes back to 0 and scene 56
                            // of kind 7 runs.
                            if (levelIndex == levelMilestone) {
                                levelIndex = 0;
                                Menu choiceMenu = createChoiceMenu(56, 7);
                                choiceMenu.listener = this;
                                choiceMenu.layout();
                                showMenu(choiceMenu);
                                break;
                            }
                            // Middle group levels store their offset in counters[indexB] and move
                            // sectionMenuC, e.g. level 30 with levelMilestone 40 stores 3; last
                            // group levels use counters[indexC] and sectionMenuB.
                            if (levelIndex < levelCount) {
                                if ((levelIndex > (levelMilestone - milestoneGap)) && (levelIndex < levelMilestone)) {
                                    counters[indexB] = (byte) (levelIndex - (levelMilestone - milestoneGap));
                                    saveProgress();
                                    sectionMenuC.onKey(Canvas.KEY_NUM8);
                                } else {
                                    counters[indexC] = (byte) (levelIndex - levelMilestone);
                                    saveProgress();
                                    sectionMenuB.onKey(Canvas.KEY_NUM8);
                                }
                                onItemAction(returnItem, pauseMenu);
                                break;
                            }
                            // At levelCount the level data is reset with loadLevel(null, -1) and
                            // play restarts at the first middle level.
                            try {
                                GameEngine.loadLevel(null, -1);
                            } catch (IOException e94) {
                            }
                            levelIndex = levelMilestone - milestoneGap;
                            startLevel();
                            break;
                        }
                    }
                    continue;
                }
            }
        }

        // Reached only once gameState is -1.
        WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

    /**
     * create the level select menu and its three level group menus
     */
    private void buildLevelMenus() {
        getWidth();
        getWidth();
        // levelSelectMenu rows are: the entry that links sectionMenuB, groupItemB for
        // sectionMenuC, and groupItemA for sectionMenuA.
        levelSelectMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);

        // Each group list is rebuilt and moved down by its saved counter so the selection matches
        // the last level played, e.g. counters[indexC] of 3 sends KEY_NUM8 three times.
        sectionMenuB = createLevelMenu(0);
        for (int i = 0; i < counters[indexC]; i++) {
            sectionMenuB.onKey(Canvas.KEY_NUM8);
        }
        sectionMenuA = createLevelMenu(2);
        for (int i = 0; i < counters[indexA]; i++) {
            sectionMenuA.onKey(Canvas.KEY_NUM8);
        }
        groupItemA = new MenuItem(0, -1, menuStrings[14]);
        sectionMenuC = createLevelMenu(1);
        for (int i = 0; i < counters[indexB]; i++) {
            sectionMenuC.onKey(Canvas.KEY_NUM8);
        }
        groupItemB = new MenuItem(0, -1, menuStrings[13]);
        levelSelectMenu.addItem(new MenuItem(3, 9, sectionMenuB));
        levelSelectMenu.addItem(groupItemB);
        levelSelectMenu.addItem(groupItemA);
        levelSelectMenu.footer = new MenuItem(3, 14, mainMenu);
        levelSelectMenu.layout();
        levelSelectMenu.listener = this;

        // The ticker text is menuStrings[selectedIndex + 1], so resetting to 0 shows
        // menuStrings[1] until a row is selected.
        selectedIndex = 0;
        // exitMenu is rebuilt so its text follows the current language.
        exitMenu = createExitMenu();
    }

    /**
     * create the list of levels of one group
     */
    private Menu createLevelMenu(int group) {
        // Group 0 lists the levels from levelMilestone on, group 1 the milestoneGap middle levels,
        // and group 2 the first levelMilestone - milestoneGap levels; each row is textTable[28]
        // with a number counting from 1.
        int maxWidth = 0;
        Menu textMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        textMenu.height = 132;
        int textBlocks = levelCount - levelMilestone;
        if (group == 1) {
            textBlocks = milestoneGap;
        }
        if (group == 2) {
            textBlocks = levelMilestone - milestoneGap;
        }

        maxLabelWidth = 0;
        for (int i = 0; i < textBlocks; i++) {
            MenuItem item = new MenuItem(0, -1, textTable[28] + " " + (i + 1));
            textMenu.addItem(item);
            if (item.getWidth() > maxWidth) {
                maxWidth = item.getWidth();
            }
        }
        // maxLabelWidth, reset to 0 above, takes the widest label when it is under 52 pixels,
        // otherwise 52.
        if ((maxLabelWidth < maxWidth) && (maxWidth < 52)) {
            maxLabelWidth = maxWidth;
        } else {
            maxLabelWidth = 52;
        }
        textMenu.footer = new MenuItem(3, 14, levelSelectMenu);
        textMenu.layout();
        textMenu.listener = this;
        return textMenu;
    }

    public final void keyPressed(int keyCode) {
        // Runs on the UI thread. '#' starts collecting key codes in cheatBuffer (the '#' itself is
        // not stored); the buffer is compared with fixed codes when '*' arrives or ten characters
        // are held, then cleared. Each key is still passed on below.
        if (cheatMode) {
            cheatBuffer.append((char) keyCode);
            if ((cheatBuffer.length() != 10) && (keyCode != '*')) {
                if ((cheatBuffer.length() > 10) || (keyCode == '*')) {
                    cheatBuffer.toString();
                    cheatBuffer.setLength(0);
                    cheatMode = false;
                }
            } else {
                String cheatCode = cheatBuffer.toString();
                if (cheatCode.equals("57*")) {
                    // 57* deletes the progress store; 58* also deletes a_le.
                    clearSaves(0);
                } else if (cheatCode.equals("58*")) {
                    clearSaves(1);
                } else if (cheatCode.equals("59*")) // cycle language
                {
                    if (languageIndex++ == languageCodes.length) {
                        languageIndex = 0;
                    }
                    // After languageIndex moves on, texts and level menus are rebuilt in that
                    // language.
                    loadLanguage();
                    buildLevelMenus();
                } else if (cheatCode.equals("865625255*")) // unlock all levels
                {
                    for (int i = 0; i < levelCount; i++) {
                        levelUnlocks[i] = 2;
                    }
                } else if (cheatCode.equals("56*")) // finish level
                {
                    if (engine != null) {
                        gameState = 3;
                        GameEngine.finishLevel();
                    }
                } else if (cheatCode.equals("446636673*") && (engine != null)) {
                    engine.cheatWalls = 9;
                    engine.cheatWater = 9;
                    engine.cheatFreeze = 9;
                    engine.cheatGuards = 9;
                }
                cheatBuffer.setLength(0);
                cheatMode = false;
            }
        } else if (keyCode == '#') {
            cheatMode = true;
        }

        // During play keys go straight to the engine, except keys[0], which the state 5 loop reads
        // from pendingKey to pause or confirm.
        if ((screenState == 1) && (keyCode != GMIDlet.keys[0])) {
            engine.keyPressed(keyCode);
            return;
        }
        // Only the latest key is kept; the game thread reads and clears it.
        pendingKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        if (screenState == 1) {
            engine.keyReleased(keyCode);
        }
    }

    /**
     * start the current level
     */
    private void startLevel() {
        // Frees the scene image in slot 26 and drops any old engine before building a new one; the
        // level message stays on screen until state 4 starts the engine.
        GMIDlet.images[26] = null;
        System.gc();
        if (engine != null) {
            GameEngine.cancelLevel();
            engine = null;
        }
        restartPending = false;
        introShown = false;
        showMenu(createMessageMenu(false, levelIndex, true));
        repaint();
        engine = new GameEngine(this);
        engine.activate();
        gameState = 4;
    }

    /**
     * handles menu item selections
     */
    public final void onItemAction(MenuItem arg0, Menu arg1) {
        // Listener for the menus built here. Most checks below do not return, so one call passes
        // through several of them in order, e.g. a level row runs the level start branch and then
        // the later item checks, none of which match it.
        if (arg0 == null) {
            return;
        }
        // Only the sound question has flags exactly 1: its yes item (value 1) sets setting 3 to
        // soundLevel, the other choice sets it to 0.
        if (arg1.flags == 1) {
            if (arg0.value > 0) {
                GMIDlet.setSetting(3, soundLevel);
                return;
            }
            GMIDlet.setSetting(3, 0);
            return;
        }
        if (arg0 == groupItemA) {
            // With scenes on, the first group opens through scene 56 of kind 1, whose returnMenu
            // is sectionMenuA.
            if (scenesOn) {
                Menu levelSelect = createChoiceMenu(56, 1);
                levelSelect.listener = this;
                levelSelect.layout();
                showMenu(levelSelect);
                selectedIndex = -1;
            } else {
                showMenu(sectionMenuA);
                selectedIndex = -1;
            }
        }

        if (arg0 == portalConfirmItem) {
            try {
                // The platform request is made and the app is destroyed right after.
                WrapperMIDlet.getInstance().handlePlatformRequest(portalUrl);
            } catch (Exception e3) {
            }
            GMIDlet.instance.destroyApp(true);
            return;
        }

        if (arg1 == portalMenu) {
            if (arg0 == portalItem) {
                showMenu(createPortalMenu());
                panelSprite.x = largePanelX;
                panelSprite.play(7, false);
                currentMenu.gap = 20;
                currentMenu.x = largeCentreX - (largePanelWidth >> 1) - 26;
                currentMenu.y = menuTop - 20;
                currentMenu.width = getWidth();
                currentMenu.height = 152;
                currentMenu.layout();
                showingPanel = false;
            }

            if (arg0 == awardsItem) {
                showMenu(createAwardsMenu());
                panelSprite.x = largePanelX;
                panelSprite.play(7, false);
                currentMenu.gap = 20;
                currentMenu.x = largeCentreX - (largePanelWidth >> 1) - 26;
                currentMenu.y = menuTop - 20;
                currentMenu.width = getWidth();
                currentMenu.height = 152;
                currentMenu.layout();
                showingPanel = false;
            }
        }

        if (arg0 == groupItemB) {
            showMenu(sectionMenuC);
        }
        if (arg0 == extrasItem) {
            // Extras open portalMenu when a portal URL exists, otherwise the bonus list directly
            // on the large panel.
            if (portalUrl != null && !portalUrl.equals("")) {
                showMenu(portalMenu);
            } else {
                showMenu(createAwardsMenu());
                panelSprite.x = largePanelX;
                panelSprite.play(7, false);
                currentMenu.gap = 20;
                currentMenu.x = largeCentreX - (largePanelWidth >> 1) - 26;
                currentMenu.y = menuTop - 20;
                currentMenu.width = getWidth();
                currentMenu.height = 152;
                currentMenu.layout();
                showingPanel = false;
            }
        }
        if (arg0 == demoLinkItem) {
            try {
                setFullScreenMode(false);
                String url = demoUrl;
                WrapperMIDlet.getInstance().handlePlatformRequest(url);
            } catch (Exception e1) {
            }
            midlet.destroyApp(true);
            return;
        }

        if (arg1 == exitMenu && arg0 == confirmExitItem) {
            midlet.exit();
            return;
        }

        // Start shows scene 55 of kind 0, which returns to levelSelectMenu, when scenes are on;
        // otherwise the level select list.
        if (arg0 == startItem) {
            if (scenesOn) {
                Menu introMenu = createChoiceMenu(55, 0);
                introMenu.listener = this;
                introMenu.layout();
                showMenu(introMenu);
            } else {
                showMenu(levelSelectMenu);
            }
        } else if (arg0 != returnItem
                && (arg1 != sectionMenuA || arg0 == sectionMenuA.footer)
                && (arg1 != sectionMenuB || arg0 == sectionMenuB.footer)
                && (arg1 != sectionMenuC || arg0 == sectionMenuC.footer)) {
            // Reached for all items except returnItem and the level rows of the three group lists,
            // which take the level start branch below. nextItem advances the speech of kind 8 and
            // 9 scenes; past the last line, kind 8 goes on through returnItem, kind 9 starts the
            // level, and scenes with a returnMenu show it.
            if (arg0 == nextItem) {
                choiceConfirmed = false;
                if (choiceKind >= 8) {
                    choiceIndex++;
                }
                if (choiceIndex > currentChoices.length - 1) {
                    if (returnMenu == null) {
                        if (choiceKind == 8) {
                            gameState = 3;
                            onItemAction(returnItem, pauseMenu);
                        }
                        if (choiceKind == 9) {
                            startLevel();
                            return;
                        }
                    } else {
                        if (choiceKind == 7) {
                            restartPending = false;
                            onItemAction(returnItem, sectionMenuA);
                            return;
                        }
                        showMenu(returnMenu);
                    }
                    return;
                }
                layoutChoiceBox(null);
            } else if (arg0 != resumeItem && arg0 != continueItem) {
                if (arg0 == restartItem) {
                    startLevel();
                } else if (arg0 == aboutItem) {
                    showTextPage(0, arg1);
                } else if (arg0 == helpItem) {
                    showTextPage(1, arg1);
                }
            } else {
                // showMenu(null) resumes the engine and state 5 continues play.
                showMenu(null);
                gameState = 5;
            }
        } else {
            // A level row gives levelIndex from the row and the group's first level, e.g. row 2 of
            // sectionMenuC with levelMilestone 40 is 2 + 27 = 29.
            if ((arg1 == sectionMenuA) || (arg1 == sectionMenuB) || (arg1 == sectionMenuC)) {
                try {
                    GameEngine.loadLevel(null, -1);
                } catch (IOException e1) {
                }
                levelIndex = arg1.selectedIndex;
                if (arg1 == sectionMenuB) {
                    levelIndex += levelMilestone;
                }
                if (arg1 == sectionMenuC) {
                    levelIndex += levelMilestone - milestoneGap;
                }
            }
            // Locked levels (0) are ignored.
            if (levelUnlocks[levelIndex] != 0) {
                if (choiceSprites != null) {
                    GMIDlet.images[26] = null;
                }
                // Levels of the last group start without a scene.
                if ((arg1 == sectionMenuB) || (levelIndex > levelMilestone)) {
                    restartPending = true;
                }
                if (demoMode && (levelIndex > 2) && (levelIndex < levelMilestone)) {
                    showDemoMessage();
                    return;
                }
                if (restartPending) {
                    startLevel();
                } else {
                    Menu choiceMenu;
                    // A level listed in levelIds shows its own scene 57 + i once, as kind 2 + i;
                    // after that, or for unlisted levels, scene levelIndex of kind 9 shows its
                    // lines before nextItem starts the level.
                    byte itemIndex = findLevelIndex(levelIndex);
                    if (itemIndex < 0) {
                        introShown = true;
                    }
                    if (!introShown) {
                        choiceMenu = createChoiceMenu(57 + itemIndex, 2 + itemIndex);
                        introShown = true;
                    } else {
                        choiceMenu = createChoiceMenu(levelIndex, 9);
                        choiceConfirmed = true;
                        if (currentChoices.length >= 1) {
                            choiceMenu.commandItem = nextItem;
                        } else {
                            choiceMenu.commandItem = nextItem;
                            currentChoices = null;
                        }
                    }
                    choiceMenu.listener = this;
                    choiceMenu.layout();
                    showMenu(choiceMenu);
                }
            }
        }
        if (arg0 == exitItem) {
            showMenu(exitMenu);
            // The exit question sits 5 pixels left of the small panel.
            currentMenu.x = smallPanelX - 5;
            return;
        }

        if (arg0 == quitLevelItem) {
            // Confirmation page for quitting the level: the confirm item is created once and
            // cleared when used, and flags 0x2000 force the large panel.
            Menu textMenu = new Menu(largePanelWidth, getHeight(), -1, -1);
            textMenu.addText(2, textTable[5], 3);
            textMenu.width = getWidth() - 10;
            textMenu.gap = 20;
            if (quitLevelConfirmItem == null) {
                quitLevelConfirmItem = new MenuItem(0, 23, mainMenu);
            }
            textMenu.commandItem = quitLevelConfirmItem;
            textMenu.footer = new MenuItem(3, 24, pauseMenu);
            textMenu.listener = this;
            textMenu.layout();
            textMenu.flags = 8192;
            showMenu(textMenu);
            currentMenu.x -= (largePanelWidth >> 1) - 8;
            return;
        }
        if (arg0 == mainMenuItem) {
            // The same page for going to the main menu, with flags 0x1000.
            Menu textMenu = new Menu(largePanelWidth, getHeight(), -1, -1);
            textMenu.addText(2, textTable[37], 3);
            textMenu.width = getWidth() - 10;
            textMenu.gap = 20;
            if (mainMenuConfirmItem == null) {
                mainMenuConfirmItem = new MenuItem(0, 23, mainMenu);
            }
            textMenu.commandItem = mainMenuConfirmItem;
            textMenu.footer = new MenuItem(3, 24, pauseMenu);
            textMenu.listener = this;
            textMenu.layout();
            textMenu.flags = 4096;
            showMenu(textMenu);
            currentMenu.x -= (largePanelWidth >> 1) - 8;
            return;
        }
        if (arg0 == quitLevelConfirmItem) {
            quitLevelConfirmItem = null;
            // Quitting returns to the group list that holds levelIndex and releases the engine.
            if (levelIndex < (levelMilestone - milestoneGap)) {
                showMenu(sectionMenuA);
            } else if ((levelIndex >= (levelMilestone - milestoneGap)) && levelIndex < levelMilestone) {
                showMenu(sectionMenuC);
            } else {
                showMenu(sectionMenuB);
            }
            GameEngine.cancelLevel();
            engine.release();
            engine = null;
            GMIDlet.playMusic(0);
            return;
        }
        if (arg0 == mainMenuConfirmItem) {
            mainMenuConfirmItem = null;
            showMenu(mainMenu);
            GameEngine.cancelLevel();
            engine.release();
            engine = null;
            return;
        }
        if (arg0 == settingsItem) {
            // The settings page reads each item's value from GMIDlet settings; the language row
            // appears only outside play and then flags the page 0x80 so it is painted under
            // paintLock.
            Menu setupMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
            soundItem.selection = GMIDlet.getSetting(3);
            setupMenu.addItem(soundItem);
            speedItem.selection = GMIDlet.getSetting(96);
            setupMenu.addItem(speedItem);
            scenesItem.selection = GMIDlet.getSetting(8);
            setupMenu.addItem(scenesItem);
            bonusInfoItem.selection = GMIDlet.getSetting(16);
            setupMenu.addItem(bonusInfoItem);
            if ((engine == null) && (languageCount > 1)) {
                languageItem.selection = languageIndex;
                setupMenu.addItem(languageItem);
                setupMenu.flags |= 0x80;
            }
            // settingsBackItem is given arg1, and choosing it saves progress.
            settingsBackItem = new MenuItem(3, 14, arg1);
            setupMenu.footer = settingsBackItem;
            setupMenu.height = 132;

            setupMenu.listener = this;
            setupMenu.layout();
            setupMenu.flags |= 0x800;
            showMenu(setupMenu);
            return;
        }
        if (arg0 == soundItem) {
            GMIDlet.setSetting(3, soundItem.selection);
            soundLevel = (byte) GMIDlet.getSetting(3);
            return;
        }
        if (arg0 == speedItem) {
            // Speed choices 0, 1 and 2 set tickRate 2, 4 and 8 and flag the change for GameEngine.
            GMIDlet.setSetting(96, speedItem.selection);
            if (GMIDlet.getSetting(96) == 2) {
                GameEngine.tickRate = 8;
            } else if (GMIDlet.getSetting(96) == 1) {
                GameEngine.tickRate = 4;
            } else {
                GameEngine.tickRate = 2;
            }
            GameEngine.speedChanged = true;
            return;
        }
        if (arg0 == scenesItem) {
            GMIDlet.setSetting(8, scenesItem.selection);
            scenesOn = false;
            if (GMIDlet.getSetting(8) == 1) {
                scenesOn = true;
                return;
            }
        } else {
            if (arg0 == bonusInfoItem) {
                GMIDlet.setSetting(16, bonusInfoItem.selection);
                return;
            }
            if ((languageCount > 1) && (arg0 == languageItem)) {
                // A language change reloads texts and fonts under paintLock, then prepares the
                // open menu and rebuilds the level menus with the new labels.
                languageIndex = (byte) languageItem.selection;
                synchronized (paintLock) {
                    loadLanguage();
                    TextRenderer.load(getClass());
                }
                currentMenu.prepare();
                buildLevelMenus();
                return;
            }
            if (arg0 == settingsBackItem) {
                settingsBackItem = null;
                if (languageItem != null) {
                    languageItem.state = 0;
                }
                saveProgress();
                return;
            }
            // selection in the language picker
            if ((arg1.flags & 0x400) != 0 && languageCodes.length > 1) {
                // item.value is the language index set in createLanguageMenu; after saving, the
                // sound question follows.
                languageIndex = (byte) arg0.value;
                synchronized (paintLock) {
                    loadLanguage();
                    TextRenderer.load(getClass());
                }
                saveProgress();
                buildLevelMenus();
                soundMenu = createSoundMenu();
                showMenu(soundMenu);
                showingPanel = false;
                hasSelection = false;
                languageMenu = null;
            }
        }
    }

    /**
     * create the scene with sprites and speech lines shown before a level
     */
    private Menu createChoiceMenu(int scene, int kind) {
        // Builds a scene: sprites from choiceSlots placed at choiceX and choiceY, speech lines
        // from choiceLists, the background in image slot 26, and for kinds 0 to 7 the tune whose
        // end closes the scene.
        restartPending = false;
        choiceSprites = null;
        choiceKind = (byte) kind;
        choiceSet = (byte) scene;
        // Kind 7 always takes scene 56's data, while choiceSet keeps the number passed in.
        if (kind == 7) {
            scene = 56;
        }
        int length = choiceSlots[scene].length;
        choiceSprites = new Sprite[length];
        for (int i = 0; i < length; i++) {
            choiceSprites[i] = new Sprite(Sprite.templates[choiceSlots[scene][i]]);
            choiceSprites[i].reset();
            choiceSprites[i].prepare();
            choiceSprites[i].fixed = true;
            choiceSprites[i].x = choiceX[scene][i];
            choiceSprites[i].y = choiceY[scene][i];
            choiceSprites[i].play(0, false);
        }
        Menu textMenu = new Menu(getWidth() - 32, getHeight(), -1, -1);
        textMenu.gap = 20;
        textMenu.flags = 64;
        choiceIndex = 0;
        // A scene without speech gets one empty line.
        if (choiceListIds[scene] == -1) {
            currentChoices = new String[1];
            currentChoices[0] = "";
        } else {
            if (kind != 8) {
                currentChoices = choiceLists[choiceListIds[scene]];
            }
        }

        if (kind == 8) {
            // copy, as the first line gets the name of the found bonus
            currentChoices = new String[choiceLists[choiceListIds[scene]].length];
            for (int i = 0; i < currentChoices.length; i++) {
                currentChoices[i] = choiceLists[choiceListIds[scene]][i];
            }
            currentChoices[0] = currentChoices[0] + " " + menuStrings[7 + slotIndex];
        }
        // Only kinds 8 and 9 show the speech box; the others keep choiceIndex and choiceBoxHeight
        // at -1 so paintChoices draws no box.
        if ((kind != 9) && (kind != 8)) {
            choiceIndex = -1;
            choiceBoxHeight = -1;
        } else {
            layoutChoiceBox(textMenu);
        }

        // background image of the scene is kept in image slot 26
        imageSlot = 26;
        // A non-zero iconIds entry names the background file /ib plus that number; zero reuses the
        // menu background from slot 25.
        if (iconIds[scene] != 0) {
            Class cls;
            DataInputStream spFile1;
            try {
                cls = getClass();
                String fileName = "/ib" + iconIds[scene];
                String filePath = fileName.startsWith("/") ? "/a" : "/a/";
                InputStream sfName = cls.getResourceAsStream(filePath + fileName);
                spFile1 = new DataInputStream(sfName);
                GMIDlet.loadImage(spFile1, imageSlot);
                spFile1.close();
            } catch (IOException e) {
            }
        } else {
            GMIDlet.images[imageSlot] = GMIDlet.images[25];
        }

        returnMenu = null;
        switch (kind) {
            case 0:
                returnMenu = levelSelectMenu;
                // Kinds 0 to 6 reset tune 5 + kind. Kind 7 shares tune 6.
                GameEngine.resetTune(5 + kind, null);
                choiceConfirmed = false;
                break;
            case 1:
                returnMenu = sectionMenuA;
                GameEngine.resetTune(5 + kind, null);
                choiceConfirmed = false;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                GameEngine.resetTune(5 + kind, null);
                choiceConfirmed = false;
                break;
            case 6:
                returnMenu = mainMenu;
                GameEngine.resetTune(5 + kind, null);
                choiceConfirmed = false;
                break;
            case 7:
                returnMenu = null;
                GameEngine.resetTune(6, null);
                choiceConfirmed = false;
                break;
            default:
                break;
        }
        return textMenu;
    }

    /**
     * Level message: level becomes its number within its group, e.g. with levelMilestone 40 level
     * 45 becomes 5 and level 30 becomes 3, shown as 6 and 4. A negative level gives only the fixed
     * item.
     */
    public final Menu createMessageMenu(boolean playBar, int level, boolean showNumber) {
        Menu textMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        textMenu.flags = 20;
        Menu.owner = this;
        textMenu.y = 10;
        if (level >= 0) {
            if (level >= levelMilestone) {
                level -= levelMilestone;
            }
            if (level > ((levelMilestone - milestoneGap) - 1)) {
                level -= levelMilestone - milestoneGap;
            }

            if (showNumber) {
                String text = textTable[28] + " " + Integer.toString(level + 1);
                textMenu.addItem(new MenuItem(1, -1, text));
            } else {
                textMenu.addItem(new MenuItem(1, -1, " "));
            }
        }
        textMenu.addItem(new MenuItem(1, 31, null));

        // playBar plays the bar's animation 0; otherwise its first frame is shown.
        if (playBar) {
            loadingBar.play(0, false);
        } else {
            loadingBar.setFrame(0, 0);
        }
        textMenu.selectable = false;
        textMenu.listener = this;
        textMenu.layout();
        return textMenu;
    }

    /**
     * Makes menu current and places it on the small or large panel; null instead returns to play,
     * which needs engine to be set.
     */
    public final void showMenu(Menu menu) {
        if (stackedMenu == menu) {
            stackedMenu = null;
        }

        if (menu != null) {
            if ((menu.flags & 0x10) == 0) {
                getWidth();
            }
            currentMenu = menu;
            screenState = 2;
            currentMenu.prepare();

            if (menu != pendingMenu) {
                pendingMenu = null;
            } else if (menu != pendingSubMenu) {
                pendingSubMenu = null;
            }

            if (menu == mainMenu) {
                GMIDlet.playMusic(0);
            }

            // Scene menus (0x40) and the language picker (0x400) keep their own positions.
            if ((menu.flags & 0x40) == 0) {
                int j = menu.items.size();
                if ((menu.flags & 0x400) == 0) {
                    // short plain menus use the small panel, all others the large one
                    if (j <= 6 && (menu.flags & 0x800) == 0 && (menu.flags & 0x1000) == 0 && (menu.flags & 0x2000) == 0
                            && (menu.flags & 1) == 0 && (menu.flags & 0x10000) == 0) {
                        panelSprite.x = smallPanelX;
                        // The small panel animation follows the item count, e.g. four items play
                        // animation 3.
                        panelSprite.play(j - 1, false);
                        menu.x = smallCentreX;
                        menu.y = menuTop;
                        showingPanel = true;
                        if (menu == soundMenu) {
                            // The sound question sits a quarter of the panel animation's length
                            // lower.
                            menu.y += panelSprite.getLength() >> 2;
                        }
                        menu.width = getWidth() - 2;
                    } else {
                        panelSprite.x = largePanelX;
                        panelSprite.play(6, false);
                        menu.x = largeCentreX;
                        menu.y = menuTop + 4;
                        showingPanel = false;
                        menu.width = getWidth() - 2;
                    }
                    // Menus with bit 4, 0x10 or 0x8000 are centred 64 pixels above the bottom
                    // instead.
                    if ((menu.flags & 0x14) != 0 || (menu.flags & 0x8010) != 0) {
                        menu.x = getWidth() >> 1;
                        menu.y = getHeight() - 64;
                    }
                }
            }
        } else {
            Menu.active = null;
            screenState = 1;
            GMIDlet.resetTicks();
            engine.resume();
            GMIDlet.playMusic(1);
        }
    }

    /**
     * delete stored data
     */
    public static final void clearSaves(int code) {
        // Deleting a store that does not exist throws, which is ignored.
        try {
            RecordStore.deleteRecordStore("a_op");
        } catch (RecordStoreException e1) {
        }
        if (code > 0) {
            try {
                RecordStore.deleteRecordStore("a_le");
            } catch (RecordStoreException e1) {
            }
        }
    }

    /**
     * Reads the text file of languageIndex under paintLock: the page sections used by showTextPage
     * are skipped, then five string tables and the scene speech lists are read.
     */
    private final void loadLanguage() {
        DataInputStream textFile;
        Class cls;
        try {
            synchronized (paintLock) {
                cls = getClass();
                String fileName = "/text__" + languageCodes[languageIndex] + ".txt";
                String filePath = fileName.startsWith("/") ? "/a" : "/a/";
                InputStream sfName = cls.getResourceAsStream(filePath + fileName);
                textFile = new DataInputStream(sfName);

                // skip the three text pages
                for (int i = 0; i < 3; i++) {
                    short sectionCount = textFile.readShort();
                    for (int j = 0; j < sectionCount; j++) {
                        textFile.skipBytes(textFile.readShort());
                    }
                }
                textTable = null;
                textTable = GMIDlet.loadStrings(textFile);
                tipStrings = null;
                tipStrings = GMIDlet.loadStrings(textFile);
                helpStrings = null;
                helpStrings = GMIDlet.loadStrings(textFile);
                menuStrings = null;
                menuStrings = GMIDlet.loadStrings(textFile);
                dialogStrings = null;
                dialogStrings = GMIDlet.loadStrings(textFile);
                choiceLists = null;
                short listCount = textFile.readShort();
                choiceLists = new String[listCount][];
                for (int i = 0; i < listCount; i++) {
                    choiceLists[i] = GMIDlet.loadStrings(textFile);
                }
                textFile.close();
            }
        } catch (Exception e1) {
            // If the file cannot be read, language 0 is tried once; a failure for language 0
            // itself is not retried.
            if (languageIndex != 0) {
                languageIndex = 0;
                loadLanguage();
            }
        }
        // The label of sound choice 0 comes from the texts.
        soundLabels[0] = textTable[22];
    }

    /**
     * Paints the logo screen.
     */
    public final void paintSplash() {
        // Centres backgroundImage on white and repeats tileImage along the top and bottom edges,
        // e.g. a 40 pixel tile on a 240 pixel screen is drawn six times per edge.
        int width = getWidth();
        int height = getHeight();
        GMIDlet.graphics.setColor(255, 255, 255);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
        if ((backgroundImage != null) && (tileImage != null)) {
            GMIDlet.graphics.setClip(0, 0, width, height);
            int wid = backgroundImage.getWidth();
            int hgt = backgroundImage.getHeight();
            // width - wid >> 1 shifts the difference, as subtraction binds before the shift.
            GMIDlet.graphics.drawImage(backgroundImage, width - wid >> 1, height - hgt >> 1, Graphics.LEFT | Graphics.TOP);
            int lth = tileImage.getWidth();
            int ht = tileImage.getHeight();
            int n = 0;
            for (int i = 0; i < width; i += lth) {
                GMIDlet.graphics.drawImage(tileImage, i, n, Graphics.LEFT | Graphics.TOP);
            }
            n = height - ht;
            for (int i = 0; i < width; i += lth) {
                GMIDlet.graphics.drawImage(tileImage, i, n, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void loadMenuImages() {
        // Reads two images from /lm; paintSplash draws only white unless both loaded.
        DataInputStream in = null;
        try {
            Class cls = getClass();
            String fileName = "/lm";
            String filePath = fileName.startsWith("/") ? "/a" : "/a/";
            InputStream sfName = cls.getResourceAsStream(filePath + fileName);
            in = new DataInputStream(sfName);
            backgroundImage = GMIDlet.loadImage(in, -1);
            tileImage = GMIDlet.loadImage(in, -1);
        } catch (Exception e22) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * After the canvas was hidden, waits until it is shown again.
     */
    public final boolean waitForResume() {
        // Blocks the game thread while hidden, polling every 100 ms until showNotify sets shownAt;
        // it returns true only after a hide, so state 5 can pause.
        if (hiddenAt > 0L) {
            hiddenAt = 0L;
            while (shownAt <= 0L) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(100L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            // Shown again on a menu outside of play: one second later the game loop calls
            // GMIDlet.playMusic(0).
            if ((screenState == 2) && (engine == null)) {
                timeoutAt = shownAt + 1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Paints the menu background.
     */
    public final int paintBackground() {
        // Clears to black, then draws slot 26 bottom-aligned for scene menus (flags exactly 64) or
        // slot 25 for other menus; on the loading screen it also draws the overlay and the bar.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int width = getWidth();
        int height = getHeight();
        int centerX = width >> 1;
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, width, height);
        if ((currentMenu != null) && (currentMenu.flags == 64)) {
            GMIDlet.graphics.drawImage(GMIDlet.images[26], 0, getHeight() - GMIDlet.imageHeight(26),
                    Graphics.LEFT | Graphics.TOP);
        }
        if ((currentMenu != null) && (currentMenu.flags != 64)) {
            GMIDlet.graphics.drawImage(GMIDlet.images[25], 0, 0, 0);
        }
        if ((screenState == -1) && (overlaySprite != null) && overlaySprite.visible) {
            GMIDlet.graphics.drawImage(GMIDlet.images[25], 0, 0, 0);
            overlaySprite.begin();
            overlaySprite.draw(0, 0);
            loadingBar.draw(centerX, height - (loadingBar.getHeight() + -loadingBar.getBaseline()));
        }
        // A fixed value that paint uses to place the board sprite.
        return 99;
    }

    private final void paintLoadingBar() {
        int width = getWidth();
        int height = getHeight();
        loadingBar.draw(width >> 1, height - (loadingBar.getHeight() + -loadingBar.getBaseline()));
    }

    /**
     * plays the scene's sound and leaves the scene when it has finished
     */
    private void updateChoiceSound() {
        // The scene ends when its tune is over. It then goes to
        // returnMenu, or to the first group's list when returnMenu is null.
        int tune = 5 + choiceKind;
        // Kind 7 shares tune 6 with kind 1.
        if (choiceKind == 7) {
            tune = 6;
        }
        // The tune is played on every paint, and once GameEngine reports it finished the scene is
        // left.
        GameEngine.playTune(tune);
        if (!GameEngine.isTuneUnfinished(GameEngine.tunes[tune])) {
            if (returnMenu != null) {
                showMenu(returnMenu);
            } else {
                onItemAction(returnItem, sectionMenuA);
            }
        }
        // nextItem is the command only while choiceConfirmed is set; layout is redone only when
        // this changes.
        if (choiceConfirmed) {
            if (currentMenu.commandItem == null) {
                currentMenu.commandItem = nextItem;
                currentMenu.layout();
            }
        } else if (currentMenu.commandItem != null) {
            currentMenu.commandItem = null;
            currentMenu.layout();
        }
    }

    /**
     * paint the scene with its sprites and speech box
     */
    private final void paintChoices() {
        // A scene without sprites is skipped at once, as if next had been chosen.
        if (choiceSprites.length == 0) {
            onItemAction(nextItem, currentMenu);
            return;
        }

        // Scenes of kinds below 8 are driven by their tune until confirmed.
        if ((choiceKind < 8) && (!choiceConfirmed)) {
            updateChoiceSound();
        }

        getWidth();
        getHeight();
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        if (GMIDlet.images[imageSlot] != null) {
            GMIDlet.drawSlot(imageSlot, 0, getHeight() - GMIDlet.imageHeight(imageSlot),
                    Graphics.LEFT | Graphics.TOP);
        }
        if (choiceSprites == null) {
            return;
        }
        int length = choiceSlots[choiceSet].length;
        for (int i = 0; i < length; i++) {
            Sprite sprite = choiceSprites[i];
            // resting sprites randomly start one of their first animations
            if (sprite != null && sprite.resting) {
                // k is 0 to 99, so animations 0, 1 and 3 each start with a 1 in 100 chance per
                // paint; animation 2 is played by layoutChoiceBox for the speaker.
                int k = Math.abs(random.nextInt() % 100);
                if ((k < 4) && (k != 2)) {
                    sprite.play(k, false);
                } else {
                    sprite.setFrame(0, 0);
                }
            }
        }
        for (int i = 0; i < length; i++) {
            if (choiceSprites[i] != null) {
                choiceSprites[i].begin();
                choiceSprites[i].draw(0, 0);
            }
        }
        // The box and its text appear only after layoutChoiceBox has set a positive height.
        if (choiceBoxHeight > 0) {
            drawSpeechBox(8, boxCenterY - choiceBoxHeight, getWidth() - 16,
                    choiceBoxHeight, choiceIcons[choiceSet][choiceIndex]);
            currentMenu.paint(GMIDlet.graphics);
        }
    }

    /**
     * menu asking whether sound should be on
     */
    private Menu createSoundMenu() {
        // textTable[35] is wrapped to the menu width as plain lines; the yes item carries value 1,
        // which onItemAction reads for this menu (flags 1).
        Menu textMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        textMenu.flags = 1;
        String[] lines = Menu.wrapText(textTable[35], getWidth() - 10, 3);
        for (int i = 0; i < lines.length; i++) {
            MenuItem item = new MenuItem(1, null, lines[i]);
            item.lineSpacing = 3;
            textMenu.addItem(item);
        }
        MenuItem yes = new MenuItem(3, 23, mainMenu);
        yes.value = 1;
        textMenu.commandItem = yes;
        textMenu.footer = new MenuItem(3, 24, mainMenu);
        textMenu.listener = this;
        textMenu.layout();
        return textMenu;
    }

    /**
     * Reads the animation tables: frames, delays and loop counts.
     */
    private void loadAnimations(DataInputStream in) {
        // One table per animation with three bytes per frame; delays are stored less one and loop
        // counts less three, e.g. bytes 2, 0, 1 become frame 2, delay 1, loops 4. Reading stops
        // quietly on error, leaving later rows null.
        try {
            short count = in.readShort();
            animFrames = new byte[count][];
            animDelays = new byte[count][];
            animLoops = new byte[count][];
            for (int i = 0; i < count; i++) {
                short frameCount = in.readShort();
                animFrames[i] = new byte[frameCount];
                animDelays[i] = new byte[frameCount];
                animLoops[i] = new byte[frameCount];
                for (int j = 0; j < frameCount; j++) {
                    animFrames[i][j] = in.readByte();
                    animDelays[i][j] = (byte) (in.readByte() + 1);
                    animLoops[i][j] = (byte) (in.readByte() + 3);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the scenes; sprite positions are scaled from a 176x220 screen.
     */
    private void loadChoices(DataInputStream in) {
        // Per scene: background id, speech list id (-1 for none), one speaker byte per speech
        // line, then sprites with template index, position and flags. Positions are scaled to the
        // screen, e.g. 88 and 110 on a 240 by 320 screen become 120 and 160.
        try {
            short count = in.readShort();
            iconIds = new byte[count];
            choiceListIds = new byte[count];
            choiceIcons = new byte[count][];
            choiceSlots = new byte[count][];
            choiceX = new short[count][];
            choiceY = new short[count][];
            choiceFlags = new byte[count][];
            for (int container = 0; container < count; container++) {
                iconIds[container] = in.readByte();
                choiceListIds[container] = in.readByte();
                short objCount = in.readShort();
                choiceIcons[container] = new byte[objCount];
                for (int i = 0; i < objCount; i++) {
                    choiceIcons[container][i] = in.readByte();
                }
                short spriteCount = in.readShort();
                choiceSlots[container] = new byte[spriteCount];
                choiceX[container] = new short[spriteCount];
                choiceY[container] = new short[spriteCount];
                choiceFlags[container] = new byte[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    choiceSlots[container][i] = in.readByte();
                    choiceX[container][i] = (short) ((in.readShort() * getWidth()) / 176);
                    choiceY[container][i] = (short) ((in.readShort() * getHeight()) / 220);
                    choiceFlags[container][i] = in.readByte();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the rounded speech box, with an arrow to the speaking sprite.
     */
    private void drawSpeechBox(int boxX, int boxY, int boxWidth, int boxHeight, byte speaker) {
        // Fills a white box inside a black and grey frame; the four corners are cut from image 7,
        // each borderWidth square, with the right corners taken from one pixel past the middle and
        // the bottom corners from two pixels below it.
        int x, y, width, height, borderWidth;

        Graphics g = GMIDlet.graphics;
        Image roundBorder = GMIDlet.images[7];

        borderWidth = roundBorder.getWidth() >> 1;
        x = boxX;
        y = boxY;
        width = boxWidth;
        height = boxHeight;

        g.setColor(0xffffff);
        g.fillRect(x + borderWidth, y + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
        g.fillRect(x + borderWidth, y, width - (borderWidth << 1), borderWidth); //top
        g.fillRect(x, y + borderWidth, borderWidth, height - (borderWidth << 1)); //left
        //right
        g.fillRect(x + width - borderWidth, y + borderWidth, borderWidth, height - (borderWidth << 1));
        //bottom
        g.fillRect(x + borderWidth, y + height - borderWidth, width - (borderWidth << 1), borderWidth);

        g.drawRegion(roundBorder, 0, 0, borderWidth, borderWidth, 0, x, y, 0);
        g.drawRegion(roundBorder, borderWidth + 1, 0, borderWidth, borderWidth, 0, x + width - borderWidth, y, 0);
        g.drawRegion(roundBorder, 0, borderWidth + 2, borderWidth, borderWidth, 0, x, y + height - borderWidth, 0);
        g.drawRegion(roundBorder, borderWidth + 1, borderWidth + 2, borderWidth, borderWidth, 0, x + width - borderWidth, y + height - borderWidth, 0);

        g.setColor(0);
        g.drawLine(x + borderWidth, y, x + width - borderWidth, y); //top
        g.drawLine(x, y + borderWidth, x, y + height - borderWidth); //left
        g.drawLine(x + borderWidth, y + height, x + width - borderWidth - 1, y + height); //bottom
        g.drawLine(x + width, y + borderWidth, x + width, y + height - borderWidth - 1); //right

        g.setColor(0x9E9E9E);
        g.drawLine(x + borderWidth, y + 1, x + width - borderWidth, y + 1); //top
        g.drawLine(x + 1, y + borderWidth, x + 1, y + height - borderWidth); //left
        g.drawLine(x + borderWidth, y + height - 1, x + width - borderWidth - 1, y + height - 1); //bottom
        g.drawLine(x + width - 1, y + borderWidth, x + width - 1, y + height - borderWidth - 1); //right

        // speaker -1 draws no arrow; otherwise image 22 is used for a speaker in the left half and
        // 23 for one on the right, drawn at the bottom centre of the box.
        if (speaker >= 0) {
            int s = 23;
            if (choiceSprites[speaker].x < getWidth() >> 1) {
                s = 22;
            }
            g.drawImage(GMIDlet.images[s], getWidth() >> 1, y + height - 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Refills the menu with the current speech line and sizes the box: lines times font height
     * plus 24, e.g. 3 lines of 12 pixels give 60, capped at boxMaxHeight, with the box ending at
     * boxCenterY and the text 8 pixels inside. The speaking sprite plays animation 2.
     */
    public static final void layoutChoiceBox(Menu menu) {
        String[] lines;
        byte animIndex;
        if (menu == null) {
            menu = currentMenu;
        }
        menu.items = new Vector();
        lines = Menu.wrapText(currentChoices[choiceIndex], menu.width, 2);
        // The text is laid out 10 pixels wider than the wrap width, and the width is restored
        // afterwards.
        menu.width += 10;
        menu.addText(2, currentChoices[choiceIndex], 2);
        menu.layout();
        choiceBoxHeight = lines.length * TextRenderer.fontHeight(2) + 16 + 8;
        menu.width -= 10;
        menu.x = 16;
        menu.y = (boxCenterY - choiceBoxHeight) + 8;
        if (choiceBoxHeight > boxMaxHeight) {
            menu.height = boxMaxHeight;
            choiceBoxHeight = boxMaxHeight;
            menu.y = (boxCenterY - choiceBoxHeight) + 8;
        }
        // Each call toggles bit 0x200, so the bit alternates from line to line.
        menu.flags ^= 0x200;
        if (choiceSprites.length > 0) {
            animIndex = choiceIcons[choiceSet][choiceIndex];
            if (animIndex >= 0) {
                choiceSprites[animIndex].play(2, false);
            }
        }
    }

    /**
     * Linear search; -1 when the level has no entry.
     */
    private byte findLevelIndex(int level) {
        byte index = -1;
        for (int i = 0; i < levelIds.length; i++) {
            if (levelIds[i] == level) {
                index = (byte) i;
                break;
            }
        }
        return index;
    }

    public final void onItemSelected(Menu menu, MenuItem old, MenuItem selected) {
        // Restarts the ticker for the selected row of levelSelectMenu, whichever menu reported the
        // change; scrollMax is the text width plus two thirds of the screen width.
        selectedIndex = (byte) levelSelectMenu.selectedIndex;
        scrollX = 0;
        scrollMax = TextRenderer.stringWidth(3, menuStrings[selectedIndex + 1]) + (getWidth() / 3 << 1);
        scrollWrapped = false;
    }

    /**
     * Scrolls the description of the selected group from right to left
     */
    private void paintTicker() {
        // The ticker shows only on levelSelectMenu; elsewhere it is reset so the next visit starts
        // fresh.
        if (currentMenu != levelSelectMenu) {
            scrollX = -1;
            scrollWrapped = false;
            return;
        }
        // A fresh start begins at a quarter of the width, putting the text at two thirds minus a
        // quarter, e.g. x 100 on a 240 pixel screen.
        if ((scrollX < 0) && !scrollWrapped) {
            scrollX = getWidth() >> 2;
            scrollMax = TextRenderer.stringWidth(3, menuStrings[selectedIndex + 1]) + (getWidth() / 3 << 1);
        }
        scrollX = scrollX + 4;
        // Past scrollMax the offset becomes minus a third, so the text comes back in at the right
        // edge: 160 + 80 = 240 on a 240 pixel screen; scrollWrapped keeps the fresh start from
        // applying.
        if (scrollX > scrollMax) {
            scrollWrapped = true;
            scrollX = -(getWidth() / 3);
        }
        int lineHeight = TextRenderer.fontHeight(3) + 4;
        int ypos = (getHeight() - 20) - lineHeight;
        // Image 24 is tiled across the full width as the ticker strip.
        int width = GMIDlet.images[24].getWidth();
        for (int i = 0; i < getWidth(); i += width) {
            GMIDlet.graphics.drawImage(GMIDlet.images[24], i, ypos, Graphics.LEFT | Graphics.TOP);
        }
        TextRenderer.draw(3, menuStrings[selectedIndex + 1], (getWidth() / 3 << 1) - scrollX, ypos + 4, 0);
    }

    private void loadTunes() {
        try {
            // The tunes are loaded only once and kept across language changes.
            if (GameEngine.tunes == null) {
                Class cls = getClass();
                String fileName2 = "/s";
                String filePath2 = fileName2.startsWith("/") ? "/a" : "/a/";
                InputStream sfName2 = cls.getResourceAsStream(filePath2 + fileName2);
                DataInputStream spFile2 = new DataInputStream(sfName2);
                GameEngine.tunes = new short[spFile2.readShort()][];
                GameEngine.noteEnds = new Object[GameEngine.tunes.length];
                for (int i = 0; i < GameEngine.tunes.length; i++) {
                    // The stored count is in bytes and is halved for notes, and three leading
                    // slots stay zero, e.g. 20 bytes give a 13 entry array with notes in 3 to 12.
                    short[] notes = new short[spFile2.readShort() / 2 + 3];
                    for (int j = 3; j < notes.length; j++) {
                        notes[j] = spFile2.readShort();
                    }
                    GameEngine.tunes[i] = notes;
                }
                spFile2.close();
            }
        } catch (Exception e120) {
        }
    }

    /**
     * language picker built from the flag images of the language packs
     */
    public final Menu createLanguageMenu() {
        // Builds the picker from each language's flag image in /lp__ plus its code (a short
        // length, then the encoded image), each item valued with its language index; /lpok gives
        // the confirm image. A language whose file fails is left out.
        Menu menu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        menu.gap = 20;
        menu.x = (getWidth() - 10) / 3;
        // languageItem exists only with more than one language, which is the only case in which
        // this is called.
        languageItem.selection = languageIndex;
        int max = 0;
        int iheight = 0;
        // 0x410 makes showMenu leave its position alone and makes onItemAction treat a pick as a
        // language choice.
        menu.flags |= 0x410;
        for (int i = 0; i < languageCodes.length; i++) {
            Class cls;
            DataInputStream spFile;
            InputStream sfName;
            try {
                cls = getClass();
                String fileName = "/lp__" + languageCodes[i];
                String filePath = fileName.startsWith("/") ? "/a" : "/a/";
                sfName = cls.getResourceAsStream(filePath + fileName);
                spFile = new DataInputStream(sfName);
                byte[] flagImage = new byte[spFile.readShort()];
                spFile.readFully(flagImage);
                spFile.close();
                Image image = Image.createImage(flagImage, 0, flagImage.length);
                MenuItem item = menu.addImage(0, image);
                if (image.getWidth() > max) {
                    max = image.getWidth();
                }
                iheight = image.getHeight();
                item.value = (byte) i;
            } catch (Exception e) {
            }
        }
        try {
            Class cls = getClass();
            String fileName = "/lpok";
            String filePath = fileName.startsWith("/") ? "/a" : "/a/";
            InputStream sfName = cls.getResourceAsStream(filePath + fileName);
            DataInputStream spFile = new DataInputStream(sfName);
            byte[] okImage = new byte[spFile.readShort()];
            spFile.readFully(okImage);
            spFile.close();
            Image image = Image.createImage(okImage, 0, okImage.length);
            menu.commandItem = new MenuItem(4, null, image);
            menu.listener = this;
        } catch (Exception e) {
        }

        menu.layout();
        hudX = 16;
        // The shift applies to the difference, so hudY centres image 17 on the height of the last
        // flag read.
        hudY = iheight - GMIDlet.images[17].getHeight() >> 1;
        hasSelection = true;
        return menu;
    }

    private Menu createExitMenu() {
        // Flags 65536 (0x10000) force the large panel in showMenu; the height is set after layout.
        Menu textMenu = new Menu(largePanelWidth, getHeight(), -1, -1);
        textMenu.gap = 20;
        textMenu.addText(2, textTable[45], 3);
        textMenu.width = getWidth();
        textMenu.commandItem = confirmExitItem;
        textMenu.footer = new MenuItem(3, 24, mainMenu);
        textMenu.flags = 65536;
        textMenu.layout();
        textMenu.listener = this;
        textMenu.height = 132;
        return textMenu;
    }

    private Menu createPortalMenu() {
        // Flags 536 paint it as a text page; its confirm item opens portalUrl through
        // onItemAction.
        Menu textMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        textMenu.gap = 20;
        textMenu.x = 5;
        textMenu.addText(2, textTable[43], 3);
        textMenu.width = getWidth();
        textMenu.commandItem = portalConfirmItem;
        textMenu.footer = new MenuItem(3, 24, portalMenu);
        textMenu.flags = 536;
        textMenu.layout();
        textMenu.listener = this;
        textMenu.height = 152;
        return textMenu;
    }

    /**
     * list of the bonuses found so far
     */
    private Menu createAwardsMenu() {
        // One line per bonus slot: the bonus name when levelFlags marks it found, otherwise
        // textTable[20]; the back item leads to portalMenu only when a portal exists.
        Menu textMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        textMenu.x = 5;
        textMenu.addText(2, menuStrings[12], 3);
        for (int i = 0; i < levelFlags.length; i++) {
            if (levelFlags[i] == 1) {
                textMenu.addText(1, menuStrings[7 + i], 3);
            } else {
                textMenu.addText(1, textTable[20], 3);
            }
        }

        textMenu.width = getWidth();
        if (portalUrl != null && !portalUrl.equals("")) {
            textMenu.footer = new MenuItem(3, 14, portalMenu);
        } else {
            textMenu.footer = new MenuItem(3, 14, mainMenu);
        }

        textMenu.flags = 536;
        textMenu.layout();
        textMenu.listener = this;
        textMenu.height = 152;
        return textMenu;
    }

    /**
     * show custom message for demos, with a link if one is given
     */
    private final void showDemoMessage() {
        // Shows the demo text of the current language; with a demo URL a confirm item opens it
        // through onItemAction. The menu is placed like the text pages, on the large panel.
        Menu menu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        loadDemoStrings();
        menu.addMessage(2, demoMessage);
        if (demoUrl != null) {
            if (demoLinkItem == null) {
                demoLinkItem = new MenuItem(0, 23);
            }
            menu.commandItem = demoLinkItem;
            menu.footer = new MenuItem(3, 24, levelSelectMenu);
        } else {
            menu.footer = new MenuItem(3, 14, levelSelectMenu);
        }
        menu.listener = this;
        showMenu(menu);
        panelSprite.x = largePanelX;
        panelSprite.play(7, false);
        menu.flags = 536;
        menu.gap = 20;
        menu.x = largeCentreX - (largePanelWidth >> 1) - 26;
        menu.y = menuTop - 20;
        menu.width = getWidth();
        menu.height = 152;
        menu.layout();
        showingPanel = false;
    }

    /**
     * Reads /lang again, skipping the language list, and scans for the keys demoMsg__ and
     * demoURL__ with the lower-case language code until the stream ends.
     */
    private final void loadDemoStrings() {
        Class cls = getClass();
        String fileName2 = "/lang";
        String filePath2 = fileName2.startsWith("/") ? "/a" : "/a/";
        InputStream sfName = WrapperMIDlet.getInstance().handleGetResourceAsStream(cls, filePath2 + fileName2);
        try {
            DataInputStream langFile = new DataInputStream(sfName);
            GMIDlet.loadStrings(langFile);
            String suffix1 = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
            String suffix2 = "demoURL__" + languageCodes[languageIndex].toLowerCase();
            demoMessage = null;
            demoUrl = null;
            // the key list is read until the end of the stream
            for (;;) {
                String data = langFile.readUTF();
                if (suffix1.equals(data)) {
                    demoMessage = langFile.readUTF();
                }
                if (suffix2.equals(data)) {
                    demoUrl = langFile.readUTF();
                }
            }
        } catch (Exception e2) {
        } finally {
            try {
                if (sfName != null) {
                    sfName.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * levels after which a bonus can be found
     */
    public static final byte[] bonusLevels = {9, 19, 29, 39};
    /**
     * Bonus slot of the level just finished, -1 when none or already found; kind 8 scenes name it.
     */
    private byte slotIndex;
    /**
     * When reached, the menu loop restarts music 0; Long.MAX_VALUE means no pending restart.
     */
    public long timeoutAt = Long.MAX_VALUE;
    /**
     * labels of the sound setting
     */
    private static String[] soundLabels = {null, "II", "IIII", "IIIIII"};
    public static String[] textTable;
    public static GMIDlet midlet;
    public static GameEngine engine;
    public final Display display;
    public MenuItem returnItem;
    public MenuItem exitItem;
    public MenuItem helpItem;
    public MenuItem aboutItem;
    public MenuItem mainMenuItem;
    public MenuItem resumeItem;
    public MenuItem quitLevelItem;
    public MenuItem restartItem;
    public MenuItem nextItem;
    public MenuItem settingsItem;
    public MenuItem startItem;
    public MenuItem extrasItem;
    public MenuItem continueItem;
    public MenuItem confirmExitItem;
    public static int maxLabelWidth;
    private MenuItem quitLevelConfirmItem;
    private MenuItem mainMenuConfirmItem;
    private MenuItem soundItem;
    private MenuItem speedItem;
    private MenuItem bonusInfoItem;
    private MenuItem settingsBackItem;
    private MenuItem languageItem;
    private MenuItem scenesItem;
    private MenuItem portalItem;
    private MenuItem awardsItem;
    public MenuItem portalConfirmItem;
    /**
     * Empty until /lang names portalURL; while empty the portal entry is hidden.
     */
    private String portalUrl = "";
    public static int languageCount = 1;
    /**
     * Index into languageCodes; also the first byte of the save record.
     */
    public static int languageIndex = 0;
    public static String[] languageCodes;
    public byte[][] saveBuffers = new byte[5][];
    public Menu mainMenu;
    public Menu pauseMenu;
    public Menu exitMenu;
    /**
     * Static, as layoutChoiceBox uses it without an instance.
     */
    public static Menu currentMenu;
    private Menu languageMenu;
    private Menu soundMenu;
    private Menu portalMenu;
    /**
     * -3 splash, -1 loading screen, 2 menu, 1 play; paint and keyPressed choose their path by it.
     */
    public int screenState = -3;
    private Menu pendingMenu;
    private Menu pendingSubMenu;
    private Image splashImage;
    public long splashUntil;
    /**
     * Loop state of run: 1 start, 2 loading, 3 menus, 4 level start, 5 play, -1 stop.
     */
    public static int gameState = 1;
    public static String[] tipStrings;
    public static String[] helpStrings;
    public static String[] menuStrings;
    public static String[] dialogStrings;
    /**
     * speech lines of the scenes
     */
    public static String[][] choiceLists;
    /**
     * Speech lines of the open scene; kind 8 gets a copy so its first line can be extended.
     */
    private static String[] currentChoices;
    public static int choiceIndex;
    public static Random random;
    /**
     * per level: 0 locked, 1 unlocked, 2 finished
     */
    public static byte[] levelUnlocks;
    public static byte frameCounter;
    /**
     * Volume choice, saved last in the record; 0 leaves it out of the save.
     */
    public static byte soundLevel = 2;
    /**
     * Set for last-group levels so onItemAction starts them without a scene.
     */
    private boolean restartPending = false;
    /**
     * Set once a level's own scene has been shown, so the next pick shows its speech scene
     * instead.
     */
    private boolean introShown = false;
    private int smallPanelWidth;
    private int largePanelWidth;
    private int smallPanelX;
    private int largePanelX;
    private int panelY;
    private int menuTop;
    private int smallCentreX;
    private int largeCentreX;
    /**
     * True while the small panel is in use; paint then draws the board sprite.
     */
    private boolean showingPanel = false;
    /**
     * One byte per bonusLevels entry, 1 once that bonus is found.
     */
    public static byte[] levelFlags = new byte[bonusLevels.length];
    /**
     * Positions in counters for the first, middle and last level groups.
     */
    private static byte indexA = 0;
    private static byte indexB = 1;
    private static byte indexC = 2;
    /**
     * Last list position of each group, saved and replayed as KEY_NUM8 presses.
     */
    public static byte[] counters = new byte[3];
    public static int levelIndex = 0;
    public static int levelCount = 1;
    /**
     * First level of the last group, read from /l along with levelCount.
     */
    public static int levelMilestone = levelCount;
    /**
     * Size of the middle group, the levels just before levelMilestone.
     */
    public static int milestoneGap = 13;
    private long[] savedTimes;
    private String[] savedNames;
    private Menu stackedMenu;
    public static byte playerSprite;
    public static byte musicOn;
    public static byte paletteIndex;
    public static byte spriteIndexA;
    public static byte spriteIndexB;
    public static byte spriteIndexC;
    private Sprite boardSprite;
    public static boolean hasSelection;
    public static int hudX;
    public static int hudY;
    private Sprite panelSprite;
    private Sprite overlaySprite;
    public static byte sceneA;
    public static byte sceneB;
    public static byte sceneC;
    public static Sprite loadingBar;
    public int lastPick = -1;
    public static long startTime;
    public static byte[] bonusData;
    public static byte[] pickupData;
    public Menu levelSelectMenu;
    public Menu sectionMenuA;
    public Menu sectionMenuB;
    public Menu sectionMenuC;
    public static int initStage = 1;

    private StringBuffer cheatBuffer = new StringBuffer(10);
    private boolean cheatMode;
    public static Thread gameThread;
    /**
     * Written by keyPressed on the UI thread and cleared by the game thread once used.
     */
    public static int pendingKey;
    /**
     * Set by showNotify and zeroed by hideNotify; waitForResume waits for it to become non-zero.
     */
    public long shownAt;
    /**
     * Non-zero after a hide until waitForResume handles it.
     */
    public long hiddenAt;
    /**
     * Pages of the help text; pageIndex selects the list shown.
     */
    private Vector[] itemLists;
    private int pageIndex = 0;
    public static Sprite[] choiceSprites;
    public int imageSlot;
    /**
     * Kind of the open scene: 0 to 7 end with their tune, 8 is the bonus scene, 9 a level's
     * speech.
     */
    private byte choiceKind;
    private static byte choiceSet;
    private byte[] iconIds;
    private byte[] choiceListIds;
    /**
     * Per scene and speech line, the index of the speaking sprite or -1.
     */
    private static byte[][] choiceIcons;
    /**
     * Per scene, the template index of each sprite.
     */
    private byte[][] choiceSlots;
    private short[][] choiceX;
    private short[][] choiceY;
    private byte[][] choiceFlags;
    /**
     * Height of the speech box; -1 hides it.
     */
    public static int choiceBoxHeight;
    /**
     * menu shown when a scene ends
     */
    private Menu returnMenu;
    /**
     * Follows setting 8; when false the start and first-group entries skip their scenes.
     */
    private boolean scenesOn = true;
    public static boolean choiceConfirmed;
    private static int boxMaxHeight;
    public static int boxCenterY;
    private byte[] levelIds;
    public static byte[][] animFrames;
    public static byte[][] animDelays;
    public static byte[][] animLoops;
    /**
     * Only cleared in this class; while it or pausedFlag holds, state 5 does not pause on the fire
     * key or on a loss.
     */
    public static boolean waitingInput;
    public static boolean transitionDone;
    public static boolean pausedFlag;
    private byte[] extraBytes = new byte[6];
    private MenuItem groupItemA;
    private MenuItem groupItemB;
    /**
     * Held while the string tables are replaced and while painting menus flagged 0x80.
     */
    private final Object paintLock = new Object();
    /**
     * The loops here wait on it for 100 ms at a time.
     */
    private final Object waitLock = new Object();
    public static boolean demoMode;
    public static String demoMessage;
    public MenuItem demoLinkItem;
    public static String demoUrl;
    public Image backgroundImage;
    public Image tileImage;
    /**
     * The ticker shows menuStrings[selectedIndex + 1], so -1 picks menuStrings[0].
     */
    private byte selectedIndex = -1;
    /**
     * Ticker offset in pixels; -1 marks a fresh start on the next visit to levelSelectMenu.
     */
    private int scrollX;
    private int scrollMax;
    private boolean scrollWrapped;
}
