/*
 * Receives the outcome of a certificate request as a CertificateHolder.
 */
package com.elsanor.netioid.netio4.xmlcommunicator;

public interface ICertificateCommunicatorCallbacks {

	void onGotCertificate(CertificateHolder certificate);

}
