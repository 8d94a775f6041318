/*
 * Drives the Fiver MIDlet inside MicroEmulator's headless host and checks what it does. Before
 * each test, start launches a fresh instance and stores its MIDletAccess and DisplayAccess in the
 * two fields that every helper uses. Tests act by sending commands and key codes through the
 * DisplayAccess. They read results back from the screen objects or by painting the current screen
 * into an offscreen Image and decoding its pixels. Fiver updates its screens on its own threads,
 * so the helpers poll with eventually and settled instead of checking once.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

/**
 * One test for each of Fiver's features: the MIDlet runs in MicroEmulator's headless host, and
 * each test acts through the commands and keys of the current screen and reads what it shows.
 */
public class FiverTest {

    /**
     * The running MIDlet, replaced by each start and destroyed after each test.
     */
    private MIDletAccess fiver;
    /**
     * Display of that MIDlet; every command, key press and paint goes through it.
     */
    private DisplayAccess display;

    @Before
    public void start() throws Exception {
        start("org/microemu/device/default/device.xml");
    }

    /** Starts Fiver the way the host does, on a phone described by the given device file. */
    private void start(String device) throws Exception {
        // Set before the host starts so that AWT runs without a window system.
        System.setProperty("java.awt.headless", "true");
        // In-memory record store, application classes taken from the system class loader, the
        // chosen device file, then the MIDlet class to run.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", device, "Fiver"});
        // Taken from the bridge, which holds the MIDlet the host has just started.
        fiver = MIDletBridge.getMIDletAccess();
        display = fiver.getDisplayAccess();
        // Every test begins on the intro screen, and waiting here also absorbs startup time.
        shows(IntroScreen.class);
    }

    @After
    public void destroy() throws Exception {
        // The unconditional flag means the MIDlet may not refuse to be destroyed.
        fiver.destroyApp(true);
    }

    @Test
    public void startShowsTheIntroScreen() throws Exception {
        assertTrue("the logo loaded", ((IntroScreen) display.getCurrent()).hasLogo);
        // Sorted by labels(), so the order in which the screen added its commands does not matter.
        assertEquals("[Exit, Help, NewGame]", labels());
    }

    @Test
    public void helpShowsTheRulesAndBackReturns() throws Exception {
        choose("Help");
        Form help = (Form) shows(Form.class);
        assertEquals("Help - Fiver", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("The objective of Fiver"));
        assertEquals("[Back]", labels());
        choose("Back");
        shows(IntroScreen.class);
    }

    @Test
    public void newGameListsTheSizesAndBackReturns() throws Exception {
        choose("NewGame");
        List sizes = (List) shows(List.class);
        assertEquals("Choose one", sizes.getTitle());
        String[] entries = new String[sizes.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = sizes.getString(i);
        }
        // The entries keep their padding spaces, and their order fixes the indexes newBoard takes:
        // 0 is 3 X 3 and 4 is 7 X 7.
        assertEquals("[ 3 X 3 ,  4 X 4 ,  5 X 5 ,  6 X 6 ,  7 X 7 ]", Arrays.toString(entries));
        assertEquals("[Back]", labels());
        choose("Back");
        shows(IntroScreen.class);
    }

    @Test
    public void aChosenSizeGivesAWhiteBoardWithTheCursorTopLeft() throws Exception {
        newBoard(1);
        assertEquals("Oooo/oooo/oooo/oooo", board(4));
        assertEquals("[Exit, Reload]", labels());
    }

    @Test
    public void theCursorMovesOneCellAndStopsAtTheEdges() throws Exception {
        newBoard(0);
        // From the top-left cell, UP and LEFT both hit an edge and leave the cursor where it was.
        key(Canvas.UP);
        key(Canvas.LEFT);
        assertEquals("Ooo/ooo/ooo", board(3));
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        assertEquals("ooo/oOo/ooo", board(3));
        // From the centre, the second RIGHT and the second DOWN each hit an edge, so the cursor
        // ends bottom-right.
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals("ooo/ooo/ooO", board(3));
    }

    @Test
    public void fireFlipsTheCellAndItsNeighboursAndIgnoresKeysMidFlip() throws Exception {
        newBoard(0);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        // The centre and its four orthogonal neighbours turn red; the diagonal corners stay white.
        key(Canvas.FIRE);
        assertEquals("oxo/xXx/oxo", board(3));
        // This FIRE flips the same five cells back, and RIGHT arrives before that flip ends, so it
        // is dropped and the cursor stays in the centre.
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        assertEquals("ooo/oOo/ooo", board(3));
    }

