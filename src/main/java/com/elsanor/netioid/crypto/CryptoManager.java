/*
 * Keeps a master key, used only to check a supplied key, and an IPC key that encrypt and decrypt
 * pass to SimpleCrypto. initIpcKey must be called before encrypt or decrypt; isInitialized is true
 * only once both keys are non-null. A SimpleCrypto failure is logged through Messenger and returns
 * null instead of throwing. The static hash encrypts with a fixed key and truncates the result.
 */
package com.elsanor.netioid.crypto;

import com.elsanor.netioid.common.Messenger;

public class CryptoManager implements ICryptoModule {
	private static final long serialVersionUID = 1L;
	private static final int hashLength = 32;
	private static final String BASIC_HASH_KEY = "BASIC_HASH_KEY";
	private String verifyKey;
	private String ipcKey;
	
	public CryptoManager(String masterKey) {
		verifyKey = masterKey;
	}
	
	public void initIpcKey(String key) {
		ipcKey = key;
	}
	
	public boolean isInitialized() {
		return ((verifyKey != null) && (ipcKey != null));
	}
	
	public boolean isValidMasterKey(String theKeyToCheck) {
		// A null master key passed to the constructor makes this throw NullPointerException.
		return verifyKey.equals(theKeyToCheck);
	}
	
	public String encrypt(String theText) {
		try {
			return SimpleCrypto.encrypt(ipcKey, theText);
		} catch (Exception e) {
			Messenger.error("CryptoManager:encrypt", "Error during data encryption: " + e.getMessage());
		}
		return null;
	}
	
	public String decrypt(String theText) {
		try {
			return SimpleCrypto.decrypt(ipcKey, theText);
		} catch (Exception e) {
			Messenger.error("CryptoManager:decrypt", "Error during data decryption: " + e.getMessage());
		}
		return null;
	}
	
	public static String hash(String theText) {
		try {
			String hashStr = SimpleCrypto.encrypt(BASIC_HASH_KEY, theText);
			// Caps the result at 32 characters; shorter output is returned whole.
			if (hashStr.length() > hashLength) {
				hashStr = hashStr.substring(0, hashLength);
			}
			return hashStr;
		} catch (Exception e) {
			Messenger.error("CryptoManager:hash", "Error during data hashing: " + e.getMessage());
		}
		return null;
	}
	
}
