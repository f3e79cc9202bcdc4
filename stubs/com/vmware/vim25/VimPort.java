// Stand-in for a JAX-WS port of VMware's vim25 service (not available here): calls go to the lab vCenter at the endpoint address, cookie checked.
package com.vmware.vim25;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.handler.MessageContext;

class VimPort implements VimPortType, BindingProvider {
	private final Map<String, Object> requestContext = new HashMap<>();
	private final Map<String, Object> responseContext = new HashMap<>();

	public Map<String, Object> getRequestContext() { return requestContext; }
	public Map<String, Object> getResponseContext() { return responseContext; }
	/**
	 * A real JAX-WS port proxy returns its Binding and endpoint reference; these stubs return
	 * null.
	 */
	public Binding getBinding() { return null; }
	public EndpointReference getEndpointReference() { return null; }
	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) { return null; }

	@SuppressWarnings("unchecked")
	private VcenterServer vc() throws RuntimeFaultFaultMsg {
		Object url = requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
		VcenterServer vc = VcenterServer.byUrl((String) url);
		if (vc == null)
			throw new RuntimeFaultFaultMsg("No vCenter answers at " + url);
		Map<String, List<String>> headers = (Map<String, List<String>>) requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
		if (!vc.isSession(headers == null ? null : headers.get("Cookie")))
			throw new RuntimeFaultFaultMsg("The session is not authenticated.");
		return vc;
	}

	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vc().retrieveServiceContent();
	}

	public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		return vc().retrieveProperties(specSet);
	}

	public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
		return vc().createContainerView(container, type, recursive);
	}

	public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		vc().destroyView(_this);
	}

	public List<OptionValue> queryOptions(ManagedObjectReference _this, String name) throws InvalidNameFaultMsg, RuntimeFaultFaultMsg {
		return vc().queryOptions(_this, name);
	}

	public void updateOptions(ManagedObjectReference _this, List<OptionValue> changedValue) throws InvalidNameFaultMsg, RuntimeFaultFaultMsg {
		vc().updateOptions(_this, changedValue);
	}

	public void setMultipathLunPolicy(ManagedObjectReference _this, String lunId, HostMultipathInfoLogicalUnitPolicy policy) throws RuntimeFaultFaultMsg {
		vc().setMultipathLunPolicy(_this, lunId, policy);
	}

	public ManagedObjectReference scanHostPatchV2Task(ManagedObjectReference _this, List<String> metaUrls, List<String> bundleUrls, HostPatchManagerPatchManagerOperationSpec spec) throws RuntimeFaultFaultMsg {
		// bundleUrls and spec are ignored here, while vSphere's ScanHostPatchV2_Task uses them.
		return vc().scanHostPatch(_this, metaUrls);
	}

	public ManagedObjectReference installHostPatchV2Task(ManagedObjectReference _this, List<String> metaUrls, List<String> bundleUrls, List<String> vibUrls, HostPatchManagerPatchManagerOperationSpec spec) throws RuntimeFaultFaultMsg {
		return vc().installHostPatch(_this, vibUrls);
	}

	public ManagedObjectReference uninstallHostPatchTask(ManagedObjectReference _this, List<String> bulletinIds, HostPatchManagerPatchManagerOperationSpec spec) throws RuntimeFaultFaultMsg {
		return vc().uninstallHostPatch(_this, bulletinIds);
	}

	public ManagedObjectReference rebootHostTask(ManagedObjectReference _this, boolean force) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		// force is ignored here; vSphere uses it to reboot a host that is not in maintenance mode.
		return vc().rebootHost(_this);
	}

	public ManagedObjectReference findByInventoryPath(ManagedObjectReference _this, String inventoryPath) throws RuntimeFaultFaultMsg {
		return vc().findByInventoryPath(inventoryPath);
	}

	public ManagedObjectReference findByIp(ManagedObjectReference _this, ManagedObjectReference datacenter, String ip, boolean vmSearch) throws RuntimeFaultFaultMsg {
		// With vmSearch true this stub gives null without searching, whereas vSphere then looks
		// for a virtual machine with that IP.
		return vmSearch ? null : vc().findByIp(ip);
	}

	public ManagedObjectReference cloneVMTask(ManagedObjectReference _this, ManagedObjectReference folder, String name, VirtualMachineCloneSpec spec) throws RuntimeFaultFaultMsg {
		return vc().cloneVM(_this, folder, name, spec);
	}

	public ManagedObjectReference powerOnVMTask(ManagedObjectReference _this, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
		// host is ignored here; vSphere uses it to choose where the machine powers on.
		return vc().power(_this, "poweredOn");
	}

	public ManagedObjectReference powerOffVMTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vc().power(_this, "poweredOff");
	}

	public ManagedObjectReference destroyTask(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		return vc().destroy(_this);
	}

	public void createCustomizationSpec(ManagedObjectReference _this, CustomizationSpecItem item) throws RuntimeFaultFaultMsg {
		vc().createCustomizationSpec(item);
	}

	public CustomizationSpecItem getCustomizationSpec(ManagedObjectReference _this, String name) throws RuntimeFaultFaultMsg {
		return vc().getCustomizationSpec(name);
	}

	public void deleteCustomizationSpec(ManagedObjectReference _this, String name) throws RuntimeFaultFaultMsg {
		vc().deleteCustomizationSpec(name);
	}

	public int addAuthorizationRole(ManagedObjectReference _this, String name, List<String> privIds) throws RuntimeFaultFaultMsg {
		return vc().addAuthorizationRole(name, privIds);
	}

	public List<EntityPrivilege> hasPrivilegeOnEntities(ManagedObjectReference _this, List<ManagedObjectReference> entity, String sessionId, List<String> privId) throws RuntimeFaultFaultMsg {
		return vc().hasPrivilegeOnEntities(entity, sessionId, privId);
	}
}
