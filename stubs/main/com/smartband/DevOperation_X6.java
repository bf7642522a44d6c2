package com.smartband;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Calendar;

/**
 * Stand-in for the band maker's SDK (com.smartband), which no registry serves. It writes each
 * command to the band's GATT characteristic as a frame of its own simple format: the command byte,
 * then its payload. The command bytes are the app's operation codes (see CMD_*).
 */
public class DevOperation_X6 {

	public static final byte CMD_CURRENT = 2;
	public static final byte CMD_READ_TIME = 5;
	public static final byte CMD_READ_ALARM = 6;
	public static final byte CMD_READ_PERSONAL = 7;
	public static final byte CMD_WRITE_TIME = 8;
	public static final byte CMD_WRITE_PERSONAL = 9;
	public static final byte CMD_WRITE_ALARM = 10;
	public static final byte CMD_BATTERY = 13;
	public static final byte CMD_RESET = 14;
	public static final byte CMD_VERSION = 15;
	public static final byte CMD_HISTORY_DATE = 51;
	public static final byte CMD_HISTORY_DETAIL = 52;
	public static final byte CMD_NOTIFY = 80;

	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic command;

	public DevOperation_X6(BluetoothGatt gatt, BluetoothGattCharacteristic command) {
		this.gatt = gatt;
		this.command = command;
	}

	private synchronized void write(byte cmd, byte... payload) {
		byte[] frame = new byte[payload.length + 1];
		frame[0] = cmd;
		System.arraycopy(payload, 0, frame, 1, payload.length);
		command.setValue(frame);
		gatt.writeCharacteristic(command);
	}

	public void readCurrentValue() {
		write(CMD_CURRENT);
	}

	public void readHistoryRecodeDate() {
		write(CMD_HISTORY_DATE);
	}

	public void readHistoryRecodeDatail(byte block, byte hour) {
		write(CMD_HISTORY_DETAIL, block, hour);
	}

	public void readPersonalInfo(byte type) {
		write(CMD_READ_PERSONAL, type);
	}

	public void writePersonalInfo(byte type, byte[] value) {
		byte[] payload = new byte[value.length + 1];
		payload[0] = type;
		System.arraycopy(value, 0, payload, 1, value.length);
		write(CMD_WRITE_PERSONAL, payload);
	}

	public void readAlarmClock(byte index) {
		write(CMD_READ_ALARM, index);
	}

	/** [index, type, week mask, hour, minute, 0] */
	public void writeAlarmClock(byte[] alarm) {
		write(CMD_WRITE_ALARM, alarm);
	}

	public void readDate_Time() {
		write(CMD_READ_TIME);
	}

	/** The phone's clock: year-2000, month (1-12), day, hour, minute, second. */
	public void writeDate_Time() {
		Calendar now = Calendar.getInstance();
		write(CMD_WRITE_TIME, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
				(byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
				(byte) now.get(Calendar.SECOND));
	}

	public void readBattery() {
		write(CMD_BATTERY);
	}

	public void readVersion() {
		write(CMD_VERSION);
	}

	public void resetDevice() {
		write(CMD_RESET);
	}

	/** A call or message on the band's screen: type (0 message, 1 ringing, 2 missed), then "title\ntext" in UTF-8. */
	public void sendNotification(int type, String title, String text) {
		byte[] words = (title + "\n" + text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] payload = new byte[words.length + 1];
		payload[0] = (byte) type;
		System.arraycopy(words, 0, payload, 1, words.length);
		write(CMD_NOTIFY, payload);
	}

	/** The alarm week byte: bit 7 enabled, bits 0-6 Sunday to Saturday. */
	public static int weekTransform(int enable, int sun, int mon, int tue, int wed, int thu, int fri, int sat) {
		return enable << 7 | sat << 6 | fri << 5 | thu << 4 | wed << 3 | tue << 2 | mon << 1 | sun;
	}

	/** Big-endian bytes of the low 16 bits. */
	public static byte[] int2Bytes_2Bytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** Big-endian bytes. */
	public static byte[] int2Bytes_4Bytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