    @Test
    public void aWinShowsGameOverWithTheMovesSinceReload() throws Exception {
        newBoard(0);
        key(Canvas.FIRE);
        // The move made before the reload must not count, so the expected total is 5, not 6.
        reload();
        // the four corners and the centre turn every cell of a 3 X 3 board red
        int[] path = {Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN,
                Canvas.FIRE, Canvas.LEFT, Canvas.LEFT, Canvas.FIRE, Canvas.UP, Canvas.RIGHT, Canvas.FIRE};
        for (int action : path) {
            key(action);
            // Waiting for the screen to settle after each key makes every press land after the
            // previous flip has finished, so none is dropped.
            settled();
        }
        int[] gameOver = message("     GAME OVER", "  No. of moves: 5");
        assertArrayEquals(gameOver, settled());
        // Once the game is over, keys no longer change what the screen shows.
        key(Canvas.LEFT);
        key(Canvas.FIRE);
        assertArrayEquals(gameOver, settled());
    }

    @Test
    public void reloadGivesAFreshBoardOfTheSameSize() throws Exception {
        newBoard(1);
        key(Canvas.FIRE);
        // A FIRE on the corner flips only the cells that exist: itself, the cell to its right and
        // the cell below.
        assertEquals("Xxoo/xooo/oooo/oooo", board(4));
        key(Canvas.RIGHT);
        reload();
        // The reload clears the red cells and also puts the cursor back at the top-left.
        assertEquals("Oooo/oooo/oooo/oooo", board(4));
    }

    @Test
    public void exitOnABoardStopsItAndShowsTheIntro() throws Exception {
        newBoard(0);
        // Checked first, so the later check that the thread has ended means something.
        assertTrue(boardThreadRuns());
        choose("Exit");
        shows(IntroScreen.class);
        assertTrue("the board's thread stops", boardThreadsEnd());
    }

    @Test
    public void pauseStopsTheBoardAndResumeShowsTheIntro() throws Exception {
        newBoard(0);
        fiver.pauseApp();
        assertTrue("the board's thread stops", boardThreadsEnd());
        // Resuming returns to the intro, not to the paused board.
        fiver.startApp();
        shows(IntroScreen.class);
    }

    @Test
    public void exitOnTheIntroDestroysFiver() throws Exception {
        choose("Exit");
        assertTrue("the host no longer runs Fiver",
                eventually(() -> MIDletBridge.getCurrentMIDlet() != fiver.midlet));
    }

    @Test
    public void aScreenTooSmallForTheCellsShowsAMessageAndNoGrid() throws Exception {
        // The default-device instance is ended here before a second one starts, and destroy() then
        // ends the second.
        fiver.destroyApp(true);
        // a phone whose canvas is 60 x 60: 7 X 7 cells would be 8 px wide
        start("org/microemu/device/default/small.xml");
        newBoard(4);
        assertArrayEquals(message("     Screen size", "       is small "), settled());
    }

