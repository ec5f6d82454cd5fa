/*
 * Drives the MIDlet end to end inside MicroEmulator's headless runner and checks the game by
 * reading GameCanvas's static fields (currentScene, frameCount, settings, text tables) from the
 * test thread. The helpers build on one another: start launches the emulator, waitScene and frames
 * poll the game thread's counters, and press feeds key codes through frames so that the loop sees
 * them. Every test shares the same statics, so freshPhone resets them before each run and
 * closeMidlet destroys the MIDlet after it. The later tests pause the game and call the carousel
 * and text renderer directly, drawing into off-screen images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with an in-memory record store, as a phone
 * starts it, and plays it with the key codes the emulator sends.
 */
public class LaBolaMagicaMidletTest {
    /**
     * Digits, '*' and '#' are sent as their character values; directions, FIRE and the soft keys
     * use these negative codes.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Statics outlive a test in one JVM, so without this reset a run could begin with another
     * test's language or firstRun; firstRun 0 makes start(null) go through the splash and the
     * language menu.
     */
    @Before
    public void freshPhone() {
        // A phone loads the classes anew for every run: these are GameCanvas's first values.
        GameCanvas.language = 0;
        GameCanvas.muted = 1;
        GameCanvas.unusedSetting = 1;
        GameCanvas.vibrationMode = -1;
        GameCanvas.firstRun = 0;
    }

    @After
    public void closeMidlet() throws Exception {
        // myGame can already be null here, for example after the exit test has waited for the game
        // to end.
        if (LaBolaMagicaMidlet.myGame != null) LaBolaMagicaMidlet.myMIDlet.destroyApp(true);
        // Lets the game thread leave its loop before the next run starts.
        Thread.sleep(300);
    }

