/*
 * Runs a fixed-rate loop on its own thread that repaints the canvas while not paused, and paint()
 * advances a numbered scene state machine: splash, language and sound menus, prompt, main menu,
 * options, credits, exit prompt, a fading glow, and several result screens. Key events from the UI
 * thread land in static bit masks that updateKeys() folds once per frame. Each scene reads those
 * masks to choose the next scene through setScene(). Images sit in a static cache that is loaded
 * and released per scene, and text lines come from a per-language UTF-8 file. init() must be
 * called to start the loop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Scene numbers: -1 ends the loop, 2 splash, 3 language menu, 4 sound menu, 6 prompt, 7 main menu,
 * 8 exit prompt, 9 link text, 10 credits, 11 options, 12-14 glow fade, 15 fortune image fade, 16
 * fortune text, 17 number fade, 18 number card, 19 name entry, 20 answer card.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public MidiPlayer midiPlayer;
    /**
     * Set by setScene and markSceneStart. Only drawLink reads and clears it, unlike sceneInit,
     * which each scene clears after its one-time setup.
     */
    public static boolean sceneStart;
    /**
     * currentScene selects the branch in paint(), and -1 ends the run loop. previousScene lets the
     * menus tell the startup path apart from a visit through the options menu.
     */
    public static int currentScene, previousScene;
    private boolean paused;
    /**
     * Target rate; 1000 / 16 gives a 62 ms frame period in run().
     */
    private int framesPerSecond;
    /**
     * Time the last sleep ended; run() subtracts the work done since then from the frame period.
     */
    private long frameTime;
    /**
     * Counts unpaused frames and is the source for the blink and for every random pick in this
     * class.
     */
    public static int frameCount;
    private static boolean sceneInit;
    /**
     * heldKeys gathers press bits until a release. pressedKeys and releasedKeys are written by the
     * event callbacks and cleared by updateKeys(). prevPressed holds the presses folded in the
     * current frame, which isKeyHeld() tests.
     */
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int prevPressed;
    /**
     * lastKeys keeps the most recent non-empty prevPressed from an earlier frame, and keyGap holds
     * the time between the last two presses; both serve isKeyTapped().
     */
    private static int lastKeys;
    private static long keyGap;
    private static long lastKeyTime;
    /**
     * Shared cache indexed like imagePaths; a null slot means the image is not loaded or its load
     * failed.
     */
    public static Image[] images;
    private static final String[] imagePaths;
    /**
     * Lines of the current language file, indexed 0-55; a blank or missing line is null.
     */
    public static String[] fortunes;
    /**
     * Settings restored and saved by persistSettings. language indexes ResourcePaths.textFiles and
     * titleImageIds, and muted holds the sound menu's selected index.
     */
    public static byte language;
    public static byte muted;
    public static byte unusedSetting;
    public static byte vibrationMode;
    public static byte firstRun;
    public String recordStoreName;
    /**
     * Shared cursor for writeByte and readByte; persistSettings resets it to 0 before each pass.
     */
    private static int recordOffset;
    private static long timerStart, timerDuration;
    public static boolean timerRunning;
    public static int[] titleImageIds;
    public int[] languageMenuIds;
    public int[] soundMenuIds;
    public int[] mainMenuIds;
    public int[] optionsMenuIds;
    /**
     * Glow pixels copied once in the glow scene and reused as the backdrop of scenes 15 to 18 and
     * 20. All of these pixels carry the same alpha byte.
     */
    public int[] glowPixels;
    public int glowWidth, glowHeight;
    public int[] fortuneImageIds;
    public int fortuneImageIndex;
    /**
     * Pixels of the chosen fortune image. Visible pixels carry the current fade alpha; fully
     * transparent ones keep alpha 0.
     */
    public int[] fortunePixels;
    public int fortuneWidth, fortuneHeight;
    /**
     * Fade level shared by the fortune image fade and the text fades; reaching 255 ends each fade.
     */
    public int alpha;
    public int[] fortuneTextIds;
    /**
     * True only while text is drawn into the 148 by 128 text area, in drawFortuneText and
     * renderText.
     */
    public static boolean drawingText;
    public int[] textPixels;
    /**
     * randomCode is the five-digit number shown in scene 17; textScroll is the ticker offset in
     * pixels for scene 19.
     */
    public int randomCode, textScroll;
    public static StringBuffer typedText;
    /**
     * Letters cycled by each digit key during name entry, indexed by digit.
     */
    public static final char[][] keyLetters;
    /**
     * letterIndex is the position in the current key's letter list; cursorPos is the index of the
     * last character in typedText, or -1 when it is empty.
     */
    private int letterIndex;
    private int cursorPos;
    public int[] answerTextIds;
    public int answerIndex;

    /**
     * Starts paused so that run() idles until init() clears the flag. The id arrays are the item
     * lists handed to CarouselScreen.setup for each menu, and the fortune image and text arrays
     * pair up by index.
     */
    public GameCanvas() {
        this.recordStoreName = "CVAMKMML";
        this.framesPerSecond = 16;
        this.paused = true;
        this.languageMenuIds = new int[]{0, 2, 3, 4, 5};
        this.soundMenuIds = new int[]{13, 14};
        this.mainMenuIds = new int[]{18, 19, 20, 21, 23, 22};
        this.optionsMenuIds = new int[]{12, 30};
        this.fortuneImageIds = new int[]{16, 25, 14, 20, 13, 22, 23, 24, 18, 15, 17, 12, 21, 19};
        this.fortuneTextIds = new int[]{32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
        this.answerTextIds = new int[]{49, 26, 25, 50, 51, 52, 53, 54};
        this.setFullScreenMode(true);
        this.midiPlayer = new MidiPlayer();
    }

    /**
     * Records the previous scene before switching and raises both flags, so the target scene runs
     * its sceneInit setup on its next paint. Example: choosing credits in the main menu gives
     * previousScene 7 and currentScene 10.
     */
    private static void setScene(final int scene) {
        previousScene = currentScene;
        currentScene = scene;
        sceneInit = true;
        sceneStart = true;
    }

    /**
     * Clears paused and starts the frame loop on a new thread running run().
     */
    public final void init() {
        this.paused = false;
        new Thread(this).start();
    }

    public static void markSceneStart() {
        sceneStart = true;
    }

    public final void stopMusic() {
        this.midiPlayer.stopPlayer();
    }

    /**
     * run() keeps sleeping while paused but skips counting, painting and music updates.
     */
    public final void pauseGame() {
        this.paused = true;
        this.stopMusic();
    }

    /**
     * Reaches the running canvas through LaBolaMagicaMidlet.myGame, unpauses the loop and requests
     * music track 0 again after pauseGame stopped it.
     */
    public static void resumeGame() {
        LaBolaMagicaMidlet.myGame.paused = false;
        // The link screen draws its background only on a scene start.
        markSceneStart();
        LaBolaMagicaMidlet.myGame.midiPlayer.requestTrack(0, true);
    }

    /**
     * Starts at the splash scene and loops until a scene sets -1, then asks the MIDlet to destroy
     * itself.
     */
    public final void run() {
        setScene(2);
        ScreenMetrics.update();
        this.frameTime = System.currentTimeMillis();
        while (currentScene != -1) {
            // Sleeps for the rest of the 62 ms period, at least 1 ms. Example: if this frame's
            // work took 20 ms since frameTime, the delay is 62 - 20 = 42 ms; if it took 80 ms, the
            // delay is 1 ms.
            int delay = Math.max(1, 1000 / this.framesPerSecond - (int) (System.currentTimeMillis() - this.frameTime));
            try {
                Thread.yield();
                Thread.sleep(delay);
            } catch (Exception e) {
            }
            // Stamped after the sleep, so the next delay measures only this pass's painting and
            // music work.
            this.frameTime = System.currentTimeMillis();
            // Paused passes still sleep and stamp the time but do not count frames, paint or touch
            // the music.
            if (this.paused) continue;
            ++frameCount;
            this.repaint();
            // serviceRepaints waits until paint() has run, so key folding and scene changes finish
            // before pending music changes are applied.
            this.serviceRepaints();
            if (this.midiPlayer != null) this.midiPlayer.applyPending();
            // Forces garbage collection when free heap falls to a quarter of the total or less,
            // for example 100 KB free of 400 KB.
            if (Runtime.getRuntime().freeMemory() <= Runtime.getRuntime().totalMemory() / 4L)
                System.gc();
        }
        // Reached once currentScene is -1, from the exit prompt or after a platform request that
        // requires the MIDlet to exit.
        LaBolaMagicaMidlet.myMIDlet.destroyApp(true);
    }

    /**
     * Runs on the UI thread. It records the gap since the previous press for tap detection and
     * leaves the mapped bit for updateKeys to fold. A second press before the next frame
     * overwrites the first.
     */
    public final void keyPressed(final int keycode) {
        keyGap = System.currentTimeMillis() - lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        pressedKeys = mapKeyToAction(keycode);
    }

    public final void keyReleased(final int keycode) {
        // Marks every currently held bit as released, not only the key that went up, so any
        // release clears heldKeys at the next fold.
        releasedKeys = heldKeys;
    }

    /**
     * Called once at the start of each paint. lastKeys takes the previous frame's presses before
     * prevPressed is overwritten, which lets isKeyTapped compare two presses. Example: '2' pressed
     * in frame 10, nothing in frame 11, '2' again in frame 12; lastKeys holds the '2' bit from
     * frame 11 through frame 12.
     */
    private static void updateKeys() {
        lastKeys = prevPressed != 0 ? prevPressed : lastKeys;
        heldKeys |= pressedKeys;
        // -1 has all bits set, so the XOR acts as a bitwise NOT and clears the released bits.
        heldKeys &= releasedKeys ^ -1;
        prevPressed = pressedKeys;
        // Clearing the inputs makes each press visible for exactly one frame through prevPressed.
        releasedKeys = pressedKeys = 0;
    }

    /**
     * True only in the frame where a press was folded, not while a key stays down.
     */
    private static boolean anyKeyPressed() {
        return prevPressed != 0;
    }

    /**
     * Tests prevPressed, the presses folded in this frame, so a key triggers an action once per
     * press rather than on every frame it is down.
     */
    public static boolean isKeyHeld(final int keymask) {
        return (keymask & prevPressed) != 0;
    }

    // A repeated press of the same key within 900 ms
    private static boolean isKeyTapped(final int keymask) {
        // The same bit must be in lastKeys, so pressing '3' after '2' counts as a new press.
        // keyGap starts near the current time in milliseconds, so the first press can never count
        // as a tap.
        return (keymask & lastKeys) != 0 && isKeyHeld(keymask) && keyGap < 900L;
    }

    // Maps a key code to a bit mask: digits 0-9 use bits 0-9, '*' bit 10, '#' bit 11,
    // directions bits 12-16, soft keys bits 17-18
    private static int mapKeyToAction(final int keycode) {
        // Soft keys are tested before getGameAction, which may map them to actions. -6 gives bit
        // 17, and -7 gives bit 18, the bit every scene treats as going back.
        if (keycode == -6) return 131072;
        if (keycode == -7) return 262144;
        try {
            // Digit keys 2, 4, 5, 6 and 8 that a device maps to game actions still return their
            // digit bits, so name entry works. Other keys with those actions get direction or fire
            // bits. An exception from getGameAction falls through to the switch.
            final int gameAction = LaBolaMagicaMidlet.myGame.getGameAction(keycode);
            if (gameAction == UP) {
                if (keycode == 50) return 4;
                else return 4096;
            } else if (gameAction == DOWN) {
                if (keycode == 56) return 256;
                else return 8192;
            } else if (gameAction == LEFT) {
                if (keycode == 52) return 16;
                else return 16384;
            } else if (gameAction == RIGHT) {
                if (keycode == 54) return 64;
                else return 32768;
            } else if (gameAction == FIRE) {
                if (keycode == 53) return 32;
                else return 65536;
            }
        } catch (Exception e) {
        }
        // ASCII codes for '0' to '9', '*' and '#'.
        switch (keycode) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 1024;
            }
            case 35: {
                return 2048;
            }
            default:
                // Fallback codes -1 to -5 give up, down, left, right and fire. Anything else
                // returns bit 19, which only anyKeyPressed notices.
                if (keycode == -1) return 4096;
                if (keycode == -2) return 8192;
                if (keycode == -3) return 16384;
                if (keycode == -4) return 32768;
                if (keycode == -5) return 65536;
                return 524288;
        }
    }

    /**
     * Loads both soft key images on first use and records the left image's height as the soft key
     * band height that name entry uses.
     */
    private static void loadButtonImages() {
        if (GameCanvas.images[11] == null) loadImage(11);
        if (GameCanvas.images[10] == null) loadImage(10);
        ScreenMetrics.softKeyHeight = GameCanvas.images[11].getHeight();
    }

    /**
     * Draws each label on a stretched tab: the image, then its rightmost column repeated once per
     * pixel of text width, then the image mirrored (transform 2) as the closing cap. A negative
     * label id skips that side.
     */
    private static void drawSoftKeys(final Graphics graphics, final int leftLabel, final int rightLabel) {
        SpriteRenderer.selectFont(0);
        if (leftLabel >= 0) {
            final int textWidth = SpriteRenderer.stringWidth(GameCanvas.fortunes[leftLabel]);
            final int y = ScreenMetrics.height - GameCanvas.images[11].getHeight();
            graphics.drawImage(GameCanvas.images[11], 0, y, 0);
            int drawX = GameCanvas.images[11].getWidth();
            for (int step = 0; step < textWidth; ++step)
                graphics.drawRegion(GameCanvas.images[11], GameCanvas.images[11].getWidth() - 1, 0,
                        1, GameCanvas.images[11].getHeight(), 0, drawX++, y, 0);
            graphics.drawRegion(GameCanvas.images[11], 0, 0, GameCanvas.images[11].getWidth(),
                    GameCanvas.images[11].getHeight(), 2, drawX, y, 0);
            // The text starts right after the left piece, over the stretched columns, at the tab's
            // vertical midpoint.
            SpriteRenderer.drawString(graphics, GameCanvas.fortunes[leftLabel], GameCanvas.images[11].getWidth(),
                    y + (GameCanvas.images[11].getHeight() >> 1), 6);
        }
        if (rightLabel >= 0) {
            final int textWidth = SpriteRenderer.stringWidth(GameCanvas.fortunes[rightLabel]);
            // Places the right tab so that its cap ends at the screen edge: x + width + textWidth
            // + width = screen width. Example: with a 240 px screen, 40 px text and an 8 px image,
            // x = 184, the stretch covers 192-231 and the cap covers 232-239.
            final int x = ScreenMetrics.width - textWidth - (GameCanvas.images[10].getWidth() << 1);
            final int y = ScreenMetrics.height - GameCanvas.images[10].getHeight();
            graphics.drawImage(GameCanvas.images[10], x, y, 0);
            int drawX = x + GameCanvas.images[10].getWidth();
            for (int step = 0; step < textWidth; ++step)
                graphics.drawRegion(GameCanvas.images[10], GameCanvas.images[10].getWidth() - 1, 0,
                        1, GameCanvas.images[10].getHeight(), 0, drawX++, y, 0);
            graphics.drawRegion(GameCanvas.images[10], 0, 0, GameCanvas.images[10].getWidth(),
                    GameCanvas.images[10].getHeight(), 2, drawX, y, 0);
            SpriteRenderer.drawString(graphics, GameCanvas.fortunes[rightLabel], ScreenMetrics.width - GameCanvas.images[10].getWidth(),
                    y + (GameCanvas.images[10].getHeight() >> 1), 10);
        }
    }

    /**
     * Loads each slot only once. Out-of-range indexes and slots that are already loaded return at
     * once, and a failed load leaves the slot null without any report.
     */
    public static void loadImage(final int index) {
        if (index >= GameCanvas.images.length || index < 0) return;
        if (GameCanvas.images[index] != null) return;
        try {
            GameCanvas.images[index] = Image.createImage(GameCanvas.imagePaths[index]);
        } catch (Exception e) {
        }
    }

    public static void releaseImage(final int index) {
        if (index >= GameCanvas.images.length || index < 0) return;
        if (GameCanvas.images[index] == null) return;
        GameCanvas.images[index] = null;
    }

    private void loadFortunes(final int languageId) {
        // A new 56-entry array replaces the previous language's text. Lines beyond the end of the
        // file stay null.
        GameCanvas.fortunes = new String[56];
        try {
            // Lines are read in order until 56 are stored; an IOException stops the loop and
            // leaves the rest null.
            final InputStream stream = this.getClass().getResourceAsStream(ResourcePaths.textFiles[languageId]);
            final Reader reader = new InputStreamReader(stream, "UTF-8");
            try {
                for (int lineIndex = 0; lineIndex < 56; ++lineIndex)
                    GameCanvas.fortunes[lineIndex] = readLine(reader);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both the reader and the stream are closed whatever happened while reading.
                try {
                    reader.close();
                    stream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads characters up to a line feed or end of stream and drops carriage returns, so CRLF and
     * LF files give the same text. An empty line and end of stream both give null, so a blank line
     * in the file becomes null in fortunes.
     */
    private static String readLine(final Reader reader) throws IOException {
        String line = null;
        final StringBuffer buffer = new StringBuffer();
        try {
            int ch;
            while ((ch = reader.read()) != 10 && ch != -1)
                if (ch != 13)
                    buffer.append((char) ch);
            if (buffer.length() == 0) line = null;
            else line = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * With save true, writes the settings into the store's first record, adding a record if the
     * store is empty. With save false, reads them back from that record, and an empty store leaves
     * the static defaults in place. The store is created if absent and is closed even after a
     * caught exception.
     */
    public final void persistSettings(final boolean save) {
        RecordStore store = null;
        try {
            final RecordEnumeration records = (store = RecordStore.openRecordStore(this.recordStoreName, true)).enumerateRecords(null, null, false);
            if (save) {
                // Only the first five bytes carry settings, in the order language, muted,
                // unusedSetting, vibrationMode, firstRun. The rest of the 173-byte record stays zero.
                final byte[] data = new byte[5 + 56 + 112];
                recordOffset = 0;
                writeByte(data, language);
                writeByte(data, muted);
                writeByte(data, unusedSetting);
                writeByte(data, vibrationMode);
                writeByte(data, firstRun);
                if (records.hasNextElement()) store.setRecord(records.nextRecordId(), data, 0, data.length);
                else store.addRecord(data, 0, data.length);
            } else if (records.hasNextElement()) {
                // Only the first five bytes are read. A shorter record would throw during the
                // reads, the throw would be caught, and the bytes read before it would stay
                // applied.
                final byte[] record = store.getRecord(records.nextRecordId());
                recordOffset = 0;
                language = readByte(record);
                muted = readByte(record);
                unusedSetting = readByte(record);
                vibrationMode = readByte(record);
                firstRun = readByte(record);
            }
            records.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
        System.gc();
    }

    private static void writeByte(final byte[] array, final byte value) {
        array[recordOffset++] = value;
    }

    private static byte readByte(final byte[] array) {
        return array[recordOffset++];
    }

    /**
     * Sets the length and stops the timer; startTimer must follow before isTimerExpired can become
     * true.
     */
    private static void setTimer(final int milliseconds) {
        timerDuration = milliseconds;
        timerRunning = false;
    }

    private static void startTimer() {
        timerRunning = true;
        timerStart = System.currentTimeMillis();
    }

    /**
     * False while the timer is stopped. Example: with 2000 ms set and the timer started at time T,
     * it is true from T + 2000 on.
     */
    private static boolean isTimerExpired() {
        return timerRunning && System.currentTimeMillis() - timerStart >= timerDuration;
    }

    /**
     * Anchor 20 is TOP|LEFT, so the image's bottom edge meets the screen bottom. Image 4 must
     * already be loaded.
     */
    public static void drawBackground(final Graphics graphics) {
        graphics.drawImage(GameCanvas.images[4], 0, ScreenMetrics.height - GameCanvas.images[4].getHeight(), 20);
    }

    /**
     * titleImageIds holds duplicates, so slot 28 is released several times; releaseImage returns
     * early on an empty slot.
     */
    private static void releaseTitleImages() {
        for (int index = 0; index < GameCanvas.titleImageIds.length; ++index) {
            releaseImage(GameCanvas.titleImageIds[index]);
        }
        System.gc();
    }

    public static void drawTitle(final Graphics graphics) {
        // Only one title image is kept: all of them are released before the one for the current
        // language is loaded. language must be 0-5 to index titleImageIds.
        if (GameCanvas.images[GameCanvas.titleImageIds[GameCanvas.language]] == null) {
            releaseTitleImages();
            loadImage(GameCanvas.titleImageIds[GameCanvas.language]);
        }
        // Anchor 17 is TOP|HCENTER, so the title is centred horizontally, 5 px from the top.
        graphics.drawImage(GameCanvas.images[GameCanvas.titleImageIds[GameCanvas.language]], ScreenMetrics.centerX, 5, 17);
    }

    /**
     * Keys are folded first so every scene below sees this frame's presses, and the clip is reset
     * because some scenes narrow it. Scene numbers without a case, such as -1 after an exit, paint
     * nothing.
     */
    public final void paint(final Graphics graphics) {
        updateKeys();
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        switch (GameCanvas.currentScene) {
            case 2: {
                this.drawSplash(graphics);
                break;
            }
            case 3: {
                this.drawLanguageMenu(graphics);
                break;
            }
            case 4: {
                this.drawSoundMenu(graphics);
                break;
            }
            case 6: {
                this.drawQuestion(graphics);
                break;
            }
            case 7: {
                this.drawMainMenu(graphics);
                break;
            }
            case 8: {
                drawExitQuestion(graphics);
                break;
            }
            case 9: {
                drawLink(graphics);
                break;
            }
            case 10: {
                drawCredits(graphics);
                break;
            }
            case 11: {
                this.drawOptionsMenu(graphics);
                break;
            }
            case 12:
            case 13:
            case 14: {
                this.drawMagicBall(graphics);
                break;
            }
            case 15: {
                this.drawFortuneMorph(graphics);
                break;
            }
            case 16: {
                this.drawResult(graphics);
                break;
            }
            case 17: {
                this.drawRandomResult(graphics);
                break;
            }
            case 18: {
                this.drawResultCard(graphics);
                break;
            }
            case 19: {
                this.drawTypeName(graphics);
                break;
            }
            case 20: {
                this.drawFortuneCard(graphics);
                break;
            }
        }
    }

    /**
     * One-time setup loads the splash and soft key images and starts a 2000 ms timer. Each frame
     * fills the screen white and draws the two images until the timer runs out.
     */
    private void drawSplash(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            loadImage(0);
            loadImage(1);
            loadButtonImages();
            setTimer(2000);
            startTimer();
            GameCanvas.sceneInit = false;
        }
        ScreenMetrics.update();
        if (GameCanvas.images[0] == null) return;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        // Anchor 33 is BOTTOM|HCENTER, 15 px above the screen bottom; the other image sits above
        // the centre with anchor 17, TOP|HCENTER.
        graphics.drawImage(GameCanvas.images[1], ScreenMetrics.centerX, ScreenMetrics.height - 15, 33);
        graphics.drawImage(GameCanvas.images[0], ScreenMetrics.centerX, ScreenMetrics.centerY - GameCanvas.images[0].getHeight(), 17);
        // On expiry the splash images are dropped before the text, fonts and carousel are loaded.
        if (isTimerExpired()) {
            releaseImage(0);
            releaseImage(1);
            System.gc();
            // Settings must be read before loading fortunes, because the stored language chooses
            // the text file.
            persistSettings(false);
            loadFortunes(GameCanvas.language);
            SpriteRenderer.loadFont(0);
            SpriteRenderer.loadFont(1);
            CarouselScreen.loadPrimary();
            setScene(3);
        }
    }

    /**
     * Serves both the startup flow (previousScene 2) and a visit from options (previousScene 11).
     */
    private void drawLanguageMenu(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            CarouselScreen.setup(this.languageMenuIds, GameCanvas.language, new int[]{7, 8});
            GameCanvas.sceneInit = false;
        }
        // Once firstRun is set, startup goes from the splash straight to the prompt and skips the
        // language and sound menus.
        if (GameCanvas.firstRun != 0 && GameCanvas.previousScene == 2) setScene(6);
        else {
            // updateAndDraw returns true when an item is chosen. Its index becomes the language,
            // and fortunes are reloaded at once so the next screen shows the new text.
            if (CarouselScreen.updateAndDraw(graphics)) {
                GameCanvas.language = (byte) CarouselScreen.selected;
                loadFortunes(GameCanvas.language);
                // previousScene 2 marks the startup flow, which continues to the sound menu.
                // Later visits return to scene 11.
                if (GameCanvas.previousScene == 2) setScene(4);
                else setScene(11);
            }
            // Outside startup the right soft key sets CarouselScreen.state to 3; once the carousel
            // reports exitRequested, the scene returns to options.
            if (isKeyHeld(1 << 18) && GameCanvas.previousScene != 2) CarouselScreen.state = 3;
            if (CarouselScreen.exitRequested) setScene(11);
            // The right label appears only outside startup. currentScene is checked because a
            // selection above may already have switched to scene 4 in this frame, and that switch
            // changed previousScene to 3.
            if (GameCanvas.previousScene != 2 && GameCanvas.currentScene != 4)
                drawSoftKeys(graphics, 9, 10);
            else
                drawSoftKeys(graphics, 9, -1);
        }
    }

    /**
     * Reached from the startup language menu (previousScene 3) or from options (previousScene 11);
     * the selected index is stored in muted.
     */
    private void drawSoundMenu(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            CarouselScreen.setup(this.soundMenuIds, GameCanvas.muted, new int[]{12});
            GameCanvas.sceneInit = false;
        }
        if (CarouselScreen.updateAndDraw(graphics)) {
            GameCanvas.muted = (byte) CarouselScreen.selected;
            // During startup the choice is only stored and play continues to the prompt. From
            // options, index 0 requests track 0 and any other index stops the music, and then
            // options returns.
            if (GameCanvas.previousScene == 3) setScene(6);
            else {
                if (GameCanvas.muted == 0) {
                    this.midiPlayer.requestTrack(0, true);
                } else {
                    this.midiPlayer.requestStop();
                }
                setScene(11);
            }
        }
        if (isKeyHeld(1 << 18) && GameCanvas.previousScene != 3) CarouselScreen.state = 3;
        if (CarouselScreen.exitRequested) setScene(11);
        // Same right-label rule as the language menu, with scene 6 as the startup target.
        if (GameCanvas.previousScene != 3 && GameCanvas.currentScene != 6)
            drawSoftKeys(graphics, 9, 10);
        else
            drawSoftKeys(graphics, 9, -1);
    }

    /**
     * Sets firstRun, which the language menu checks so it can skip itself when coming from the
     * splash, then starts music and waits for any press.
     */
    private void drawQuestion(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            GameCanvas.firstRun = 1;
            this.midiPlayer.requestTrack(0, true);
            SpriteRenderer.selectFont(1);
            GameCanvas.sceneInit = false;
        }
        drawBackground(graphics);
        drawTitle(graphics);
        // Blinking prompt
        if (GameCanvas.frameCount % 10 < 5) SpriteRenderer.drawTextBox(graphics, GameCanvas.fortunes[15], 10, 0, ScreenMetrics.width - 20, ScreenMetrics.height, 1);
        // The prompt shows for 5 frames out of every 10, about 0.3 s on and 0.3 s off at 16 fps.
        // Any press, even an unmapped key, opens the main menu.
        if (anyKeyPressed()) {
            System.gc();
            setScene(7);
        }
    }

    private void drawMainMenu(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            this.midiPlayer.requestTrack(0, true);
            CarouselScreen.setup(this.mainMenuIds, 0, new int[]{16, 17});
            GameCanvas.sceneInit = false;
        }
        // Index 0 opens name entry, 1 and 2 start the glow fade that leads to the number or the
        // fortune image, 3 opens options and 4 opens credits.
        if (CarouselScreen.updateAndDraw(graphics)) switch (CarouselScreen.selected) {
            case 0: {
                setScene(19);
                break;
            }
            case 1: {
                setScene(13);
                break;
            }
            case 2: {
                setScene(12);
                break;
            }
            case 3: {
                setScene(11);
                break;
            }
            case 4: {
                setScene(10);
                break;
            }
            case 5: {
                // platformRequest returning true means the MIDlet must exit before the request is
                // served, so scene -1 ends the loop. False stays on the menu and reruns its setup,
                // and an exception shows the address as text in scene 9.
                try {
                    if (LaBolaMagicaMidlet.myMIDlet.platformRequest("http://community.example")) setScene(-1);
                    else setScene(7);
                } catch (Exception e) {
                    setScene(9);
                }
                break;
            }
        }
        // The right soft key asks the carousel to leave; exitRequested then opens the exit prompt.
        if (isKeyHeld(1 << 18)) CarouselScreen.state = 3;
        if (CarouselScreen.exitRequested) setScene(8);
        drawSoftKeys(graphics, 9, 11);
    }

    /**
     * The right soft key returns to the menu, and the confirming keys end the game through scene
     * -1.
     */
    private static void drawExitQuestion(final Graphics graphics) {
        if (GameCanvas.sceneInit) GameCanvas.sceneInit = false;
        drawBackground(graphics);
        drawTitle(graphics);
        SpriteRenderer.selectFont(0);
        drawFortuneText(graphics, GameCanvas.fortunes[24]);
        if (isKeyHeld(1 << 18)) setScene(7);
        // Bit 17 is the left soft key, bit 16 is fire when mapped through a game action, and bit 5
        // is the '5' key, which mapKeyToAction returns for fire on keycode 53.
        if (isKeyHeld((1 << 17 | 1 << 16 | 1 << 5))) setScene(-1);
        drawSoftKeys(graphics, 25, 26);
    }

    private static void drawLink(final Graphics graphics) {
        // Drawn only when the scene starts; later frames draw the text and soft keys over what is
        // already on screen.
        if (sceneStart) {
            drawBackground(graphics);
            drawTitle(graphics);
            GameCanvas.sceneStart = false;
        }
        if (isKeyHeld(1 << 18)) setScene(7);
        SpriteRenderer.selectFont(1);
        SpriteRenderer.drawString(graphics, "http://community.example", ScreenMetrics.centerX, ScreenMetrics.centerY, 1);
        drawSoftKeys(graphics, -1, 10);
    }

    /**
     * Clips to the 148 by 128 box at (45, height - 155) and draws the text 10 px inside it. Image
     * 7 is then drawn over the same origin as a frame, and the full clip is restored for later
     * drawing.
     */
    private static void drawFortuneText(final Graphics graphics, final String text) {
        graphics.setClip(45, ScreenMetrics.height - 155, 148, 128);
        SpriteRenderer.selectFont(1);
        drawingText = true;
        SpriteRenderer.drawTextBox(graphics, text, 55, ScreenMetrics.height - 155 + 10, 128, 123, 1);
        drawingText = false;
        graphics.drawImage(GameCanvas.images[7], 45, ScreenMetrics.height - 155, 0);
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
    }

    /**
     * Uses the same layout as the exit prompt, with fortunes[27] and only a back label.
     */
    private static void drawCredits(final Graphics graphics) {
        if (GameCanvas.sceneInit) GameCanvas.sceneInit = false;
        drawBackground(graphics);
        drawTitle(graphics);
        SpriteRenderer.selectFont(0);
        drawFortuneText(graphics, GameCanvas.fortunes[27]);
        if (isKeyHeld(1 << 18)) setScene(7);
        drawSoftKeys(graphics, -1, 10);
    }

    /**
     * Item 0 opens the sound menu and item 1 the language menu; both come back here because their
     * previousScene is 11.
     */
    private void drawOptionsMenu(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            CarouselScreen.setup(this.optionsMenuIds, 0, new int[]{28, 29});
            GameCanvas.sceneInit = false;
        }
        if (CarouselScreen.updateAndDraw(graphics)) switch (CarouselScreen.selected) {
            case 0: {
                setScene(4);
                break;
            }
            case 1: {
                setScene(3);
                break;
            }
        }
        if (isKeyHeld(1 << 18)) CarouselScreen.state = 3;
        if (CarouselScreen.exitRequested) setScene(7);
        drawSoftKeys(graphics, 9, 10);
    }

    /**
     * Shared by scenes 12, 13 and 14. Setup swaps the carousel images for the glow pixels and the
     * background image.
     */
    private void drawMagicBall(final Graphics graphics) {
        if (sceneInit) {
            CarouselScreen.unloadPrimary();
            loadImage(5);
            this.glowWidth = images[5].getWidth();
            this.glowHeight = images[5].getHeight();
            // The glow image is copied into an ARGB array with its alpha cleared to 0 so it can
            // fade in, and the Image itself is released right after.
            this.glowPixels = new int[images[5].getWidth() * images[5].getHeight()];
            images[5].getRGB(this.glowPixels, 0, images[5].getWidth(), 0, 0, images[5].getWidth(), images[5].getHeight());
            for (int pixel = 0; pixel < this.glowPixels.length; ++pixel)
                this.glowPixels[pixel] &= 16777215;
            releaseImage(5);
            loadImage(4);
            sceneInit = false;
        }
        drawBackground(graphics);
        // Fade in the ball by raising the alpha channel each frame
        int fadeAlpha = this.glowPixels[0] >> 24 & 255;
        if ((fadeAlpha += 6) > 255) fadeAlpha = 255;
        for (int pixel = 0; pixel < this.glowPixels.length; ++pixel)
            this.glowPixels[pixel] = (this.glowPixels[pixel] & 16777215 | fadeAlpha << 24 & 255 << 24);
        // y = height - 320 + 34, which is 34 on a 320 px tall screen; the later scenes use the
        // same offset so the glow stays in place.
        graphics.drawRGB(this.glowPixels, 0, this.glowWidth, 0, ScreenMetrics.height - 320 + 34, this.glowWidth,
                this.glowHeight, true);
        // At full alpha the background image is released and the entering scene decides what
        // follows: 12 goes to the fortune image fade, 13 to the number fade, and 14, reached after
        // name entry, to the answer card.
        if (fadeAlpha == 255) {
            releaseImage(4);
            if (GameCanvas.currentScene == 12)
                setScene(15);
            else if (GameCanvas.currentScene == 13)
                setScene(17);
            else
                setScene(20);
        }
        // Back drops the pixel copy and reloads the carousel images before returning to the menu.
        if (isKeyHeld(1 << 18)) {
            this.glowPixels = null;
            System.gc();
            CarouselScreen.loadPrimary();
            setScene(7);
        }
        drawSoftKeys(graphics, -1, 31);
    }

    /**
     * Fades one fortune image in over the fully visible glow, using the glowPixels left by the
     * glow scene.
     */
    private void drawFortuneMorph(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            // The frame counter chooses one of 14 images. fortuneImageIndex also picks the
            // matching text through fortuneTextIds in scene 16.
            this.fortuneImageIndex = GameCanvas.frameCount % this.fortuneImageIds.length;
            // Example: frameCount 100 gives index 100 % 14 = 2, which is image slot 14 and, in
            // scene 16, fortunes[34].
            loadImage(this.fortuneImageIds[this.fortuneImageIndex]);
            this.fortuneWidth = GameCanvas.images[this.fortuneImageIds[this.fortuneImageIndex]].getWidth();
            this.fortuneHeight = GameCanvas.images[this.fortuneImageIds[this.fortuneImageIndex]].getHeight();
            this.fortunePixels = new int[this.fortuneWidth * this.fortuneHeight];
            GameCanvas.images[this.fortuneImageIds[this.fortuneImageIndex]].getRGB(this.fortunePixels, 0, this.fortuneWidth, 0, 0, this.fortuneWidth, this.fortuneHeight);
            for (int pixel = 0; pixel < this.fortunePixels.length; ++pixel) {
                if ((this.fortunePixels[pixel] >> 24 & 255) == 0) continue;
                // Transparent pixels are skipped. All others get alpha 1, which keeps them
                // non-zero so the fade loop below still finds them.
                this.fortunePixels[pixel] = this.fortunePixels[pixel] & 16777215 | 1 << 24;
            }
            this.alpha = 1;
            // The ARGB copy is kept and the Image released, so only the pixel array stays in
            // memory.
            releaseImage(this.fortuneImageIds[this.fortuneImageIndex]);
            GameCanvas.sceneInit = false;
        }
        graphics.drawRGB(this.glowPixels, 0, this.glowWidth, 0, ScreenMetrics.height - 320 + 34, this.glowWidth,
                this.glowHeight, true);
        // Starts at 1 and climbs 7, 13, ..., 253, then 259 clamps to 255, so the image is fully
        // opaque after 43 frames.
        this.alpha += 6;
        if (this.alpha > 255) this.alpha = 255;
        for (int pixel = 0; pixel < this.fortunePixels.length; ++pixel) {
            if ((this.fortunePixels[pixel] >> 24 & 255) == 0) continue;
            this.fortunePixels[pixel] = (this.fortunePixels[pixel] & 16777215 | this.alpha << 24 & 255 << 24);
        }
        // Placed at x 46, y = height - 320 + 165, inside the glow.
        graphics.drawRGB(this.fortunePixels, 0, this.fortuneWidth, 46, ScreenMetrics.height - 320 + 165, this.fortuneWidth, this.fortuneHeight, true);
        // Back is checked only while the fade is still running.
        if (this.alpha == 255) setScene(16);
        else if (isKeyHeld(1 << 18)) {
            this.glowPixels = null;
            this.fortunePixels = null;
            System.gc();
            CarouselScreen.loadPrimary();
            setScene(7);
        }
        drawSoftKeys(graphics, -1, 31);
    }

    /**
     * Shows the text paired with the chosen image in a banner across the top, over the finished
     * glow and image.
     */
    private void drawResult(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            loadImage(26);
            GameCanvas.sceneInit = false;
        }
        graphics.drawRGB(this.glowPixels, 0, this.glowWidth, 0, ScreenMetrics.height - 320 + 34, this.glowWidth, this.glowHeight, true);
        graphics.drawRGB(this.fortunePixels, 0, this.fortuneWidth, 46, ScreenMetrics.height - 320 + 165, this.fortuneWidth, this.fortuneHeight, true);
        int x = 0;
        graphics.drawImage(GameCanvas.images[26], x, 2, 0);
        x += GameCanvas.images[26].getWidth();
        int stripX;
        // The banner is built like the soft key tabs: the left piece at x 0, its last column
        // repeated up to width minus the piece width, then the mirrored piece as the right cap.
        // Example: a 240 px screen and a 20 px piece give columns 20-219 and a cap at 220.
        for (stripX = x; stripX < ScreenMetrics.width - GameCanvas.images[26].getWidth(); ++stripX)
            graphics.drawRegion(GameCanvas.images[26], GameCanvas.images[26].getWidth() - 1, 0,
                    1, GameCanvas.images[26].getHeight(), 0, stripX, 2, 0);
        graphics.drawRegion(GameCanvas.images[26], 0, 0, GameCanvas.images[26].getWidth(),
                GameCanvas.images[26].getHeight(), 2, stripX, 2, 0);
        SpriteRenderer.selectFont(0);
        // The text box is inset 4 px from the left and 6 px from the top, and is 8 px narrower
        // than the screen and 8 px shorter than the banner.
        SpriteRenderer.drawTextBox(graphics, GameCanvas.fortunes[this.fortuneTextIds[this.fortuneImageIndex]],
                2 + 2, 4 + 2, ScreenMetrics.width - 8, GameCanvas.images[26].getHeight() - 8, 1);
        if (isKeyHeld(1 << 18)) {
            this.glowPixels = null;
            this.fortunePixels = null;
            releaseImage(26);
            System.gc();
            CarouselScreen.loadPrimary();
            setScene(7);
        }
        drawSoftKeys(graphics, -1, 31);
    }

    // Builds a five-digit number from the frame counter and the clock
    private static int computeRandomCode() {
        // Example with frameCount 7 and a clock ending in 3: ones 7, tens 3, hundreds 56 % 10 = 6,
        // thousands 57344 % 10 = 4, ten-thousands 58720256 % 9 = 8 plus 1 = 9, giving 94637.
        final int ones = GameCanvas.frameCount % 10;
        int tens = (int) (System.currentTimeMillis() % 10L);
        if (tens < 0) tens *= -1;
        int hundreds = (GameCanvas.frameCount << 3) % 10;
        // Left shifts can overflow into negative values, and Java's % keeps the dividend's sign,
        // so each digit is made non-negative.
        if (hundreds < 0) hundreds *= -1;
        int thousands = (GameCanvas.frameCount << 13) % 10;
        if (thousands < 0) thousands *= -1;
        // The 1 is added after the sign is dropped, so the first digit is never 0.
        int tenThousands = (GameCanvas.frameCount << 23) % 9;
        if (tenThousands < 0) tenThousands *= -1;
        // The result always lies between 10000 and 99999.
        return ones + tens * 10 + hundreds * 100 + thousands * 1000 + (tenThousands + 1) * 10000;
    }

    /**
     * Renders the text into an offscreen 148 by 128 image and turns its pixels into a fade-ready
     * ARGB buffer. With initial true, every text pixel gets alpha 1 and the fade restarts;
     * otherwise the current level plus 18 is applied to the fresh render.
     */
    private void renderText(final String text, final boolean initial) {
        final Image canvasImage = Image.createImage(148, 128);
        SpriteRenderer.selectFont(1);
        // One Graphics for all three calls: each getGraphics() starts over with black.
        final Graphics canvasGraphics = canvasImage.getGraphics();
        canvasGraphics.setColor(16777215);
        // The white fill gives a known background so that text pixels can be told apart from it
        // below.
        canvasGraphics.fillRect(0, 0, 148, 128);
        drawingText = true;
        SpriteRenderer.drawTextBox(canvasGraphics, text, 10, 10, 128, 108, 1);
        drawingText = false;
        // 18944 = 148 * 128, one int per pixel.
        this.textPixels = new int[18944];
        canvasImage.getRGB(this.textPixels, 0, 148, 0, 0, 148, 128);
        if (!initial) {
            this.alpha += 18;
            if (this.alpha > 255) this.alpha = 255;
        }
        // The background color is taken from the first pixel and made fully transparent
        final int background = this.textPixels[0] & 16777215;
        for (int pixel = 0; pixel < this.textPixels.length; ++pixel) {
            final int color = this.textPixels[pixel] & 16777215;
            if (color == background) {
                // 16777215 here is white with alpha 0, which drawRGB with processAlpha shows as
                // fully transparent; the fade loops skip alpha 0, so these pixels stay hidden.
                this.textPixels[pixel] = 16777215;
                continue;
            }
            // alpha is reset inside the loop, so it becomes 1 only if at least one text pixel
            // exists.
            if (initial) {
                this.textPixels[pixel] = (color | 0x1000000);
                this.alpha = 1;
                continue;
            }
            this.textPixels[pixel] = (this.textPixels[pixel] & 16777215 | this.alpha << 24 & 255 << 24);
        }
    }

    /**
     * Computes the code once, renders it and fades it in over the glow; at full alpha the number
     * card scene follows.
     */
    private void drawRandomResult(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            this.randomCode = computeRandomCode();
            this.renderText(Integer.toString(this.randomCode), true);
            GameCanvas.sceneInit = false;
        }
        graphics.drawRGB(this.glowPixels, 0, this.glowWidth, 0, ScreenMetrics.height - 320 + 34, this.glowWidth,
                this.glowHeight, true);
        graphics.drawRGB(this.textPixels, 0, 148, 45, ScreenMetrics.height - 155, 148, 128, true);
        // While SpriteRenderer.textNeedsRedraw is set the text is rendered again, which raises
        // alpha by 18 instead of the usual 6.
        if (SpriteRenderer.textNeedsRedraw) this.renderText(Integer.toString(this.randomCode), false);
        else {
            this.alpha += 6;
            if (this.alpha > 255) this.alpha = 255;
            for (int pixel = 0; pixel < this.textPixels.length; ++pixel) {
                if ((this.textPixels[pixel] >> 24 & 255) == 0) continue;
                this.textPixels[pixel] = (this.textPixels[pixel] & 16777215 | this.alpha << 24 & 255 << 24);
            }
        }
        if (this.alpha == 255) setScene(18);
        else if (isKeyHeld(1 << 18)) {
            this.glowPixels = null;
            this.textPixels = null;
            System.gc();
            CarouselScreen.loadPrimary();
            setScene(7);
        }
        drawSoftKeys(graphics, -1, 31);
    }

    /**
     * Keeps the finished number on screen and adds the top banner with fortunes[46]; the banner
     * geometry matches drawResult.
     */
    private void drawResultCard(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            loadImage(26);
            GameCanvas.sceneInit = false;
        }
        graphics.drawRGB(this.glowPixels, 0, this.glowWidth, 0, ScreenMetrics.height - 320 + 34, this.glowWidth, this.glowHeight, true);
        graphics.drawRGB(this.textPixels, 0, 148, 45, ScreenMetrics.height - 155, 148, 128, true);
        int x = 0;
        graphics.drawImage(GameCanvas.images[26], x, 2, 0);
        x += GameCanvas.images[26].getWidth();
        int stripX;
        for (stripX = x; stripX < ScreenMetrics.width - GameCanvas.images[26].getWidth(); ++stripX)
            graphics.drawRegion(GameCanvas.images[26], GameCanvas.images[26].getWidth() - 1, 0,
                    1, GameCanvas.images[26].getHeight(), 0, stripX, 2, 0);
        graphics.drawRegion(GameCanvas.images[26], 0, 0, GameCanvas.images[26].getWidth(),
                GameCanvas.images[26].getHeight(), 2, stripX, 2, 0);
        SpriteRenderer.selectFont(0);
        SpriteRenderer.drawTextBox(graphics, GameCanvas.fortunes[46], 2 + 2, 4 + 2, ScreenMetrics.width - 8, images[26].getHeight() - 8, 1);
        if (isKeyHeld(1 << 18)) {
            this.glowPixels = null;
            this.textPixels = null;
            releaseImage(26);
            System.gc();
            CarouselScreen.loadPrimary();
            setScene(7);
        }
        drawSoftKeys(graphics, -1, 31);
    }

    /**
     * Draws the prompt text, an input box, the typed text and a scrolling hint, and feeds digit
     * presses to handleTextInput.
     */
    private void drawTypeName(final Graphics graphics) {
        int drawX;
        if (GameCanvas.sceneInit) {
            GameCanvas.typedText = new StringBuffer();
            this.textScroll = 0;
            // cursorPos -1 marks an empty buffer; handleTextInput keeps it at length - 1.
            this.cursorPos = GameCanvas.typedText.length() - 1;
            loadImage(9);
            GameCanvas.sceneInit = false;
        }
        drawBackground(graphics);
        SpriteRenderer.selectFont(1);
        SpriteRenderer.drawTextBox(graphics, GameCanvas.fortunes[48], 5, 0, ScreenMetrics.width - 10, ScreenMetrics.centerY, 1);
        // The box spans from a quarter of baseWidth to the screen width minus that quarter, built
        // from image 9 like the soft key tabs.
        final int boxX = ScreenMetrics.baseWidth >> 2;
        final int boxY = ScreenMetrics.centerY;
        graphics.drawImage(GameCanvas.images[9], boxX, boxY, 0);
        drawX = boxX + GameCanvas.images[9].getWidth();
        for (int step = drawX; step < ScreenMetrics.width - (ScreenMetrics.baseWidth >> 2) - GameCanvas.images[9].getWidth(); ++step)
            graphics.drawRegion(GameCanvas.images[9], GameCanvas.images[9].getWidth() - 1, 0,
                    1, GameCanvas.images[9].getHeight(), 0, drawX++, boxY, 0);
        graphics.drawRegion(GameCanvas.images[9], 0, 0, GameCanvas.images[9].getWidth(),
                GameCanvas.images[9].getHeight(), 2, drawX, boxY, 0);
        // The clip is set to the box interior, 4 px in from each side, so long text is cut at the
        // box edges.
        graphics.setClip((ScreenMetrics.baseWidth >> 2) + 4, ScreenMetrics.centerY, ScreenMetrics.width - (ScreenMetrics.baseWidth >> 1) - 8, GameCanvas.images[9].getHeight());
        SpriteRenderer.selectFont(0);
        // Text that fits is drawn from the left edge. Longer text is anchored at the right edge so
        // the newest characters stay visible while the clip hides the start.
        if (SpriteRenderer.stringWidth(GameCanvas.typedText.toString()) < ScreenMetrics.width - (ScreenMetrics.baseWidth >> 1) - 6)
            SpriteRenderer.drawString(graphics, GameCanvas.typedText.toString(), (ScreenMetrics.baseWidth >> 2) + 4, ScreenMetrics.centerY + (images[9].getHeight() >> 1), 6);
        else
            SpriteRenderer.drawString(graphics, GameCanvas.typedText.toString(), ScreenMetrics.width - (ScreenMetrics.baseWidth >> 2) - 4, ScreenMetrics.centerY + (images[9].getHeight() >> 1), 10);
        graphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
        // Input is handled after drawing, so a change appears on the next frame.
        handleTextInput(100);
        SpriteRenderer.selectFont(0);
        graphics.setColor(0);
        // A black band one font height tall sits just above the soft keys as the ticker
        // background.
        graphics.fillRect(0, ScreenMetrics.height - ScreenMetrics.softKeyHeight - SpriteRenderer.fontHeights[SpriteRenderer.fontIndex] - 1, ScreenMetrics.width,
                SpriteRenderer.fontHeights[SpriteRenderer.fontIndex]);
        // Scrolling hint line above the soft keys
        final int tickerX = ScreenMetrics.centerX - this.textScroll;
        SpriteRenderer.selectFont(1);
        SpriteRenderer.drawString(graphics, GameCanvas.fortunes[55], tickerX,
                ScreenMetrics.height - ScreenMetrics.softKeyHeight - (SpriteRenderer.fontHeights[SpriteRenderer.fontIndex] >> 1) - 1, 6);
        // The hint moves one pixel left per frame. Once tickerX drops below minus the hint's width
        // it is fully off screen, and textScroll = -centerX restarts it at x = 2 * centerX.
        // Example: with centerX 120 and a 300 px hint, the restart comes when textScroll exceeds
        // 420.
        this.textScroll = ((SpriteRenderer.stringWidth(GameCanvas.fortunes[55]) * -1 > tickerX) ? (-ScreenMetrics.centerX) : (this.textScroll + 1));
        // The left soft key or fire confirms only non-empty text. typedText becomes null, and the
        // return skips drawSoftKeys, which reads its length.
        if (isKeyHeld(1 << 17) || isKeyHeld(1 << 16)) {
            if (GameCanvas.typedText.length() >= 1) {
                GameCanvas.typedText = null;
                releaseImage(9);
                setScene(14);
                return;
            }
        } else if (isKeyHeld(1 << 18)) {
            setScene(7);
            GameCanvas.typedText = null;
            releaseImage(9);
            return;
        }
        // The confirm label 47 appears only once something has been typed.
        drawSoftKeys(graphics, (GameCanvas.typedText.length() >= 1) ? 47 : -1, 10);
    }

    // Multi-tap text entry on the number keys; '*' deletes the last character
    private void handleTextInput(final int maxLength) {
        // Only the first matching digit key is handled in a frame. A tap of the same key within
        // 900 ms cycles letterIndex and replaces the character at the cursor; a press of a new key
        // appends that key's first letter.
        for (int key = 0; key <= 9; ++key) {
            if (isKeyTapped(1 << key)) {
                // Example: three quick presses of '2' give A, then B, then C in the same position;
                // key 2 has 8 entries, so the ninth press wraps back to A.
                if (++this.letterIndex >= GameCanvas.keyLetters[key].length)
                    this.letterIndex = 0;
                GameCanvas.typedText.setCharAt(this.cursorPos,
                        GameCanvas.keyLetters[key][this.letterIndex]);
                return;
            } else if (isKeyHeld(1 << key)) {
                this.letterIndex = 0;
                // Below the limit the letter is appended and the cursor moves. At maxLength
                // characters (100 here) the last character is overwritten instead.
                if (this.cursorPos < maxLength - 1) {
                    GameCanvas.typedText.append(GameCanvas.keyLetters[key][this.letterIndex]);
                    ++this.cursorPos;
                    return;
                }
                GameCanvas.typedText.setCharAt(this.cursorPos,
                        GameCanvas.keyLetters[key][this.letterIndex]);
                return;
            }
        }
        // '*' (bit 10) deletes the last character and moves the cursor back; on an empty buffer
        // cursorPos is -1 and nothing happens.
        if (isKeyHeld(1 << 10) && this.cursorPos >= 0)
            GameCanvas.typedText.deleteCharAt(this.cursorPos--);
    }

    /**
     * Picks one of eight lines, renders it and fades it in, then draws image 6 on top as the card
     * frame. Unlike the other fades it never moves on by itself; only the back key leaves.
     */
    private void drawFortuneCard(final Graphics graphics) {
        if (GameCanvas.sceneInit) {
            loadImage(6);
            // answerTextIds indexes fortunes, so the card shows one of eight text
            // lines chosen by the frame counter.
            this.answerIndex = GameCanvas.frameCount % this.answerTextIds.length;
            // Example: frameCount 13 gives 13 % 8 = 5, so the card shows fortunes[52].
            this.renderText(GameCanvas.fortunes[this.answerTextIds[this.answerIndex]], true);
            GameCanvas.sceneInit = false;
        }
        graphics.drawRGB(this.glowPixels, 0, this.glowWidth, 0, ScreenMetrics.height - 320 + 34, this.glowWidth,
                this.glowHeight, true);
        graphics.drawRGB(this.textPixels, 0, 148, 45, ScreenMetrics.height - 155, 148, 128, true);
        if (SpriteRenderer.textNeedsRedraw) this.renderText(GameCanvas.fortunes[this.answerTextIds[this.answerIndex]], false);
        else {
            this.alpha += 6;
            if (this.alpha > 255) this.alpha = 255;
            for (int pixel = 0; pixel < this.textPixels.length; ++pixel) {
                if ((this.textPixels[pixel] >> 24 & 255) == 0) continue;
                this.textPixels[pixel] = (this.textPixels[pixel] & 16777215 | this.alpha << 24 & 255 << 24);
            }
        }
        graphics.drawImage(GameCanvas.images[6], 45, ScreenMetrics.height - 155, 0);
        if (isKeyHeld(1 << 18)) {
            releaseImage(6);
            this.textPixels = null;
            this.glowPixels = null;
            System.gc();
            CarouselScreen.loadPrimary();
            setScene(7);
        }
        drawSoftKeys(graphics, -1, 31);
    }

    static {
        GameCanvas.heldKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.releasedKeys = 0;
        GameCanvas.prevPressed = 0;
        GameCanvas.lastKeys = 0;
        // keyGap starts at the current time, a large value, so isKeyTapped fails until two real
        // presses have been timed.
        GameCanvas.keyGap = System.currentTimeMillis();
        GameCanvas.lastKeyTime = System.currentTimeMillis();
        // 29 slots, one for each path below.
        GameCanvas.images = new Image[29];
        imagePaths = new String[]{"/image/l.png", "/image/w.png", "/image/fsn.png", "/image/fss.png", "/image/background.png", "/image/adivina.png", "/image/contornoBolaAdivina.png", "/image/contornoBola.png", "/image/flecha.png", "/image/pregunta.png", "/image/skBACK.png", "/image/skOK.png", "/image/r_accidente.png", "/image/r_alejarse.png", "/image/r_amor.png", "/image/r_bebe.png", "/image/r_conflicto-pare.png", "/image/r_deseo.png", "/image/r_dinero.png", "/image/r_discusiones-la.png", "/image/r_dolor.png", "/image/r_enfermedad.png", "/image/r_mala-inversion.png", "/image/r_mal-negocio.png", "/image/r_persona.png", "/image/r_viaje.png", "/image/textoPrediccion.png", "/image/titleEsp.png", "/image/titleEng.png"};
        GameCanvas.language = 0;
        // Defaults used when no record exists: muted 1, and firstRun 0 so startup shows the menus.
        GameCanvas.muted = 1;
        GameCanvas.unusedSetting = 1;
        GameCanvas.vibrationMode = -1;
        GameCanvas.firstRun = 0;
        // Language 1, Spanish, uses titleEsp (image 27) and every other language titleEng (image 28).
        GameCanvas.titleImageIds = new int[]{28, 27, 28, 28, 28, 28};
        drawingText = false;
        // Indexed by digit. '7' and '9' cycle through 10 characters, '2' to '6' and '8' through 8,
        // '0' through '0' and space, and '1' gives only '1'.
        keyLetters = new char[][]{{'0', ' '}, {'1'}, {'A', 'B', 'C', '2', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', '3', 'd', 'e', 'f', '3'}, {'G', 'H', 'I', '4', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', '5', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', '6', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', '7', 'p', 'q', 'r', 's', '7'}, {'T', 'U', 'V', '8', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', '9', 'w', 'x', 'y', 'z', '9'}};
    }
}
