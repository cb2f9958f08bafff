/*
 * Base type for watchdog settings, with a validity check and an HTML description.
 */
package com.elsanor.netioid.netio.data;

import android.content.res.Resources;
import android.text.Spanned;

public abstract class WatchdogConfig {

	public abstract boolean isValid();
	public abstract Spanned getHtmlDescription(Resources resources);
}
