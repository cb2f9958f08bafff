package com.elsanor.netioid.netio.communicator;

/**
 * Container class for constant values of different responses of different NETIO types.
 *
 */
public class RequestConst {
	
	//Netio230
	public static final String NETIO230_POKE = "/cgi/kshell.cgi?session=0";
	/**
	 * Matched with contains(), not equality, against the reply to NETIO230_POKE.
	 */
	public static final String NETIO230_POKE_RESPONSE = "500 INVALID VALUE";
		
	//Netio4
	public static final String NETIO4_POKE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request><ping/></request>";
	/**
	 * Matched with contains() against the reply to the NETIO4 ping.
	 */
	public static final String NETIO4_POKE_RESPONSE = "<error code=\"0\" severity=\"fatal\"></error>";
	public static final String SUBSTR_MOVED_TO_HTTPS = "Web interface moved to HTTPS";

}
