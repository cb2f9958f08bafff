/*
 * Renders a port's watchdog target address, interval and timeout as HTML. Validity is decided once
 * in setConfig from the target address, and the description switches to the invalid text when it
 * is false.
 */
package com.elsanor.netioid.netio230.httpcommunicator.dataclass;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.data.WatchdogConfig;

import java.io.Serializable;

public class WatchdogConfigNetio230 extends WatchdogConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private PortSetupItem portSetupItem;
	private boolean isValid;
	
	public WatchdogConfigNetio230 (PortSetupItem setupItem) {
		setConfig(setupItem);
	}
	
	@Override
	public boolean isValid () {
		return isValid;
	}
	
	@Override
	public Spanned getHtmlDescription (Resources resources) {
		Spanned formattedData;
		// The description ignores isWatchdog and depends only on whether a usable address is set.
		if (!isValid) {
			formattedData = Html.fromHtml (resources.getString(R.string.port_detail_watchdog_invalid));
		} else {
			String mask = "<b>%s</b><br>" // 192.168.0.1
					+ resources.getString(R.string.port_detail_watchdog_every) + " <b>%s</b>"  // every 2 seconds
					+ resources.getString(R.string.port_detail_watchdog_second_acronym)
					+ " (" + resources.getString(R.string.port_detail_watchdog_timeout)+ " <b>%s</b>" // timeout 5 sec
					+ resources.getString(R.string.port_detail_watchdog_second_acronym) + ")";
			formattedData = Html.fromHtml (String.format(mask,
					portSetupItem.watchdogIp,
					portSetupItem.watchdogInterval,
					portSetupItem.watchdogTimeout));
		}
		return formattedData;
	}
	
	void setConfig (PortSetupItem setupItem) {
		portSetupItem = setupItem;
		isValid = portSetupItem.watchdogIp.equals("0.0.0.0") ? false : true;		
	}
}
