/*
 * Drives the real window through SwingDriver in three ways: starting it via main, answering each
 * input button's file chooser, and editing the tagging options dialog. Clicks run later on the
 * event thread, so the modal choosers and dialogs they open don't block the test, which answers
 * them from its own thread. Each test stores its window in frame so the @After hook can dispose
 * it.
 */
package privaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static privaRen.SwingDriver.*;

import java.awt.Frame;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GUITest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private JFrame frame;

	@After
	public void closeWindow() throws Exception {
		// Null when the window opened by main was never found.
		if (frame != null) onEdt(() -> frame.dispose());
	}

	@Test
	public void mainOpensTheWindowWithItsButtons() throws Exception {
		GUI.main(new String[0]);
		// Polls for up to 10 s (200 tries of 50 ms) and takes the showing frame that has a Tag
		// Photos button, so disposed frames from other tests are skipped.
		for (int i = 0; i < 200 && frame == null; i++) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && find(f, JButton.class, "Tag Photos") != null) frame = (JFrame) f;
			}
		}
		assertNotNull(frame);
		for (String text : new String[] { "Choose Autopilot Log", "Choose Corrected GPS",
				"Choose Photo Folder", "Select Sync Photo", "Tagging Options", "Tag Photos" }) {
			assertNotNull(text, find(frame, JButton.class, text));
		}
		assertNotNull(find(frame, Branding.class, null));
	}

	@Test
	public void inputButtonsSetTheirLabelsFromTheChooser() throws Exception {
		GUI gui = start();
		frame = frame(gui);
		File log = temp.newFile("flight.log");
		File gpsLog = temp.newFile("corrected.pos");
		File folder = temp.newFolder("photos");
		File photo = new File(folder, "a.jpg");
		photo.createNewFile();

		choose("Choose Autopilot Log", log);
		choose("Choose Corrected GPS", gpsLog);
		choose("Choose Photo Folder", folder);
		FutureTask<Void> click = click(frame, "Select Sync Photo");
		// Checked before answering: the sync photo chooser opens in the folder just chosen for
		// photos.
		assertEquals(folder.getCanonicalFile(),
				waitFor(JFileChooser.class).getCurrentDirectory().getCanonicalFile());
		answerChooser(photo);
		// Waiting for the click's listeners to return ensures the label is set before the
		// assertions run.
		click.get(10, TimeUnit.SECONDS);

		assertEquals(log.toString(), gui.getLogLabel().getText());
		assertEquals(gpsLog.toString(), gui.getCorrectedGpsLabel().getText());
		assertEquals(folder.toString(), gui.getPhotoFolderLabel().getText());
		assertEquals(photo.toString(), gui.getCalibrationPhotoLabel().getText());
	}

	private void choose(String button, File file) throws Exception {
		FutureTask<Void> click = click(frame, button);
		answerChooser(file);
		click.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void taggingOptionsOkSetsTheOptionsAndCancelLeavesThem() throws Exception {
		GUI gui = start();
		frame = frame(gui);

		// Not waited on, because the modal dialog keeps the listener from returning until the
		// dialog closes.
		click(frame, "Tagging Options");
		JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(waitFor(JSpinner.class));
		onEdt(() -> {
			// The time window spinner is the first JSpinner found, since it is the first one added
			// to the dialog.
			find(dialog, JSpinner.class, null).setValue(Long.valueOf(2500));
			find(dialog, JCheckBox.class, "Filter roll above (degrees)").setSelected(true);
			find(dialog, JButton.class, "OK").doClick();
		});
		assertFalse(dialog.isShowing());
		assertEquals(2500, gui.getOptions().getTimeWindow());
		assertTrue(gui.getOptions().isFilterRoll());

		click(frame, "Tagging Options");
		JDialog second = (JDialog) SwingUtilities.getWindowAncestor(waitFor(JSpinner.class));
		onEdt(() -> {
			JSpinner timeWindow = find(second, JSpinner.class, null);
			// The new dialog shows the value OK stored, which shows it is seeded from the GUI's
			// current options.
			assertEquals(Long.valueOf(2500), timeWindow.getValue());
			timeWindow.setValue(Long.valueOf(5000));
			find(second, JButton.class, "Cancel").doClick();
		});
		assertFalse(second.isShowing());
		assertEquals(2500, gui.getOptions().getTimeWindow());
	}
}
