/*
 * Builds a modal form seeded from the options the GUI holds when the dialog is constructed: a
 * time-window spinner, three check-box and angle-spinner pairs, two more check boxes and a folder
 * picker. Nothing is written back while the user edits. The folder picker only changes its label,
 * and OK later reads that label's text as the folder. OK gathers every control into a fresh
 * AdvancedOptions, passes it to the GUI and disposes the dialog.
 */
package privaRen;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tagging options. Shows the window's current options; OK hands a new AdvancedOptions to the
 * window, while Cancel or closing the dialog changes nothing.
 */
public class AdvancedDialog extends JDialog {

	public AdvancedDialog(final GUI gui) {
		// Controls are seeded once from this object, so a dialog that is already built won't show
		// options the GUI receives later.
		AdvancedOptions options = gui.getOptions();
		setTitle("Tagging Options");
		// Because the dialog is modal, a caller's setVisible(true) blocks until the dialog is
		// disposed.
		setModal(true);

		// Column 2 holds the labels and check boxes, column 4 the values; rows 2 to 16 hold
		// components and odd rows are gaps.
		getContentPane().setLayout(new FormLayout(
				new ColumnSpec[] { FormFactory.RELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC, FormFactory.RELATED_GAP_COLSPEC,
						ColumnSpec.decode("150px:grow"), FormFactory.RELATED_GAP_COLSPEC, },
				new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, }));

		getContentPane().add(new JLabel("Time window (ms)"), "2, 2");
		// Value, minimum and step are all Long, so the value read on OK is a Long. There is no
		// upper bound, and a negative stored time window makes this constructor throw
		// IllegalArgumentException.
		final JSpinner timeWindowSpinner = new JSpinner(new SpinnerNumberModel(
				Long.valueOf(options.getTimeWindow()), Long.valueOf(0), null, Long.valueOf(100)));
		getContentPane().add(timeWindowSpinner, "4, 2");

		final JCheckBox chckbxFilterRoll = new JCheckBox("Filter roll above (degrees)", options.isFilterRoll());
		getContentPane().add(chckbxFilterRoll, "2, 4");
		final JSpinner rollSpinner = angleSpinner(options.getRollAngle());
		getContentPane().add(rollSpinner, "4, 4");

		final JCheckBox chckbxFilterPitch = new JCheckBox("Filter pitch above (degrees)", options.isFilterPitch());
		getContentPane().add(chckbxFilterPitch, "2, 6");
		final JSpinner pitchSpinner = angleSpinner(options.getPitchAngle());
		getContentPane().add(pitchSpinner, "4, 6");

		final JCheckBox chckbxFilterYaw = new JCheckBox("Filter yaw above (degrees)", options.isFilterYaw());
		getContentPane().add(chckbxFilterYaw, "2, 8");
		final JSpinner yawSpinner = angleSpinner(options.getYawAngle());
		getContentPane().add(yawSpinner, "4, 8");

		final JCheckBox chckbxMoveFiltered = new JCheckBox("Move filtered photos", options.isMoveFilteredPhotos());
		// Spans columns 2 to 4 (three columns, one row), so the check box may also use the gap and
		// value columns.
		getContentPane().add(chckbxMoveFiltered, "2, 10, 3, 1");

		final JCheckBox chckbxFilterUntagged = new JCheckBox("Filter untagged photos", options.isFilterUntagged());
		getContentPane().add(chckbxFilterUntagged, "2, 12, 3, 1");

		// This label's text is the only store of the chosen folder; OK reads it back as the path
		// shown.
		final JLabel photoFolderLabel = new JLabel(options.getPhotoFolder());
		photoFolderLabel.setToolTipText(options.getPhotoFolder());
		JButton btnChoosePhotoFolder = new JButton("Choose Folder to Move to");
		btnChoosePhotoFolder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser();
				// The chooser always starts in the working directory, not in the folder currently
				// shown.
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("Select Folder for Moved Photos");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				// Cancelling the chooser leaves the label unchanged, and so also the folder that
				// OK will save.
				if (chooser.showOpenDialog(AdvancedDialog.this) == JFileChooser.APPROVE_OPTION) {
					photoFolderLabel.setText(chooser.getSelectedFile().toString());
					photoFolderLabel.setToolTipText(chooser.getSelectedFile().toString());
				}
			}
		});
		getContentPane().add(btnChoosePhotoFolder, "2, 14");
		getContentPane().add(photoFolderLabel, "4, 14");

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// This is a fresh object rather than an edit of the GUI's, so all ten fields must
				// be set below. Any field left out would fall back to the AdvancedOptions default
				// on OK.
				AdvancedOptions newOptions = new AdvancedOptions();
				// Casting to Number copes with each model's value type: Long here and Float for
				// the angles.
				newOptions.setTimeWindow(((Number) timeWindowSpinner.getValue()).longValue());
				newOptions.setFilterRoll(chckbxFilterRoll.isSelected());
				newOptions.setRollAngle(((Number) rollSpinner.getValue()).floatValue());
				newOptions.setFilterPitch(chckbxFilterPitch.isSelected());
				newOptions.setPitchAngle(((Number) pitchSpinner.getValue()).floatValue());
				newOptions.setFilterYaw(chckbxFilterYaw.isSelected());
				newOptions.setYawAngle(((Number) yawSpinner.getValue()).floatValue());
				newOptions.setMoveFilteredPhotos(chckbxMoveFiltered.isSelected());
				newOptions.setFilterUntagged(chckbxFilterUntagged.isSelected());
				newOptions.setPhotoFolder(photoFolderLabel.getText());
				// The options are handed over before dispose, so they are in place when a modal
				// caller resumes.
				gui.setOptions(newOptions);
				dispose();
			}
		});
		getContentPane().add(btnOk, "2, 16");

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		// Aligned left at its preferred width instead of filling the growing value column.
		getContentPane().add(btnCancel, "4, 16, left, default");
		pack();
	}

	/**
	 * Float value, bounds 0 to 360 and step 1. A stored angle outside that range, for example -5
	 * or 400, makes the model's constructor throw IllegalArgumentException.
	 */
	private static JSpinner angleSpinner(float angle) {
		return new JSpinner(new SpinnerNumberModel(Float.valueOf(angle), Float.valueOf(0),
				Float.valueOf(360), Float.valueOf(1)));
	}
}
