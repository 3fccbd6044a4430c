package com.lorvibex.fuse;

import android.util.Log;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ValidationException;
import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * An Obfuscator that uses Blowfish to encrypt data.
 */
public class BlowfishObfuscator implements Obfuscator {
    private static final String TAG = "Base64Obfuscator";
    private static final String PREFERRED_ENCODING = "UTF-8";

    public String obfuscate(String original) {
        String crc32 = crc32(original);
     
        byte[] arrBF = Jni.FuseEncrypt(original);
        String encoded = Base64.encode(arrBF);
        
        // Hex digits and Base64 never contain ';', so this single separator splits back into
        // exactly two parts.
        return  crc32 + ";" + encoded;
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
    	String[] splitData = obfuscated.split(";");
    	// This rejects missing as well as extra delimiters: for example, "abc" splits into one
    	// part and also throws.
    	if(splitData.length != 2) {
    		throw new ValidationException("Multiple delimiters detected");
    	}
    	String sCRC = splitData[0];
    	String encoded = splitData[1];
        byte[] dec;
        try {
            dec = Base64.decode(encoded);
        } catch (Base64DecoderException e) {
            throw new ValidationException(e.getMessage());
        }
        String decrypted = Jni.FuseDecrypt(dec);
        
        // Calculate CRC and compare
        String expected = crc32(decrypted);
        if(!expected.equals(sCRC)) {
            throw new ValidationException("Checksum mismatch");
        }
        
        return decrypted;
    }

	private String crc32(String original) {
		CRC32 crc32 = new CRC32();

        try {
			crc32.update(original.getBytes(PREFERRED_ENCODING));
        } 
        catch (UnsupportedEncodingException e) {
        	Log.w(TAG, "java.io.UnsupportedEncodingException while converting into " + PREFERRED_ENCODING);
        	crc32.update(original.getBytes());
		}
        
        return Long.toHexString(crc32.getValue());
	}
	
	private String crc32(byte[] original) {
		CRC32 crc32 = new CRC32();
		 
        crc32.update(original);
        return Long.toHexString(crc32.getValue());
	}
}
