// Stand-in for the licence library (com.android.vending.licensing): hides the data the policy keeps.
package com.android.vending.licensing;

public interface Obfuscator {
	String obfuscate(String original);

	String unobfuscate(String obfuscated) throws ValidationException;
}
