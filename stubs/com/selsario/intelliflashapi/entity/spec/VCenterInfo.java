// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a vCenter server.
package com.selsario.intelliflashapi.entity.spec;

public class VCenterInfo {
	public String name;
	public String serviceGuid;

	public VCenterInfo() {
	}

	public VCenterInfo(String name, String serviceGuid) {
		this.name = name;
		this.serviceGuid = serviceGuid;
	}
}