    static void start(final byte[] settings) throws Exception {
        // The system class loader lets the test read the same static classes that the MIDlet runs,
        // and the 240-pixel width matches ScreenMetrics.baseWidth.
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "LaBolaMagicaMidlet"});
        // The tests' records start with language, muted, unusedSetting, vibrationMode and
        // firstRun; for example {3, 0, 1, -1, 1} gives French, sound on, and no first run.
        if (settings != null) {
            final RecordStore store = RecordStore.openRecordStore("CVAMKMML", true);
            store.addRecord(settings, 0, settings.length);
            store.closeRecordStore();
        }
    }

    static void waitScene(final int scene) throws Exception {
        // Polls for up to 200 × 50 ms = 10 s before failing. For scene -1, the ended game, no
        // frames are waited for, since none run.
        for (int i = 0; i < 200 && GameCanvas.currentScene != scene; ++i) Thread.sleep(50);
        assertEquals(scene, GameCanvas.currentScene);
        // The scene's first frame sets it up.
        if (scene >= 0) frames(2);
    }

    static void frames(final int count) throws Exception {
        // Waits for up to 200 × 10 ms = 2 s.
        final int end = GameCanvas.frameCount + count;
        // Bounded, since no frames run once the game has ended.
        for (int i = 0; i < 200 && GameCanvas.frameCount < end; ++i) Thread.sleep(10);
    }

    static void press(final int... keyCodes) throws Exception {
        final GameCanvas game = LaBolaMagicaMidlet.myGame;
        for (int keyCode : keyCodes) {
            // The key is held for two frames so that the game loop reads it before the release.
            game.keyPressed(keyCode);
            frames(2);
            game.keyReleased(keyCode);
            // A carousel ignores keys while an item slides.
            for (int i = 0; i < 20 && CarouselScreen.state >= 4; ++i) frames(1);
        }
    }

    static Player player() throws Exception {
        // Two frames give the game time to start or drop its player; a null player means no music.
        frames(2);
        return LaBolaMagicaMidlet.myGame.midiPlayer.player;
    }

    // English, sound off, past the prompt
    static void toMainMenu() throws Exception {
        start(null);
        waitScene(3);
        // The first FIRE picks English (item 0), the second keeps the sound menu's default of off,
        // and the third leaves the prompt.
        press(FIRE, FIRE, FIRE);
        waitScene(7);
    }

    @Test
    public void startShowsTheSplashThenTheLanguageMenuOnAFirstRun() throws Exception {
        final long started = System.currentTimeMillis();
        start(null);
        waitScene(2);
        waitScene(3);
        // The splash keeps the first menu back for at least two seconds.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        // fortunes holds the loaded language's text lines; index 0 names English and index 12 is
        // the word for sound.
        assertEquals("English", GameCanvas.fortunes[0]);
        assertEquals("Sound", GameCanvas.fortunes[12]);
        assertTrue(SpriteRenderer.fontHeights[1] > SpriteRenderer.fontHeights[0]);
    }

    @Test
    public void languageMenuWrapsAndLoadsTheChosenLanguage() throws Exception {
        start(null);
        waitScene(3);
        // '4' moves left and wraps from item 0 to item 4; '6' then moves right from 4 back to 0.
        press('4');
        assertEquals(4, CarouselScreen.selected);
        press('6');
        assertEquals(0, CarouselScreen.selected);
        // LEFT twice goes 0 → 4 → 3, and '5' confirms, so language 3 loads: French, the fourth
        // entry of ResourcePaths.textFiles.
        press(LEFT, LEFT, '5');
        waitScene(4);
        assertEquals(3, GameCanvas.language);
        assertEquals("Son", GameCanvas.fortunes[12]);
        assertEquals("Español", GameCanvas.fortunes[2]);
    }

    @Test
    public void soundMenuPlaysLoopedMusicOrStopsItForGood() throws Exception {
        start(null);
        waitScene(3);
        // LEFT turns the sound menu's choice to on before FIRE confirms it.
        press(FIRE, LEFT, FIRE);
        waitScene(6);
        assertEquals(0, GameCanvas.muted);
        assertEquals(Player.STARTED, player().getState());
        // From the main menu, LEFT three times wraps to Options (scene 11); its first entry opens
        // the sound menu (scene 4), where RIGHT then FIRE picks off.
        press(FIRE, LEFT, LEFT, LEFT, FIRE);
        waitScene(11);
        press(FIRE);
        waitScene(4);
        press(RIGHT, FIRE);
        waitScene(11);
        assertEquals(1, GameCanvas.muted);
        assertNull(player());
        // The main menu asks for the music again.
        press(SOFT_RIGHT);
        waitScene(7);
        assertNull(player());
    }

    @Test
    public void promptOpensTheMainMenuOnAnyKeyAndEndsTheFirstRun() throws Exception {
        start(null);
        waitScene(3);
        press(FIRE, FIRE);
        waitScene(6);
        // firstRun is set by the time the prompt appears, so a saved copy skips the first-run
        // menus.
        assertEquals(1, GameCanvas.firstRun);
        press('#');
        waitScene(7);
    }

    @Test
    public void askAboutAPersonTypesANameAndShowsAnAnswer() throws Exception {
        toMainMenu();
        press(FIRE);
        waitScene(19);
        // Key '2' cycles its letters: one press types A, and a second press straight after
        // replaces it with B.
        press('2');
        assertEquals("A", GameCanvas.typedText.toString());
        press('2');
        assertEquals("B", GameCanvas.typedText.toString());
        press('*');
        assertEquals("", GameCanvas.typedText.toString());
        // With an empty name, SOFT_LEFT does not leave the scene.
        press(SOFT_LEFT);
        assertEquals(19, GameCanvas.currentScene);
        press('9', SOFT_LEFT);
        // Scene 14 comes between the typed name and the answer in scene 20.
        waitScene(14);
        waitScene(20);
        final GameCanvas game = LaBolaMagicaMidlet.myGame;
        // The answer shown is one of these text ids, chosen by answerIndex.
        assertTrue(Arrays.asList(25, 26, 49, 50, 51, 52, 53, 54).contains(game.answerTextIds[game.answerIndex]));
        // Only the background turns transparent (0x00FFFFFF), so the answer's text is there.
        assertTrue(Arrays.stream(game.textPixels).anyMatch(pixel -> pixel != 16777215));
        press(SOFT_RIGHT);
        waitScene(7);
    }

    @Test
    public void luckyNumberShowsAFiveDigitNumber() throws Exception {
        toMainMenu();
        press(RIGHT, FIRE);
        waitScene(13);
        waitScene(17);
        final int code = LaBolaMagicaMidlet.myGame.randomCode;
        // The bounds hold only five-digit numbers, 10000 through 99999.
        assertTrue(code >= 10000 && code <= 99999);
        assertTrue(Arrays.stream(LaBolaMagicaMidlet.myGame.textPixels).anyMatch(pixel -> pixel != 16777215));
        waitScene(18);
        press(SOFT_RIGHT);
        waitScene(7);
    }

    @Test
    public void readMyFortuneShowsAPictureAndItsText() throws Exception {
        toMainMenu();
        press(RIGHT, RIGHT, FIRE);
        waitScene(12);
        waitScene(15);
        assertNotNull(LaBolaMagicaMidlet.myGame.fortunePixels);
        waitScene(16);
        // The picture index stays below 14.
        assertTrue(LaBolaMagicaMidlet.myGame.fortuneImageIndex < 14);
        press(SOFT_RIGHT);
        waitScene(7);
    }

    @Test
    public void optionsOpenTheSoundAndLanguageMenusAndComeBack() throws Exception {
        toMainMenu();
        press(LEFT, LEFT, LEFT, FIRE);
        waitScene(11);
        press(FIRE);
        waitScene(4);
        press(FIRE);
        waitScene(11);
        press(RIGHT, FIRE);
        waitScene(3);
        // Opened from Options, the language menu returns to Options (11) rather than going on to
        // the sound menu; RIGHT, FIRE picks item 1, Spanish.
        press(RIGHT, FIRE);
        waitScene(11);
        assertEquals(1, GameCanvas.language);
        assertEquals("Sonido", GameCanvas.fortunes[12]);
    }

    @Test
    public void creditsShowAndGoBack() throws Exception {
        toMainMenu();
        press(LEFT, LEFT, FIRE);
        waitScene(10);
        press(SOFT_RIGHT);
        waitScene(7);
    }

    @Test
    public void communityLinkIsHandedToThePhone() throws Exception {
        toMainMenu();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final Object[] answer = new Object[2];
        // Forwards every emulator call except platformRequest, which records the requested URL and
        // then returns or throws whatever answer[0] holds.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
            if (!method.getName().equals("platformRequest")) return method.invoke(host, args);
            answer[1] = args[0];
            if (answer[0] instanceof Exception) throw (Exception) answer[0];
            return answer[0];
        }));
        // With false, the game stays on the main menu.
        answer[0] = Boolean.FALSE;
        press(LEFT, FIRE);
        waitScene(7);
        assertEquals("http://community.example", answer[1]);
        // A ConnectionNotFoundException sends the game to scene 9, which SOFT_RIGHT leaves.
        answer[0] = new ConnectionNotFoundException();
        press(LEFT, FIRE);
        waitScene(9);
        press(SOFT_RIGHT);
        waitScene(7);
        // With true, the game ends (scene -1).
        answer[0] = Boolean.TRUE;
        press(LEFT, FIRE);
        waitScene(-1);
    }

    @Test
    public void exitQuestionEndsTheGameAndSavesTheSettings() throws Exception {
        toMainMenu();
        press(SOFT_RIGHT);
        waitScene(8);
        press(SOFT_RIGHT);
        waitScene(7);
        press(SOFT_RIGHT);
        waitScene(8);
        // SOFT_LEFT answers yes; SOFT_RIGHT before it answered no and went back to scene 7.
        press(SOFT_LEFT);
        waitScene(-1);
        // The record is read only after myGame turns null.
        for (int i = 0; i < 100 && LaBolaMagicaMidlet.myGame != null; ++i) Thread.sleep(50);
        final RecordStore store = RecordStore.openRecordStore("CVAMKMML", false);
        final byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The saved record is 173 bytes long, and its first five bytes are the reset values with
        // firstRun now 1.
        assertEquals(173, record.length);
        assertArrayEquals(new byte[]{0, 1, 1, -1, 1}, Arrays.copyOf(record, 5));
    }

    @Test
    public void restartGoesStraightToThePromptWithTheSavedSettings() throws Exception {
        // firstRun 1 in the record sends the game straight to the prompt (scene 6) in French with
        // the music playing.
        start(Arrays.copyOf(new byte[]{3, 0, 1, -1, 1}, 173));
        waitScene(6);
        assertEquals("Son", GameCanvas.fortunes[12]);
        assertEquals(0, GameCanvas.muted);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void pauseStopsTheFramesAndTheMusicUntilResumed() throws Exception {
        start(Arrays.copyOf(new byte[]{0, 0, 1, -1, 1}, 173));
        waitScene(6);
        assertNotNull(player());
        // While paused, frameCount stands still and the player is released; startApp makes a new
        // player that plays again.
        MIDletBridge.getMIDletAccess(LaBolaMagicaMidlet.myMIDlet).pauseApp();
        final int frame = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals(frame, GameCanvas.frameCount);
        assertNull(LaBolaMagicaMidlet.myGame.midiPlayer.player);
        MIDletBridge.getMIDletAccess(LaBolaMagicaMidlet.myMIDlet).startApp();
        assertEquals(Player.STARTED, player().getState());
    }

    // Rules the jobs rest on; the game is paused so that only the test draws.
    static void pauseAtTheLanguageMenu() throws Exception {
        start(null);
        waitScene(3);
        // After pauseGame, the short sleep lets the loop stop, so that only the test draws and
        // reads the statics.
        LaBolaMagicaMidlet.myGame.pauseGame();
        Thread.sleep(100);
    }

    @Test
    public void keysMapToDigitsBeforeDirections() throws Exception {
        pauseAtTheLanguageMenu();
        // Each key sets one bit: digits first ('0' is bit 0, '2' bit 2, '#' bit 11), then UP (bit
        // 12), down, LEFT, RIGHT, FIRE and the soft keys, and any other key bit 19. pressedKeys
        // must equal just that bit after each press.
        final int[][] keys = {{'2', 4}, {'4', 16}, {'5', 32}, {'6', 64}, {'8', 256}, {'0', 1}, {'*', 1024}, {'#', 2048},
                {UP, 4096}, {-2, 8192}, {LEFT, 16384}, {RIGHT, 32768}, {FIRE, 65536}, {SOFT_LEFT, 131072}, {SOFT_RIGHT, 262144}, {99, 524288}};
        for (int[] key : keys) {
            LaBolaMagicaMidlet.myGame.keyPressed(key[0]);
            assertEquals("key " + key[0], key[1], GameCanvas.pressedKeys);
        }
    }

    @Test
    public void carouselWrapsAndSlidesOutAndBackInEightFrames() throws Exception {
        pauseAtTheLanguageMenu();
        final Graphics g = Image.createImage(240, 320).getGraphics();
        CarouselScreen.setup(new int[]{0, 2, 3, 4, 5}, 4, new int[]{7, 8});
        // prevPressed is set for a single update: the RIGHT bit moves item 4 on to item 0.
        GameCanvas.prevPressed = 32768;
        CarouselScreen.updateAndDraw(g);
        GameCanvas.prevPressed = 0;
        assertEquals(0, CarouselScreen.selected);
        final int[] offsets = new int[8];
        for (int i = 0; i < 8; ++i) {
            CarouselScreen.updateAndDraw(g);
            offsets[i] = CarouselScreen.offset;
        }
        // The offset slides out by 37 pixels a frame up to 111, jumps to -148 (4 × 37) on the far
        // side, and slides back to 0 over eight frames in all.
        assertArrayEquals(new int[]{37, 74, 111, -148, -111, -74, -37, 0}, offsets);
        assertEquals(1, CarouselScreen.state);
        GameCanvas.prevPressed = 65536;
        // When state is back to 1, the FIRE bit makes updateAndDraw return true.
        assertTrue(CarouselScreen.updateAndDraw(g));
    }

    // Bounds of the pixels that differ from the top-left one: left, top, right, bottom
    static int[] ink(final Image image) {
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // An image with no differing pixel keeps {MAX_VALUE, MAX_VALUE, -1, -1}.
        final int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] == pixels[0]) continue;
            final int x = i % image.getWidth(), y = i / image.getWidth();
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.max(bounds[2], x);
            bounds[3] = Math.max(bounds[3], y);
        }
        return bounds;
    }

    static Image blankImage(final int colour) {
        // This 200×100 image is filled with one colour, so ink() measures only what is drawn on it
        // afterwards.
        final Image image = Image.createImage(200, 100);
        final Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 200, 100);
        return image;
    }

    @Test
    public void textBoxWrapsWordsCentresLinesAndFlagsOverflow() throws Exception {
        pauseAtTheLanguageMenu();
        Image image = blankImage(0);
        SpriteRenderer.selectFont(0);
        final int lineHeight = SpriteRenderer.fontHeights[0];
        // Two words fit a line, with 10 pixels to spare on each side.
        final int width = SpriteRenderer.stringWidth("WWW WWW") + 20;
        // Anchor 1 is Graphics.HCENTER, so each line is centred on 20 + width/2. The third word
        // does not fit, so it starts a second line, and the ink ends within two line heights of y
        // = 10.
        SpriteRenderer.drawTextBox(image.getGraphics(), "WWW WWW WWW", 20, 10, width, 100, 1);
        final int[] bounds = ink(image);
        assertTrue(bounds[1] >= 10 && bounds[3] >= 10 + lineHeight && bounds[3] < 10 + 2 * lineHeight);
        // The centre check adds the left and right ink bounds and compares them with twice the
        // centre, 40 + width, within 3 pixels.
        assertTrue(bounds[0] >= 28 && Math.abs(bounds[0] + bounds[2] - 40 - width) <= 3);
        assertEquals(false, SpriteRenderer.textNeedsRedraw);
        image = blankImage(0);
        // A box only one line high draws the first line, leaves the second undrawn and sets the
        // flag.
        SpriteRenderer.drawTextBox(image.getGraphics(), "WWW WWW WWW", 20, 10, width, lineHeight, 1);
        assertTrue(ink(image)[3] < 10 + lineHeight);
        assertEquals(true, SpriteRenderer.textNeedsRedraw);
    }

    @Test
    public void drawStringCentresVCenterOnYAndDrawsBallTextDark() throws Exception {
        pauseAtTheLanguageMenu();
        final Image image = blankImage(16777215);
        SpriteRenderer.selectFont(1);
        GameCanvas.drawingText = true;
        // Anchor 10 is VCENTER | RIGHT, so the text ends left of x = 100, and its middle sits on y
        // = 50 within half a line.
        SpriteRenderer.drawString(image.getGraphics(), "Hg", 100, 50, 10);
        GameCanvas.drawingText = false;
        final int[] bounds = ink(image);
        final int half = SpriteRenderer.fontHeights[1] >> 1;
        assertTrue(bounds[1] >= 50 - half && bounds[3] <= 50 + half && bounds[2] < 100);
        final int[] pixels = new int[200 * 100];
        image.getRGB(pixels, 0, 200, 0, 0, 200, 100);
        int darkest = 255;
        for (int pixel : pixels) darkest = Math.min(darkest, pixel & 0xFF);
        // drawingText makes the text black, so at least one pixel's low byte falls far below the
        // white background's 255.
        assertTrue(darkest < 64);
    }
}
