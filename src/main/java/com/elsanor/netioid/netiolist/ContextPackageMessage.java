/*
 * A context package result that holds only a title and a message text.
 */
package com.elsanor.netioid.netiolist;

public class ContextPackageMessage extends ContextPackageResult {
	private static final long serialVersionUID = 1L;

	public String title;
	public String message;

	public ContextPackageMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}

}
