// Stand-in for the licence library (com.android.vending.licensing): kept data that fails to unobfuscate.
package com.android.vending.licensing;

public class ValidationException extends Exception {
	public ValidationException(String message) {
		super(message);
	}
}
