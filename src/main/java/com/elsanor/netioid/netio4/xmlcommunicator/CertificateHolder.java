/*
 * Outcome of a certificate request: either a certificate with state OK, or a given state with a
 * null certificate, depending on which constructor is used.
 */
package com.elsanor.netioid.netio4.xmlcommunicator;

import java.security.cert.Certificate;

public class CertificateHolder {

	public enum ECertificateState {OK, NO_RESPONSE, ERROR, ERROR_OS_VERIFY}

	public final Certificate certificate;
	public final ECertificateState state;

	public CertificateHolder(Certificate certificate) {
		this.certificate = certificate;
		this.state = ECertificateState.OK;
	}

	public CertificateHolder(ECertificateState state) {
		this.certificate = null;
		this.state = state;
	}

}
