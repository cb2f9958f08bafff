/*
 * Base type for timer settings; subclasses check validity and build an HTML description from
 * Android resources.
 */
package com.elsanor.netioid.netio.data;

import android.content.res.Resources;
import android.text.Spanned;

import java.io.Serializable;

public abstract class TimerConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract boolean isValid();
	public abstract Spanned getHtmlDescription(Resources resources);
}
