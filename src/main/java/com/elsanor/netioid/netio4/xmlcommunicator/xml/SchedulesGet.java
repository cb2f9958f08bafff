/*
 * Builds the schedule-listing request and parses the XML answer into ScheduleConfig objects keyed
 * by their id. parse resets the state to result and hands the text to the base class's parseXML,
 * which drives startTag and endTag. A schedule start tag creates a config from its attributes and
 * switches to schedule state, where a name tag fills in the name. The matching end tag stores the
 * config and returns to result state, after which getSchedule looks configs up by id.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.ScheduleConfig;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulesGet extends ResponseParser implements Serializable{
	private enum ParserState {
		result,
		schedule		
	};
	
	private static final long serialVersionUID = 1L;	
	
	private ParserState state;

	private ScheduleConfig actConfig;
	/**
	 * Not cleared by parse, so configs from an earlier parse stay; a repeated id replaces the
	 * earlier config.
	 */
	private HashMap<Integer, ScheduleConfig> map = new HashMap<Integer, ScheduleConfig>();
	
	public SchedulesGet(ContextPackage contextPackage) {
		super(contextPackage);
	}	
	
	
	@Override
	public void parse(String hwAnswer) throws XmlPullParserException, IOException {		
		state = ParserState.result;
		parseXML(hwAnswer);
	}
	
	@Override
	public String getRequest(RequestContext ctx) {
		return XMLRequest.getSchedules(ctx.sessionId);		
	}
	
	
	public ScheduleConfig getSchedule(int id) {
		// Returns null for any id that was not parsed.
		return map.get(id);
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {}

	@Override
	protected void endDocument(XmlPullParser xpp) {}

	@Override
	protected void startTag(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		
		String tagName = xpp.getName();		
		switch(state) {
		case result:{
			if (tagName.equals("schedule")) {
				actConfig = new ScheduleConfig();
				for(int i=0; i<xpp.getAttributeCount();i++) {
					if (xpp.getAttributeName(i).equals("id"))				
						actConfig.id = Integer.parseInt(xpp.getAttributeValue(i));					
					
					if (xpp.getAttributeName(i).equals("active"))
						actConfig.active = xpp.getAttributeValue(i).equals("true");
				}
				state = ParserState.schedule;												
			}							
			break;
		}
		case schedule:
			if(tagName.equals("name")){
				actConfig.name=getText(xpp);
			}
			break;
		}
	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {
		String tagName = xpp.getName();
		
		switch(state) {
		case schedule: {			
			if (tagName.equals("schedule")) {
				// Configs are stored only at the closing schedule tag, so a schedule element that
				// never closes is not stored.
				map.put(actConfig.id, actConfig);
				state = ParserState.result;	
				actConfig = null;
			}			
			break;
		}
		}		
		
		// False only while inside a schedule element, true otherwise.
		return state == ParserState.result;
	}

}
