/*
 * Fetches a URL with HttpURLConnection and returns the body as one string of UTF-8 lines joined
 * without separators. Reading stops once the Content-Length count is used up. Any failure is
 * logged and yields an empty string, and the connection and reader are released in every case.
 */
package com.elsanor.netioid.netio230.httpcommunicator;

import com.elsanor.netioid.common.Messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
	
	public HttpConnection() {
	}
	
	/*
	 * Input parameter url is the address to which a request should be made.
	 * Executes the request located at the destination described by url
	 * and returns the response.
	 */
	public String getResponseForRequest(URL url) {
		HttpURLConnection connection;
		BufferedReader br;
		OutputStream wr;
		InputStream inputStream;
		String response;
		
		connection = null;
		wr = null;
		br = null;
		response = "";
		try {
			connection = (HttpURLConnection)url.openConnection();
			// Timeouts in milliseconds: 5 s to connect and 10 s for each read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.connect();
			inputStream = connection.getInputStream();
			br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			// Without a Content-Length header, parseLong gets null and throws, and the generic
			// catch turns that into an empty response.
			long contentLength =  Long.parseLong(connection.getHeaderField("Content-Length"));
			String line = br.readLine();
			// The count drops by characters per line, without the line breaks that readLine
			// strips. Example: body "ab\ncd\n" with Content-Length 6 leaves 4, then 2, then
			// readLine returns null and "abcd" is returned.
			while ((contentLength > 0) && (line != null)) {
				sb.append(line);
				contentLength -= line.length();
				line = br.readLine();
			}
			response = sb.toString();
		}
		catch (IOException e) {
			Messenger.error("Connection:getResponseForRequest", "I/O: "+e.getMessage());
		}
		catch (Exception e) {
			Messenger.error("Connection:getResponseForRequest", e.toString()+": "+e.getMessage());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (wr != null)
					wr.close();
				if (br != null)
					br.close();
			} catch (Exception e) {
				Messenger.error("Connection:getResponseForRequest", "Cannot close stream: "+e.getMessage());
			}
		}
		return response;
	}
}
