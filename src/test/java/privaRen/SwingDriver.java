package privaRen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the real windows and dialogs in tests: finds components, clicks, answers dialogs. */
class SwingDriver {

	static GUI start() throws Exception {
		final GUI[] gui = new GUI[1];
		onEdt(() -> {
			gui[0] = new GUI();
			frame(gui[0]).setVisible(true);
		});
		return gui[0];
	}

	static JFrame frame(GUI gui) {
		try {
			Field field = GUI.class.getDeclaredField("frmPhotoTagger");
			field.setAccessible(true);
			return (JFrame) field.get(gui);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * Clicks later, so that a modal dialog the click opens doesn't block the test; the task ends
	 * when the button's listeners have returned.
	 */
	static FutureTask<Void> click(Container root, String text) {
		final AbstractButton button = find(root, AbstractButton.class, text);
		FutureTask<Void> task = new FutureTask<Void>(() -> button.doClick(), null);
		SwingUtilities.invokeLater(task);
		return task;
	}

	/** The first component of the type, and with the text when one is given, under root. */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null
					|| (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A component of the type in a showing dialog, waited for. */
	static <T extends Component> T waitFor(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing()) {
					T found = find(window, type, null);
					if (found != null) return found;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog with a " + type.getSimpleName() + " showed");
	}

	/** Answers the showing file chooser with the file, or cancels it when the file is null. */
	static void answerChooser(final File file) throws Exception {
		final JFileChooser chooser = waitFor(JFileChooser.class);
		onEdt(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	static void answer(Object value) throws Exception {
		final JOptionPane pane = waitFor(JOptionPane.class);
		onEdt(() -> pane.setValue(value));
	}
}
