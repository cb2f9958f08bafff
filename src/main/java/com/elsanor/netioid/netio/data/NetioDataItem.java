/*
 * Holds one device's connection settings in final fields set once by the constructor. Because it
 * is Serializable, the whole item can be stored or passed as one value, with KEY_NETIO_DATA_ITEM
 * as its key name.
 */
package com.elsanor.netioid.netio.data;

import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.netio.ENetioType;

import java.io.Serializable;

public class NetioDataItem implements Serializable {
	public static final long serialVersionUID = 1L;
	public static final String KEY_NETIO_DATA_ITEM = "netio_data_item";

	public final String title;
	public final String host;
	public final Integer port;
	public final String username;
	public final String password;
	public final ENetioType netioType;
	public final boolean useSsl;
	public final MyCertificate certificate;

	/**
	 * The ip argument is stored in host. No argument is checked, so any reference, including the
	 * boxed port, may be null.
	 */
	public NetioDataItem(String title, String ip, Integer port, String username, String password, ENetioType netioType, boolean useSsl, MyCertificate certificate) {
		this.title = title;
		this.host = ip;
		this.port = port;
		this.username = username;
		this.password = password;
		this.netioType = netioType;
		this.useSsl = useSsl;
		this.certificate = certificate;
	}

	/**
	 * Derives the URL scheme from useSsl: true gives "https" and false gives "http".
	 */
	public String getProtocol() {
		return this.useSsl ? "https" : "http";
	}

}
