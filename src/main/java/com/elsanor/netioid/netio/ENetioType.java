/*
 * Power strip types; getNetioType maps an ordinal back, any negative to UNKNOWN.
 */
package com.elsanor.netioid.netio;

public enum ENetioType {
	UNKNOWN,
	NETIO230,
	NETIO4;
	
	public static ENetioType getNetioType(int value) {
		if(value < 0) {
			return UNKNOWN;
		} else {
			return ENetioType.values()[value];
		}
	}
	
}
