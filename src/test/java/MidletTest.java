/*
 * Runs the map editor MIDlet end to end. start launches it once in MicroEmulator's Headless
 * runner. Each test then drives it through commandAction and keyPressed and checks pixels of an
 * offscreen 240x320 paint. The midlet, the card directory and the last entry form are static, so
 * they carry over from test to test. That is why entry must free the previous form's fields before
 * it selects again. Test maps are raw byte files with a .wot suffix, written to the emulated card.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the editor as the host starts it: Headless, with the MIDlet on the system class loader. */
public class MidletTest {

	/**
	 * Expected colours, compared with the low 24 bits of each painted pixel as at returns them.
	 */
	static final int GROUND = 0x3c8c3c, OVERLAY = 0x78788c, BLACK = 0, RED = 0xff0000;
	static final int MAP_LOW = 0x004600, MAP_MID = 0xc800c8; // minimap: tiles 0-32, tiles 33-41

	/**
	 * Set once by start, which returns early if it is already set, so the MIDlet is launched only
	 * once per JVM.
	 */
	static Midlet midlet;
	static File card;
	static Form last;

	@BeforeClass
	public static void start() throws Exception {
		if (midlet != null)
			return;
		// The directory that the FileSystem implementation serves as root e:; map writes test
		// files here and the editor reads and saves them here.
		card = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:");
		card.mkdirs();
		// Loading Midlet on the system class loader makes it the same class the test sees, so the
		// cast on the next lines succeeds.
		Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Midlet" });
		// Polls up to 250 times at 20 ms, about 5 seconds, until the current MIDlet is a Midlet
		// whose disp is set; on timeout the cast or waitFor fails instead.
		for (int i = 0; i < 250 && !(MIDletBridge.getCurrentMIDlet() instanceof Midlet && ((Midlet) MIDletBridge.getCurrentMIDlet()).disp != null); i++)
			Thread.sleep(20);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		waitFor(midlet.form);
	}

	static void waitFor(Displayable d) throws InterruptedException {
		// Polls for up to about 5 seconds, then asserts, so a screen that never appears fails the
		// test rather than hanging it.
		for (int i = 0; i < 250 && midlet.disp.getCurrent() != d; i++)
			Thread.sleep(20);
		assertSame(d, midlet.disp.getCurrent());
	}

	/** Selects an entry of the first form and returns the form it shows. */
	static Form entry(int index, Command select) throws InterruptedException {
		// the editor has no way back to its first form, so a run selects an entry once; the tests go
		// back, and free the two fields that the last entry's form holds
		Form before = last;
		if (before != null) {
			// Index 2 goes first because deleting 1 first would shift nazv down to index 1;
			// freeing both lets the next form append razmer and nazv again, since an MIDP item
			// belongs to one form at a time.
			before.delete(2);
			before.delete(1);
		}
		midlet.commandAction(select, midlet.form.get(index));
		// Waits for a form that is neither the first form nor the previous entry's form, so a
		// stale screen is never returned.
		for (int i = 0; i < 250 && !(midlet.disp.getCurrent() instanceof Form && midlet.disp.getCurrent() != midlet.form && midlet.disp.getCurrent() != before); i++)
			Thread.sleep(20);
		return last = (Form) midlet.disp.getCurrent();
	}

	/** Selects an entry, fills its form and presses its OK. */
	static EditorCanvas editor(int index, Command select, Command ok, String size, String name) throws InterruptedException {
		Form form = entry(index, select);
		// razmer takes the size code (one character, 1 to 3) and nazv the map name without its
		// .wot suffix.
		midlet.razmer.setString(size);
		midlet.nazv.setString(name);
		midlet.commandAction(ok, form);
		waitFor(midlet.canv);
		return midlet.canv;
	}

	static EditorCanvas create(String size, String name) throws InterruptedException {
		return editor(0, midlet.nextOK, midlet.createOK, size, name);
	}

	static EditorCanvas open(String size, String name) throws InterruptedException {
		return editor(1, midlet.nextOK2, midlet.openOK, size, name);
	}

	static void press(EditorCanvas canvas, int key, int times) {
		for (int i = 0; i < times; i++)
			canvas.keyPressed(key);
	}

