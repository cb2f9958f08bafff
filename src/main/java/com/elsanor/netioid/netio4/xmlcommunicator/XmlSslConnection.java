/*
 * Sends an XML request by HTTPS POST to a Netio device and returns the response body as a string,
 * checking the server certificate with its own trust manager. The trust manager records the
 * server's leaf certificate in a field and checks its validity period and its signature against
 * the public key given to setValidationCertificate, which must be called before a request.
 * getCertificate exposes the recorded certificate afterwards, and a failed handshake is thrown as
 * WrongCertificateException carrying it. Other errors are logged through Messenger and give an
 * empty string.
 */
package com.elsanor.netioid.netio4.xmlcommunicator;

import com.elsanor.netioid.common.Messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Class description: Class handling communication with Netio via HTTPS connection
 */
public class XmlSslConnection {
	/**
	 * Source of the public key for signature checks; while null, every server certificate fails
	 * verification because getPublicKey throws inside the trust manager.
	 */
	private Certificate validationCertificate = null;
	/**
	 * Leaf certificate from the latest handshake, written by checkServerTrusted before
	 * verification so it is kept even when verification fails.
	 */
	private Certificate certificate = null; 
	
	/**
	 * Sets the certificate whose public key is used to verify the server certificate.
	 */
	public void setValidationCertificate(Certificate validationCertificate) {
		this.validationCertificate = validationCertificate;
	}
	
	/**
	 * @return the server certificate, if server returned certificate during handshake, or
	 *    null otherwise.
	 */
	public Certificate getCertificate() {
		return certificate;
	}
	
	/**
	 * Creates HTTPS connection to Netio, sends the given XML in the OutputStream, 
	 * creates also InputStream, reads given number of characters and returns them as
	 * a String. 
	 * 
	 * @throws WrongCertificateException if the SSL handshake failed
	 */
	public String getResponseForRequest(URL url, String request) throws WrongCertificateException {
		HttpsURLConnection connection = null;
        String resp = "";
        OutputStream os = null;
        BufferedReader in = null;

        // prepare the certificate verification manager
        X509TrustManager tm = new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Stored before any check so that a rejected certificate can still be returned
				// through WrongCertificateException and getCertificate.
				certificate = chain[0];
				if (chain == null || chain.length == 0)
					throw new InvalidParameterException("Missing server certificate.");
				try {
					chain[0].checkValidity(); // checks if certificate is in valid time interval
					chain[0].verify(validationCertificate.getPublicKey()); // checks if signature
						// of the netio certificate has been correctly made by the trusted authority.
				} catch (Exception ex) {
					// Any failure, whether expiry, a bad signature or a missing validation
					// certificate, becomes a CertificateException, which makes the handshake fail
					// with SSLHandshakeException.
					throw new CertificateException("Certificate verification failed.", ex);
				} 
			}
        	
        };
        
		X509TrustManager[] tms = new X509TrustManager[1];
		tms[0] = tm;
		
		SSLContext sc = null;
		try {
			// The single trust manager replaces the default trust checks for connections that use
			// this context's socket factory.
			sc = SSLContext.getInstance("TLS");
			sc.init(null, tms, new java.security.SecureRandom());
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
        
        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
        HostnameVerifier verifier = new NullHostnameVerifier();
        
        try {   
            // At most two attempts: a failed write disconnects and the next pass opens a fresh
            // connection, while a successful write breaks out. If both writes fail, connection is
            // null afterwards, and the resulting NullPointerException is logged by the general
            // handler, leaving an empty response.
            for (int i=0; i < 2; i++) {
            	connection = (HttpsURLConnection) url.openConnection();
            	connection.setSSLSocketFactory(sslSocketFactory);
            	connection.setHostnameVerifier(verifier);
            	// Five seconds to connect, and up to two minutes waiting for the device to reply.
            	connection.setConnectTimeout(5000);
                connection.setReadTimeout(120000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");    
                connection.setDoInput(true);    
                connection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");    
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");    
                connection.setRequestProperty("Accept" , "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                byte[] b;     
                b = request.getBytes();    
                // Byte count of the array from getBytes, which uses the platform default charset;
                // the same array is written below.
                connection.setRequestProperty("Content-Length", "" + b.length);    
                
                os = connection.getOutputStream();
                try {
                	os.write(b);
                	os.flush();
                } catch (IOException ioex) {
                	Messenger.warning("XmlSslConnection:getResponseForRequest", "outputStream write error: " + ioex.getMessage());
                	if (connection != null) {
                		connection.disconnect(); // if the outputStream write fails, close the connection
                		connection = null;
                	}
                	continue; // if connection problem occurs, create a new one...
                }
                break;
            }                
            
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder resultBuf = new StringBuilder();
            long idx = 0;
            String contentLen = connection.getHeaderField("Content-Length");
            // A missing header makes parseLong throw NumberFormatException, which the general
            // catch handles, so the method returns an empty string.
            idx = Long.parseLong(contentLen);
            String line;
            // readLine drops line terminators, so the counter falls only by the characters kept.
            // For a Content-Length of 10 and lines "abcd" and "efgh", idx goes 10, 6, 2, and
            // reading goes on until idx is zero or below or the stream ends. Lines are joined
            // without separators.
            for (line = in.readLine(); idx > 0 && line != null; line = in.readLine()) {
            	resultBuf.append(line);
            	idx -= line.length();
            }
            resp = resultBuf.toString();
            
        } catch (SSLHandshakeException shex) {
        	// This catch must come before the IOException one because SSLHandshakeException is a
        	// subclass of it; it passes on the certificate recorded during the failed handshake.
        	throw new WrongCertificateException(shex.getMessage(), certificate);
        } catch (IOException ioex) {
        	Messenger.error("XmlSslConnection:getResponseForRequest", "I/O: " + ioex.getMessage());
        } catch (Exception ex) {
        	Messenger.error("XmlSslConnection:getResponseForRequest", ex.toString() + ": " + ex.getMessage());
        } finally {
        	// Disconnects before closing the streams, and also runs after the throw above.
        	if (connection != null) {
        		connection.disconnect();
        	}
	        try {
	        	if (os != null) os.close();
	            if (in != null) in.close();
	        } catch (Exception ex) {
	        	Messenger.error("XmlSslConnection:getResponseForRequest", "Cannot close stream: " + ex.getMessage());
	        }
        }
        return resp;
    }
	
	// HostnameVerifier always verifying connection as OK.
	public class NullHostnameVerifier implements HostnameVerifier {
		 @Override
		 public boolean verify(String hostname, SSLSession session) {
		  // Accepts every host name, so only the trust manager decides whether the connection goes
		  // ahead.
		  return true;
		 }
	}
	
	
	/**
	 * Inner, non-static class, so instances need an enclosing XmlSslConnection.
	 * getResponseForRequest creates them with the certificate it recorded, which is null if the
	 * handshake failed before checkServerTrusted ran.
	 */
	public class WrongCertificateException extends Exception {
		private static final long serialVersionUID = 1L;
		
		private final Certificate cert;
		
		public WrongCertificateException(String msg, Certificate cert) {
			super(msg);
			this.cert = cert;
		}
		
		public WrongCertificateException(String msg, Certificate cert, Throwable e) {
			super(msg, e);
			this.cert = cert;
		}
		
		public Certificate getCertificate() {
			return cert;
		}
	} 
}
