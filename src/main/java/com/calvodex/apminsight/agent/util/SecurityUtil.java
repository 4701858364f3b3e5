package com.calvodex.apminsight.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the secrets kept in apminsight.conf (license key, proxy password) and
 * checksum verification of downloads.
 *
 * An encrypted value reads "ENC(" + Base64 + ")". The Base64 part holds the AES-128-CBC
 * (PKCS#5 padding) cipher text followed by a 16-byte HMAC-SHA256 tag over it. The AES key and the
 * HMAC key are both derived from the key string with SHA-256, the IV from the iv string; a null
 * key or iv uses the built-in default. The tag makes decryption of a plain value, or with a wrong
 * key, fail every time instead of returning garbage.
 */
public final class SecurityUtil {

    static final String ENCRYPTED_PREFIX = "ENC(";

    static final String ENCRYPTED_SUFFIX = ")";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String DEFAULT_KEY = "apminsight.conf/secret-values#k7Qw2Lx9";

    private static final String DEFAULT_IV = "apminsight.conf/secret-values#iv4Rt8Zp";

    private static final int TAG_LENGTH = 16;

    private SecurityUtil() {
    }

    /**
     * Encrypts the text into the "ENC(...)" form.
     * @param key any string, or null for the built-in key
     * @param iv any string, or null for the built-in iv
     */
    public static String encryptString(String plainText, String key, String iv) throws GeneralSecurityException {
        if (plainText == null) {
            throw new GeneralSecurityException("Nothing to encrypt");
        }
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(UTF_8));
        byte[] tag = tag(key, cipherText);
        byte[] payload = Arrays.copyOf(cipherText, cipherText.length + TAG_LENGTH);
        System.arraycopy(tag, 0, payload, cipherText.length, TAG_LENGTH);
        return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(payload) + ENCRYPTED_SUFFIX;
    }

    /**
     * Decrypts a value made by encryptString with the same key and iv.
     * @throws GeneralSecurityException when the value is not in the encrypted form (plain text),
     * is damaged, or was encrypted with another key or iv
     */
    public static String decryptString(String encrypted, String key, String iv) throws GeneralSecurityException {
        if (!isEncrypted(encrypted)) {
            throw new GeneralSecurityException("Value is not encrypted");
        }
        String body = encrypted.trim();
        body = body.substring(ENCRYPTED_PREFIX.length(), body.length() - ENCRYPTED_SUFFIX.length());
        byte[] payload;
        try {
            payload = Base64.getDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted value is damaged");
        }
        if (payload.length < TAG_LENGTH + 16 || (payload.length - TAG_LENGTH) % 16 != 0) {
            throw new GeneralSecurityException("Encrypted value is damaged");
        }
        byte[] cipherText = Arrays.copyOf(payload, payload.length - TAG_LENGTH);
        byte[] givenTag = Arrays.copyOfRange(payload, payload.length - TAG_LENGTH, payload.length);
        if (!MessageDigest.isEqual(givenTag, tag(key, cipherText))) {
            throw new GeneralSecurityException("Value cannot be decrypted with this key");
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(cipherText), UTF_8);
    }

    /**
     * Whether the value has the form encryptString produces, so it is not encrypted twice.
     */
    public static boolean isEncrypted(String value) {
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return trimmed.length() > ENCRYPTED_PREFIX.length() + ENCRYPTED_SUFFIX.length()
                && trimmed.startsWith(ENCRYPTED_PREFIX) && trimmed.endsWith(ENCRYPTED_SUFFIX);
    }

    /**
     * Whether the SHA-256 of the file equals the expected hex digest, ignoring case. The expected
     * text may be a checksum file body such as "hash  filename": its first word is compared.
     */
    public static boolean verifySHA256Checksum(File file, String expectedHash) throws IOException {
        if (file == null || !file.isFile() || expectedHash == null) {
            return false;
        }
        String[] words = expectedHash.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return false;
        }
        String expected = words[0];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IOException("SHA-256 is not available", e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest()).equalsIgnoreCase(expected);
    }

    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        byte[] keyBytes = Arrays.copyOf(sha256("enc:" + (key == null ? DEFAULT_KEY : key)), 16);
        byte[] ivBytes = Arrays.copyOf(sha256("iv:" + (iv == null ? DEFAULT_IV : iv)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }

    private static byte[] tag(String key, byte[] cipherText) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sha256("mac:" + (key == null ? DEFAULT_KEY : key)), "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(cipherText), TAG_LENGTH);
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
    }

    private static String toHex(byte[] bytes) {
        char[] hex = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hex[(b >> 4) & 0xF]).append(hex[b & 0xF]);
        }
        return sb.toString();
    }
}
