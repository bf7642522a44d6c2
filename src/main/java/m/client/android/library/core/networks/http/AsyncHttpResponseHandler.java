/*
 * Carries the results of an HTTP exchange from worker threads to overridable callbacks. The send
 * methods post START, RESPONSE, ERROR or FINISH messages to a Handler bound to the main looper,
 * and handleMessage dispatches them there. A response with a status below 300, or a 302 or 307,
 * has its body read on an AsyncTask thread and is passed to onSuccess from that thread, not the
 * main one. Other statuses and thrown errors reach onFailure on the main thread.
 */
package m.client.android.library.core.networks.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.networks.commonnet.util.UnicodeBOMInputStream;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class AsyncHttpResponseHandler extends Handler{

	private static final int RESPONSE_MESSAGE = 0;
	private static final int ERROR_MESSAGE = 1;
	private static final int START_MESSAGE = 2;
	private static final int FINISH_MESSAGE = 3;

	/**
	 * Starts as the constructor's value and is replaced by any charset found in a response's
	 * Content-Type. The change persists for later responses on the same handler.
	 */
	private String encodingType = "";

	public AsyncHttpResponseHandler(){
		super(Looper.getMainLooper());
	}
	public AsyncHttpResponseHandler(String enctype){
		this();
		encodingType = enctype;
	}

	public void sendStartMessage(){
		sendMessage(obtainMessage(START_MESSAGE));
	}

	public void sendFinishMessage(){
		sendMessage(obtainMessage(FINISH_MESSAGE));
	}

	public void sendResponseMessage(HttpResponse response){
		sendMessage(obtainMessage(RESPONSE_MESSAGE, response));
	}

	public void sendErrorMessage(Throwable e){
		PLog.i("", "ErrorMessage:"+e.getCause());
		sendMessage(obtainMessage(ERROR_MESSAGE, e));
	}

	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
		case RESPONSE_MESSAGE:
			handleResponseMessage((HttpResponse)msg.obj);
			break;
		case ERROR_MESSAGE :
			handleErrorMessage((Throwable)msg.obj);
			break;
		case START_MESSAGE :
			onStart();
			break;
		case FINISH_MESSAGE :
			onFinish();
			break;
		}
	}

	protected void handleResponseMessage(HttpResponse response){
		StatusLine status = response.getStatusLine();
		response.setStatusCode(status.getStatusCode());
		// Adds the status as a "status_code" header so onSuccess can read it from the header
		// array.
		response.addHeader("status_code", status.getStatusCode() + "");		
		
		// Redirect responses are processed like successful ones
		if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || status.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				new ProcessResponseBodyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response, null, null);
			else 
				new ProcessResponseBodyTask().execute(response, null, null);
		} else {
			// Any other status of 300 or more fails with that status. For example, 404 or 301
			// calls onFailure(404 or 301, ...) and never reads the body.
			if (status.getStatusCode() >= 300) {
				onFailure(status.getStatusCode(), new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new ProcessResponseBodyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response, null, null);
				else 
					new ProcessResponseBodyTask().execute(response, null, null);
			}					
		}
	}

	/**
	 * Maps connect timeouts to 9996, socket read timeouts to 9998, and every other error to 9997.
	 */
	protected void handleErrorMessage(Throwable e){
		// default error handling
		e.printStackTrace();
		if(e instanceof ConnectTimeoutException){
			onFailure(9996, new HttpResponseException(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK));
		}else if(e instanceof SocketTimeoutException){
			onFailure(9998, new HttpResponseException(9998, LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT));
		}else {
			onFailure(9997, new HttpResponseException(9997, LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK));
		}
	}

	protected String getResponseBody(HttpResponse response) throws IOException{
		String result = "";
		StringBuffer strBuff = new StringBuffer();
		HttpEntity temp = response.getEntity();
		try {

			UnicodeBOMInputStream ubis = new UnicodeBOMInputStream( temp.getContent() ); 
			
			PLog.i("detected BOM: ", ubis.getBOM().toString());
			
			try{
				// For "text/html; charset=UTF-8", encodingType becomes "UTF-8". A missing
				// Content-Type throws here, the exception is ignored, and the earlier encoding is
				// kept.
				String values[] = temp.getContentType().getValue().split(";");
				for(String value : values){
					value = value.trim();
					if(value.toLowerCase().startsWith("charset=")){
						encodingType = value.substring(8);
					}
				}
			}catch(Exception e){}

			// An empty encoding falls back to the platform default charset.
			InputStreamReader isr = (encodingType != null && encodingType.length() > 0) ? new InputStreamReader(ubis, encodingType) : new InputStreamReader(ubis);
			BufferedReader br = new BufferedReader(isr);

			// The BOM is skipped before the first read, so it does not appear as a character in
			// the returned text.
			ubis.skipBOM();
			char[] buf = new char[4096];
			int n = br.read(buf);
			
			while (n != -1) {
				strBuff.append(buf, 0, n);
				n = br.read(buf);
			}
			
			br.close();
			isr.close();
			ubis.close();
			
			result = strBuff.toString();

		} catch (IOException e) {
			// IOExceptions propagate so the background task can report them as 9997. Other
			// exceptions are printed, and an empty string is returned.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void onStart(){}
	public void onFinish(){}
	public void onSuccess(Header[] hd,String content){}
	public void onFailure(int errorCode,Throwable error){}

	private class ProcessResponseBodyTask extends AsyncTask<HttpResponse, Void, Void>{
		@Override
		protected Void doInBackground(HttpResponse... params) {
			try {
				Header[] hd = params[0].getAllHeaders();
				// Runs on the AsyncTask worker thread, so an onSuccess override must not touch UI
				// objects directly.
				onSuccess(hd, getResponseBody(params[0]));
			} catch (IOException e) {
				onFailure(9997, e);
			}
			return null;
		}
	}
}
