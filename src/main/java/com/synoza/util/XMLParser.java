/*
 * Reads settings from an XML stream with Android's pull parser and copies the text of known child
 * tags into setter calls on holder objects. getInfos builds one ServerXMLInfo per element named by
 * root and returns them in document order, while parseInfoXML writes every recognised tag in the
 * whole document into a single SyncState supplied by the caller. Both methods walk the events
 * once, from the first to END_DOCUMENT, and let any parser or stream exception reach the caller.
 */
package com.synoza.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XMLParser {

	/**
	 * The list is created at START_DOCUMENT, so a stream with no root elements yields an empty
	 * list, and a null root also yields an empty list because no record is ever opened.
	 */
	public static List<ServerXMLInfo> getInfos(InputStream instream,String root) throws Exception { //select data from xml file
		List<ServerXMLInfo> ServerInfos = null;
		ServerXMLInfo ServerInfo = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_DOCUMENT:
					ServerInfos = new ArrayList<ServerXMLInfo>(); 
					break;
				case XmlPullParser.START_TAG:
					String n = parser.getName();
					// A start tag named root opens a new record; if another root start tag comes
					// before this one closes, the unsaved record is replaced.
					if (root != null && root.equals(n)) {
						ServerInfo = new ServerXMLInfo(); 
					}
					// Tags outside a root element are skipped because ServerInfo is null there,
					// and unknown tag names inside a record are ignored.
					if (null != ServerInfo) {
						if ("path".equals(n)) {
							// nextText reads the text and moves the parser onto the element's end
							// tag, so these child end tags never reach the END_TAG case; root must
							// therefore not share a name with any of these tags, or its record
							// would never be added.
							ServerInfo.setPath(parser.nextText());
						} else if ("uuid".equals(n)) {
							ServerInfo.setUuid(parser.nextText());
						} else if ("date".equals(n)) {
							ServerInfo.setDate(parser.nextText());
						} else if ("type".equals(n)) {
							ServerInfo.setType(parser.nextText());
						} else if ("full".equals(n)) {
							ServerInfo.setLfsync(parser.nextText());
						} else if ("app".equals(n)) {
							ServerInfo.setAppId(parser.nextText());
						} else if ("url".equals(n)) {
							ServerInfo.setUrl(parser.nextText());
						} else if ("gcm".equals(n)) {
							ServerInfo.setFCMResponse(parser.nextText());
						} else if ("askumts".equals(n)) {
							ServerInfo.setAskUmts(parser.nextText());
						} else if ("askwifi".equals(n)) {
							ServerInfo.setAskWifi(parser.nextText());
						} else if ("autorefresh".equals(n)) {
							ServerInfo.setAutoRefresh(parser.nextText());
						} else if ("autorefreshsilent".equals(n)) {
							ServerInfo.setAutoRefreshSilent(parser.nextText());
						} else if ("wakeuprefresh".equals(n)) {
							ServerInfo.setWakeUpRefresh(parser.nextText());
						} else if ("lazyload".equals(n)) {
							ServerInfo.setLazyLoad(parser.nextText());
						} else if ("serverprotocol".equals(n)) {
							ServerInfo.setServerProtocol(parser.nextText());
						} else if ("servername".equals(n)) {
							ServerInfo.setServerName(parser.nextText());
						} else if ("serverpath".equals(n)) {
							ServerInfo.setServerPath(parser.nextText());
						} else if ("serverfile".equals(n)) {
							ServerInfo.setServerFile(parser.nextText());
						} else if ("socketserverurl".equals(n)) {
							ServerInfo.setSocketServerUrl(parser.nextText());
						} else if ("socketserverpath".equals(n)) {
							ServerInfo.setSocketServerPath(parser.nextText());
						} else if ("user".equals(n)) {
							ServerInfo.setUser(parser.nextText());
						} else if ("offlineretention".equals(n)) {
							ServerInfo.setOfflineRetention(parser.nextText());
						} else if ("otpkey".equals(n)) {
							ServerInfo.setOtpKey(parser.nextText());
						} else if ("hidesoftbuttons".equals(n)) {
							ServerInfo.setHideSoftbuttons(parser.nextText());
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// Closing the root element stores the finished record and clears it, so later
					// sibling tags cannot write into it.
					if (root != null && root.equals(parser.getName())) {
						if (ServerInfos == null) {
							throw new AssertionError();
						}
						ServerInfos.add(ServerInfo);
						ServerInfo = null;
					}
					break;
			}
			event = parser.next();
		}
		return ServerInfos;
	}

	/**
	 * The root argument is not used here: every matching tag anywhere in the document calls its
	 * setter, so a tag that appears twice calls it twice in document order.
	 */
	public static void parseInfoXML(SyncState storage, InputStream instream,String root) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_TAG:
					String n = parser.getName();
					// With a null storage the whole stream is still read, but nothing is stored.
					if (null != storage) { // all tags
						if ("size".equals(n)) {
							storage.setSize(parser.nextText());
						} else if ("path".equals(n)) {
							storage.setPath(parser.nextText());
						} else if ("uuid".equals(n)) {
							storage.setUuid(parser.nextText());
						} else if ("date".equals(n)) {
							storage.setDate(parser.nextText());
						} else if ("sha1".equals(n)) {
							storage.setSha1(parser.nextText());
						} else if ("type".equals(n)) {
							storage.setType(parser.nextText());
						} else if ("full".equals(n)) {
							storage.setLfsync(parser.nextText());
						} else if ("app".equals(n)) {
							storage.setAppId(parser.nextText());
						} else if ("url".equals(n)) {
							storage.setUrl(parser.nextText());
						} else if ("expandsize".equals(n)) {
							storage.setExpandSize(parser.nextText());
						} else if ("landingpage".equals(n)) {
							storage.setLandingPage(parser.nextText());
						} else if ("script".equals(n)) {
							storage.setScript(parser.nextText());
						} else if ("force".equals(n)) {
							storage.setForce(parser.nextText());
						} else if ("error".equals(n)) {
							storage.setError(parser.nextText());
						}else if ("secret".equals(n)) {
							storage.setSecret(parser.nextText());
						}    	    			
					}
					break;

				default:
			}
			event = parser.next();
		}
	}
}
