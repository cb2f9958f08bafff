/*
 * Callbacks a password prompt uses to report a typed password, or a cancellation, for an id.
 */
package com.elsanor.netioid.common;

public interface IPasswordDialogListener {
	void onPasswordProvided(long i, String password);
	void onPasswordCanceled(long i);
}
