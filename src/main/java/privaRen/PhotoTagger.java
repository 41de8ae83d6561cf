/*
 * Matches photos to camera trigger records in an autopilot log and writes their positions and
 * attitudes to a text file the user chooses. tagPhotos reads and sorts the EXIF capture time of
 * every image in the folder. It then finds two CAM_DURATION parameter lines and the first CAM
 * record after them, and aligns that record with the sync photo to get a clock offset. Next it
 * walks the sorted photos and the CAM records together, pairing each photo with a record inside
 * the configured time window, and filterPhoto decides from roll, pitch and yaw whether a match is
 * written or set aside. Progress reaches the GUI through property change events on the parent
 * worker.
 */
package privaRen;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class PhotoTagger {
	
	/**
	 * Constant offset in milliseconds, added each time a log record's week count and time field
	 * are turned into a time comparable with EXIF dates.
	 */
	private long GPS_EPOCH_OFFSET=-1862779904L;
	
	private AdvancedOptions options;
	/**
	 * The running worker, used here only to fire the progress events that the GUI's listener turns
	 * into bar updates.
	 */
	SwingWorker parent;

	private SimpleDateFormat gpsDateFormat;

	private Pattern camPattern;
	
	public PhotoTagger(SwingWorker parent, AdvancedOptions options) {
		this.parent = parent;
		this.options = options;
		gpsDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ENGLISH);
		//the first group is everything on the line. The second group is the tag channel.
		camPattern = Pattern.compile("(PARM, \\d*,? CAM_DURATION, (\\d).*)"); 
	}
	
	/**
	 * Receives the log path, GPS log path, photo folder and sync photo path exactly as the GUI
	 * labels show them; frame parents the dialogs opened here. The result is a message for the
	 * user, with counts on success.
	 */
	public String tagPhotos(JFrame frame, String log, String gpsLog, String photoFolder, String startPhoto) {
		int taggedCount = 0, filteredCount = 0;
		
		//in unix ms
		long foundTimeOffset = 0;
		long syncDate = 0;
		
		boolean useGPSCorrection = false;
		long gpsSystemTime = 0;
		File[] photos;
		try {
			// listFiles returns null when the path is not a readable directory, and the catch
			// turns that into the same message as an empty folder.
			photos = new File(photoFolder).listFiles(new ImageFileFilter());
			if (photos.length < 1) return "No photos found";
		} catch (NullPointerException e) {
			return "No photos found";
		}
		
		LinkedList<PhotoInfoPair> photoList = new LinkedList<PhotoInfoPair>();
		
		for (int i = 0; i < photos.length; i++) {
			// The old value carries the bar maximum, twice the photo count, so EXIF reading fills
			// the first half and matching fills the second.
			parent.firePropertyChange("progress", photos.length*2, i);
			try {
				Metadata metadata = ImageMetadataReader.readMetadata(photos[i]);
				Directory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
				if (directory != null) {
					// The sync photo is found by comparing full path strings with the one chosen
					// in the GUI, so it must lie in this folder.
					if (photos[i].toString().equals(startPhoto)) {
						syncDate = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL).getTime();
					}
					// Photos are kept by full path with their original capture time; a single
					// image without EXIF stops the whole run.
					photoList.add(new PhotoInfoPair(photos[i].toString(), directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)));
					
				} else {
					return "No EXIF infomation found on image " + photos[i] + "\n\rPlease verify the EXIF information of all photos to be tagged";
				}
			} catch (IOException e) {
				e.printStackTrace();
				return "Internal error while processing EXIF";
			} catch (ImageProcessingException e) {
				e.printStackTrace();
				return "Internal error while processing EXIF";
			}
		}
		
		// Zero means no photo matched the sync path, so no offset can be computed.
		if (syncDate == 0) return "Sync photo was not found within the selected photo set";
			
		// Sorting by capture time lets the matching loop walk photos and CAM records forward
		// together in one pass, provided the records also appear in time order.
		photoList.sort(new Comparator<PhotoInfoPair>() {

			@Override
			public int compare(PhotoInfoPair p1, PhotoInfoPair p2) {
				return p1.date.compareTo(p2.date);
			}
		});
		
		// Prints the sorted names, then restarts the iterator so the matching loop begins at the
		// earliest photo.
		ListIterator<PhotoInfoPair> itr = photoList.listIterator();
		while (itr.hasNext()) {
			System.out.println(itr.next().name);
		}
		itr = photoList.listIterator();
		
		BufferedReader logReader = null, gpsLogReader = null;
		BufferedWriter outputLog = null;
		try {
			PhotoInfoPair currentPair = null;
			
			logReader = new BufferedReader(new FileReader(new File(log)));
			
			try {
				gpsLogReader = new BufferedReader(new FileReader(new File(gpsLog)));
				useGPSCorrection = false;
			} catch (IOException e) {
				useGPSCorrection = false;
			}
			String line;
			//find channel 2
			while ( (line = logReader.readLine()) != null) {
				Matcher m = camPattern.matcher(line);
				if (m.matches() ) {
					// Group 2 is the single digit after CAM_DURATION. A line with 2 must come
					// before one with 1, and the reader keeps its position from one scan to the
					// next.
					if (m.group(2).equals("2")) break;
				}
			}
			//find channel 1
			while ( (line = logReader.readLine()) != null) {
				Matcher m = camPattern.matcher(line);
				if (m.matches() ) {
					if (m.group(2).equals("1")) break;
				}
			}
			
			//now look for the lines that start with CAM
			while ( (line = logReader.readLine()) != null) {
				if (line.startsWith("CAM, ")) {
					break;
				}
			}
			// Running out of log in any of the three scans leaves line null, so a missing channel
			// line and a missing CAM record give the same message.
			if (line == null) {
				logReader.close();
				return "Unable to find automatic sync";
			}
			String[] splitLine = line.split(",");
			// Field 3 counts weeks of 604,800,000 ms and field 2 is added as milliseconds. The
			// offset makes this record's time equal the sync photo's EXIF time; for example, a
			// syncDate of 10,000,000 and a converted record time of 9,400,000 give 600,000, which
			// is later added to every CAM record.
			foundTimeOffset = syncDate - ( GPS_EPOCH_OFFSET + Long.valueOf(splitLine[2].trim()) + Long.valueOf(splitLine[3].trim())*7*24*60*60*1000);
			logReader.close();
			// Reopened so the matching pass reads the log from the start, including the CAM
			// records before the sync point.
			logReader = new BufferedReader(new FileReader(new File(log)));
			if (useGPSCorrection) {
				//get line of new GPS offsets
				while( (line = gpsLogReader.readLine()) != null) {
					if (!line.startsWith("%"))
						break;
				}
				line = gpsLogReader.readLine();
				splitLine = line.split("   ");
				//search for the GPS date
				try {
					Date gpsOffsetDate = gpsDateFormat.parse(splitLine[0]);
					while (( line = logReader.readLine()) != null) {
						if (line.startsWith("GRXH, ")) continue;
						splitLine = line.split(",");
						long lineTime = (Math.round(Float.parseFloat(splitLine[2])*10) *100) + Long.parseLong(splitLine[3])*7*24*60*60*1000 + GPS_EPOCH_OFFSET;
						if (lineTime == gpsOffsetDate.getTime()) {
							gpsSystemTime = lineTime;
							break;
						}
					}
					if (line == null) {
						logReader.close();
						return "Unable to find GPS log sync";
					}
				} catch (ParseException e) {
					e.printStackTrace();
					return "Failed to read a date from the corrected GPS log";
				}
				
			}
			
			if (useGPSCorrection) {
				return "early abort!";
			} else {
				// Asks where to write the tags; cancelling ends the run before any output file is
				// created.
				JFileChooser chooser = new JFileChooser();
				chooser.setCurrentDirectory(new File("."));
				chooser.setDialogTitle("Select Location for Tags");
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setAcceptAllFileFilterUsed(false);
				if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
					logReader.close();
					return "No output file selected";
				}
				File output = chooser.getSelectedFile();
				// A missing file is created; an existing one is used only after the user confirms,
				// and FileWriter then truncates it.
				if (!output.exists()) {
					output.createNewFile();
				} else {
					if (JOptionPane.showConfirmDialog(frame, "The output file already exsists. Do you want to overwrite it?") != JOptionPane.YES_OPTION) {
						logReader.close();
						return "Output file already exists";
					}
				}
				outputLog = new BufferedWriter(new FileWriter(output.getAbsoluteFile()));
				// The file starts with two comment lines: the sync photo path and the column order
				// of the tag lines below.
				outputLog.write("#synced on " + startPhoto + "\r\n");
				outputLog.write("#name, lat, lon, alt, roll, pitch, yaw\r\n");
				
				// Sum of the absolute time differences of tagged photos, used only for the printed
				// average.
				long timeError = 0;
				while ( (line = logReader.readLine()) != null) {
					// True while the current CAM record still needs a photo; the inner loop may
					// try several photos against one record.
					boolean reuseLine = true;
					if (line.startsWith("CAM, ")) {
						splitLine = line.split(",");
						for (int k = 0; k < splitLine.length; k++) {
							splitLine[k] = splitLine[k].trim();
						}
						// The same conversion as in the sync step, plus foundTimeOffset, which
						// puts the record on the camera's EXIF clock.
						long lineTime = Long.valueOf(splitLine[2]) + GPS_EPOCH_OFFSET + foundTimeOffset + Long.valueOf(splitLine[3])*7*24*60*60*1000;
						
						while (reuseLine) {
							// currentPair is null once the previous photo has been used up; after
							// the photos run out, the remaining records are still read but nothing
							// more is written.
							if (currentPair == null) {
								if (itr.hasNext()) {
									currentPair = itr.next();
								} else {
									break; //No more images to tag
								}
							}
							// The name is whatever follows the last backslash or slash.
							String[] nameParts = currentPair.name.split("[\\\\/]");
							// Three cases by photo time minus record time. Within the window the
							// two are matched. A negative difference means the photo came before
							// this record and cannot match a later one, so the next photo is tried
							// against the same record. A positive difference means the record is
							// too early, so the photo waits for the next record. With a window of
							// 500, differences of -300, -1300 and 1700 fall into these cases in
							// that order.
							if (Math.abs(currentPair.date.getTime()-lineTime) < options.getTimeWindow()) {
								if (!filterPhoto(Float.valueOf(splitLine[8]), Float.valueOf(splitLine[9]), Float.valueOf(splitLine[10]))) {
									System.out.println(nameParts[nameParts.length-1]);
									// Columns follow the header: the file name, fields 4 to 6 as
									// lat, lon and alt, then fields 8 to 10 as roll, pitch and
									// yaw; field 7 is not written.
									outputLog.write(nameParts[nameParts.length-1] + ", " + splitLine[4] + ", " + 
											splitLine[5] + ", " + splitLine[6] + ", " + splitLine[8] + ", " + splitLine[9] + ", " + splitLine[10] + "\r\n");
									taggedCount++;
									timeError += Math.abs(currentPair.date.getTime()-lineTime);
								} else {
									// Filtered photos can be moved into the options photo folder
									// under the same file name, replacing any file already there.
									// Either way they count as filtered and use up the record.
									if (options.isMoveFilteredPhotos()) {
										Files.move(Paths.get(currentPair.name), Paths.get(options.getPhotoFolder() + "/" + nameParts[nameParts.length-1]), StandardCopyOption.REPLACE_EXISTING);
									} 
									filteredCount++;
								}
								// The position continues from the photo count, so with 50 photos
								// it reaches 100 only if every photo is tagged or filtered.
								parent.firePropertyChange("progress", photos.length*2, photos.length + taggedCount + filteredCount);
								currentPair = null;
								reuseLine = false;								
							} else if ( (currentPair.date.getTime()-lineTime) < 0) {
								// A photo passed over without a match can be moved the same way
								// when the untagged filter is on; it is not counted.
								if (options.isFilterUntagged()) 
									Files.move(Paths.get(currentPair.name), Paths.get(options.getPhotoFolder() + "/" + nameParts[nameParts.length-1]), StandardCopyOption.REPLACE_EXISTING);
								//retry this log line with the next photo
								System.out.println("Advancing due to negative time " + (currentPair.date.getTime()-lineTime));
								currentPair = null;
								reuseLine = true;
							} else {
								System.out.println("Skipping log line " + line + " with line " + currentPair.name + " with time " + Long.toString(currentPair.date.getTime()-lineTime));
								reuseLine = false;
							}
						}
					}
					
				}
				// Integer average in milliseconds, guarded against division by zero when nothing
				// was tagged.
				if (taggedCount > 0) System.out.println("average error: " + (timeError/taggedCount));
				logReader.close();
				outputLog.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return "Internal error while processing the log";
		} finally {
			// Every exit closes what is still open; a failed run keeps the tags written so far.
			try {
				if (logReader != null) logReader.close();
				if (gpsLogReader != null) gpsLogReader.close();
				if (outputLog != null) outputLog.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Tagged plus filtered can be less than the photo count; the others had no record inside
		// the window.
		return "Of " + photos.length + " photos, " + taggedCount + " tagged, " + filteredCount + " filtered";
	}
	
	//true if the photo should be filtered
	private boolean filterPhoto(float roll, float pitch, float yaw) {
		//Filter the photos based on the roll pitch and yaw filter to see if they should be tagged.
		if (options.isFilterRoll()) {
			// Each enabled axis is checked in turn, and the first whose absolute angle exceeds its
			// limit filters the photo. For example, roll -12 against a roll limit of 10 returns
			// true without checking pitch or yaw. With all three filters off, every matched photo
			// is tagged.
			if (Math.abs(roll) > options.getRollAngle())
				return true;
		}
		if (options.isFilterPitch()) {
			if (Math.abs(pitch) > options.getPitchAngle()) {
				return true;
			}
		}
		if (options.isFilterYaw()) {
			if (Math.abs(yaw) > options.getYawAngle()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pairs a photo path with its EXIF original capture time, which drives both the sorting and
	 * the matching.
	 */
	private class PhotoInfoPair {
		public String name;
		public Date date;
		
		public PhotoInfoPair(String name, Date date) {
			this.name = name;
			this.date = date;
		}
		
		public String toString() {
			return name + " " + date.toString();
		}
	}
	
	/**
	 * Accepts files with a common image extension.
	 */
	private class ImageFileFilter implements FilenameFilter {
	    private final String[] okFileExtensions = new String[] {"jpg", "png", "gif", "bmp"};

	    public boolean accept(File folder, String fileToCheck) {
	        for (String extension : okFileExtensions) {
	            // The name is lowercased before the check, so IMG_1.JPG is accepted.
	            if (fileToCheck.toLowerCase().endsWith(extension)) {
	                return true;
	            }
	        }
	        return false;
	    }
	}
}
