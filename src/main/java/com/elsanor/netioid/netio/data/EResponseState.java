/*
 * Lists the response states passed into each result item's constructor.
 */
package com.elsanor.netioid.netio.data;

public enum EResponseState {
	OK,
	UNAUTHORIZED,
	UNREACHABLE,
	INCOMPATIBLE,
	INVALID_OPERATION,
	ERROR
}
