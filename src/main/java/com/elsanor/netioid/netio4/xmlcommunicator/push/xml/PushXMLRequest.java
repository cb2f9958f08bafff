/*
 * Builds the three push request documents by filling fixed XML templates with String.format, each
 * %s taking the next argument in order.
 */
package com.elsanor.netioid.netio4.xmlcommunicator.push.xml;

public class PushXMLRequest
{
	/**
	 * The filter's categories cover every category PushPoll recognises, plus
	 * device/schedule/delete, which PushPoll does not act on.
	 */
	public static String getPushConnect(String sessionId)
	{
		String ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<push action=\"connect\" sessionId=\"%s\">" +
				"<filter id=\"mobileClient\">" +
					"<category>device/event/DoStateChanged</category>" +
					"<category>device/update/do</category>" +
					"<category>device/schedule/add</category>" +
					"<category>device/schedule/update</category>" +
					"<category>device/schedule/delete</category>" +
					"<category>device/event/ScheduleStartStop</category>" +
					"<category>device/event/Input_update</category>" +
				"</filter>" +
			"</push>";

		return String.format(ret, sessionId);
	}

	/**
	 * Same filter as getPushConnect, except that device/event/Input_update is not subscribed.
	 */
	public static String getPushConnectNoConsumption(String sessionId)
	{
		String ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<push action=\"connect\" sessionId=\"%s\">" +
				"<filter id=\"mobileClient\">" +
				"<category>device/event/DoStateChanged</category>" +
				"<category>device/update/do</category>" +
				"<category>device/schedule/add</category>" +
				"<category>device/schedule/update</category>" +
				"<category>device/schedule/delete</category>" +
				"<category>device/event/ScheduleStartStop</category>" +
				"</filter>" +
				"</push>";

		return String.format(ret, sessionId);
	}

	public static String getPushPoll(String sessionId, String subscription, int ackId)
	{
		// The int ackId is formatted through %s, so ackId 7 gives ack="7".
		String ret = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><push action=\"poll\" sessionId=\"%s\" subscription=\"%s\" ack=\"%s\"/>";

		return String.format(ret, sessionId, subscription, ackId);
	}
}