	/**
	 * Paints into a mutable image and copies it out row by row, so pixel (x, y) sits at y * 240 +
	 * x.
	 */
	static int[] shot(EditorCanvas canvas) {
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	static int at(int[] shot, int x, int y) {
		return shot[y * 240 + x] & 0xffffff;
	}

	/** The minimap's pixel of cell (i, j). */
	static int cell(int[] shot, int i, int j) {
		// One pixel per cell, with the minimap's cell (0,0) at screen (198, 23).
		return at(shot, 198 + i, 23 + j);
	}

	/**
	 * Writes each int as one byte (OutputStream.write keeps the low 8 bits), replacing any file of
	 * that name.
	 */
	static File map(String name, int... bytes) throws Exception {
		File file = new File(card, name + ".wot");
		FileOutputStream out = new FileOutputStream(file);
		for (int b : bytes)
			out.write(b);
		out.close();
		return file;
	}

	static void assertBlank(int[] shot, int width, int height) {
		// Checks at most 41 columns and 40 rows; a 60x60 map checks 41x40 cells and a 40x60 map
		// checks 40x40.
		for (int i = 0; i < Math.min(width, 41); i++)
			for (int j = 0; j < Math.min(height, 40); j++)
				assertEquals("cell " + i + "," + j, MAP_LOW, cell(shot, i, j));
	}

	@Test
	public void startShowsEditorForm() {
		assertEquals("Editor", midlet.form.getTitle());
		assertEquals(2, midlet.form.size());
		assertEquals("Cоздать карту", ((StringItem) midlet.form.get(0)).getText());
		assertEquals("Открыть карту", ((StringItem) midlet.form.get(1)).getText());
	}

	@Test
	public void createShowsFormThenBlankMapOfChosenSize() throws Exception {
		Form form = entry(0, midlet.nextOK);
		assertEquals("Создать карту", form.getTitle());
		assertEquals("(1-40х40;2-40х60;3-60х60)", ((StringItem) form.get(0)).getText());
		assertSame(midlet.razmer, form.get(1));
		assertEquals(1, midlet.razmer.getMaxSize());
		assertSame(midlet.nazv, form.get(2));
		// a size code other than 1, 2 or 3 keeps the form
		midlet.razmer.setString("4");
		midlet.commandAction(midlet.createOK, form);
		assertSame(form, midlet.disp.getCurrent());

		// Each row holds the size code, then the expected width and height.
		int[][] sizes = { { 1, 40, 40 }, { 2, 40, 60 }, { 3, 60, 60 } };
		for (int[] size : sizes) {
			EditorCanvas canvas = create("" + size[0], "new" + size[0]);
			int[] shot = shot(canvas);
			assertBlank(shot, size[1], size[2]);
			// rows 40 and more lie below the minimap's frame
			assertEquals(size[2] == 60 ? MAP_LOW : BLACK, at(shot, 200, 23 + 59));
			assertEquals(BLACK, at(shot, 200, 23 + 60));
			// at column 45 the map still reaches the left edge only when it is 60 wide
			press(canvas, -4, 45);
			assertEquals(size[1] == 60, at(shot(canvas), 30, 195) == GROUND);
		}
	}

	@Test
	public void openReadsFileIntoGridAndShrinksToIt() throws Exception {
		// Width 2 and height 3, then six tile bytes and six building bytes; only the last cell has
		// tile 1 and a building, so it shows red at (1,2), and row 3 lies outside the map and
		// stays black.
		map("small", 2, 3, 40, 40, 40, 40, 40, 1, 0, 0, 0, 0, 0, 1);
		Form form = entry(1, midlet.nextOK2);
		assertEquals("Открыть карту", form.getTitle());
		assertSame(midlet.razmer, form.get(1));
		assertSame(midlet.nazv, form.get(2));

		int[] shot = shot(open("1", "small"));
		assertEquals(MAP_MID, cell(shot, 0, 0));
		assertEquals(MAP_MID, cell(shot, 1, 1));
		assertEquals(RED, cell(shot, 1, 2));
		assertEquals(BLACK, cell(shot, 0, 3));
	}

	@Test
	public void openKeepsBlankGridForMissingOrLargerFile() throws Exception {
		// A missing file leaves a blank grid and no failure shown in the bottom bar.
		int[] shot = shot(open("1", "missing"));
		assertBlank(shot, 40, 40);
		assertFalse(told(shot));
		// 41 columns exceed the 40 of size 1, so the grid stays blank and the bar shows red.
		map("wide", 41, 1, 40);
		shot = shot(open("1", "wide"));
		assertBlank(shot, 40, 40);
		assertTrue(told(shot));
		map("tall", 40, 41, 40);
		assertBlank(shot(open("1", "tall")), 40, 40);
	}

	@Test
	public void paintShowsShiftedCellsOverlayStripReadoutsAndMinimap() throws Exception {
		EditorCanvas canvas = create("1", "paint");
		canvas.keyPressed('0');
		canvas.keyPressed(-4);
		canvas.keyPressed(-2);
		int[] shot = shot(canvas);
		// the cursor stands on cell (1,1), so cell (0,0) lies one cell up and left of its box
		assertEquals(OVERLAY, at(shot, 105, 175));
		assertEquals(GROUND, at(shot, 125, 175));
		assertEquals(RED, at(shot, 120, 195));
		assertEquals(GROUND, at(shot, 125, 195));
		assertEquals(RED, at(shot, 119, 10));
		assertEquals(GROUND, at(shot, 125, 10));
		assertEquals(RED, cell(shot, 0, 0));
		assertEquals(MAP_LOW, cell(shot, 1, 0));
		assertEquals(0x646464, at(shot, 197, 40));
		// The readout area at the top left and the bar at the bottom right both contain red.
		assertTrue(hasRed(shot, 0, 21, 100, 60));
		assertTrue(hasRed(shot, 205, 306, 240, 320));
	}

	static boolean hasRed(int[] shot, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (at(shot, x, y) == RED)
					return true;
		return false;
	}

	/** Whether the bottom bar, left of "Save", tells of a failure. */
	static boolean told(int[] shot) {
		return hasRed(shot, 0, 306, 200, 320);
	}

	@Test
	public void tileKeysStepAndStayBetween0And105() throws Exception {
		EditorCanvas canvas = create("1", "tiles");
		canvas.keyPressed('1');
		int[] shot = shot(canvas);
		// the strip starts at 120 - 20 * tile
		assertEquals(BLACK, at(shot, 117, 10));
		assertEquals(GROUND, at(shot, 121, 10));
		// 200 presses would overshoot, yet the tile stops at 105.
		press(canvas, '3', 200);
		shot = shot(canvas);
		// tile 105, the last frame, ends in the red box
		assertEquals(GROUND, at(shot, 139, 10));
		assertEquals(BLACK, at(shot, 141, 10));
		// One step down to 104 shifts the strip, so the pixel past the box turns to ground.
		canvas.keyPressed('1');
		assertEquals(GROUND, at(shot(canvas), 141, 10));
	}

	@Test
	public void arrowKeysMoveTheCursor() throws Exception {
		EditorCanvas canvas = create("1", "move");
		// 33 presses select tile 33, which the minimap shows as MAP_MID; then 3 right, 2 down, 1
		// left and 1 up leave the cursor at (2,1) for '5' to place it.
		press(canvas, '3', 33);
		press(canvas, -4, 3);
		press(canvas, -2, 2);
		canvas.keyPressed(-3);
		canvas.keyPressed(-1);
		canvas.keyPressed('5');
		int[] shot = shot(canvas);
		assertEquals(MAP_MID, cell(shot, 2, 1));
		assertEquals(MAP_LOW, cell(shot, 0, 0));
	}

	@Test
	public void placeSnapsCursorIntoGrid() throws Exception {
		EditorCanvas canvas = create("1", "place");
		press(canvas, '3', 33);
		// Moves past the top left edge; '5' still lands on (0,0), so the cursor is clamped.
		press(canvas, -3, 5);
		press(canvas, -1, 5);
		canvas.keyPressed('5');
		press(canvas, -4, 100);
		press(canvas, -2, 100);
		// After 100 steps right and down, -5 also places the tile, at (39,39).
		canvas.keyPressed(-5);
		int[] shot = shot(canvas);
		assertEquals(MAP_MID, cell(shot, 0, 0));
		assertEquals(MAP_MID, cell(shot, 39, 39));
		assertEquals(MAP_LOW, cell(shot, 1, 1));
	}

	@Test
	public void key0TogglesBuildingOnSnappedCell() throws Exception {
		EditorCanvas canvas = create("1", "build");
		canvas.keyPressed('0');
		assertEquals(RED, cell(shot(canvas), 0, 0));
		canvas.keyPressed('0');
		assertEquals(MAP_LOW, cell(shot(canvas), 0, 0));
		// 50 right and 3 up from (0,0) clamp to (39,0).
		press(canvas, -4, 50);
		press(canvas, -1, 3);
		canvas.keyPressed('0');
		assertEquals(RED, cell(shot(canvas), 39, 0));
	}

	@Test
	public void saveWritesMapThatOpensAgain() throws Exception {
		// Pre-filled with 5000 bytes, so the length check shows that saving replaces the whole
		// file.
		File file = map("saved", new int[5000]);
		EditorCanvas canvas = create("1", "saved");
		press(canvas, '3', 33);
		canvas.keyPressed('5');
		canvas.keyPressed(-4);
		canvas.keyPressed('0');
		// -7 saves, the key behind "Save" on the bottom bar.
		canvas.keyPressed(-7);

		byte[] bytes = Files.readAllBytes(file.toPath());
		// 3242 = 2 header bytes + two 40x40 grids of 1600 bytes + 40 trailing bytes, checked below
		// to hold 0 to 39.
		assertEquals(3242, bytes.length);
		assertEquals(40, bytes[0]);
		assertEquals(40, bytes[1]);
		assertEquals(33, bytes[2]);
		assertEquals(1, bytes[3]);
		assertEquals(1, bytes[2 + 40]);
		assertEquals(0, bytes[1602]);
		assertEquals(1, bytes[1602 + 40]);
		for (int i = 0; i < 40; i++)
			assertEquals(i, bytes[3202 + i]);

		// Reopening shows the placed tile 33 at (0,0) and the building at (1,0).
		int[] shot = shot(open("1", "saved"));
		assertEquals(MAP_MID, cell(shot, 0, 0));
		assertEquals(RED, cell(shot, 1, 0));
		assertEquals(MAP_LOW, cell(shot, 1, 1));

		// a folder that holds a file and bears the map's name cannot be replaced
		new File(card, "folder.wot/file").mkdirs();
		canvas = create("1", "folder");
		canvas.keyPressed(-7);
		assertTrue(told(shot(canvas)));
	}
}
