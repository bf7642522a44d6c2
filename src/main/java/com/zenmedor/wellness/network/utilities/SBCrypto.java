/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, with no cipher padding. The key is
 * derived from an int by the native generateKey in the iot_crypto library, which the static block
 * loads when the class is first used. aesEncode zero-pads its input to a 16-byte multiple, and
 * aesDecode returns every decrypted byte, trailing zeros included.
 */
package com.zenmedor.wellness.network.utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SBCrypto {

    static {
        System.loadLibrary("iot_crypto");
    }

    /**
     * Never written after allocation and shared by both directions, so a decode reverses only an
     * encode made with the same key int.
     */
    private static byte[] ivBytes = new byte[16];

    /**
     * Always appends 1 to 16 zero bytes: 20 bytes grow to 32, and 32 grow to 48, because an exact
     * multiple still gets a whole extra block.
     */
    public static byte[] padding16(byte[] data) {
        int nCount = 16 - (data.length % 16);
        byte[] padding = new byte[nCount];

        for (int i = 0; i < nCount; i++)
            padding[i] = 0x0;

        final byte[] totalData = new byte[data.length + padding.length];

        System.arraycopy(data, 0, totalData, 0, data.length);
        System.arraycopy(padding, 0, totalData, data.length, padding.length);

        return totalData;
    }

    // 패딩과 키생성
    public static byte[] aesEncode(byte[] src, int pKey) {

        try {

            byte[] paddingSrc = padding16(src);
            Key skey = makeAESKey(pKey);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);

            return cipher.doFinal(paddingSrc);

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    public static byte[] aesDecode(byte[] src, int pKey) {

        try {

            Key skey = makeAESKey(pKey);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes); // zero initialize
            cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);

            // NoPadding requires src to be a multiple of 16 bytes; any other length makes doFinal
            // throw, and the exception is rethrown as a RuntimeException.
            return cipher.doFinal(src);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Key makeAESKey(int pKey) {

        // The int becomes 4 big-endian bytes for generateKey. The returned string's
        // default-charset bytes form the key, so cipher init succeeds only if there are 16, 24 or
        // 32 of them.
        byte[] keyData = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(pKey).array();
        String sKey = generateKey(keyData);
        byte[] key = sKey.getBytes();

        return new SecretKeySpec(key, "AES");
    }

    public static native String generateKey(byte[] data);
}
