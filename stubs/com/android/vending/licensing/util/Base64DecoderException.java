// Stand-in for the licence library's Base64DecoderException: text that is not base64.
package com.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
