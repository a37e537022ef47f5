/*
 * Extends the Apache Commons StringUtils with hex conversion, MD5 and SHA-256 digests over
 * ISO-8859-1 bytes, an ASCII alphanumeric test, and replacement of [img src=name/] tags with
 * drawable ImageSpans. Digests reuse toHex, so their output is upper-case hex: 32 characters for
 * MD5, 64 for SHA-256.
 */
package com.zenlabex.android.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.zenlabex.android.NuvoApplication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StringUtils2= additional helper methods.
 */
public class StringUtils2 extends org.apache.commons.lang3.StringUtils {
	
    public static int hexDigitValue(char c) {
        // Expects 0-9 or upper-case A-F; for example 'C' gives 12.
        return (c >= '0' && c <= '9') ? c - '0' : c - 'A' + 10;
    }

    public  static byte[] hexToBytes(String in) {
		String str = in.toUpperCase();
        // Odd-length input drops its last character, since the byte count is length / 2.
        byte[] output = new byte[str.length() /  2];
        byte[] bytes = str.getBytes();
        int lenght = output.length;
        
        for (int i = 0; i < lenght; i++) {
            int H = hexDigitValue((char)bytes[2 * i]);
            int L = hexDigitValue((char)bytes[1 + 2 * i]);
            // Two digits form one byte: "FF" gives 15 << 4 | 15 = 255, stored as -1.
            output[i] = (byte) (H << 4 | L);
        }
        
        return output;
    }

    /**
     * Upper-case hex representation of the given bytes
     */
    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte value : data) {
            // The byte is sign-extended to int, so masking with 0xf keeps only the high nibble: -1
            // gives 15, printed as 'F'.
            int high = value >>> 4 & 0xf;
            builder.append((char) (high <= 9 ? '0' + high : 'A' + high - 10));
            int low = value & 0xf;
            builder.append((char) (low <= 9 ? '0' + low : 'A' + low - 10));
        }
        return builder.toString();
    }

    public static String md5Hex(final String message) {
        String retVal;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // Each character up to U+00FF becomes exactly one byte; others cannot be represented
            // in this charset.
            final byte[] bytes = message.getBytes("iso-8859-1");
            md.update(bytes, 0, bytes.length);
            retVal = toHex(md.digest());
        } catch (final Exception ex) {
            // Any failure yields an empty string instead of an exception, unlike sha256Hex, which
            // declares its exceptions.
            retVal = "";
        }
        return retVal;
    }

    public static String sha256Hex(final String message)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
    	final MessageDigest md = MessageDigest.getInstance("SHA-256");
    	final byte[] bytes = message.getBytes("iso-8859-1");
    	md.update(bytes, 0, bytes.length);
        return toHex(md.digest());
    }

    public static boolean isAlphanumeric(char c) {
		return 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || '0' <= c && c <= '9';
	}
    
    /**
     * Identify image tags of the form [img src=label/] where label names a drawable resource
     */
    public static Spannable withImageSpans( String htmlText )
    {
    	final Context c = NuvoApplication.getInstance();
    	final Spannable spannableText = Spannable.Factory.getInstance().newSpannable( htmlText );
    	
    	
    	// scan matches in spannableText
    	Matcher m = Pattern.compile("\\Q" + "[img src=" + "\\E([a-zA-Z0-9_]+?)\\Q" + "/]"  + "\\E").matcher(spannableText);
    	
    	while(m.find()) {
    		
    		boolean noSpansAfter = true;
    		// Image spans lying wholly inside the match are dropped so the new span replaces them.
    		for (final ImageSpan existingSpan : spannableText.getSpans(m.start(), m.end(), ImageSpan.class)) 
    		{
    			if (( spannableText.getSpanStart(existingSpan) >= m.start() ) && (spannableText.getSpanEnd(existingSpan) <= m.end()) ) {
    				spannableText.removeSpan(existingSpan);
    			} else {
    				noSpansAfter = false; // span reaches outside the match. Can't replace it.
    				break;
    			}
    		}
    		
    		final CharSequence imageLabel = spannableText.subSequence(m.start(1), m.end(1));
    		final String name = imageLabel.toString().trim();
    		// getIdentifier returns 0 when no drawable has that name, so unknown labels stay as
    		// text.
    		final int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    				
    		if (noSpansAfter && id > 0) 
    			spannableText.setSpan(new ImageSpan(c, id), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	return spannableText;
    }
    
    /**
     * Returns true unless the inherited isEmpty() check holds for one of the given sequences
     */
    public static boolean allNotEmpty(CharSequence ... strings)
    {
    	for (CharSequence str : strings)
    	{
    		// isEmpty is true for null or zero length; with no arguments the loop is skipped and
    		// the result is true.
    		if ( isEmpty(str) )
    			return false;
    	}
    	return true;
    }

}
