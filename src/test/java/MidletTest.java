import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the editor as the host starts it: Headless, with the MIDlet on the system class loader. */
public class MidletTest {

	static Midlet midlet;
	static File card;

	@BeforeClass
	public static void start() throws Exception {
		if (midlet != null)
			return;
		card = new File(System.getProperty("user.home"), ".microemulator/filesystem/e:");
		card.mkdirs();
		Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Midlet" });
		while (!(MIDletBridge.getCurrentMIDlet() instanceof Midlet) || ((Midlet) MIDletBridge.getCurrentMIDlet()).disp == null)
			Thread.sleep(20);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		waitFor(midlet.form);
	}

	static void waitFor(Displayable d) throws InterruptedException {
		for (int i = 0; i < 250 && midlet.disp.getCurrent() != d; i++)
			Thread.sleep(20);
		assertSame(d, midlet.disp.getCurrent());
	}

	@Test
	public void startShowsEditorForm() {
		assertEquals("Editor", midlet.form.getTitle());
		assertEquals(2, midlet.form.size());
		assertEquals("Cоздать карту", ((StringItem) midlet.form.get(0)).getText());
		assertEquals("Открыть карту", ((StringItem) midlet.form.get(1)).getText());
	}
}
