// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostFileSystemMountInfo {
	private HostFileSystemVolume volume;
	private String vStorageSupport;

	public HostFileSystemVolume getVolume() { return volume; }
	public void setVolume(HostFileSystemVolume volume) { this.volume = volume; }
	public String getVStorageSupport() { return vStorageSupport; }
	public void setVStorageSupport(String vStorageSupport) { this.vStorageSupport = vStorageSupport; }
}
