/*
 * Holds one summary record as plain fields: shared keys (sync date, user key, goal), a sleep count
 * and value, and for activity a type with count and value pairs per bucket plus totals. Every
 * field is public, so callers may use the fields directly or the matching getter and setter.
 * Nothing here computes the totals or checks that they add up.
 */
package m.client.library.plugin.fit.db;

public class SummaryInfo {
	// Common
	public String synchDate = "";
	public String userKey = "";
	public String goalValue = "";
	
	// Sleep
	public int sleepCount = 0;
	public int sleepValue = 0;
	
	// Activity(걷기 및 운동)
	public String type = "";
	/**
	 * Counts and values start at 0 and are filled in by callers; the three bucket pairs and the
	 * total pair are each kept on their own.
	 */
	public int badCount = 0;
	public int badValue = 0;
	public int sosoCount = 0;
	public int sosoValue = 0;
	public int goodCount = 0;
	public int goodValue = 0;
	public int totalCount = 0;
	public int totalValue = 0;
	
	/**
	 * Sets only these four text fields, and every sleep and activity number stays 0 until set.
	 * Null arguments are stored as given and replace the "" defaults.
	 */
	public SummaryInfo(String synchDate, String type, String goalValue, String userKey) {
		super();
		this.synchDate = synchDate;
		this.type = type;
		this.goalValue = goalValue;
		this.userKey = userKey;
	}
	
	
	public String getSynchDate() {
		return synchDate;
	}
	public void setSynchDate(String synchDate) {
		this.synchDate = synchDate;
	}
	public String getUserKey() {
		return userKey;
	}
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	public String getGoalValue() {
		return goalValue;
	}
	public void setGoalValue(String goalValue) {
		this.goalValue = goalValue;
	}
	public int getSleepCount() {
		return sleepCount;
	}
	public void setSleepCount(int sleepCount) {
		this.sleepCount = sleepCount;
	}
	public int getSleepValue() {
		return sleepValue;
	}
	public void setSleepValue(int sleepValue) {
		this.sleepValue = sleepValue;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getBadCount() {
		return badCount;
	}
	public void setBadCount(int badCount) {
		this.badCount = badCount;
	}
	public int getBadValue() {
		return badValue;
	}
	public void setBadValue(int badValue) {
		this.badValue = badValue;
	}
	public int getSosoCount() {
		return sosoCount;
	}
	public void setSosoCount(int sosoCount) {
		this.sosoCount = sosoCount;
	}
	public int getSosoValue() {
		return sosoValue;
	}
	public void setSosoValue(int sosoValue) {
		this.sosoValue = sosoValue;
	}
	public int getGoodCount() {
		return goodCount;
	}
	public void setGoodCount(int goodCount) {
		this.goodCount = goodCount;
	}
	public int getGoodValue() {
		return goodValue;
	}
	public void setGoodValue(int goodValue) {
		this.goodValue = goodValue;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public int getTotalValue() {
		return totalValue;
	}
	public void setTotalValue(int totalValue) {
		this.totalValue = totalValue;
	}
	
}
