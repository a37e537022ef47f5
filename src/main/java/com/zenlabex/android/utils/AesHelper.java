package com.zenlabex.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

    public static String decrypt(String input) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String key = "YOUR_AES_KEY_HEX";
        return decrypt(input, key);
    }

    public static String decrypt(String input, String key) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return crypt(input, key, false);
    }

    private static String crypt(final String input, final String key,
            final boolean encrypting) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(
            (encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE),
            new SecretKeySpec(fromHex(key), "AES/ECB/NoPadding")
            );

        // Decode the hex input into bytes
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
        byte[] bytes = fromHex(input);
        byteArrayOutput.write(bytes);

        byte[] inputBytes = byteArrayOutput.toByteArray();
        byte[] decipheredBytes = cipher.doFinal(inputBytes); // Perform the AES on the input

        // encryption: return the result as a hex string
        if (encrypting) {
            return toHex(decipheredBytes);
        }

        // Return the string from the byte array
        return new String(decipheredBytes, StandardCharsets.UTF_8).replaceAll(" +$", "");
    }

    /**
     * Converts a byte array to a hex string.
     * Each byte is composed of two characters!
     */
    public static String toHex(byte[] bytes) {
        // Buffer
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            int top = (b >>> 4) & 0xf;
            int bot = b & 0xf;

            for (int i = 0; i < 2; i++) {
                int val = i == 0 ? top : bot;

                char chr = (char) ((val <= 9) ? ('0' + val) : ('a' + val - 10));
                sb.append(chr);
            }
        }

        return sb.toString();
    }

    /**
     * Encrypt the input using the default key.
     *
     * @param input input
     * @return encrypted text
     */
    public static String encrypt(String input) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String key = "YOUR_AES_KEY_HEX";
        return encrypt(input, key);
    }

    /**
     * Encrypt the input using the given key.
     *
     * @param input input
     * @return encrypted text
     */
    public static String encrypt(String input, String key) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // padding
        String padded = padToBlock(input);

        // convert string to hex
        String inputHex = toHex(padded.getBytes(StandardCharsets.UTF_8));

        // run encryption
        return crypt(inputHex, key, true);
    }

    /**
     * Converts a hex string to a byte array.
     * Always takes two characters as one byte.
     */
    public static byte[] fromHex(String hex) {
        hex = hex.toUpperCase();
        int length = hex.length();

        byte result[] = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return result;
    }

    /**
     * Pad input with spaces to a multiple of 16 characters.
     *
     * @param input input string
     * @return padded string
     */
    private static String padToBlock(String input) {
        StringBuilder sb = new StringBuilder(input);
        int byteLength = input.getBytes(StandardCharsets.UTF_8).length;
        while (byteLength % 16 != 0) {
            sb.append(" ");
            byteLength++;
        }
        return sb.toString();
    }
}
