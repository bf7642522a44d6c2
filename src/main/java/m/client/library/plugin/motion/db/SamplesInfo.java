/*
 * Holds one sample's hour, minute, step value and status fields.
 */
package m.client.library.plugin.motion.db;

/**
 * One row of SAMPLES_MOTION: the steps counted in one minute of one hour.
 */
public class SamplesInfo {

	private int hour;
	/**
	 * MotionService fills hour from Calendar.HOUR_OF_DAY and this from Calendar.MINUTE.
	 */
	private int time;
	private int value;
	/**
	 * These defaults stay on any sample whose setters are not called, as in MotionService's flush.
	 */
	private String type = "step";
	private String active = "";
	private int synced = 0;
	/**
	 * Null until set.
	 */
	private String createdAt;

	public int getHour() { return hour; }
	public void setHour(int hour) { this.hour = hour; }

	public int getTime() { return time; }
	public void setTime(int time) { this.time = time; }

	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getActive() { return active; }
	public void setActive(String active) { this.active = active; }

	public int getSynced() { return synced; }
	public void setSynced(int synced) { this.synced = synced; }

	public String getCreatedAt() { return createdAt; }
	public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
