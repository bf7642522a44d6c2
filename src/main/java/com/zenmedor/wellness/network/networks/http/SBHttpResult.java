package com.zenmedor.wellness.network.networks.http;

/**
 * A server's answer: its HTTP status (-1 when the server could not be reached) and body.
 */
public class SBHttpResult {

	private final int statusCode;
	private final String resultString;

	public SBHttpResult(int statusCode, String resultString) {
		this.statusCode = statusCode;
		this.resultString = resultString;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResultString() {
		return resultString;
	}
}
