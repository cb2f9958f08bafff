package com.elsanor.netioid.netiolist;

import com.elsanor.netioid.netio.communicator.ContextPackage;

import java.io.Serializable;

public abstract class ContextPackageResult extends ContextPackage implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String RESULT_PACKAGE = "result_package";
	
	/**
	 * Makes possible to create linked list of context dependent packages.
	 */
	public ContextPackageResult next = null;
}
