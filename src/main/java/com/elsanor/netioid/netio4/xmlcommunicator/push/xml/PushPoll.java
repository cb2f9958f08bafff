/*
 * Parses the reply to a push poll and carries its changes into the outlet and schedule models.
 * parse resets the local state and runs the shared parseXML loop, which feeds the start tags of a
 * message element to startTag. There the category text picks a sub-state, and the var or schedule
 * elements that follow fill the outputStates, consumptions and scheduleStates maps. The message id
 * becomes the ack value of the next poll. After parsing, the caller applies the maps with the two
 * apply methods and reads the update flags.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push.xml;

import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.ScheduleConfig;
import com.elsanor.netioid.netio4.xmlcommunicator.xml.SchedulesGet;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushPoll extends PushResponseParser implements Serializable
{
	private static final long serialVersionUID 	= 1L;
    
	private enum ParserState
	{
		push,
		message,
			eventDoStateChanged,
			updateDo, 
			scheduleStartStop,
			updateSchedules
	}
	
	private ParserState state;
	
	public ResponseResult getResponseResult() {
		return new ResponseResult(this.getError().getResponseState(), this.getError().message, null);
	}	
	
	public PushPoll(ContextPackage contextPackage)
	{
		super(contextPackage);
	}
	
	/**
	 * Stays null when no message arrived or its id attribute is missing.
	 */
	private Integer messageId = null; 
	public Integer getAckId()
	{
		return messageId;
	}
	
	private boolean eventDoStateChanged = false;
	private boolean updateDo = false;
	private boolean eventSchedulesStartStop = false;
	private boolean updateSchedules = false;
	
	public boolean isUpdateDo() {
		return updateDo;
	}
	public boolean isUpdateSchedules() {
		return updateSchedules;
	}
	
	private Integer actScheduleId = null;
	private Boolean actScheduleState = null;
	
	/**
	 * Keys of outputStates and consumptions are zero-based outlet indexes; keys of scheduleStates
	 * are the schedule ids as received.
	 */
	private final HashMap<Integer, EOutletState> outputStates = new HashMap<Integer, EOutletState>();
	private final HashMap<Integer, Boolean> scheduleStates = new HashMap<Integer, Boolean>();
	private final HashMap<Integer, Integer> consumptions = new HashMap<Integer, Integer>();
	
	/**
	 * Returns true whenever a DoStateChanged or Input_update category was seen, even if no var was
	 * stored; outputs not named in the reply keep their config values.
	 */
	public boolean apply(OutletsConfig config)
	{
		boolean ret = false;
		if (eventDoStateChanged) {
			for (Map.Entry<Integer, EOutletState> s : outputStates.entrySet())
			{
				config.getOutletConfig(s.getKey()).outletState = s.getValue();
			}
			for (Map.Entry<Integer, Integer> s : consumptions.entrySet())
			{
				config.getOutletConfig(s.getKey()).consumption = s.getValue();
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Ids with no matching schedule in config are skipped, but the result is still true once a
	 * ScheduleStartStop category was seen.
	 */
	public boolean apply(SchedulesGet config)
	{
		boolean ret = false;
		if (eventSchedulesStartStop) {
			for (Map.Entry<Integer, Boolean> s : scheduleStates.entrySet())
			{
				ScheduleConfig so = config.getSchedule(s.getKey());	
				if (so != null)	so.active = s.getValue().booleanValue();	
			}
			ret = true;
		}
		return ret;
	}
	
	@Override
	public void parse(String response) throws XmlPullParserException, IOException 
	{
		state = ParserState.push;
		
		parseXML(response);
	}
	
	@Override
	public String getRequest(PushRequestContext pushRequestContext) 
	{
		return PushXMLRequest.getPushPoll(pushRequestContext.sessionId, pushRequestContext.subscription, pushRequestContext.ackId);
	}
	
	protected void startDocument(XmlPullParser xpp) 
	{
	}
	
	protected void endDocument(XmlPullParser xpp)
	{
	}
	
	protected void startTag(XmlPullParser xpp) throws XmlPullParserException, IOException 
	{
		String name = xpp.getName();
		switch (state) 
		{
			case push:
				if (name.equals(MESSAGE)) 
				{
					for (int i=0; i<xpp.getAttributeCount(); i++) 
						if (xpp.getAttributeName(i).equals(ATTR_ID))
							messageId = Integer.parseInt(xpp.getAttributeValue(i));
					// The state moves to message for every message element, with or without an id.
					state = ParserState.message;
				}
				break;
				
			case message:
				if (name.equals(CATEGORY))
				{
					String s = getText(xpp);
					
					// An unknown category leaves the state at message, so the rest of that message
					// is ignored until its end tag.
					if (TEXT_EVENT_DO_STATE_CHANGED.equals(s) || TEXT_INPUT_UPDATE.equals(s))
					{
						eventDoStateChanged = true;
						state = ParserState.eventDoStateChanged;
					} else
					if (TEXT_UPDATE_DO.equals(s))
					{
						updateDo = true;
						state = ParserState.updateDo;
					} else
					if (TEXT_EVENT_SCHEDULE_START_STOP.equals(s))
					{
						eventSchedulesStartStop = true;
						state = ParserState.scheduleStartStop;
					} else
					if (TEXT_UPDATE_SCHEDULE_ADD.equals(s) || TEXT_UPDATE_SCHEDULE_UPDATE.equals(s))
					{
						updateSchedules = true;
						state = ParserState.updateSchedules;
					}
				}
				break;
				
			case eventDoStateChanged:
				if (name.equals(VAR))
				{
					for (int i=0; i<xpp.getAttributeCount(); i++) 
						if (xpp.getAttributeName(i).equals(ATTR_KEY))
						{
							String key = xpp.getAttributeValue(i);
							
							// Keys look like output<N>_state or output<N>_consumption; the number
							// is cut from between the prefix and the suffix, so "output3_state"
							// gives substring(6, 7) = "3".
							if (key.startsWith(SUBSTR_OUTPUT))
							{
								if (key.endsWith(SUBSTR_STATE))
								{
									int no = Integer.parseInt(key.substring(SUBSTR_OUTPUT.length(), key.length() - SUBSTR_STATE.length()));
									// outputs are numbered 1..4
									if (no >= 1 && no <= NetioConf.PORTS)
									{
										// Any text other than on, resetting or starting, including
										// an empty element, counts as OFF.
										EOutletState os = EOutletState.OFF;
										String value = getText(xpp);
										if (value.equals(ATTR_ON))	 os = EOutletState.ON;
										if (value.equals(ATTR_RESETTING)) os = EOutletState.RESETTING;
										if (value.equals(ATTR_STARTING)) os = EOutletState.STARTING;
										outputStates.put(no - 1, os); // convert to zero based numbering
									}
									// Leaves the attribute loop, so a state key is never also
									// checked for the consumption suffix.
									break;
								}
								
								if (key.endsWith(SUBSTR_CONSUMPTION))
								{
									int no = Integer.parseInt(key.substring(SUBSTR_OUTPUT.length(), key.length() - SUBSTR_CONSUMPTION.length()));
									if (no >= 1 && no <= NetioConf.PORTS)
									{
										String value = getText(xpp);
										// For "output2_consumption" with text 150, consumptions
										// gets key 1 mapped to 150; non-numeric text throws
										// NumberFormatException.
										int consumption = Integer.parseInt(value);
										consumptions.put(no - 1, consumption); // convert to zero based numbering
									}
								}
							}
						}					
				}
				break;

			case scheduleStartStop:
				if (name.equals(SCHEDULE_ID))
					actScheduleId = Integer.parseInt(getText(xpp));

				if (name.equals(ACTIVE))
					actScheduleState = getText(xpp).equals(ATTR_TRUE);

				// scheduleId and active may come in either order. The pair is stored once both are
				// seen, then cleared for the next schedule, so a lone value waits for its partner.
				if (actScheduleId != null && actScheduleState != null)
				{
					scheduleStates.put(actScheduleId, actScheduleState);
					actScheduleId = null;
					actScheduleState = null;
				}

				break;
				
			default: break;
		}
	}
	
	protected boolean endTag(XmlPullParser xpp) 
	{
		// if true, the XML parser continues to parse another delegated communicator
		String name = xpp.getName();
		switch (state) 
		{
			// Only the end of a message is handled here, whichever category it held. Returning to
			// push tells the base parser the delegated element is finished.
			case message:
			case eventDoStateChanged:
			case updateDo:
			case scheduleStartStop:
			case updateSchedules:
				if (name.equals(MESSAGE))
					state = ParserState.push;
				break;
				
			default: break;
		}
		
		return state == ParserState.push;
	}		
}
