/*
 * Result item for reading all outlets. The constructor sets only the response fields, so
 * outletsConfig stays null until the caller assigns it, and listeners must check it before use.
 */
package com.elsanor.netioid.netio.session.items;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EResponseState;
import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;

import java.io.Serializable;

public class OutletsGet extends ResponseResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public OutletsConfig outletsConfig;

	public OutletsGet(EResponseState responseState, String msg, ContextPackage contextPackage) {
		super(responseState, msg, contextPackage);
	}
}
