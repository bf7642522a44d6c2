package m.client.android.library.core.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * AES (ECB, PKCS5 padding) with the key named in the settings (aesKey), hashed to 128 bits: reads
 * ".enc" files and encrypts what is sent to the update server.
 */
public class AESUtil {

	private final SecretKeySpec key;

	public AESUtil() throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(CommonLibHandler.getInstance().g_strAESKey.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(digest, "AES");
	}

	public Cipher getDecryptCipher() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher;
	}

	public byte[] decryptToBytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream plain = new CipherInputStream(in, getDecryptCipher());
		byte[] buf = new byte[4096];
		for (int n; (n = plain.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public byte[] decryptToBytes(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return decryptToBytes(in);
		}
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
