/*
 * Holds an outlet's ping watchdog settings and renders them as localized HTML. The settings are
 * the target IP, the ping interval and the timeout. Validity is decided only by setIp; interval
 * and timeout do not affect it.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.dataclass;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.data.WatchdogConfig;

import java.io.Serializable;

public class WatchdogConfigNetio4 extends WatchdogConfig implements Serializable {
    private static final long serialVersionUID = 1;

    private String ip;
	private int interval;
	private int timeout;
	private boolean isValid = false;
	
	@Override public boolean isValid() {
		return isValid;
	}
	
	@Override public Spanned getHtmlDescription( Resources r) {
		if( this.isValid == false) {
			return Html.fromHtml( r.getString( R.string.port_detail_watchdog_invalid));
		} else {
			String ws =
        		"<b>%s</b>"+            //ip address
        		"<br>" +		    	
        		r.getString( R.string.port_detail_watchdog_every)	+" "+
        		"<b>%s</b>"+			//ping interval
        		r.getString( R.string.port_detail_watchdog_second_acronym)+" "+
        		"("+
        		r.getString( R.string.port_detail_watchdog_timeout)+" "+
        		"<b>%s</b>"+			//ping timeout
        		r.getString( R.string.port_detail_watchdog_second_acronym)+
        		")";
        	return Html.fromHtml(String.format( ws, ip, interval, timeout));
		}//ifEls
	}
	
	public void setIp( String ip) {
		this.ip = ip;
		this.isValid = !ip.equals("0.0.0.0");
	}
	
	public void setInterval( int i) {
		this.interval = i;
	}
	
	public void setTimeout( int i) {
		this.timeout = i;
	}
}
