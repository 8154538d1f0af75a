package com.cydarel;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text with SHA-1 and returns it as lowercase hex.
 */
public class SHA1Encoder{

	/**
	 * Utility method to convert bytes to hex. 
	 * 
	 * @param data the bytes to convert.
	 * @return a hex string.
	 */
	private static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer();
	  
	        for (int i = 0; i < data.length; i++) { 
	        	// The high nibble is written first, then the low one. The do/while runs exactly
	        	// twice, giving two characters per byte: 0x3f gives "3f".
	        	int halfbyte = (data[i] >>> 4) & 0x0F;
	        	int two_halfs = 0;
	        
	        	do { 
	        		if ((0 <= halfbyte) && (halfbyte <= 9)){ 
	        			buf.append((char) ('0' + halfbyte));
	        		}else{
	        			buf.append((char) ('a' + (halfbyte - 10))); 
	        		}
	        		halfbyte = data[i] & 0x0F; 
	            } while(two_halfs++ < 1);
	        }
	        
	        return buf.toString();
	} 
	    
	/**
	 * To encode the given plainText using SHA-1 algorithm. 
	 * 
	 * @param plainText - string text that needs to be encoded
	 * @return a SHA1 hex string.
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String encode(String plainText) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		
		MessageDigest md = MessageDigest.getInstance("SHA-1");
	    // The text is hashed as UTF-8, so non-ASCII input hashes the same on every platform.
	    byte[] textBytes = plainText.getBytes("utf-8");
	    md.update(textBytes, 0, textBytes.length);
	    // SHA-1 yields 20 bytes, so the result is always 40 hex characters.
	    byte[] sha1hash = md.digest();
	    return convertToHex(sha1hash);
			    
	}

}
