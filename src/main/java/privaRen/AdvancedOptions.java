package privaRen;

/**
 * The tagging settings, set in AdvancedDialog and read by PhotoTagger. The time window is in ms
 * and is compared with |photo time - CAM time|; the angles are in degrees and are compared with
 * |roll|, |pitch| and |yaw|. Filtered photos (with move filtered photos set) and photos with no
 * CAM line (with filter untagged set) are moved into the photo folder.
 */
public class AdvancedOptions {

	private long timeWindow = 1000;
	private boolean filterRoll = false;
	private float rollAngle = 10;
	private boolean filterPitch = false;
	private float pitchAngle = 10;
	private boolean filterYaw = false;
	private float yawAngle = 10;
	private boolean filterUntagged = false;
	private boolean moveFilteredPhotos = false;
	private String photoFolder = ".";

	public long getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(long timeWindow) {
		this.timeWindow = timeWindow;
	}

	public boolean isFilterRoll() {
		return filterRoll;
	}

	public void setFilterRoll(boolean filterRoll) {
		this.filterRoll = filterRoll;
	}

	public float getRollAngle() {
		return rollAngle;
	}

	public void setRollAngle(float rollAngle) {
		this.rollAngle = rollAngle;
	}

	public boolean isFilterPitch() {
		return filterPitch;
	}

	public void setFilterPitch(boolean filterPitch) {
		this.filterPitch = filterPitch;
	}

	public float getPitchAngle() {
		return pitchAngle;
	}

	public void setPitchAngle(float pitchAngle) {
		this.pitchAngle = pitchAngle;
	}

	public boolean isFilterYaw() {
		return filterYaw;
	}

	public void setFilterYaw(boolean filterYaw) {
		this.filterYaw = filterYaw;
	}

	public float getYawAngle() {
		return yawAngle;
	}

	public void setYawAngle(float yawAngle) {
		this.yawAngle = yawAngle;
	}

	public boolean isFilterUntagged() {
		return filterUntagged;
	}

	public void setFilterUntagged(boolean filterUntagged) {
		this.filterUntagged = filterUntagged;
	}

	public boolean isMoveFilteredPhotos() {
		return moveFilteredPhotos;
	}

	public void setMoveFilteredPhotos(boolean moveFilteredPhotos) {
		this.moveFilteredPhotos = moveFilteredPhotos;
	}

	public String getPhotoFolder() {
		return photoFolder;
	}

	public void setPhotoFolder(String photoFolder) {
		this.photoFolder = photoFolder;
	}
}
