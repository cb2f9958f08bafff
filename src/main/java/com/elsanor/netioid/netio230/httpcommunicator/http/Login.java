package com.elsanor.netioid.netio230.httpcommunicator.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The clogin request: the user name and the MD5 of user name, password and the session hash from
 * SessionInit, so the password itself is never sent. The reply carries only its code.
 */
public class Login extends ResponseParser {
	private final String username;
	private final String password;
	private final String hash;

	public Login(String username, String password, String hash) {
		super(null);
		this.username = username;
		this.password = password;
		this.hash = hash;
	}

	@Override
	public void parse(String html) throws IOException {
		parseHtml(html);
	}

	@Override
	public String getRequest(RequestContext context) {
		return Request.getLoginRequest(context.sessionId, username, md5(username + password + hash));
	}

	/**
	 * The reply holds nothing beyond its code.
	 */
	@Override
	protected void startData(String data) {
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
