/*
 * Formats outlet timer data for display: localized day acronyms, zero-padded local dates and
 * times, and day lists built from a port's weekly schedule. Dates are read through the deprecated
 * java.util.Date getters, which use the default time zone. The caller creates one instance from
 * Resources and reuses it.
 */
package com.elsanor.netioid.netio230;

import android.content.res.Resources;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio230.httpcommunicator.dataclass.PortSetupItem;

import java.util.Date;

public class OutputFormater
{
	/**
	 * Acronyms are indexed Monday at 0 through Sunday at 6. getFormatedDays pairs each one with
	 * weeklySchedule by the same index.
	 */
	private String[] dayNames;

	public OutputFormater( Resources resources )
	{
		dayNames = new String[7];

		dayNames[0] = resources.getString( R.string.port_detail_timer_day_monday_acronym );
		dayNames[1] = resources.getString( R.string.port_detail_timer_day_tuesday_acronym );
		dayNames[2] = resources.getString( R.string.port_detail_timer_day_wednesday_acronym );
		dayNames[3] = resources.getString( R.string.port_detail_timer_day_thursday_acronym );
		dayNames[4] = resources.getString( R.string.port_detail_timer_day_friday_acronym );
		dayNames[5] = resources.getString( R.string.port_detail_timer_day_saturday_acronym );
		dayNames[6] = resources.getString( R.string.port_detail_timer_day_sunday_acronym );
	}

	public int getEnabledDays( PortSetupItem port )
	{
		int num = 0;

		// Counts over the whole schedule array, while getFormatedDays reads only its first seven
		// entries.
		for( int i = 0; i < port.weeklySchedule.length; i++ )
		{
			if( port.weeklySchedule[i] == true )
			{
				num++;
			}
		}

		return num;
	}

	@SuppressWarnings("deprecation")
	public boolean isSameDay( Date dateA, Date dateB )
	{
		return dateA.getDate() == dateB.getDate() && dateA.getMonth() == dateB.getMonth() && dateA.getYear() == dateB.getYear();
	}

	@SuppressWarnings("deprecation")
	public boolean isSameMinute( Date dateA, Date dateB )
	{
		// Seconds are ignored, so 10:15:02 and 10:15:59 on the same day match.
		return isSameDay( dateA, dateB ) && dateA.getMinutes() == dateB.getMinutes() && dateA.getHours() == dateB.getHours();
	}

	@SuppressWarnings("deprecation")
	public String getFormatedDate( Date date )
	{
		StringBuilder dateBuilder = new StringBuilder();

		// getYear counts from 1900 and getMonth from 0, hence the offsets. A month index of 2 and
		// a day of 5 give the -03-05 part.
		dateBuilder.append( date.getYear() + 1900 );
		dateBuilder.append( "-" );

		if( date.getMonth() + 1 < 10 )
		{
			dateBuilder.append( "0" );
		}
		dateBuilder.append( date.getMonth() + 1 );

		dateBuilder.append( "-" );
		if( date.getDate() < 10 )
		{
			dateBuilder.append( "0" );
		}
		dateBuilder.append( date.getDate() );

		return dateBuilder.toString();
	}

	@SuppressWarnings("deprecation")
	public String getFormatedTime( Date date, boolean withSeconds )
	{
		StringBuilder timeBuilder = new StringBuilder();

		// Example: 9:05:07 gives 09:05, or 09:05:07 when withSeconds is true.
		if( date.getHours() < 10 )
		{
			timeBuilder.append( "0" );
		}
		timeBuilder.append( date.getHours() );
		timeBuilder.append( ":" );

		if( date.getMinutes() < 10 )
		{
			timeBuilder.append( "0" );
		}
		timeBuilder.append( date.getMinutes() );

		if( withSeconds == true )
		{
			timeBuilder.append( ":" );

			if( date.getSeconds() < 10 )
			{
				timeBuilder.append( "0" );
			}
			timeBuilder.append( date.getSeconds() );
		}

		return timeBuilder.toString();
	}

	public String getFormatedDays( PortSetupItem port )
	{
		StringBuilder dayBuilder = new StringBuilder();

		boolean addComa = false;

		// Example: with only Monday and Wednesday set, the result is their acronyms joined by a
		// comma and a space. An empty schedule gives an empty string. weeklySchedule needs at
		// least seven entries.
		for( int i = 0; i < dayNames.length; i++ )
		{
			if( port.weeklySchedule[i] == true )
			{
				if( addComa == true )
				{
					dayBuilder.append( ", " );
				}
				dayBuilder.append( dayNames[i] );

				addComa = true;
			}
		}

		return dayBuilder.toString();
	}
}
