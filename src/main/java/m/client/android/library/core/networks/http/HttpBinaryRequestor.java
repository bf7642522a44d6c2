package m.client.android.library.core.networks.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import m.client.android.library.core.utils.PLog;

/**
 * HTTP 통신 시 이진 데이터를 송수신 하기 위한 모듈이다.
 * 
 * Multipart 구조에 따라 데이터를 송신하고, 응답으로 일반적인 InputStream을 반환한다.
 * 
 */
public final class HttpBinaryRequestor {

	// 구분자 문자열
	public static final String CRLF = "\r\n";

	// URL
	private URL targetURL;
	/**
	 * Flat list of triples: name, value (String, File or NullFile), then the target file name or
	 * an empty string. sendMultipartPost walks it in steps of three, so every add must push
	 * exactly three entries.
	 */
	private ArrayList list;

	boolean isUploadStart = false;
	HttpURLConnection conn = null;

	/**
	 * 생성자.
	 * 
	 * @param target -
	 *            타겟 서버의 URL
	 * @param initialCapicity -
	 *            파라미터 목록의 초기 용량
	 */
	public HttpBinaryRequestor(URL target, int initialCapicity) {
		targetURL = target;
		list = new ArrayList(initialCapicity);
	}

	public HttpBinaryRequestor(URL target) {
		this(target, 20);
	}

	/**
	 * 새로운 Request 파라미터를 추가한다.
	 * 
	 * @param parameterName -
	 *            Multipart 타입 데이터의 Post 파라미터 이름을 지정한다.
	 * @param parameterValue -
	 *            파라미터 값을 지정한다.
	 * @throws IllegalArgumentException --
	 *             parameterValue 값이 null인 경우 발생한다.
	 */
	public void addParameter(String parameterName, String parameterValue) {
		if (parameterValue == null)
			throw new IllegalArgumentException("parameterValue can't be null!");

		list.add(parameterName);
		list.add(parameterValue);
		// This placeholder keeps the triple shape; text values never use the third slot.
		list.add(new String(""));
	}

	/**
	 * 파일 데이터 파라미터를 추가한다.
	 * 
	 * @param parameterName -
	 *            form 데이터의 name필드 변수 값을 지정한다.
	 * @param parameterValue -
	 *            추가할 파일을 지정한다.
	 * @param targetFileName -
	 *            새로운 파일에 대한 이름을 지정한다. - 확장자 포함하여 작성
	 */
	public void addFile(String parameterName, File parameterValue,
			String targetFileName) {
		if (parameterValue == null) {
			list.add(parameterName);
			// A null file still produces a part, with an empty filename and no content bytes.
			list.add(new NullFile());
			list.add(new String(""));
		} else {
			list.add(parameterName);
			list.add(parameterValue);
			list.add(targetFileName);
		}
	}

	private static String makeDelimeter() {
		String sRet = "";

		// The boundary is fixed, so no text value or file content may contain it, because the
		// server splits the body on it.
		sRet = "---------------------------3a234a3c91141d";

		return sRet;
	}

	/**
	 * 서버 전송을 수행한다.
	 * 
	 * @return - 서버 응답 메시지 스트림 정보
	 * 
	 * @throws Exception -
	 *             연결 오류 발생 시 예외가 발생한다.
	 */
	public InputStream sendMultipartPost() throws Exception {
		// 입력된 리퀘스트 데이터를 이용하여 서버 전송을 수행한다.

		InputStream retStream = null;

		conn = (HttpURLConnection) targetURL.openConnection();

		String delimeter = makeDelimeter();

		byte[] newLineBytes = CRLF.getBytes();
		byte[] delimeterBytes = delimeter.getBytes();
		byte[] dispositionBytes = new String("Content-Disposition: form-data; name=")
				.getBytes();
		byte[] quotationBytes = new String("\"").getBytes();
		byte[] contentTypeBytes = new String(
				"Content-Type: application/octet-stream").getBytes();
		byte[] fileNameBytes = new String("; filename=").getBytes();
		byte[] twoDashBytes = new String("--").getBytes();

		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
				+ delimeter);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Only the connect phase is limited, to 3000 ms.
		conn.setConnectTimeout(3000);

		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(conn.getOutputStream());
			Object[] obj = new Object[list.size()];
			list.toArray(obj);

