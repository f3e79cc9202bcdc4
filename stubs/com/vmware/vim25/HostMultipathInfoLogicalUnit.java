// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostMultipathInfoLogicalUnit {
	private String key;
	private String id;
	private String lun;
	private List<HostMultipathInfoPath> path;
	private HostMultipathInfoLogicalUnitPolicy policy;
	private HostMultipathInfoLogicalUnitStorageArrayTypePolicy storageArrayTypePolicy;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getLun() { return lun; }
	public void setLun(String lun) { this.lun = lun; }
	public List<HostMultipathInfoPath> getPath() { if (path == null) path = new ArrayList<>(); return path; }
	public HostMultipathInfoLogicalUnitPolicy getPolicy() { return policy; }
	public void setPolicy(HostMultipathInfoLogicalUnitPolicy policy) { this.policy = policy; }
	public HostMultipathInfoLogicalUnitStorageArrayTypePolicy getStorageArrayTypePolicy() { return storageArrayTypePolicy; }
	public void setStorageArrayTypePolicy(HostMultipathInfoLogicalUnitStorageArrayTypePolicy storageArrayTypePolicy) { this.storageArrayTypePolicy = storageArrayTypePolicy; }
}
