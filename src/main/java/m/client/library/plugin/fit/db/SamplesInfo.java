package m.client.library.plugin.fit.db;

/**
 * One minute of band data: its value (steps, or a sleep level), whether it is steps or sleep, and
 * when it was.
 */
public class SamplesInfo {

	private int hour;
	private int time;
	private int value;
	private String type = "step";
	private String active = "";
	private String datetime;
	private int samplesDate;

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

	public void setDatetime(String datetime) { this.datetime = datetime; }

	public void setSamplesDate(int samplesDate) { this.samplesDate = samplesDate; }
}
