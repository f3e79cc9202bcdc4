// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

/**
 * vim25's HostConfigInfo has many more properties than these three.
 */
public class HostConfigInfo {
	private HostFileSystemVolumeInfo fileSystemVolume;
	private HostStorageDeviceInfo storageDevice;
	private HostNetworkInfo network;

	public HostFileSystemVolumeInfo getFileSystemVolume() { return fileSystemVolume; }
	public void setFileSystemVolume(HostFileSystemVolumeInfo fileSystemVolume) { this.fileSystemVolume = fileSystemVolume; }
	public HostStorageDeviceInfo getStorageDevice() { return storageDevice; }
	public void setStorageDevice(HostStorageDeviceInfo storageDevice) { this.storageDevice = storageDevice; }
	public HostNetworkInfo getNetwork() { return network; }
	public void setNetwork(HostNetworkInfo network) { this.network = network; }
}
