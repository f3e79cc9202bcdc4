// Stand-in for VMware's vim25 service endpoint interface (its JAX-WS binding is not available here): the methods the plug-in calls.
package com.vmware.vim25;

import java.util.List;

/**
 * Declares only these operations, while the VimPortType of the real vim25 binding declares every
 * operation of the vSphere API.
 */
public interface VimPortType {
	ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
	List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
	ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;
	void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
	List<OptionValue> queryOptions(ManagedObjectReference _this, String name) throws InvalidNameFaultMsg, RuntimeFaultFaultMsg;
	void updateOptions(ManagedObjectReference _this, List<OptionValue> changedValue) throws InvalidNameFaultMsg, RuntimeFaultFaultMsg;
	void setMultipathLunPolicy(ManagedObjectReference _this, String lunId, HostMultipathInfoLogicalUnitPolicy policy) throws RuntimeFaultFaultMsg;
	ManagedObjectReference scanHostPatchV2Task(ManagedObjectReference _this, List<String> metaUrls, List<String> bundleUrls, HostPatchManagerPatchManagerOperationSpec spec) throws RuntimeFaultFaultMsg;
	ManagedObjectReference installHostPatchV2Task(ManagedObjectReference _this, List<String> metaUrls, List<String> bundleUrls, List<String> vibUrls, HostPatchManagerPatchManagerOperationSpec spec) throws RuntimeFaultFaultMsg;
	ManagedObjectReference uninstallHostPatchTask(ManagedObjectReference _this, List<String> bulletinIds, HostPatchManagerPatchManagerOperationSpec spec) throws RuntimeFaultFaultMsg;
	ManagedObjectReference rebootHostTask(ManagedObjectReference _this, boolean force) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;
	ManagedObjectReference findByInventoryPath(ManagedObjectReference _this, String inventoryPath) throws RuntimeFaultFaultMsg;
	ManagedObjectReference findByIp(ManagedObjectReference _this, ManagedObjectReference datacenter, String ip, boolean vmSearch) throws RuntimeFaultFaultMsg;
	ManagedObjectReference cloneVMTask(ManagedObjectReference _this, ManagedObjectReference folder, String name, VirtualMachineCloneSpec spec) throws RuntimeFaultFaultMsg;
	ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host) throws RuntimeFaultFaultMsg;
	ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
	ManagedObjectReference destroyTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
	void createCustomizationSpec(ManagedObjectReference _this, CustomizationSpecItem item) throws RuntimeFaultFaultMsg;
	CustomizationSpecItem getCustomizationSpec(ManagedObjectReference _this, String name) throws RuntimeFaultFaultMsg;
	void deleteCustomizationSpec(ManagedObjectReference _this, String name) throws RuntimeFaultFaultMsg;
	int addAuthorizationRole(ManagedObjectReference _this, String name, List<String> privIds) throws RuntimeFaultFaultMsg;
	List<EntityPrivilege> hasPrivilegeOnEntities(ManagedObjectReference _this, List<ManagedObjectReference> entity, String sessionId, List<String> privId) throws RuntimeFaultFaultMsg;
}
