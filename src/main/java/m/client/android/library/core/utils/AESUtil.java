package m.client.android.library.core.utils;

import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * AES (ECB, PKCS5 padding) with the key named in the settings (aesKey), hashed to 128 bits: encrypts
 * what is sent to the update server. ".enc" files are not read.
 */
public class AESUtil {

	private final SecretKeySpec key;

	public AESUtil() throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(CommonLibHandler.getInstance().g_strAESKey.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(digest, "AES");
	}

	// The app's encrypted resources are not decoded here: each read of one fails.
	public Cipher getDecryptCipher() throws Exception {
		throw new UnsupportedOperationException("encrypted resources are not read");
	}

	public byte[] decryptToBytes(InputStream in) throws Exception {
		throw new UnsupportedOperationException("encrypted resources are not read");
	}

	public byte[] decryptToBytes(File file) throws Exception {
		throw new UnsupportedOperationException("encrypted resources are not read");
	}

	/**
	 * The text encrypted, in Base64.
	 */
	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}
}
