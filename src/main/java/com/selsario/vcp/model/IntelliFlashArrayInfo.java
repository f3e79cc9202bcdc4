/*
 * A data holder for one array, with public fields for its status, names, address, authentication,
 * version, Fibre Channel support, thumbprint, floating IPs and maps. It can be built empty or
 * filled from an IntelliFlashArray.
 */
package com.selsario.vcp.model;

import com.selsario.intelliflashapi.entity.DynamicData;
import com.selsario.intelliflashapi.entity.FloatingIP_V2_2;

import java.util.Collection;
import java.util.Map;

public class IntelliFlashArrayInfo extends DynamicData {

	public String status;
	public String name;
	public String displayName;
	public String ip;
	public String authentication;
	public String intelliFlashVersion;
	public boolean fcSupported;
	public String thumbPrint;
	public Collection<FloatingIP_V2_2> floatingIPs;
	public Map<String, Map<String, String>> luIDMap;
	public Map<String, String> shareDataPathMap;

	public IntelliFlashArrayInfo() {

	}

	// copy constructor pattern
	public IntelliFlashArrayInfo(IntelliFlashArray ifa) {
		// A null argument leaves every field at its default: null for references and false for
		// fcSupported. shareDataPathMap is never set by this constructor.
		if (ifa != null) {
			ip = ifa.getIp();
			name = ifa.getName();
			displayName = ifa.getDisplayName();
			authentication = ifa.getAuthentication();
			intelliFlashVersion = ifa.getIntelliFlashVersion();
			floatingIPs = ifa.getFloatingIPs();
			luIDMap = ifa.getLuIDMap();
			status = ifa.getStatus();
			fcSupported = ifa.isFcSupported();
			thumbPrint = ifa.getThumbPrint();
		}
	}

}
