/*
 * Builds the single application window, where the user picks an autopilot log, an optional
 * corrected GPS log, a photo folder and a sync photo, and then starts tagging. Each chooser writes
 * its chosen path into a label, and those label texts are the only record of the selections. The
 * Tag Photos handler reads them and passes them, with the shared AdvancedOptions, to PhotoTagger
 * on a SwingWorker thread. The worker reports progress through property change events that drive
 * the progress bar, and its result string goes to the result label and a message dialog.
 */
package privaRen;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class GUI {

	private JFrame frmPhotoTagger;
	private JLabel photoFolderLabel;
	private JLabel logLabel;
	private JLabel calibrationPhotoLabel;
	private JLabel resultLabel;
	private JButton btnTaggingOptions;
	private Branding canvas;
	private JProgressBar progressBar;
	private JProgressBar photoProgressBar;
	/**
	 * Options shared by the tagging run and the options dialog; setOptions can replace the object,
	 * and each run uses whichever object is current when its worker starts.
	 */
	private AdvancedOptions options;
	/**
	 * Lets the anonymous listeners refer to this window, since inside them this is the listener;
	 * the options dialog receives it.
	 */
	private GUI self = this;
	private JButton btnChooseCorrectedGps;
	private JLabel correctedGpsLabel;
	
	public AdvancedOptions getOptions() {
		return options;
	}

	public void setOptions(AdvancedOptions options) {
		this.options = options;
	}

	/** Launch the application
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread; any failure while building is
		// only printed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					GUI window = new GUI();
					window.frmPhotoTagger.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public GUI() {
		initialize();
	}

	/** Initialize the contents of the frame. */
	private void initialize() {
		frmPhotoTagger = new JFrame();
		frmPhotoTagger.setIconImage(Toolkit
				.getDefaultToolkit().getImage(
                        GUI.class.getResource("/icon.png")));
		frmPhotoTagger.setTitle("SwiftTag v1.0.1");
		// The window is 780 by 232 at screen position 100,100, and the pixel column widths of the
		// layout below add up to 760.
		frmPhotoTagger.setBounds(100, 100, 780, 232);
		frmPhotoTagger.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Created before any handler can run, so a run started without opening the options dialog
		// uses the defaults of AdvancedOptions.
		options = new AdvancedOptions();

		// set system look and feel
		try {
		    // Set before the buttons and labels are created so they take the system look; a
		    // failure leaves the default look and only prints a trace.
		    UIManager.setLookAndFeel(
		        UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
		// Five columns: branding, a gap, buttons, a gap, labels. Rows start with a narrow gap and
		// then hold seven 23px content rows with a gap before each one after the first, so content
		// sits in rows 2, 4, 6 and so on up to 14; each constraint string below gives column then
		// row.
		frmPhotoTagger.getContentPane().setLayout(new FormLayout(
				new ColumnSpec[] { ColumnSpec.decode("225px"),
						ColumnSpec.decode("5px"), ColumnSpec.decode("200px"),
						ColumnSpec.decode("5px"), ColumnSpec.decode("325px"), },
				new RowSpec[] { FormFactory.NARROW_LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("23px"), }));

		JButton btnChooseLog = new JButton("Choose Autopilot Log");
		btnChooseLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("Select Log File");
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				// Only an approved choice updates the label, so cancelling keeps the previous path
				// or the placeholder. The tooltip repeats the full path, which stays readable when
				// the fixed-width column cuts the label short.
				if (chooser.showOpenDialog(frmPhotoTagger) == JFileChooser.APPROVE_OPTION) {
					getLogLabel().setText(
							chooser.getSelectedFile().toString());
					getLogLabel().setToolTipText(chooser.getSelectedFile().toString());
					
				}
			}
		});
		frmPhotoTagger.getContentPane().add(btnChooseLog, "3, 2, fill, center");

		// If no log is chosen, this placeholder text is passed to the tagger as the log path.
		logLabel = new JLabel("No log selected");
		logLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		frmPhotoTagger.getContentPane().add(logLabel, "5, 2, left, center");

		canvas = new Branding();
		// Spans column 1 from row 2 through row 14, the whole content height.
		frmPhotoTagger.getContentPane().add(canvas, "1, 2, 1, 13");

		final JButton btnTagPhotos = new JButton("Tag Photos");
		
		btnTagPhotos.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Stays disabled for the whole run so a second worker cannot start; done
				// re-enables it.
				btnTagPhotos.setEnabled(false);
				SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
					  @Override
					  public String doInBackground() {
						  // The worker itself is passed as the parent so the tagger can fire
						  // progress events on it; the four paths come from the label texts.
						  PhotoTagger tagger = new PhotoTagger(this, options);
						  return tagger.tagPhotos(frmPhotoTagger, getLogLabel().getText(), getCorrectedGpsLabel().getText(), getPhotoFolderLabel()
					 			.getText(), getCalibrationPhotoLabel().getText());
					  }

					  @Override
					  public void done() {
					    String result;
						try {
							// get returns the string tagPhotos returned; an exception thrown
							// inside tagPhotos arrives here wrapped in ExecutionException.
							result = get();
							getResultLabel().setText(result);
						} catch (ExecutionException e) {
							// Prefers the message of the wrapped cause and falls back to the
							// exception's own message when there is no cause.
							String why = null;
				            Throwable cause = e.getCause();
				            if (cause != null) {
				                why = cause.getMessage();
				            } else {
				                why = e.getMessage();
				            }
				            System.err.println("Error tagging photos: " + why);
				            e.printStackTrace();
							result = "Encountered internal error when tagging";
						} catch (InterruptedException e) {
							String why = null;
				            Throwable cause = e.getCause();
				            if (cause != null) {
				                why = cause.getMessage();
				            } else {
				                why = e.getMessage();
				            }
				            System.err.println("Error tagging photos: " + why);
				            e.printStackTrace();
							result = "Encountered internal error when tagging";
						}
					    // Whether the run returned or threw, the button and progress bar are reset
					    // here before the result is shown.
					    btnTagPhotos.setText("Tag Photos");
					    btnTagPhotos.setEnabled(true);
					    
					    photoProgressBar.setValue(0);
					    
					    getResultLabel().setText(result);
					    // The modal dialog repeats the text that the label already shows and
					    // blocks until dismissed.
					    JOptionPane.showMessageDialog(frmPhotoTagger, result);
					  }
					};
					// The tagger's progress events carry the bar maximum in the old value and the
					// position in the new value. With 50 photos the maximum is 100, EXIF reading
					// moves the bar up to 49, and each later tagged or filtered photo adds one on
					// top of 50. SwingWorker delivers these events on the event thread.
					worker.addPropertyChangeListener(new PropertyChangeListener() {

						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							if (evt.getPropertyName().equals("progress")) {
					            // The maximum is reset only when the carried value differs from
					            // the current one.
					            if ((int)evt.getOldValue() != photoProgressBar.getMaximum()) photoProgressBar.setMaximum((int)evt.getOldValue());
					            photoProgressBar.setValue((int)evt.getNewValue());
					        }
						}
						
					});
					worker.execute();
					// Set once execute has handed the work to the background thread; done restores
					// the text.
					btnTagPhotos.setText("Cancel tagging");
			}
		});

		btnTaggingOptions = new JButton("Tagging Options");
		btnTaggingOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The dialog is given this window, which exposes getOptions and setOptions.
				AdvancedDialog dialog = new AdvancedDialog(self);
				// Disposed on close, so each click builds a fresh dialog.
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
			}
		});

		JButton btnChooseCalibration = new JButton("Select Sync Photo");
		btnChooseCalibration.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				// Opens the chooser in the chosen photo folder. The check relies on this string
				// matching the label's initial text exactly; otherwise the placeholder would be
				// used as a directory.
				if (getPhotoFolderLabel().getText().equals("No folder selected")) {
					chooser.setCurrentDirectory(new File("."));
				} else {
					chooser.setCurrentDirectory(new File(getPhotoFolderLabel()
							.getText()));
				}
				chooser.setDialogTitle("Select Photo");
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				if (chooser.showOpenDialog(frmPhotoTagger) == JFileChooser.APPROVE_OPTION) {
					getCalibrationPhotoLabel().setText(
							chooser.getSelectedFile().toString());
					getCalibrationPhotoLabel().setToolTipText(chooser.getSelectedFile().toString());
				}
			}
		});

		JButton btnChoosePhoto = new JButton("Choose Photo Folder");
		btnChoosePhoto.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("Select Photo Folder");
				// Directories only, because the tagger lists the image files inside this folder.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				if (chooser.showOpenDialog(frmPhotoTagger) == JFileChooser.APPROVE_OPTION) {
					getPhotoFolderLabel().setText(
							chooser.getSelectedFile().toString());
					getPhotoFolderLabel().setToolTipText(chooser.getSelectedFile().toString());
				}
			}
		});
		
		btnChooseCorrectedGps = new JButton("Choose Corrected GPS");
		btnChooseCorrectedGps.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("Select Corrected GPS Log");
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				if (chooser.showOpenDialog(frmPhotoTagger) == JFileChooser.APPROVE_OPTION) {
					getCorrectedGpsLabel().setText(
							chooser.getSelectedFile().toString());
					getCorrectedGpsLabel().setToolTipText(chooser.getSelectedFile().toString());
					
				}
			}
		});
		frmPhotoTagger.getContentPane().add(btnChooseCorrectedGps, "3, 4");
		
		// If left unchanged, this placeholder is passed as the GPS log path; opening it fails and
		// the tagger carries on without correction.
		correctedGpsLabel = new JLabel("No corrected GPS log selected");
		frmPhotoTagger.getContentPane().add(correctedGpsLabel, "5, 4");
		frmPhotoTagger.getContentPane().add(btnChoosePhoto, "3, 6, fill, center");

		photoFolderLabel = new JLabel("No folder selected");
		frmPhotoTagger.getContentPane().add(photoFolderLabel, "5, 6, left, center");
		frmPhotoTagger.getContentPane().add(btnChooseCalibration, "3, 8, fill, center");

		calibrationPhotoLabel = new JLabel("No sync photo selected");
		frmPhotoTagger.getContentPane().add(calibrationPhotoLabel, "5, 8, left, center");
		frmPhotoTagger.getContentPane().add(btnTaggingOptions, "3, 10, fill, center");

		frmPhotoTagger.getContentPane().add(btnTagPhotos, "3, 12, fill, center");
		// Replaced by the result string each time a run finishes.
		resultLabel = new JLabel("Not yet processed");
		frmPhotoTagger.getContentPane().add(resultLabel, "5, 12, left, center");
		

		photoProgressBar = new JProgressBar();
		// This maximum holds only until the first progress event replaces it with twice the photo
		// count.
		photoProgressBar.setMaximum(1000);
		
		// Starts at column 3 and spans three columns, so it runs under both the buttons and the
		// labels.
		frmPhotoTagger.getContentPane().add(photoProgressBar,
				"3, 14, 3, 1");
	}

	/**
	 * The labels hold the chosen paths as their text, so these getters are how the handlers read
	 * and write the current selections.
	 */
	public JLabel getPhotoFolderLabel() {
		return photoFolderLabel;
	}

	public JLabel getLogLabel() {
		return logLabel;
	}


	public JLabel getCalibrationPhotoLabel() {
		return calibrationPhotoLabel;
	}
	
	public JLabel getResultLabel() {
		return resultLabel;
	}
	
	public JProgressBar getProgressBar() {
		return progressBar;
	}
	
	public JLabel getCorrectedGpsLabel() {
		return correctedGpsLabel;
	}
}