			// Each pass writes one part: "--" plus the boundary, CRLF, the Content-Disposition
			// header, and then either the text value or a Content-Type header plus the file bytes.
			for (int i = 0; i < obj.length; i += 3) {

				out.write(twoDashBytes);
				out.write(delimeterBytes);
				out.write(newLineBytes);
				out.write(dispositionBytes);
				out.write(quotationBytes); // name=""
				out.write(((String) obj[i]).getBytes());
				out.write(quotationBytes); // name=""

				// 추가된 데이터가 String인 경우에는 문자열 데이터를 담는다.
				if (obj[i + 1] instanceof String) {
					out.write(newLineBytes);
					// The blank line ends the part headers, and the text value follows it.
					out.write(newLineBytes);
					out.write(((String) obj[i + 1]).getBytes()); // data
					out.write(newLineBytes);
				}
				// 추가된 데이터가 파일인 경우에는 파일 이름을 담는다.
				else if (obj[i + 1] instanceof File) {
					File file = (File) obj[i + 1];
					out.write(fileNameBytes);
					out.write(quotationBytes);
					out.write(((String) obj[i + 2]).getBytes());
					out.write(quotationBytes);
				} else {
					out.write(fileNameBytes);
					out.write(quotationBytes);
					out.write(quotationBytes);
				}

				// 문자열이 아닌 데이터에는 Content-Type 정보와 본문을 담는다.
				if (!(obj[i + 1] instanceof String)) {
					// File and NullFile parts get an octet-stream Content-Type. NullFile gets the
					// header and the blank line but no body.
					out.write(newLineBytes);
					out.write(contentTypeBytes);
					out.write(newLineBytes);
					out.write(newLineBytes);

					// 추가된 데이터가 파일인 경우에는 파일의 이진 데이터를 담아둔다.
					if (obj[i + 1] instanceof File) {
						File file = (File) obj[i + 1];
						long testSended = 0L;
						BufferedInputStream is = null;

						try {
							is = new BufferedInputStream(new FileInputStream(file));
							byte[] buffer = new byte[8192];

							int len = 0;
							// The file is copied in 8 KB chunks, so it is never held whole in
							// memory. A read error is logged and rethrown to the caller.
							while ((len = is.read(buffer)) != -1) {
								out.write(buffer, 0, len);
								testSended += len;
							}
						} catch (Exception ie) {
							PLog.printTrace(ie);
							throw ie;
						} finally {
							try {
								if (is != null)
									is.close();
							} catch (IOException e) {

							}
						}
					}

					out.write(newLineBytes);
				}

				// 마지막 데이터를 수행하였다면 종료 구분자를 담아둔다.
				if (i + 3 == obj.length) {
					out.write(twoDashBytes);
					out.write(delimeterBytes);
					out.write(twoDashBytes);
					out.write(newLineBytes);
				}
			}
			out.flush();
		} catch (Exception e) {
			PLog.printTrace(e);
			throw e;
		} finally {
			if (out != null)
				out.close();
		}
		// Write errors above are logged and rethrown. An error on getting the response is
		// logged and rethrown as well.
		try {
			isUploadStart = true;
			retStream = conn.getInputStream();
		} catch (Exception e) {
			PLog.printTrace(e);
			throw e;
		}
		return retStream;
	}

	public void setIsUploadStart(boolean isStart) {
		isUploadStart = isStart;
	}

	public boolean getIsUploadStart() {
		return isUploadStart;
	}

	/**
	 * Because conn is set to null, a second call does nothing.
	 */
	public void disconnect() {
		if (conn != null) {
			conn.disconnect();
			conn = null;
		}
	}

	private class NullFile {
		NullFile() {
		}

		@Override
		public String toString() {
			return "";
		}
	}
}
