/*
 * Runs the whole tagging path through the window's Tag Photos button. It uses generated JPEGs that
 * carry only a capture time, plus a text log of CAM lines. Each test starts a fresh window whose
 * log, photo folder and sync photo labels are set directly rather than through the choosers, and
 * the @After hook disposes it. One test checks the written tags and moved files; the other checks
 * each stop message in turn, reading the result label after answering the message dialog.
 */
package privaRen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privaRen.SwingDriver.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhotoTaggerTest {

	/**
	 * Two PARM lines with CAM_DURATION 2 then 1. The CAM line that follows them is the sync point,
	 * and without them tagging stops with "Unable to find automatic sync".
	 */
	private static final String MARKERS = "PARM, 1, CAM_DURATION, 2\nPARM, 2, CAM_DURATION, 1\n";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private GUI gui;
	private JFrame frame;
	private File photos;
	private File log;

	@Before
	public void setUp() throws Exception {
		gui = start();
		frame = frame(gui);
		photos = temp.newFolder("photos");
		// Photo times are seconds after the sync photo a.jpg; GPS ms in the log is 10000 at the
		// sync CAM line, the first after the markers.
		photo("a.jpg", 0);
		photo("b.jpg", 2);
		photo("c.jpg", 4);
		photo("d.jpg", 5);
		photo("e.jpg", 8);
		log = temp.newFile("flight.log");
		// The CAM line at 6000 comes before the markers, so it is not the sync line. With a at
		// 10000, photos b, c, d and e fall at 12000, 14000, 15000 and 18000. Lat, lon and alt are
		// the fifth to seventh fields; roll, pitch and yaw are the last three.
		write(log, "CAM, 1, 6000, 1900, 1.0, 2.0, 3.0, 0, 1, 1, 1\n" + MARKERS
				+ "CAM, 1, 10000, 1900, 10.1, 20.1, 30.1, 0, 5, 6, 7\n"
				+ "CAM, 1, 12000, 1900, 10.2, 20.2, 30.2, 0, -15, 6, 7\n"
				+ "CAM, 1, 14000, 1900, 10.3, 20.3, 30.3, 0, 25, 6, 7\n"
				+ "CAM, 1, 18000, 1900, 10.5, 20.5, 30.5, 0, 5, 6, 7\n");
		gui.getLogLabel().setText(log.toString());
		gui.getPhotoFolderLabel().setText(photos.toString());
		gui.getCalibrationPhotoLabel().setText(new File(photos, "a.jpg").toString());
	}

	@After
	public void closeWindow() throws Exception {
		onEdt(() -> frame.dispose());
	}

	@Test
	public void tagPhotosWritesTheTagsAndMovesFilteredAndUntaggedPhotos() throws Exception {
		File moved = temp.newFolder("moved");
		AdvancedOptions options = new AdvancedOptions();
		options.setFilterRoll(true);
		options.setRollAngle(20);
		options.setMoveFilteredPhotos(true);
		options.setFilterUntagged(true);
		options.setPhotoFolder(moved.toString());
		gui.setOptions(options);
		File tags = new File(temp.getRoot(), "tags.txt");

		// Of five photos, a, b and e are tagged, c is filtered for a roll of 25 over 20, and d is
		// untagged. Photo b's roll of -15 passes because 15 is under 20.
		assertEquals("Of 5 photos, 3 tagged, 1 filtered", tag(tags));
		assertArrayEquals(new String[] { "#synced on " + new File(photos, "a.jpg"),
				"#name, lat, lon, alt, roll, pitch, yaw",
				"a.jpg, 10.1, 20.1, 30.1, 5, 6, 7",
				"b.jpg, 10.2, 20.2, 30.2, -15, 6, 7",
				"e.jpg, 10.5, 20.5, 30.5, 5, 6, 7" },
				Files.readAllLines(tags.toPath()).toArray());
		// c.jpg rolls 25 degrees; d.jpg has no CAM line.
		assertTrue(new File(moved, "c.jpg").exists() && new File(moved, "d.jpg").exists());
		// The originals are gone, so filtered and untagged photos are moved rather than copied.
		assertFalse(new File(photos, "c.jpg").exists() || new File(photos, "d.jpg").exists());
	}

	@Test
	public void tagPhotosReportsWhyItStopped() throws Exception {
		// Each case fixes the previous problem, so the next message checked is the next reason to
		// stop.
		gui.getPhotoFolderLabel().setText("No folder selected");
		click(frame, "Tag Photos");
		assertEquals("No photos found", closeMessage());

		gui.getPhotoFolderLabel().setText(photos.toString());
		gui.getCalibrationPhotoLabel().setText(new File(temp.getRoot(), "a.jpg").toString());
		click(frame, "Tag Photos");
		assertEquals("Sync photo was not found within the selected photo set", closeMessage());

		gui.getCalibrationPhotoLabel().setText(new File(photos, "a.jpg").toString());
		write(log, "CAM, 1, 10000, 1900, 10.1, 20.1, 30.1, 0, 5, 6, 7\n");
		click(frame, "Tag Photos");
		assertEquals("Unable to find automatic sync", closeMessage());

		write(log, MARKERS + "CAM, 1, 10000, 1900, 10.1, 20.1, 30.1, 0, 5, 6, 7\n");
		assertEquals("No output file selected", tag(null));

		File existing = temp.newFile("tags.txt");
		write(existing, "kept");
		click(frame, "Tag Photos");
		answerChooser(existing);
		// Declining the overwrite prompt must leave the file's text as it was written.
		answer(JOptionPane.NO_OPTION);
		assertEquals("Output file already exists", closeMessage());
		assertEquals("kept", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.US_ASCII));
	}

	/** Tags through the window, answering the output chooser with the file, or cancelling it. */
	private String tag(File output) throws Exception {
		// The click is not awaited, because the chooser and message dialogs it opens are modal.
		click(frame, "Tag Photos");
		answerChooser(output);
		return closeMessage();
	}

	private String closeMessage() throws Exception {
		answer(JOptionPane.OK_OPTION);
		return gui.getResultLabel().getText();
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	/** A JPEG holding only an EXIF segment with DateTimeOriginal, seconds after 10:00:00. */
	private void photo(String name, int seconds) throws IOException {
		// 64 bytes hold exactly the TIFF header (8 bytes), two one-entry IFDs (18 bytes each) and
		// the 20-byte time text.
		ByteBuffer tiff = ByteBuffer.allocate(64);
		tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
		// IFD0 at 8 points at the EXIF IFD at 26, whose DateTimeOriginal text is at 44.
		tiff.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
		tiff.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(44).putInt(0);
		// The trailing NUL makes the text 20 bytes, matching the count given in the entry; %02d
		// keeps the seconds at two digits.
		tiff.put(String.format("2020:06:01 10:00:%02d\0", seconds).getBytes(StandardCharsets.US_ASCII));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(photos, name)))) {
			out.writeShort(0xFFD8);
			out.writeShort(0xFFE1);
			// The APP1 length counts its own two bytes, the six-byte Exif header and the 64-byte
			// TIFF block, giving 72.
			out.writeShort(2 + 6 + tiff.capacity());
			out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
			out.write(tiff.array());
			// The reader stops at the start of scan; no image data follows.
			out.writeShort(0xFFDA);
			out.writeShort(2);
		}
	}
}
