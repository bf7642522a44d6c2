/*
 * Posts JSON to the sync server named SYNC in the settings and hands each answer to the listener.
 * getLastFullSynchDate and sendSummary build the body, then post starts a thread that sends it and
 * reads the reply; the listener gets the status, the text and the path as its type. A failure
 * while building the body is reported at once with status -1 and an empty request id; a failure on
 * the thread is reported with -1 and the exception's text.
 */
package com.zenmedor.wellness.network;

import android.content.Context;

import com.zenmedor.wellness.network.listeners.OnNetworkListener;
import com.zenmedor.wellness.network.networks.http.SBHttpResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.library.plugin.fit.db.SummaryInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests to the sync server, the settings' server SYNC: the last synced date, and a day's
 * summaries. Each runs on a thread of its own and answers the listener, errors included.
 */
public class NetworkManager {

	public static final String SYNC_SERVER = "SYNC";
	public static final String LAST_SYNC = "/fit/step/last";
	public static final String SEND_SUMMARY = "/fit/sync/summary/send";

	private final OnNetworkListener listener;

	public NetworkManager(Context context, OnNetworkListener listener) {
		this.listener = listener;
	}

	public void getLastFullSynchDate(String userKey) {
		try {
			post(LAST_SYNC, new JSONObject().put("user_key", userKey), null);
		} catch (Exception e) {
			// The request id is empty here because post was never reached, so no id was made.
			listener.onNetworkEvent("", new SBHttpResult(-1, ""), LAST_SYNC, e.toString());
		}
	}

	public void sendSummary(ArrayList<SummaryInfo> summaries, String authToken, String userKey, String sleepStart, String sleepEnd, String goalVal) {
		try {
			JSONArray list = new JSONArray();
			for (SummaryInfo s : summaries) {
				list.put(new JSONObject().put("synch_date", s.synchDate).put("type", s.type).put("goal_value", s.goalValue)
						.put("sleep_count", s.sleepCount).put("sleep_value", s.sleepValue).put("bad_count", s.badCount)
						.put("bad_value", s.badValue).put("soso_count", s.sosoCount).put("soso_value", s.sosoValue)
						.put("good_count", s.goodCount).put("good_value", s.goodValue).put("total_count", s.totalCount)
						.put("total_value", s.totalValue));
			}
			// The token goes both in the body and, through post, as an auth_token request header.
			post(SEND_SUMMARY, new JSONObject().put("user_key", userKey).put("auth_token", authToken).put("sleep_start", sleepStart)
					.put("sleep_end", sleepEnd).put("goal_step", goalVal).put("list", list), authToken);
		} catch (Exception e) {
			listener.onNetworkEvent("", new SBHttpResult(-1, ""), SEND_SUMMARY, e.toString());
		}
	}

	private void post(final String path, final JSONObject body, final String authToken) {
		// A fresh id per post, made before the thread starts, lets the listener tell answers
		// apart.
		final String requestId = UUID.randomUUID().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				SBHttpResult result;
				String message = "";
				try {
					// When the settings have no SYNC server, server is null and the get below
					// throws; the catch turns that into status -1.
					HashMap<String, Object> server = CommonLibHandler.getInstance().getSelectedNetInfo(SYNC_SERVER);
					HttpURLConnection connection = (HttpURLConnection) new URL(server.get("URL") + path).openConnection();
					connection.setDoOutput(true);
					// A connect or read that runs past these times throws and is reported as
					// status -1 with the exception's text.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(30000);
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					if (authToken != null) {
						connection.setRequestProperty("auth_token", authToken);
					}
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
					int status = connection.getResponseCode();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					// Statuses of 400 and above read the error stream, so an error answer's body
					// still reaches the listener; that stream can be null, hence the null check in
					// the loop.
					try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
						byte[] buf = new byte[4096];
						for (int n; in != null && (n = in.read(buf)) > 0;) {
							text.write(buf, 0, n);
						}
					}
					result = new SBHttpResult(status, text.toString("UTF-8"));
				} catch (Exception e) {
					result = new SBHttpResult(-1, "");
					message = e.toString();
				}
				// Called on the worker thread, not the main thread, for success and failure alike.
				listener.onNetworkEvent(requestId, result, path, message);
			}
		}).start();
	}
}