    /** Waits up to two seconds for the condition; true once it holds. */
    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 10 ms apart, about two seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Checked once more, so a condition that becomes true during the last sleep still counts.
        return condition.getAsBoolean();
    }

    /** Waits for a screen of the given kind and returns it. */
    private Displayable shows(Class<?> kind) throws InterruptedException {
        assertTrue("shows " + kind.getName(), eventually(() -> kind.isInstance(display.getCurrent())));
        return display.getCurrent();
    }

    /** The labels of the current screen's commands, sorted. */
    private String labels() {
        ArrayList<String> labels = new ArrayList<String>();
        // The collection is untyped, so each element is cast to reach its Command.
        for (Object command : display.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) command).getCommand().getLabel());
        }
        Collections.sort(labels);
        return labels.toString();
    }

    /** Acts as the user choosing the current screen's command with this label. */
    private void choose(String label) {
        for (Object command : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) command).getCommand();
            if (c.getLabel().equals(label)) {
                // Calls the screen's listener as a soft-key press would, with the current screen
                // as the source.
                display.commandAction(c, display.getCurrent());
                return;
            }
        }
        fail("no command " + label);
    }

    /** NewGame, then the size list's entry at this index. */
    private void newBoard(int entry) throws InterruptedException {
        choose("NewGame");
        List sizes = (List) shows(List.class);
        // Selecting the entry and then sending SELECT_COMMAND is what picking an entry of an
        // implicit list does.
        sizes.setSelectedIndex(entry, true);
        display.commandAction(List.SELECT_COMMAND, sizes);
        shows(PlayBoard.class);
    }

    private void reload() throws InterruptedException {
        Displayable old = display.getCurrent();
        choose("Reload");
        // Reload puts up a new board, so waiting only for a PlayBoard could return the old one at
        // once.
        assertTrue("a new board shows", eventually(() -> display.getCurrent() != old));
        shows(PlayBoard.class);
    }

    /** Presses the phone's key for this game action. */
    private void key(int action) {
        // The key code for a game action differs from device to device, so it is asked of the
        // canvas.
        display.keyPressed(((Canvas) display.getCurrent()).getKeyCode(action));
    }

    /** The current screen's pixels as the phone paints them. */
    private int[] shot() {
        Displayable screen = display.getCurrent();
        // The offscreen image matches the screen's size, so pixel offsets are y * width + x.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        display.paint(image.getGraphics());
        return pixels(image);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped so that pixels compare directly with plain RGB values such as
            // 0xFF0000.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The screen once it has not changed for 400 ms, longer than the board's idle step. */
    private int[] settled() throws InterruptedException {
        int[] last = shot();
        long since = System.currentTimeMillis();
        long deadline = since + 5000;
        // Every change restarts the 400 ms quiet window, and the 5 s deadline from the first shot
        // fails a screen that never stops changing.
        while (System.currentTimeMillis() - since < 400) {
            assertTrue("the screen settles", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            int[] now = shot();
            if (!Arrays.equals(now, last)) {
                last = now;
                since = System.currentTimeMillis();
            }
        }
        return last;
    }

    /**
     * The settled board read row by row: o for a white cell, x for a red one, upper case where the
     * cursor is. Along each row the grid lines are one-pixel black runs; the cursor, drawn just
     * inside its cell, widens the two lines beside it.
     */
    private String board(int n) throws InterruptedException {
        int[] rgb = settled();
        int width = display.getCurrent().getWidth();
        int height = display.getCurrent().getHeight();
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < n; row++) {
            // The scan row passes through the middle of each cell row: with height 200 and n 4,
            // rows are read at y 25, 75, 125 and 175.
            int y = height * (2 * row + 1) / (2 * n);
            ArrayList<int[]> lines = new ArrayList<int[]>();
            for (int x = 0; x < width; x++) {
                if (rgb[y * width + x] == 0) {
                    // A black pixel opens a new run unless the last run ended just before it;
                    // either way it extends the current run's end.
                    if (lines.isEmpty() || lines.get(lines.size() - 1)[1] != x - 1) {
                        lines.add(new int[] {x, x});
                    }
                    lines.get(lines.size() - 1)[1] = x;
                }
            }
            // n cells need n + 1 lines, so anything else means no grid is drawn here, for example
            // when the screen shows a message instead.
            if (lines.size() != n + 1) {
                return "no grid of " + n + " in row " + row;
            }
            rows.append(row == 0 ? "" : "/");
            for (int col = 0; col < n; col++) {
                int[] left = lines.get(col);
                int[] right = lines.get(col + 1);
                // Sampled halfway between the inner edges of the lines: a left line at 10..10 and
                // a right line at 40..40 give x 25.
                int colour = rgb[y * width + (left[1] + right[0]) / 2];
                // Any other colour, such as a cell part-way through a flip, reads as '?'.
                char cell = colour == 0xFF0000 ? 'x' : colour == 0xFFFFFF ? 'o' : '?';
                // Only the cursor's cell has runs wider than one pixel on both sides.
                boolean cursor = left[1] > left[0] && right[1] > right[0];
                rows.append(cursor ? Character.toUpperCase(cell) : cell);
            }
        }
        return rows.toString();
    }

    /** The board as it looks with only these two lines of text, where PlayBoard writes them. */
    private int[] message(String first, String second) {
        int width = display.getCurrent().getWidth();
        int height = display.getCurrent().getHeight();
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        // Both lines use the default font anchored at x 0; with height 60 they sit at y 24 and y
        // 37.
        g.drawString(first, 0, (height / 5) + 12, Graphics.TOP | Graphics.LEFT);
        g.drawString(second, 0, (height / 5) + 25, Graphics.TOP | Graphics.LEFT);
        return pixels(image);
    }

    private static boolean boardThreadRuns() {
        // Searches every live thread's stack for a frame in PlayBoard.run, so a board that is
        // still running is found whatever its thread is named.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("PlayBoard") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean boardThreadsEnd() throws InterruptedException {
        return eventually(() -> !boardThreadRuns());
    }
}
