package com.elsanor.netioid.netio.communicator;

import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio230.httpcommunicator.HttpConnection;
import com.elsanor.netioid.netio4.xmlcommunicator.XmlConnection;
import com.elsanor.netioid.netio4.xmlcommunicator.XmlSslConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;

/**
 * Internal class for simplifying creation of connection classes by passing an string with response. 
 * 
 */
public class ConnectionFactory {
	
	/**
	 * Get response for an request.
	 * @param dataItem NetioDataItem - represents configuration item for NETIO
	 * @param url HTTP url 
	 * @param request single-line string with XML request (only for NETIO4)
	 * @return HTTP response for given request.
	 * @throws MalformedURLException
	 * @throws XmlSslConnection.WrongCertificateException
	 */
	public static String getResponseForRequest(NetioDataItem dataItem, String url, String request) 
			throws MalformedURLException, XmlSslConnection.WrongCertificateException {
		String response = null;
		URL request_url;
		
		// The connection class depends on netioType only. UNKNOWN or null falls through to the
		// exception.
		if (dataItem.netioType == ENetioType.NETIO230) {									
			//NETIO230 port-based request
			HttpConnection connection = new HttpConnection();
			// url is the path plus query, for example "/cgi/kshell.cgi?session=0". The host and
			// port come from dataItem.
			request_url = new URL(dataItem.getProtocol(), dataItem.host, dataItem.port, url);
			response = connection.getResponseForRequest(request_url);
						
		} else if (dataItem.netioType == ENetioType.NETIO4) {
			//NETIO4 special request
			request_url = new URL(dataItem.getProtocol(), dataItem.host, dataItem.port, url);
						
			// useSsl is consulted only for NETIO4. NETIO230 always goes through HttpConnection.
			if (dataItem.useSsl) {
				//SSL XML - validated by certificate
				XmlSslConnection connection = new XmlSslConnection();
				// The stored certificate becomes the validation certificate, and a mismatch throws
				// WrongCertificateException.
				connection.setValidationCertificate(MyCertificate.getCertificate(dataItem.certificate));
				response = connection.getResponseForRequest(request_url, request);
			} else {
				//Standard XML
				XmlConnection connection= new XmlConnection();
				response = connection.getResponseForRequest(request_url, request);
			}
		} else {
			// InvalidParameterException is unchecked, so it is not declared here.
			// ArbiterCommunicator catches it as a plain Exception.
			throw new InvalidParameterException("No connection type available for given NetioDataItem" +
					" configuration. Netio type: " 
					+ dataItem.netioType
					+ ", Ssl: "
					+ dataItem.useSsl
					+ ", Protocol: "
					+ dataItem.getProtocol());
		}
		
		return response;
	}
	
	
}
