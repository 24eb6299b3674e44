/*
 * Converts parsed server and group records into the app's bean lists. Groups map one to one. Each
 * server fills a template bean, which is then expanded into one clone per contact, plus the
 * template itself when a public IP and a positive port exist. Null inputs give null, and the
 * template's probe key comes from StKeyManager.
 */
package com.galsario.remote.utils;

import android.text.TextUtils;

import com.galsario.remote.bean.GroupBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.xml.FulongContact;
import com.galsario.remote.fulong.xml.FulongGroup;
import com.galsario.remote.fulong.xml.FulongServer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StXMLParser {
	
	final private static Logger LOG = LoggerFactory.getLogger("ST-Main");
	
	public static List<ServerBean> convertServer(FulongServer server,
			FulongSettings apiSetting, ServerBean serverBase) {
		if (server != null) {
			// Always marks the results as group entries.
			return convertServer(server, apiSetting, true,serverBase);
		} else {
			return null;
		}
	}
	
	public static List<GroupBean> convertGroups(
			List<FulongGroup> groupList) {
		if (groupList == null) {
			return null; 
		}
		List<GroupBean> groupList2 = new ArrayList<GroupBean>();
		for (FulongGroup p : groupList) {
			GroupBean groupBean = new GroupBean();
			
			groupBean.setMacUid(p.getUuid());
			groupBean.setGid(p.getID());
			groupBean.setName(p.getName());
			
			groupBean.setMacName(p.getName());
			groupBean.setIsGroup(true);
			groupBean.setMacOnline(true);
			if (p.getRdptype() != null) {
				// RDP type text is shifted by one, e.g. "0" becomes 1; non-numeric text makes
				// parseInt throw NumberFormatException.
				int rdpType = Integer.parseInt(p.getRdptype()) + 1;
				groupBean.setMacRDPType(rdpType);
			}

			groupList2.add(groupBean);
		}
		return groupList2;
	}	
	
	public static List<ServerBean> convertServer(FulongServer server,
			FulongSettings apiSetting, boolean isGroup , ServerBean serverBase) {
		if(server == null) {
			return null;
		}
		List<ServerBean> serverList = new ArrayList<ServerBean>();
		ServerBean serverBean;
		if(serverBase == null){
			serverBean = new ServerBean();
		}else{
			// Starting from a clone of serverBase carries the template's other fields into every
			// result.
			serverBean = (ServerBean)serverBase.clone();
		}
		serverBean.setMacName(server.getName());
		serverBean.setMacUid(server.getUid());
		serverBean.setMacForceAuth(server.getForceAuth());
		serverBean.setMacIsLanSSL(server.getCapability());
		serverBean.setIsMeeting(server.isMeeting());
		
		serverBean.setMacServerStatus(server.getStatus());
		serverBean.setMacServerType(server.getOs());
		serverBean.setMacWorkType(0);
		serverBean.setIsGroup(isGroup);
		// A failed hex decode is logged and leaves whatever hello key the template already had.
		if (!TextUtils.isEmpty(server.getSRSKey())) {
			try {
				serverBean.setMacHelloKey(TypeConversion
						.hexToBytes(server.getSRSKey()));
			} catch (Exception e) {
				LOG.error("StXMLParser::converToServerList convert SRS key failed", e);
			}
		}
		
		if (server.getRdpType() != null) {
			int rdpType = Integer.parseInt(server.getRdpType()) + 1;
			serverBean.setMacRDPType(rdpType);
		}
		
		// Arguments land as spid, apiAPIKey and srsKey, and the SC_SRS type hashes only the client
		// id and the decoded server uid, so the username has no effect.
		serverBean.setMacProbeKey(StKeyManager.probeKeyFactory.getProbeKey(StKeyManager.probeKeyFactory.PROBE_TYPE.PROBE_TYPE_MASK_SC_SRS,apiSetting.getUsername(),apiSetting.getClientId(), serverBean.getMacUid()));
		
		//from FulongContact
		for (FulongContact contact : server.getContacts()) {
			// LAN maps to 0, WLAN to 1, and any other kind, including RELAY, to -1.
			int netdevType = -1;
			if ("LAN".equalsIgnoreCase(contact.getKind())) {
				netdevType = 0;
			} else if ("WLAN".equalsIgnoreCase(contact.getKind())) {
				netdevType = 1;
			}
			
			// Each contact clones the finished template, so one contact's address and port never
			// reach another entry.
			ServerBean tmpServerBean = (ServerBean)serverBean.clone();
			
			tmpServerBean.setMacAddr(contact.getAddr());
			// An empty address falls back to the contact's FQDN.
			if(TextUtils.isEmpty(contact.getAddr()) && !TextUtils.isEmpty(contact.getFqdn())){
				tmpServerBean.setMacAddr(contact.getFqdn());
			}
			tmpServerBean.updateMacIP();
			tmpServerBean.setMacPort(contact.getPort());
			tmpServerBean.setMacRelayKey(contact.getKey());
			tmpServerBean.setMacNetDevType(netdevType);
			tmpServerBean.setMacHWAddr(contact.getMacAddr());
			tmpServerBean.setMacKind(contact.getKind());
			tmpServerBean.setLocalRelay(false);
			
			if("RELAY".equalsIgnoreCase(contact.getKind())) {
				tmpServerBean.setMacWorkType(2);
				// Relay contacts flagged to use the API endpoint take the API address and port,
				// and the IP is cleared before updateMacIP runs on the new address.
				if(contact.useAPIAddr()) {
					tmpServerBean.setMacAddr(apiSetting.getApiAddress());
					tmpServerBean.setMacPort(apiSetting.getApiPort());
					tmpServerBean.setMacIP(null);
					tmpServerBean.updateMacIP();
				}
			}
			else if("LOCALRELAY".equalsIgnoreCase(contact.getKind())) {
				// Local relays also use work type 2 but set the local-relay flag; all other kinds
				// keep work type 0.
				tmpServerBean.setMacWorkType(2);
				tmpServerBean.setLocalRelay(true);
			}
			serverList.add(tmpServerBean);
		}
		
		//public IP
		if(!TextUtils.isEmpty(server.getPublicIp()) && server.getPublicPort() > 0) {
			// The template itself is added, not a clone, after all contact clones have been made.
			serverBean.setMacAddr(server.getPublicIp());
			serverBean.setMacIP(server.getPublicIp());
			serverBean.setMacPort(server.getPublicPort());
			
			serverList.add(serverBean);
		}
		
		return serverList;
	}
	
	
	public static List<ServerBean> convertServers(
			List<FulongServer> serverInfoList, FulongSettings apiSetting, boolean isGroup) {
		if (serverInfoList == null) {
			return null;
		}
		List<ServerBean> serverInfoList2 = new ArrayList<ServerBean>();
		for (FulongServer p : serverInfoList) {
			// Servers are converted without a template, and their results are flattened in input
			// order.
			serverInfoList2.addAll(convertServer(p,apiSetting, isGroup, null));
		}
		return serverInfoList2;
	}	
}
