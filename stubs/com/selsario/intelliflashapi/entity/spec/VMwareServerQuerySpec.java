// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the vCenter(s) an array request is about.
package com.selsario.intelliflashapi.entity.spec;

import java.util.List;

public class VMwareServerQuerySpec {
	public List<VCenterInfo> vcenters;
	public String vcenterName;
	public String vcenterInstanceUuid;
	public String publicKey;
	public String encryptData;
	public String username;
	public String password;
}
