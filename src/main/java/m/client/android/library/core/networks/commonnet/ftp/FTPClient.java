package m.client.android.library.core.networks.commonnet.ftp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.net.io.CRLFLineReader;

/**
 * Commons Net's FTP client with one more member: switching the control connection between UTF-8
 * and the default encoding while connected.
 */
public class FTPClient extends org.apache.commons.net.ftp.FTPClient {

	public void toggleControlEncodingType() throws IOException {
		setControlEncoding("UTF-8".equalsIgnoreCase(getControlEncoding()) ? DEFAULT_CONTROL_ENCODING : "UTF-8");
		_controlInput_ = new CRLFLineReader(new InputStreamReader(_input_, getControlEncoding()));
		_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_output_, getControlEncoding()));
	}
}
