/*
 * Renders a port's timer settings as formatted HTML and reports whether the timer is usable. It
 * keeps a reference to the shared PortSetupItem rather than a copy, so later edits to that item
 * show up here. The validity flag starts true and is only lowered inside getHtmlDescription, so
 * isValid can report true for a schedule with no days or with equal on and off times until a
 * description has been built.
 */
package com.elsanor.netioid.netio230.httpcommunicator.dataclass;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.data.TimerConfig;
import com.elsanor.netioid.netio230.OutputFormater;

import java.io.Serializable;

public class TimerConfigNetio230 extends TimerConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private PortSetupItem portSetupItem;
	private boolean isValid;
	
	public TimerConfigNetio230 (PortSetupItem setupItem) {
		setConfig(setupItem);
		isValid = true;
	}
	
	@Override
	public boolean isValid () {
		// An ERROR mode makes the timer invalid even before any description is rendered.
		return (portSetupItem.timerMode != ETimerMode.ERROR) && isValid;
	}

	@Override
	public Spanned getHtmlDescription (Resources resources) {
		Spanned formattedData;
		OutputFormater formater = new OutputFormater (resources);
		// Seconds are printed only when formater.isSameMinute reports true for the on and off
		// times; the ONCE branch for different days never prints them.
		boolean showSec = formater.isSameMinute(portSetupItem.onTime, portSetupItem.offTime);
		switch (portSetupItem.timerMode) {
		
		case ONCE: // once timer
			if (portSetupItem.onTime.compareTo(portSetupItem.offTime) == 0) { // onTime and offTime are the same - disable this
				formattedData = Html.fromHtml (resources.getString(R.string.port_detail_timer_invalid));
				isValid = false;
			} else if (formater.isSameDay(portSetupItem.onTime, portSetupItem.offTime)) { // on and off on the same day
				String mask = "<b>%s</b><br><b>%s</b> - <b>%s</b>";
				formattedData = Html.fromHtml (String.format(mask,
						formater.getFormatedDate(portSetupItem.onTime),
						formater.getFormatedTime(portSetupItem.onTime, showSec),
						formater.getFormatedTime(portSetupItem.offTime, showSec)));
			} else { // on and off on different days
				String mask = resources.getString(R.string.port_detail_timer_from) + " <b>%s %s</b><br>" // from 03. 5. 07 16:38
						+ resources.getString(R.string.port_detail_timer_to) + " <b>%s %s</b>"; // to 06. 5. 07 16:38
				formattedData = Html.fromHtml (String.format (mask, 
						formater.getFormatedDate(portSetupItem.onTime),
						formater.getFormatedTime(portSetupItem.onTime, false),
						formater.getFormatedDate(portSetupItem.offTime),
						formater.getFormatedTime(portSetupItem.offTime, false)));
			}
			break;
		
		case DAILY:
		case WEEKLY:
			// Both modes share this branch and are told apart only by the count of enabled days,
			// so a WEEKLY timer with all 7 days shows the every-day text.
			switch (formater.getEnabledDays(portSetupItem)) {
			case 7: // every day - daily timer
				String mask = "<b>" + resources.getString(R.string.port_detail_timer_daily) + "</b><br>" // Every day
						+ "<b>%s</b> - <b>%s</b>"; // 22:58 - 23:58
				formattedData = Html.fromHtml (String.format (mask,
						formater.getFormatedTime(portSetupItem.onTime, showSec),
						formater.getFormatedTime(portSetupItem.offTime, showSec)));					
				break;
				
			case 0: // never out - disabled timer
				formattedData = Html.fromHtml (resources.getString(R.string.port_detail_timer_invalid));
				isValid = false;
				break;
				
			default: // remaining days - weekly timer or handmade timer that looks like one
				// This mask is the variable declared in the case 7 branch; Java switch cases share
				// one scope, so the default branch only reassigns it.
				mask = "<b>%s</b><br><b>%s</b> - <b>%s</b>"; // SMTWTF 10:23 - 13:24
				formattedData = Html.fromHtml (String.format (mask,
						formater.getFormatedDays(portSetupItem),
						formater.getFormatedTime(portSetupItem.onTime, showSec),
						formater.getFormatedTime(portSetupItem.offTime, showSec)));					
				break;
			}
			break;
			
		// Also reached for ERROR mode, so that mode is flagged invalid here too.
		default: // unknown timer mode
			formattedData = Html.fromHtml (resources.getString(R.string.port_detail_timer_invalid));
			isValid = false;
		}
		return formattedData;
	}

	void setConfig (PortSetupItem setupItem) {
		portSetupItem = setupItem;
	}
}
