/*
 * Checks the status code of an HTTP response and, for success and redirect codes, reads the body
 * on an AsyncTask and parses it as JSON. Other codes go straight to onFailure.
 */
package m.client.android.library.core.networks.http;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

	@Override
	protected void handleResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();

		// Http 상태코드를 HttpResponse에 설정한다.
		response.setStatusCode(status.getStatusCode());
		response.addHeader("status_code", status.getStatusCode() + "");

		// 302 and 307 take the same path as codes below 300, and other codes from 300 up fail. For
		// example, 404 calls onFailure(404, ...) and 200 starts the body task.
		if (status.getStatusCode() == 302 || status.getStatusCode() == 307) {
			// 200 OK 외에 성공전문이 올수 있음.
			new GetResponseTask().execute(response);
		} else if (status.getStatusCode() >= 300) {
			onFailure(status.getStatusCode(), new HttpResponseException(
					status.getStatusCode(), status.getReasonPhrase()));
		} else {
			new GetResponseTask().execute(response);
		}
	}

	/**
	 * Called twice for each body: first with the raw string, then with the value returned by
	 * JSONTokener.nextValue.
	 */
	public void onSuccess(Object response) {
	}

	class GetResponseTask extends AsyncTask<HttpResponse, Void, Void> {

		@Override
		protected Void doInBackground(HttpResponse... params) {

			try {
				HttpResponse response = params[0];
				String strRes = getResponseBody(response);

				JsonHttpResponseHandler.this.onSuccess(strRes);

				Object objRe = new JSONTokener(strRes).nextValue();

				JsonHttpResponseHandler.this.onSuccess(objRe);
			} catch (JSONException ex) {
				// Read and parse errors both report code 9997. If only parsing fails, onSuccess
				// has already received the raw string.
				onFailure(9997, ex);
			} catch (IOException ex) {
				onFailure(9997, ex);
			}

			return null;
		}
	}
}
