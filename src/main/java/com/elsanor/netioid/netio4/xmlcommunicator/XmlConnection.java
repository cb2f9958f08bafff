package com.elsanor.netioid.netio4.xmlcommunicator;

import com.elsanor.netioid.common.Messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class description: Class handling communication with Netio via HTTP
 * connection.
 * The method getResponseForRequest tries to send the request at most two times;
 * a new connection is created only if writing the request fails.
 */
public class XmlConnection {
	/**
	 * Creates HTTP connection to Netio, sends the given XML in the OutputStream, 
	 * creates also InputStream, reads given number of characters and returns them as
	 * a String. 
	 */
	public String getResponseForRequest(URL url, String request) {
		HttpURLConnection connection = null;
        String resp = "";
        OutputStream os = null;
        BufferedReader in = null;
        
        try {   
           
            for (int i=0; i < 2; i++) {
            	connection = (HttpURLConnection) url.openConnection();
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
                connection.setRequestProperty("Content-Length", "" + b.length);    
                
                os = connection.getOutputStream();
                try {
                	os.write(b);
                	os.flush();
                } catch (IOException ioex) {
                	Messenger.warning("Connection:getResponseForRequest", "outputStream write error: " + ioex.getMessage());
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
            idx = Long.parseLong(contentLen);
            String line;
            for (line = in.readLine(); idx > 0 && line != null; line = in.readLine()) {
            	resultBuf.append(line);
            	idx -= line.length();
            }
            resp = resultBuf.toString();
            
        }catch (IOException ioex) {
        	Messenger.error("Connection:getResponseForRequest", "I/O: " + ioex.getMessage());
        } catch (Exception ex) {
        	Messenger.error("Connection:getResponseForRequest", ex.toString() + ": " + ex.getMessage());
        } finally {
        	if (connection != null) {
        		connection.disconnect();
        	}
	        try {
	        	if (os != null) os.close();
	            if (in != null) in.close();
	        } catch (Exception ex) {
	        	Messenger.error("Connection:getResponseForRequest", "Cannot close stream: " + ex.getMessage());
	        }
        }
        return resp;
    }
}
