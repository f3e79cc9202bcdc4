// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

/**
 * vim25's ScsiLun extends HostDevice and has many more properties; this stub holds six strings.
 */
public class ScsiLun {
	private String key;
	private String uuid;
	private String canonicalName;
	private String displayName;
	private String vendor;
	private String model;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getCanonicalName() { return canonicalName; }
	public void setCanonicalName(String canonicalName) { this.canonicalName = canonicalName; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getVendor() { return vendor; }
	public void setVendor(String vendor) { this.vendor = vendor; }
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }
}
