// Stand-in for a vCenter server (VMware's, not available here): one lab vCenter's inventory, served by VimPort and changed by the other stand-ins.
package com.vmware.vim25;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class VcenterServer {
	/**
	 * The inventory holds exactly one datacenter, one cluster and one resource pool under these
	 * fixed ids, and every host, datastore and VM hangs off them, while a real vCenter allows any
	 * number of each.
	 */
	private static final String ROOT = "group-d1", DC = "datacenter-2", VM_FOLDER = "group-v3", HOST_FOLDER = "group-h4",
		DS_FOLDER = "group-s5", CLUSTER = "domain-c7", POOL = "resgroup-8";
	private static final String PLUGIN = "tgl-vaai-nas-diskplugin", VIB_ID = "Selsario_bootbank_" + PLUGIN + "_1.0-",
		PATH_KEY = "key-vim.host.MultipathInfo.Path-",
		REBOOT = "The update completed successfully, but the system needs to be rebooted for the changes to be effective.";
	private static final List<String> ENTITIES = Arrays.asList("Folder", "Datacenter", "ClusterComputeResource", "ResourcePool",
		"HostSystem", "Datastore", "VirtualMachine");
	private static final List<String> SERVICES = Arrays.asList("ServiceInstance", "PropertyCollector", "ViewManager", "SearchIndex",
		"CustomizationSpecManager", "AuthorizationManager");
	private static final List<String> OPTIONAL = Arrays.asList("parent", "snapshot", "guest", "layoutEx");
	private static Lab lab;

	private String name, serviceGuid, serviceUrl, sessionCookie, datacenter, cluster;
	private List<String> privileges = new ArrayList<>();
	private List<Host> hosts = new ArrayList<>();
	private List<Ds> datastores = new ArrayList<>();
	private List<Vm> vms = new ArrayList<>();
	private transient Map<String, TaskInfo> tasks = new HashMap<>();
	private transient Map<String, Supplier<List<ManagedObjectReference>>> views = new HashMap<>();
	private transient Map<String, CustomizationSpecItem> specs = new HashMap<>();
	private transient Map<String, List<String>> roles = new LinkedHashMap<>();
	private transient int next = 1000;

	private static class Lab {
		List<VcenterServer> vcenters = new ArrayList<>();
		List<IntelliFlash> arrays = new ArrayList<>();
	}

	private static class IntelliFlash {
		String ip, version;
	}

	private static class Entity {
		String moref, name;
	}

	private static class Host extends Entity {
		String connectionState, version;
		boolean rebootRequired;
		List<String> vmknics = new ArrayList<>();
		Map<String, Long> options = new HashMap<>();
		List<Vib> vibs = new ArrayList<>();
		List<Lun> luns = new ArrayList<>();
	}

	private static class Vib {
		String id, version;
	}

	private static class Lun {
		String canonicalName, vendor, model, satp, psp;
		transient String prefer;
		List<Path> paths = new ArrayList<>();
	}

	private static class Path {
		String name;
		boolean working;
	}

	private static class Ds extends Entity {
		String type, remoteHost, remotePath, extent;
		long capacity, freeSpace;
		List<String> hosts = new ArrayList<>();
	}

	private static class Vm extends Entity {
		String host, powerState;
		List<Disk> disks = new ArrayList<>();
	}

	private static class Disk {
		String label, datastore;
	}

	private static synchronized Lab lab() {
		if (lab == null) {
			// The whole lab is read once per process from the JSON file named by the vcp.lab
			// system property; every later change lives only in memory and is never written back.
			try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("vcp.lab", "stubs/lab.json")), StandardCharsets.UTF_8)) {
				lab = new Gson().fromJson(r, Lab.class);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the lab file", e);
			}
		}
		return lab;
	}

	public static VcenterServer byGuid(String serviceGuid) {
		for (VcenterServer vc : lab().vcenters)
			if (vc.serviceGuid.equals(serviceGuid))
				return vc;
		return null;
	}

	public static VcenterServer byUrl(String serviceUrl) {
		for (VcenterServer vc : lab().vcenters)
			if (vc.serviceUrl.equals(serviceUrl))
				return vc;
		return null;
	}

	public static List<VcenterServer> all() {
		return Collections.unmodifiableList(lab().vcenters);
	}

	public String getGuid() { return serviceGuid; }
	public String getName() { return name; }

	public synchronized Map<String, List<String>> getRoles() {
		return new LinkedHashMap<>(roles);
	}

	boolean isSession(List<String> cookies) {
		return cookies != null && cookies.contains("vmware_soap_session=" + sessionCookie);
	}

	private String sessionKey() {
		return sessionCookie.replace("\"", "");
	}

	// ---- inventory: every managed object's properties, computed from the lab state

	private ManagedObjectReference mor(String type, String value) {
		ManagedObjectReference m = new ManagedObjectReference();
		m.setType(type);
		m.setValue(value);
		m.setServerGuid(serviceGuid);
		return m;
	}

	private List<ManagedObjectReference> mors(String type, List<? extends Entity> list) {
		List<ManagedObjectReference> r = new ArrayList<>();
		for (Entity e : list)
			r.add(mor(type, e.moref));
		return r;
	}

	private static ArrayOfManagedObjectReference array(List<ManagedObjectReference> mors) {
		ArrayOfManagedObjectReference a = new ArrayOfManagedObjectReference();
		a.getManagedObjectReference().addAll(mors);
		return a;
	}

	private static List<ManagedObjectReference> mors(Object v) {
		if (v instanceof ManagedObjectReference)
			return Collections.singletonList((ManagedObjectReference) v);
		return v instanceof ArrayOfManagedObjectReference ? ((ArrayOfManagedObjectReference) v).getManagedObjectReference()
			: Collections.<ManagedObjectReference>emptyList();
	}

	private static <T extends Entity> T find(List<T> list, String moref) {
		for (T e : list)
			if (e.moref.equals(moref))
				return e;
		return null;
	}

	private <T extends Entity> T get(List<T> list, String type, ManagedObjectReference m) throws RuntimeFaultFaultMsg {
		return need(m != null && type.equals(m.getType()) ? find(list, m.getValue()) : null, m);
	}

	/**
	 * Where a real vCenter raises ManagedObjectNotFound, a subtype of RuntimeFault, this stub
	 * throws a plain RuntimeFaultFaultMsg, so code that catches only ManagedObjectNotFound never
	 * sees it here.
	 */
	private static <T> T need(T o, Object what) throws RuntimeFaultFaultMsg {
		if (o == null)
			throw new RuntimeFaultFaultMsg("The object " + (what instanceof ManagedObjectReference ? ((ManagedObjectReference) what)
				.getType() + ":" + ((ManagedObjectReference) what).getValue() : what) + " has already been deleted or has not been completely created");
		return o;
	}

	private Host managed(ManagedObjectReference m, String type) {
		String prefix = "OptionManager".equals(type) ? "EsxHostAdvSettings-" : "HostStorageSystem".equals(type) ? "storageSystem-" : "patchManager-";
		return m != null && type.equals(m.getType()) && m.getValue().startsWith(prefix) ? find(hosts, m.getValue().substring(prefix.length())) : null;
	}

	private Map<String, Object> props(ManagedObjectReference m) {
		if (m == null)
			return null;
		Map<String, Object> p = new HashMap<>();
		String v = m.getValue();
		switch (m.getType()) {
		case "Folder":
			if (ROOT.equals(v)) {
				p.put("name", "Datacenters");
				p.put("childEntity", array(Collections.singletonList(mor("Datacenter", DC))));
				return p;
			}
			p.put("parent", mor("Datacenter", DC));
			if (VM_FOLDER.equals(v)) {
				p.put("name", "vm");
				p.put("childEntity", array(mors("VirtualMachine", vms)));
			} else if (HOST_FOLDER.equals(v)) {
				p.put("name", "host");
				p.put("childEntity", array(Collections.singletonList(mor("ClusterComputeResource", CLUSTER))));
			} else if (DS_FOLDER.equals(v)) {
				p.put("name", "datastore");
				p.put("childEntity", array(mors("Datastore", datastores)));
			}
			return p.containsKey("name") ? p : null;
		case "Datacenter":
			if (!DC.equals(v))
				return null;
			p.put("name", datacenter);
			p.put("vmFolder", mor("Folder", VM_FOLDER));
			p.put("hostFolder", mor("Folder", HOST_FOLDER));
			p.put("datastoreFolder", mor("Folder", DS_FOLDER));
			p.put("parent", mor("Folder", ROOT));
			return p;
		case "ClusterComputeResource":
			if (!CLUSTER.equals(v))
				return null;
			p.put("name", cluster);
			p.put("host", array(mors("HostSystem", hosts)));
			p.put("resourcePool", mor("ResourcePool", POOL));
			p.put("parent", mor("Folder", HOST_FOLDER));
			return p;
		case "ResourcePool":
			if (!POOL.equals(v))
				return null;
			p.put("name", "Resources");
			p.put("parent", mor("ClusterComputeResource", CLUSTER));
			return p;
		case "HostSystem":
			Host h = find(hosts, v);
			return h == null ? null : host(h, p);
		case "Datastore":
			Ds d = find(datastores, v);
			return d == null ? null : datastore(d, p);
		case "VirtualMachine":
			Vm vm = find(vms, v);
			return vm == null ? null : vm(vm, p);
		case "Task":
			p.put("info", tasks.get(v));
			return tasks.containsKey(v) ? p : null;
		case "ContainerView":
			Supplier<List<ManagedObjectReference>> view = views.get(v);
			if (view == null)
				return null;
			p.put("view", array(view.get()));
			return p;
		// Only currentSession with its key is given; a real session manager also reports the user
		// name, login time and other session fields.
		case "SessionManager":
			UserSession s = new UserSession();
			s.setKey(sessionKey());
			p.put("currentSession", s);
			return p;
		case "OptionManager":
		case "HostStorageSystem":
		case "HostPatchManager":
			return managed(m, m.getType()) == null ? null : p;
		default:
			// Service objects answer only when the id equals their type name, and they carry no
			// properties here, so reading ServiceInstance content fails, though a real
			// ServiceInstance has it.
			return SERVICES.contains(m.getType()) && m.getType().equals(v) ? p : null;
		}
	}

	private Map<String, Object> host(Host h, Map<String, Object> p) {
		p.put("name", h.name);
		p.put("parent", mor("ClusterComputeResource", CLUSTER));
		HostConfigManager cm = new HostConfigManager();
		cm.setAdvancedOption(mor("OptionManager", "EsxHostAdvSettings-" + h.moref));
		cm.setStorageSystem(mor("HostStorageSystem", "storageSystem-" + h.moref));
		cm.setPatchManager(mor("HostPatchManager", "patchManager-" + h.moref));
		p.put("configManager", cm);
		HostRuntimeInfo runtime = new HostRuntimeInfo();
		runtime.setConnectionState(HostSystemConnectionState.valueOf(h.connectionState.replaceAll("([A-Z])", "_$1").toUpperCase()));
		p.put("runtime", runtime);
		AboutInfo about = new AboutInfo();
		about.setVersion(h.version);
		HostConfigSummary cs = new HostConfigSummary();
		cs.setProduct(about);
		HostListSummary summary = new HostListSummary();
		summary.setConfig(cs);
		summary.setRebootRequired(h.rebootRequired);
		p.put("summary", summary);

		HostFileSystemVolumeInfo fs = new HostFileSystemVolumeInfo();
		boolean vaai = false;
		for (Vib b : h.vibs)
			vaai |= b.id.contains(PLUGIN);
		for (Ds d : datastores) {
			if (!d.hosts.contains(h.moref))
				continue;
			HostFileSystemMountInfo mount = new HostFileSystemMountInfo();
			mount.setVolume(volume(d));
			if ("NFS".equals(d.type))
				mount.setVStorageSupport(vaai ? "vStorageSupported" : "vStorageUnsupported");
			fs.getMountInfo().add(mount);
			if (!fs.getVolumeTypeList().contains(d.type))
				fs.getVolumeTypeList().add(d.type);
		}
		HostStorageDeviceInfo sd = new HostStorageDeviceInfo();
		sd.setMultipathInfo(new HostMultipathInfo());
		for (Lun l : h.luns) {
			String uuid = uuid(l.canonicalName);
			ScsiLun lun = new ScsiLun();
			lun.setKey("key-vim.host.ScsiDisk-" + uuid);
			lun.setUuid(uuid);
			lun.setCanonicalName(l.canonicalName);
			lun.setDisplayName(l.vendor + " Disk (" + l.canonicalName + ")");
			lun.setVendor(l.vendor);
			lun.setModel(l.model);
			sd.getScsiLun().add(lun);
			HostMultipathInfoLogicalUnit lu = new HostMultipathInfoLogicalUnit();
			lu.setKey("key-vim.host.MultipathInfo.LogicalUnit-" + uuid);
			lu.setId(uuid);
			lu.setLun(lun.getKey());
			String prefer = l.prefer;
			for (Path pa : l.paths) {
				HostMultipathInfoPath path = new HostMultipathInfoPath();
				path.setKey(PATH_KEY + pa.name);
				path.setIsWorkingPath(pa.working);
				lu.getPath().add(path);
				if (prefer == null && pa.working)
					prefer = path.getKey();
			}
			HostMultipathInfoLogicalUnitPolicy policy = new HostMultipathInfoLogicalUnitPolicy();
			if ("VMW_PSP_FIXED".equals(l.psp)) {
				policy = new HostMultipathInfoFixedLogicalUnitPolicy();
				((HostMultipathInfoFixedLogicalUnitPolicy) policy).setPrefer(prefer);
			}
			policy.setPolicy(l.psp);
			lu.setPolicy(policy);
			HostMultipathInfoLogicalUnitStorageArrayTypePolicy satp = new HostMultipathInfoLogicalUnitStorageArrayTypePolicy();
			satp.setPolicy(l.satp);
			lu.setStorageArrayTypePolicy(satp);
			sd.getMultipathInfo().getLun().add(lu);
		}
		HostNetworkInfo net = new HostNetworkInfo();
		for (String ip : h.vmknics) {
			HostIpConfig ipConfig = new HostIpConfig();
			ipConfig.setIpAddress(ip);
			HostVirtualNicSpec spec = new HostVirtualNicSpec();
			spec.setIp(ipConfig);
			HostVirtualNic nic = new HostVirtualNic();
			nic.setSpec(spec);
			net.getVnic().add(nic);
		}
		HostConfigInfo config = new HostConfigInfo();
		config.setFileSystemVolume(fs);
		config.setStorageDevice(sd);
		config.setNetwork(net);
		p.put("config", config);
		return p;
	}

	private static String uuid(String canonicalName) {
		return "0200000000" + canonicalName.substring(canonicalName.indexOf('.') + 1);
	}

	private static HostFileSystemVolume volume(Ds d) {
		if ("NFS".equals(d.type)) {
			HostNasVolume nas = new HostNasVolume();
			nas.setType(d.type);
			nas.setRemoteHost(d.remoteHost);
			nas.setRemotePath(d.remotePath);
			nas.getRemoteHostNames().add(d.remoteHost);
			return nas;
		}
		HostScsiDiskPartition extent = new HostScsiDiskPartition();
		extent.setDiskName(d.extent);
		HostVmfsVolume vmfs = new HostVmfsVolume();
		vmfs.setType(d.type);
		vmfs.getExtent().add(extent);
		return vmfs;
	}

	private Map<String, Object> datastore(Ds d, Map<String, Object> p) {
		p.put("name", d.name);
		p.put("parent", mor("Folder", DS_FOLDER));
		HostFileSystemVolume volume = volume(d);
		DatastoreInfo info;
		if (volume instanceof HostNasVolume) {
			info = new NasDatastoreInfo();
			((NasDatastoreInfo) info).setNas((HostNasVolume) volume);
		} else {
			info = new VmfsDatastoreInfo();
			((VmfsDatastoreInfo) info).setVmfs((HostVmfsVolume) volume);
		}
		info.setName(d.name);
		p.put("info", info);
		DatastoreSummary summary = new DatastoreSummary();
		summary.setType(d.type);
		summary.setCapacity(d.capacity);
		summary.setFreeSpace(d.freeSpace);
		p.put("summary", summary);
		ArrayOfDatastoreHostMount mounts = new ArrayOfDatastoreHostMount();
		for (String h : d.hosts) {
			DatastoreHostMount mount = new DatastoreHostMount();
			mount.setKey(mor("HostSystem", h));
			mounts.getDatastoreHostMount().add(mount);
		}
		p.put("host", mounts);
		List<ManagedObjectReference> onIt = new ArrayList<>();
		for (Vm vm : vms)
			for (Disk disk : vm.disks)
				if (d.moref.equals(disk.datastore)) {
					onIt.add(mor("VirtualMachine", vm.moref));
					break;
				}
		p.put("vm", array(onIt));
		return p;
	}

	private Map<String, Object> vm(Vm vm, Map<String, Object> p) {
		p.put("name", vm.name);
		p.put("parent", mor("Folder", VM_FOLDER));
		p.put("resourcePool", mor("ResourcePool", POOL));
		VirtualHardware hardware = new VirtualHardware();
		for (Disk d : vm.disks) {
			Description label = new Description();
			label.setLabel(d.label);
			VirtualDeviceFileBackingInfo backing = new VirtualDeviceFileBackingInfo();
			backing.setDatastore(mor("Datastore", d.datastore));
			VirtualDisk disk = new VirtualDisk();
			disk.setDeviceInfo(label);
			disk.setBacking(backing);
			hardware.getDevice().add(disk);
		}
		VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
		config.setName(vm.name);
		config.setHardware(hardware);
		p.put("config", config);
		VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
		runtime.setPowerState("poweredOn".equals(vm.powerState) ? VirtualMachinePowerState.POWERED_ON : VirtualMachinePowerState.POWERED_OFF);
		runtime.setHost(mor("HostSystem", vm.host));
		p.put("runtime", runtime);
		VirtualMachineSummary summary = new VirtualMachineSummary();
		summary.setVm(mor("VirtualMachine", vm.moref));
		p.put("summary", summary);
		return p;
	}

	private List<ManagedObjectReference> contents(ManagedObjectReference container, List<String> types, boolean recursive) {
		Map<String, ManagedObjectReference> found = new LinkedHashMap<>();
		contents(container, types, recursive, found);
		return new ArrayList<>(found.values());
	}

	private void contents(ManagedObjectReference container, List<String> types, boolean recursive, Map<String, ManagedObjectReference> found) {
		if (!Arrays.asList("Folder", "Datacenter", "ClusterComputeResource").contains(container.getType()))
			return;
		Map<String, Object> p = props(container);
		for (String k : new String[] { "childEntity", "vmFolder", "hostFolder", "datastoreFolder", "host", "resourcePool" })
			for (ManagedObjectReference child : mors(p.get(k))) {
				boolean wanted = types.isEmpty();
				for (String t : types)
					wanted |= isA(child.getType(), t);
				if (wanted)
					found.put(child.getType() + ":" + child.getValue(), child);
				if (recursive)
					contents(child, types, true, found);
			}
	}

	private static boolean isA(String type, String t) {
		return type.equals(t) || "ManagedEntity".equals(t) && ENTITIES.contains(type)
			|| "ComputeResource".equals(t) && "ClusterComputeResource".equals(type);
	}

	private static Object resolve(Map<String, Object> p, String path) throws InvalidPropertyFaultMsg {
		String[] names = path.split("\\.");
		if (!p.containsKey(names[0]) && !OPTIONAL.contains(names[0]))
			throw new InvalidPropertyFaultMsg("Invalid property path: " + path);
		Object v = p.get(names[0]);
		for (int i = 1; i < names.length && v != null; i++) {
			String cap = Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1);
			Method getter = null;
			for (Method m : v.getClass().getMethods())
				if (m.getParameterCount() == 0 && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap)))
					getter = m;
			try {
				v = need(getter, path).invoke(v);
			} catch (ReflectiveOperationException | RuntimeFaultFaultMsg e) {
				throw new InvalidPropertyFaultMsg("Invalid property path: " + path);
			}
		}
		return v;
	}

	// ---- property collector and view manager

	synchronized ServiceContent retrieveServiceContent() {
		ServiceContent c = new ServiceContent();
		c.setRootFolder(mor("Folder", ROOT));
		c.setPropertyCollector(mor("PropertyCollector", "PropertyCollector"));
		c.setViewManager(mor("ViewManager", "ViewManager"));
		c.setSearchIndex(mor("SearchIndex", "SearchIndex"));
		c.setCustomizationSpecManager(mor("CustomizationSpecManager", "CustomizationSpecManager"));
		c.setAuthorizationManager(mor("AuthorizationManager", "AuthorizationManager"));
		c.setSessionManager(mor("SessionManager", "SessionManager"));
		return c;
	}

	synchronized List<ObjectContent> retrieveProperties(List<PropertyFilterSpec> specSet) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		List<ObjectContent> result = new ArrayList<>();
		for (PropertyFilterSpec filter : specSet) {
			Map<String, SelectionSpec> named = new HashMap<>();
			for (ObjectSpec o : filter.getObjectSet())
				name(o.getSelectSet(), named);
			Map<String, ManagedObjectReference> found = new LinkedHashMap<>();
			Set<String> walked = new HashSet<>();
			for (ObjectSpec o : filter.getObjectSet()) {
				need(props(o.getObj()), o.getObj());
				walk(o.getObj(), Boolean.TRUE.equals(o.isSkip()), o.getSelectSet(), named, found, walked);
			}
			for (ManagedObjectReference m : found.values()) {
				Map<String, Object> p = props(m);
				Set<String> paths = new LinkedHashSet<>();
				boolean wanted = false;
				for (PropertySpec ps : filter.getPropSet())
					if (isA(m.getType(), ps.getType())) {
						wanted = true;
						paths.addAll(Boolean.TRUE.equals(ps.isAll()) ? p.keySet() : ps.getPathSet());
					}
				if (!wanted)
					continue;
				ObjectContent content = new ObjectContent();
				content.setObj(m);
				for (String path : paths) {
					Object val = resolve(p, path);
					if (val != null) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName(path);
						dp.setVal(val);
						content.getPropSet().add(dp);
					}
				}
				result.add(content);
			}
		}
		return result;
	}

	private static void name(List<SelectionSpec> set, Map<String, SelectionSpec> named) {
		for (SelectionSpec s : set)
			if (s instanceof TraversalSpec && !named.containsValue(s)) {
				named.put(s.getName() == null ? "#" + System.identityHashCode(s) : s.getName(), s);
				name(((TraversalSpec) s).getSelectSet(), named);
			}
	}

	private void walk(ManagedObjectReference m, boolean skip, List<SelectionSpec> selectSet, Map<String, SelectionSpec> named,
			Map<String, ManagedObjectReference> found, Set<String> walked) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		String key = m.getType() + ":" + m.getValue();
		if (!skip)
			found.put(key, m);
		for (SelectionSpec s : selectSet) {
			TraversalSpec t = (TraversalSpec) need(s instanceof TraversalSpec ? s : named.get(s.getName()), "selection spec " + s.getName());
			if (!isA(m.getType(), t.getType()) || !walked.add(key + "/" + System.identityHashCode(t)))
				continue;
			for (ManagedObjectReference n : mors(resolve(props(m), t.getPath())))
				if (props(n) != null)
					walk(n, Boolean.TRUE.equals(t.isSkip()), t.getSelectSet(), named, found, walked);
		}
	}

	synchronized ManagedObjectReference createContainerView(ManagedObjectReference container, List<String> types, boolean recursive)
			throws RuntimeFaultFaultMsg {
		need(props(container), container);
		List<String> t = new ArrayList<>(types);
		String id = "session[" + sessionKey() + "]" + next++;
		views.put(id, () -> contents(container, t, recursive));
		return mor("ContainerView", id);
	}

	synchronized void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg {
		need(views.remove(view.getValue()), view);
	}

	/**
	 * Tasks are born finished as SUCCESS or ERROR, never queued or running, and an ERROR task
	 * carries no error detail, unlike a real TaskInfo; the map keeps every task for the server's
	 * lifetime.
	 */
	private ManagedObjectReference task(Object result, boolean ok) {
		TaskInfo info = new TaskInfo();
		info.setState(ok ? TaskInfoState.SUCCESS : TaskInfoState.ERROR);
		info.setResult(result);
		String id = "task-" + next++;
		tasks.put(id, info);
		return mor("Task", id);
	}

	// ---- host option manager, storage system, patch manager, reboot

	synchronized List<OptionValue> queryOptions(ManagedObjectReference optionManager, String key) throws InvalidNameFaultMsg, RuntimeFaultFaultMsg {
		// Only an exact option name matches, giving one long value; a real option manager also
		// takes a name ending in a dot to return a whole subtree, and holds non-numeric options
		// too.
		Long value = need(managed(optionManager, "OptionManager"), optionManager).options.get(key);
		if (value == null)
			throw new InvalidNameFaultMsg("Invalid option name: " + key);
		OptionValue o = new OptionValue();
		o.setKey(key);
		o.setValue(value);
		return new ArrayList<>(Collections.singletonList(o));
	}

	synchronized void updateOptions(ManagedObjectReference optionManager, List<OptionValue> changed) throws InvalidNameFaultMsg, RuntimeFaultFaultMsg {
		Host h = need(managed(optionManager, "OptionManager"), optionManager);
		for (OptionValue o : changed)
			if (!h.options.containsKey(o.getKey()))
				throw new InvalidNameFaultMsg("Invalid option name: " + o.getKey());
		// Each value is cast to Number and stored as a long, so a string or boolean option value,
		// which a real host accepts, throws ClassCastException here.
		for (OptionValue o : changed)
			h.options.put(o.getKey(), ((Number) o.getValue()).longValue());
	}

	synchronized void setMultipathLunPolicy(ManagedObjectReference storageSystem, String lunId, HostMultipathInfoLogicalUnitPolicy policy)
			throws RuntimeFaultFaultMsg {
		for (Lun l : need(managed(storageSystem, "HostStorageSystem"), storageSystem).luns)
			if (uuid(l.canonicalName).equals(lunId)) {
				l.psp = policy.getPolicy();
				l.prefer = policy instanceof HostMultipathInfoFixedLogicalUnitPolicy ? ((HostMultipathInfoFixedLogicalUnitPolicy) policy).getPrefer() : null;
				return;
			}
		need(null, "LUN " + lunId);
	}

	private static IntelliFlash served(String url) {
		for (IntelliFlash a : lab().arrays) {
			String base = "http://" + a.ip + "/zebi/apps/vaai-nas/";
			if (url != null && url.startsWith(base) && url.length() > base.length())
				return a;
		}
		return null;
	}

	private ManagedObjectReference patchResult(String xml) {
		HostPatchManagerResult r = new HostPatchManagerResult();
		r.setXmlResult("<esxupdate-response>" + xml + "</esxupdate-response>");
		return task(r, true);
	}

	private static String error(String code, String desc, String url) {
		return "<error><errorCode>" + code + "</errorCode><errorDesc>" + desc + "</errorDesc>"
			+ (url == null ? "" : "<url>" + url.replace("&", "&amp;").replace("<", "&lt;") + "</url>") + "</error>";
	}

	private static String unfetchable(String url) {
		return error("7", "Could not download from depot at " + url + ", skipping", url);
	}

	synchronized ManagedObjectReference scanHostPatch(ManagedObjectReference patchManager, List<String> metaUrls) throws RuntimeFaultFaultMsg {
		Host h = need(managed(patchManager, "HostPatchManager"), patchManager);
		// Only the first metadata URL is used, and it counts as reachable only under an array's
		// vaai-nas path from the lab file; a real host scans every URL it is given.
		String url = metaUrls == null || metaUrls.isEmpty() ? null : metaUrls.get(0);
		IntelliFlash array = served(url);
		if (array == null)
			return patchResult(unfetchable(url));
		String id = VIB_ID + array.version;
		boolean installed = false;
		StringBuilder x = new StringBuilder("<response>");
		for (Vib b : h.vibs)
			if (b.id.equals(id))
				installed = true;
			else if (b.id.contains(PLUGIN))
				vibScan(x, b.id, "installed", b.version);
		vibScan(x, id, installed ? "installed" : "uninstalled", "1.0-" + array.version);
		x.append("<metadata-scan-data vibId=\"").append(id).append("\">");
		operation(x, "installOperation", !installed, "VIB " + id + " is already installed.");
		operation(x, "uninstallOperation", installed, "VIB " + id + " is not installed.");
		return patchResult(x.append("</metadata-scan-data></response>").toString());
	}

	private static void vibScan(StringBuilder x, String id, String state, String version) {
		x.append("<vib-scan-data><id>").append(id).append("</id><pkgstate>").append(state).append("</pkgstate><version>")
			.append(version).append("</version></vib-scan-data>");
	}

	private static void operation(StringBuilder x, String name, boolean allowed, String why) {
		x.append('<').append(name).append(" allowed=\"").append(allowed).append("\" errno=\"").append(allowed ? 0 : 1)
			.append("\" errmsg=\"").append(allowed ? "" : why).append("\"/>");
	}

	synchronized ManagedObjectReference installHostPatch(ManagedObjectReference patchManager, List<String> vibUrls) throws RuntimeFaultFaultMsg {
		Host h = need(managed(patchManager, "HostPatchManager"), patchManager);
		for (String url : vibUrls)
			if (served(url) == null)
				return patchResult(unfetchable(url));
		for (String url : vibUrls)
			putVib(h, VIB_ID + served(url).version, "1.0-" + served(url).version);
		return patchResult(error("80", REBOOT, null));
	}

	synchronized ManagedObjectReference uninstallHostPatch(ManagedObjectReference patchManager, List<String> bulletinIds) throws RuntimeFaultFaultMsg {
		Host h = need(managed(patchManager, "HostPatchManager"), patchManager);
		boolean removed = false;
		// Each bulletin id removes every VIB whose id merely contains it, not just the VIBs of an
		// exactly matching bulletin as on a real host.
		for (String b : bulletinIds)
			removed |= h.vibs.removeIf(v -> v.id.contains(b));
		h.rebootRequired |= removed;
		return patchResult(removed ? error("80", REBOOT, null) : "");
	}

	private static void putVib(Host h, String id, String version) {
		int i = id.lastIndexOf('_');
		String name = i < 0 ? id : id.substring(0, i + 1);
		h.vibs.removeIf(v -> v.id.startsWith(name));
		Vib vib = new Vib();
		vib.id = id;
		vib.version = version;
		h.vibs.add(vib);
		h.rebootRequired = true;
	}

	/**
	 * The reboot completes at once: the host stays connected and rebootRequired is cleared with no
	 * maintenance-mode check, while a real host must be in maintenance mode unless forced and goes
	 * offline while it restarts.
	 */
	synchronized ManagedObjectReference rebootHost(ManagedObjectReference host) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg {
		Host h = get(hosts, "HostSystem", host);
		if (!"connected".equals(h.connectionState))
			throw new InvalidStateFaultMsg("The host " + h.name + " is " + h.connectionState + ".");
		h.rebootRequired = false;
		return task(null, true);
	}

	// ---- search index, virtual machines

	synchronized ManagedObjectReference findByInventoryPath(String path) {
		ManagedObjectReference at = mor("Folder", ROOT);
		for (String part : path.split("/")) {
			if (part.isEmpty())
				continue;
			ManagedObjectReference child = null;
			for (ManagedObjectReference c : contents(at, Collections.<String>emptyList(), false))
				if (part.equals(props(c).get("name")))
					child = c;
			if (child == null)
				return null;
			at = child;
		}
		return at;
	}

	synchronized ManagedObjectReference findByIp(String ip) {
		for (Host h : hosts)
			if (h.vmknics.contains(ip))
				return mor("HostSystem", h.moref);
		return null;
	}

	synchronized ManagedObjectReference cloneVM(ManagedObjectReference source, ManagedObjectReference folder, String name, VirtualMachineCloneSpec spec)
			throws RuntimeFaultFaultMsg {
		Vm s = get(vms, "VirtualMachine", source);
		if (folder == null || !"Folder".equals(folder.getType()) || !VM_FOLDER.equals(folder.getValue()))
			need(null, folder);
		// The clone reuses the source's Disk objects and reads neither the relocate datastore nor
		// any customization, so no disk is copied; only name, host, pool and powerOn take effect,
		// and the task is already done when returned.
		VirtualMachineRelocateSpec location = spec.getLocation();
		ManagedObjectReference host = location == null ? null : location.getHost(), pool = location == null ? null : location.getPool();
		boolean taken = false;
		for (Vm vm : vms)
			taken |= vm.name.equals(name);
		if (taken || host != null && find(hosts, host.getValue()) == null || pool != null && !POOL.equals(pool.getValue()))
			return task(null, false);
		Vm c = new Vm();
		c.moref = "vm-" + next++;
		c.name = name;
		c.host = host == null ? s.host : host.getValue();
		c.powerState = spec.isPowerOn() ? "poweredOn" : "poweredOff";
		c.disks.addAll(s.disks);
		vms.add(c);
		return task(mor("VirtualMachine", c.moref), true);
	}

	synchronized ManagedObjectReference power(ManagedObjectReference vm, String state) throws RuntimeFaultFaultMsg {
		Vm v = get(vms, "VirtualMachine", vm);
		// Requesting the state the VM already has gives an ERROR task; the string is stored as
		// passed, and any value but poweredOn reads back as poweredOff, so suspended is never
		// reported.
		boolean ok = !state.equals(v.powerState);
		v.powerState = state;
		return task(null, ok);
	}

	synchronized ManagedObjectReference destroy(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
		// The VM is removed even while powered on, which a real vCenter refuses.
		vms.remove(get(vms, "VirtualMachine", vm));
		return task(null, true);
	}

	// ---- customization specs, authorization

	synchronized void createCustomizationSpec(CustomizationSpecItem item) throws RuntimeFaultFaultMsg {
		String n = item.getInfo().getName();
		// A duplicate name throws RuntimeFaultFaultMsg, where vCenter raises AlreadyExists, which
		// is not a RuntimeFault; addAuthorizationRole does the same for duplicate roles.
		if (specs.containsKey(n))
			throw new RuntimeFaultFaultMsg("The specification " + n + " already exists.");
		specs.put(n, item);
	}

	synchronized CustomizationSpecItem getCustomizationSpec(String n) throws RuntimeFaultFaultMsg {
		return need(specs.get(n), "specification " + n);
	}

	synchronized void deleteCustomizationSpec(String n) throws RuntimeFaultFaultMsg {
		need(specs.remove(n), "specification " + n);
	}

	synchronized int addAuthorizationRole(String n, List<String> privIds) throws RuntimeFaultFaultMsg {
		if (roles.containsKey(n))
			throw new RuntimeFaultFaultMsg("The role " + n + " already exists.");
		roles.put(n, new ArrayList<>(privIds));
		return next++;
	}

	synchronized List<EntityPrivilege> hasPrivilegeOnEntities(List<ManagedObjectReference> entities, String sessionId, List<String> privIds)
			throws RuntimeFaultFaultMsg {
		// Grants come from one flat privilege list in the lab file, the same for every entity;
		// roles added through addAuthorizationRole never change them, unlike vCenter, which checks
		// the user's permissions on each entity.
		if (!sessionKey().equals(sessionId))
			need(null, "session " + sessionId);
		List<EntityPrivilege> result = new ArrayList<>();
		for (ManagedObjectReference e : entities) {
			EntityPrivilege ep = new EntityPrivilege();
			ep.setEntity(e);
			for (String id : privIds) {
				PrivilegeAvailability a = new PrivilegeAvailability();
				a.setPrivId(id);
				a.setIsGranted(privileges.contains(id));
				ep.getPrivAvailability().add(a);
			}
			result.add(ep);
		}
		return result;
	}

	// ---- for the other stand-ins in this process

	public synchronized List<ManagedObjectReference> objectsOfType(String type) {
		return contents(mor("Folder", ROOT), Collections.singletonList(type), true);
	}

	public synchronized Object getProperty(ManagedObjectReference mor, String path) {
		Map<String, Object> p = props(mor);
		try {
			return p == null ? null : resolve(p, path);
		} catch (InvalidPropertyFaultMsg e) {
			return null;
		}
	}

	public synchronized ManagedObjectReference findHost(String key) {
		for (Host h : hosts)
			if (h.name.equals(key) || h.moref.equals(key))
				return mor("HostSystem", h.moref);
		return findByIp(key);
	}

	public synchronized ManagedObjectReference findByName(String type, String name) {
		for (ManagedObjectReference m : objectsOfType(type))
			if (name.equals(props(m).get("name")))
				return m;
		return null;
	}

	private Ds addDatastore(String name, String type, long capacity, List<ManagedObjectReference> onHosts) {
		Ds d = new Ds();
		d.moref = "datastore-" + next++;
		d.name = name;
		d.type = type;
		d.capacity = d.freeSpace = capacity;
		for (ManagedObjectReference h : onHosts)
			d.hosts.add(h.getValue());
		datastores.add(d);
		return d;
	}

	public synchronized ManagedObjectReference addNfsDatastore(String name, String remoteHost, String remotePath, long capacity,
			List<ManagedObjectReference> onHosts) {
		Ds d = addDatastore(name, "NFS", capacity, onHosts);
		d.remoteHost = remoteHost;
		d.remotePath = remotePath;
		return mor("Datastore", d.moref);
	}

	public synchronized ManagedObjectReference addVmfsDatastore(String name, String canonicalName, String vendor, String model, long capacity,
			List<ManagedObjectReference> onHosts) {
		Ds d = addDatastore(name, "VMFS", capacity, onHosts);
		d.extent = canonicalName;
		hostLoop:
		for (String moref : d.hosts) {
			Host h = find(hosts, moref);
			for (Lun l : h.luns)
				if (l.canonicalName.equals(canonicalName))
					continue hostLoop;
			Lun l = new Lun();
			l.canonicalName = canonicalName;
			l.vendor = vendor;
			l.model = model;
			l.satp = "VMW_SATP_ALUA";
			l.psp = "VMW_PSP_MRU";
			for (int c = 0; c < 2; c++) {
				Path path = new Path();
				path.name = "vmhba64:C" + c + ":T0:L" + h.luns.size();
				path.working = true;
				l.paths.add(path);
			}
			h.luns.add(l);
		}
		return mor("Datastore", d.moref);
	}

	public synchronized void removeDatastore(ManagedObjectReference ds) {
		datastores.remove(find(datastores, ds.getValue()));
	}

	public synchronized void setCapacity(ManagedObjectReference ds, long capacity) {
		Ds d = find(datastores, ds.getValue());
		d.freeSpace += capacity - d.capacity;
		d.capacity = capacity;
	}

	public synchronized boolean setCustomizationSpecKey(String specName, String text) {
		CustomizationSpecItem item = specs.get(specName);
		if (item == null)
			return false;
		List<Byte> key = item.getSpec().getEncryptionKey();
		key.clear();
		for (byte b : text.getBytes(StandardCharsets.US_ASCII))
			key.add(b);
		return true;
	}

	public synchronized void installVib(ManagedObjectReference host, String id, String version) {
		putVib(find(hosts, host.getValue()), id, version);
	}

	public synchronized void setOption(ManagedObjectReference host, String key, Long value) {
		find(hosts, host.getValue()).options.put(key, value);
	}

	public synchronized void claimLuns(ManagedObjectReference host, String vendor, String satp, String psp) {
		for (Lun l : find(hosts, host.getValue()).luns)
			if (vendor.equals(l.vendor)) {
				l.satp = satp;
				l.psp = psp;
				l.prefer = null;
			}
	}
}
