/*
 * Turns a digital-outputs reply into an OutletsConfig and hands it, together with the reply's
 * error state, to callers as an OutletsGet. The base parseXML walks the XML and passes every tag
 * below result, other than error, to startTag and endTag here. These track their place with a
 * private ParserState: a digitalOutputs section creates the config and one OutletConfig per valid
 * do element, and a variables section fills in each outlet's state and consumption. parse must run
 * before getOutletsGet, because the config and the error are only set during parsing.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.xml;

import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletConfig;
import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.TimerConfigNetio4;
import com.elsanor.netioid.netio4.xmlcommunicator.dataclass.WatchdogConfigNetio4;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DigitalOutputs extends ResponseParser implements Serializable{
	private static final long serialVersionUID = 1L;

	private enum ParserState {
		result, digitalOutputs, dO, watchdog, watchdogPing, variables };

	/**
	 * Position inside the delegated part of the reply; result means between sections, and endTag
	 * reports that value back so the base parser knows a section has closed.
	 */
	private ParserState state;

	private OutletsConfig outletsConfig;
	/**
	 * Outlet whose do element is being read; description, schedule and watchdog tags write into
	 * it.
	 */
	private OutletConfig actOutletConfig;

	public DigitalOutputs(){
		super(null);
	}

	public DigitalOutputs(ContextPackage contextPackage){
		super(contextPackage);
	}

	public OutletsGet getOutletsGet(){
		// outletsConfig is still null if no reply has been parsed or the parsed reply had no
		// digitalOutputs section.
		OutletsGet outletsGet = new OutletsGet(getError().getResponseState(),getError().message,contextPackage);
		outletsGet.outletsConfig = outletsConfig;
		return outletsGet;
	}
	
	@Override
	public void parse(String responseText) throws XmlPullParserException, IOException {
		reset();
		parseXML(responseText);
		// Even a reply whose error code is 0 becomes a format error when it had no digitalOutputs
		// section or the first outlet's state is still UNKNOWN after parsing.
		if (!isError())
			if (outletsConfig == null || (outletsConfig.outlets[0].outletState == EOutletState.UNKNOWN)) {
				error.code = ErrorCode.xmlFormatError.getCode();
				error.message = "No digital outputs.";
			}
	}

	private void reset() {
		// Set on every parse so that a reused parser starts outside any section.
		state = ParserState.result;
	}

	@Override
	public String getRequest(RequestContext context) {
		return XMLRequest.getDigitalOutputsRequest(context.sessionId);
	}

	@Override
	protected void startDocument(XmlPullParser xpp) {}

	@Override
	protected void endDocument(XmlPullParser xpp) {}

	@Override
	protected void startTag(XmlPullParser xpp)throws XmlPullParserException, IOException {
		String actName = xpp.getName();
		
		switch(state){
		case result:
			// The digitalOutputs tag itself arrives here as the first delegated tag, so the config
			// exists before any do element is stored into it.
			if(actName.equals(DIGITAL_OUTPUTS)){
				state = ParserState.digitalOutputs;
				outletsConfig = new OutletsConfig();
			}
			if(actName.equals(VARIABLES)){
				state = ParserState.variables;
			}
			break;
		case digitalOutputs:
			if(actName.equals(DO)){
				// Only the id attribute matters; an id outside 1..NetioConf.PORTS leaves the state
				// at digitalOutputs, so that do element's children are ignored.
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					if(xpp.getAttributeName(i).equals(ATTR_ID)){
						int id = Integer.parseInt(xpp.getAttributeValue(i));
						if(id>=1 && id<=NetioConf.PORTS){
							actOutletConfig = new OutletConfig();
							// Ids in the reply are one-based and array slots zero-based: id 2 is
							// stored at outlets[1].
							outletsConfig.outlets[id-1] = actOutletConfig;
							state = ParserState.dO;
							break;
						}
					}
				}
			}
			break;
		case dO:
			if(actName.equals(DESCRIPTION)){
				actOutletConfig.outletName = getText(xpp);
			}
			// A schedule tag does not change the state, so later sibling tags are still read as
			// part of the same do element.
			if(actName.equals(SCHEDULE)){
				TimerConfigNetio4 timerConfig = new TimerConfigNetio4();
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					if(xpp.getAttributeName(i).equals(ATTR_ENABLED)){
						String val = xpp.getAttributeValue(i);
						if(val.equals(ATTR_TRUE))
							actOutletConfig.timerEnabled = true;
						if(val.equals(ATTR_FALSE))
							actOutletConfig.timerEnabled = false;
					}
					if(xpp.getAttributeName(i).equals(ATTR_ID))
						timerConfig.setConfig(Integer.parseInt(xpp.getAttributeValue(i)));
				}
				actOutletConfig.timerConfig = timerConfig;
			}
			if(actName.equals(WATCHDOG)){
				WatchdogConfigNetio4 watchdogConfig = new WatchdogConfigNetio4();
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					if(xpp.getAttributeName(i).equals(ATTR_ENABLED)){
						String val = xpp.getAttributeValue(i);
						if(val.equals(ATTR_TRUE))
							actOutletConfig.watchdogEnabled = true;
						if(val.equals(ATTR_FALSE))
							actOutletConfig.watchdogEnabled = false;
					}
				}
				actOutletConfig.watchdogConfig = watchdogConfig;
				// Child tags are then read in the watchdog state until the watchdog end tag
				// returns to dO.
				state = ParserState.watchdog;
			}
			break;
		case variables:
			if(actName.equals(VAR)){
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					if(xpp.getAttributeName(i).equals(ATTR_KEY)){
						String key = xpp.getAttributeValue(i);
						// Keys look like output<n>_state or output<n>_consumption, and n is cut
						// out between prefix and suffix: output3_state gives substring(6, 7) =
						// "3", which is stored at outlets[2].
						if(key.startsWith(SUBSTR_OUTPUT)){
							if(key.endsWith(SUBSTR_STATE)){
								int id = 
									Integer.parseInt(
										key.substring(SUBSTR_OUTPUT.length(), key.length()-SUBSTR_STATE.length()));
								if(id>=1 && id<=NetioConf.PORTS){
									// Any value other than on, resetting or starting, including
									// off, is stored as OFF.
									EOutletState outletState = EOutletState.OFF;
									String value = getText(xpp);
									if(value.equals(ATTR_ON))
										outletState = EOutletState.ON;
									if(value.equals(ATTR_RESETTING))
										outletState = EOutletState.RESETTING;
									if(value.equals(ATTR_STARTING))
										outletState = EOutletState.STARTING;
									outletsConfig.outlets[id-1].outletState = outletState;
								}
							}
							if(key.endsWith(SUBSTR_CONSUMPTION)){
								int id = 
										Integer.parseInt(
											key.substring(SUBSTR_OUTPUT.length(), key.length()-SUBSTR_CONSUMPTION.length()));
								if(id>=1 && id<=NetioConf.PORTS){
									String value = getText(xpp);
									// A consumption text that is not an integer makes parseInt
									// throw, which ends the whole parse.
									int consumption = Integer.parseInt(value);
									outletsConfig.outlets[id-1].consumption = consumption;
								}
							}
							// Only the first key attribute that starts with the output prefix is
							// handled.
							break;
						}
					}
				}
			}
			break;
		case watchdog:
			if(actName.equals(PING)){
				state = ParserState.watchdogPing;
			}
			break;
		case watchdogPing:
			// The cast relies on the WatchdogConfigNetio4 stored when the watchdog tag opened.
			if(actName.equals(ADDRESS)){
				((WatchdogConfigNetio4)actOutletConfig.watchdogConfig).setIp(getText(xpp));
			}
			if(actName.equals(INTERVAL)){
				((WatchdogConfigNetio4)actOutletConfig.watchdogConfig).setInterval(Integer.parseInt(getText(xpp)));
			}
			if(actName.equals(TIMEOUT)){
				((WatchdogConfigNetio4)actOutletConfig.watchdogConfig).setTimeout(Integer.parseInt(getText(xpp)));
			}
			break;
		default:break;
		}
	}

	@Override
	protected boolean endTag(XmlPullParser xpp) {
		String actName = xpp.getName();
		switch(state){
		case dO:
			if(actName.equals(DO)){
				state = ParserState.digitalOutputs;
			}
			break;
		case digitalOutputs:
			if(actName.equals(DIGITAL_OUTPUTS)){
				state = ParserState.result;
			}
			break;
		case watchdog:
			if(actName.equals(WATCHDOG)){
				state = ParserState.dO;
			}
			break;
		case watchdogPing:
			if(actName.equals(PING)){
				state = ParserState.watchdog;
			}
			break;
		case variables:
			if(actName.equals(VARIABLES)){
				state = ParserState.result;
			}
			break;
		default:break;
		}
		// Returning true hands control back to the base parser; for example, closing
		// digitalOutputs sets result here, so the next tag starts a new section.
		return state==ParserState.result;
	}
}
