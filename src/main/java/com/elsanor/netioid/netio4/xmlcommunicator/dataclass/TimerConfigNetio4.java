/*
 * Describes an outlet timer that is bound to a schedule by its id. setConfig stores the id and
 * whether it is valid. configure then looks up the schedule's name in a received schedule list.
 * getHtmlDescription renders one of three texts: invalid, an unnamed schedule, or a named
 * schedule.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.dataclass;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.data.TimerConfig;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SchedulesGet;

import java.io.Serializable;

public class TimerConfigNetio4 extends TimerConfig implements Serializable {
    private static final long serialVersionUID = 1;

    private String name;
	private int scheduleId;
	private boolean isValid = false;
	
	@Override public boolean isValid() {
		return isValid;
	}
	
	/**
	 * Checks validity first. A valid timer whose name was never resolved shows only the schedule
	 * label. Otherwise the name is appended in bold, for example label + " <b>Night</b>".
	 */
	@Override public Spanned getHtmlDescription( Resources r) {
		if( isValid == false) {
			return Html.fromHtml( r.getString( R.string.port_detail_timer_invalid));
		} else if( name == null) {
			return Html.fromHtml(r.getString( R.string.port_detail_timer_schedule));	
		} else {
			return Html.fromHtml(r.getString( R.string.port_detail_timer_schedule)+" <b>"+this.name+"</b>");
		}
	}
	
	public int getScheduleId() {
		return scheduleId;
	}
	
	/**
	 * A null id stores 0 and marks the timer invalid, so the int field is never unboxed from null.
	 */
	public void setConfig( Integer scheduleId) {
		this.scheduleId = (scheduleId != null) ? scheduleId : 0;
		this.isValid = (scheduleId != null);
	}
	
	/**
	 * Must follow setConfig, since it looks up the stored id. If the list is null, is an error, or
	 * lacks that id, any earlier name is kept.
	 */
	public void configure( SchedulesGet sg) {
		if(sg != null && !sg.isError() && sg.getSchedule(this.scheduleId) != null ) {
			this.name = sg.getSchedule(this.scheduleId).name;
		}//if - received schedules are not errors
	}//configure
}
