// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

/**
 * vim25's HostConfigManager holds many more references, such as networkSystem, than these three.
 */
public class HostConfigManager {
	private ManagedObjectReference advancedOption;
	private ManagedObjectReference storageSystem;
	private ManagedObjectReference patchManager;

	public ManagedObjectReference getAdvancedOption() { return advancedOption; }
	public void setAdvancedOption(ManagedObjectReference advancedOption) { this.advancedOption = advancedOption; }
	public ManagedObjectReference getStorageSystem() { return storageSystem; }
	public void setStorageSystem(ManagedObjectReference storageSystem) { this.storageSystem = storageSystem; }
	public ManagedObjectReference getPatchManager() { return patchManager; }
	public void setPatchManager(ManagedObjectReference patchManager) { this.patchManager = patchManager; }
}
