/*
 * Contract for encrypting and decrypting strings, which implementations must also make
 * serializable.
 */
package com.elsanor.netioid.crypto;

import java.io.Serializable;

public interface ICryptoModule extends Serializable {
	String encrypt(String theText);
	String decrypt(String theText);
}
