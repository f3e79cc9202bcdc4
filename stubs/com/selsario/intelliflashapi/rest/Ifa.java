// Stand-in for an IntelliFlash array, the device behind Selsario's REST client library (which can't be had here): an
// entry of the lab file's "arrays" section plus the state the array keeps in memory for the life of the process. It acts
// on vCenter through the vCenter stand-in, as the array does through vCenter's API.
package com.selsario.intelliflashapi.rest;

import com.google.gson.Gson;
import com.selsario.intelliflashapi.entity.DatastoreAlarm;
import com.selsario.intelliflashapi.entity.DatastoreInfoObject;
import com.selsario.intelliflashapi.entity.FloatingIP_V2_2;
import com.selsario.intelliflashapi.entity.LuIDInfoObject;
import com.selsario.intelliflashapi.entity.SharePathInfoObject;
import com.selsario.intelliflashapi.entity.SnapshotInfoObject;
import com.selsario.intelliflashapi.entity.SystemInfoObject;
import com.selsario.intelliflashapi.entity.analytics.ifa.dto.AnalyticsTab;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums.UserDataAggregationType;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.topN.UserDataAnalyticsQueryForTopN;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.MultiTimestampResultSet;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResult;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResultContainer;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results.SingleTimestampResultSet;
import com.selsario.intelliflashapi.entity.ifa.Appliance;
import com.selsario.intelliflashapi.entity.ifa.Pool;
import com.selsario.intelliflashapi.entity.ifa.QuickWizardNetworkData;
import com.selsario.intelliflashapi.entity.ifa.SubProjectUsageStat;
import com.selsario.intelliflashapi.entity.ifa.VMWareVM;
import com.selsario.intelliflashapi.entity.ifa.VMWareZebiDatastore;
import com.selsario.intelliflashapi.entity.spec.DSAlarmDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.DSAlarmQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DSUpdateAlarmSpec;
import com.selsario.intelliflashapi.entity.spec.DSUsageQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreCloneSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreProvisionSpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreQuerySpec;
import com.selsario.intelliflashapi.entity.spec.DatastoreRollbackSpec;
import com.selsario.intelliflashapi.entity.spec.QueryCloneListSpec;
import com.selsario.intelliflashapi.entity.spec.ReconfigureDatastoreSpec;
import com.selsario.intelliflashapi.entity.spec.RollbackAffectQuerySpec;
import com.selsario.intelliflashapi.entity.spec.SATPPatchSpec;
import com.selsario.intelliflashapi.entity.spec.SelsarioDatastoreSnapshotCreationSpec;
import com.selsario.intelliflashapi.entity.spec.SelsarioESXiServerConfigSpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotDeleteSpec;
import com.selsario.intelliflashapi.entity.spec.SnapshotQuerySpec;
import com.selsario.intelliflashapi.entity.spec.UnmapSpec;
import com.selsario.intelliflashapi.entity.spec.VAAIPatchSpec;
import com.selsario.intelliflashapi.entity.spec.VCenterInfo;
import com.selsario.intelliflashapi.entity.spec.VMwareServerQuerySpec;
import com.selsario.intelliflashapi.exception.IFAZebiExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.intelliflashapi.exception.ZebiErrorCode;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VcenterServer;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

class Ifa {
	private static final Gson GSON = new Gson();
	private static final long DAY = 86400000L;
	private static final long STARTED = System.currentTimeMillis();
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static Map<String, Ifa> byIp;

	String ip, user, password, version, guid, hostName, thumbprint;
	boolean fcSupport, legacyPlugin;
	List<Flip> floatingIps;
	List<PoolS> pools;
	private transient Map<String, String> vcci = new HashMap<>();
	private transient Set<String> registered = new HashSet<>();
	private transient Map<String, DatastoreAlarm> alarms = new HashMap<>();
	private transient List<AnalyticsTab> tabs = new ArrayList<>();
	private transient long tabSeq;
	private transient KeyPair keys;

	static class Flip {
		String ip, pool, resourceGroup;
	}

	static class PoolS {
		String name;
		long capacity;
		int disks;
		List<Proj> projects;
	}

	static class Proj {
		String name;
		List<Ds> shares = new ArrayList<>();
		List<Ds> luns = new ArrayList<>();
	}

	// a share (nas) or a LUN; origin "pool/project/dataset@snapshot" for a clone
	static class Ds {
		String name, mountpoint, luid, protocol, origin;
		long size, used;
		boolean readOnly;
		transient String pool, project;
		transient boolean nas;
		transient List<SnapshotInfoObject> snaps = new ArrayList<>();

		String sub() {
			return pool + "/" + project + "/" + name;
		}

		String path() {
			return pool + "/Local/" + project + "/" + name;
		}
	}

	private static class Lab {
		List<Ifa> arrays;
	}

	// a vCenter datastore backed by this array
	private static class Use {
		VcenterServer vc;
		ManagedObjectReference mor;
		String name;
		Ds ds;
	}

	private static class Vm {
		VcenterServer vc;
		ManagedObjectReference mor;
		String name;
		boolean on;
		double used;
	}

	static synchronized Ifa byIp(String ip) {
		if (byIp == null) {
			Map<String, Ifa> m = new HashMap<>();
			try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("vcp.lab", "stubs/lab.json")))) {
				for (Ifa a : GSON.fromJson(r, Lab.class).arrays) {
					for (PoolS p : a.pools) {
						for (Proj j : p.projects) {
							for (Ds d : j.shares) {
								link(d, p, j, true);
							}
							for (Ds d : j.luns) {
								link(d, p, j, false);
							}
						}
					}
					m.put(a.ip, a);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			byIp = m;
		}
		return byIp.get(ip);
	}

	private static void link(Ds d, PoolS p, Proj j, boolean nas) {
		d.pool = p.name;
		d.project = j.name;
		d.nas = nas;
	}

	private static String json(Object o) {
		return GSON.toJson(o);
	}

	private static IFAZebiExceptionBean notFound(String msg) {
		return new IFAZebiExceptionBean(ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, msg);
	}

	private static IFAZebiExceptionBean invalid(String msg) {
		return new IFAZebiExceptionBean(ZebiErrorCode.EZEBI_INVALID_ARGUMENT, msg);
	}

	// authentication = Base64("user:password")
	void login(String authentication) {
		String given;
		try {
			given = new String(Base64.getDecoder().decode(authentication == null ? "" : authentication), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			given = null;
		}
		if (!(user + ":" + password).equals(given)) {
			throw new IFAZebiExceptionBean(ZebiErrorCode.EZEBI_PERMISSION_DENIED, "Permission denied: wrong user or password for " + hostName);
		}
	}

	private boolean atLeast310() {
		String[] v = version.split("\\.");
		int major = Integer.parseInt(v[0]);
		return major > 3 || major == 3 && Integer.parseInt(v[1]) >= 10;
	}

	private List<Ds> datasets() {
		List<Ds> l = new ArrayList<>();
		for (PoolS p : pools) {
			for (Proj j : p.projects) {
				l.addAll(j.shares);
				l.addAll(j.luns);
			}
		}
		return l;
	}

	// accepts pool/project/name and pool/Local/project/name
	private Ds ds(String path) {
		String[] p = path == null ? new String[0] : path.split("/");
		String sub = p.length == 4 && "Local".equals(p[1]) ? p[0] + "/" + p[2] + "/" + p[3] : path;
		for (Ds d : datasets()) {
			if (d.sub().equals(sub)) {
				return d;
			}
		}
		throw notFound("Dataset " + path + " not found on " + hostName);
	}

	private PoolS pool(String name) {
		for (PoolS p : pools) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		throw notFound("Pool " + name + " not found on " + hostName);
	}

	private static long sum(PoolS p, boolean size) {
		long n = 0;
		for (Proj j : p.projects) {
			for (Ds d : j.shares) {
				n += size ? d.size : d.used;
			}
			for (Ds d : j.luns) {
				n += size ? d.size : d.used;
			}
		}
		return n;
	}

	private static double percent(long part, long whole) {
		return whole == 0 ? 0 : Math.round(10000.0 * part / whole) / 100.0;
	}

	private String flip(String pool) {
		for (Flip f : floatingIps) {
			if (f.pool.equals(pool)) {
				return f.ip;
			}
		}
		throw invalid("No floating IP serves pool " + pool + " on " + hostName);
	}

	// ---- identity and hardware

	synchronized String arrayInfo() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("ZEBI_GUI_VERSION", version);
		m.put("HOST_DISPLAY_NAME", hostName);
		m.put("INTELLIFLASH_ARRAY_GUID", guid);
		m.put("FCSUPPORT", String.valueOf(fcSupport));
		return json(m);
	}

	synchronized String floatingIps() {
		List<FloatingIP_V2_2> l = new ArrayList<>();
		for (Flip f : floatingIps) {
			FloatingIP_V2_2 x = new FloatingIP_V2_2();
			x.ipAddress = f.ip;
			x.poolName = f.pool;
			x.resourceGroupName = f.resourceGroup;
			x.description = "Data IP of " + f.resourceGroup + " for pool " + f.pool;
			l.add(x);
		}
		return json(l);
	}

	synchronized String luids() {
		LuIDInfoObject o = new LuIDInfoObject();
		o.luIDs = new LinkedHashMap<>();
		o.luIDs.put("iSCSI", new LinkedHashMap<String, String>());
		o.luIDs.put("FC", new LinkedHashMap<String, String>());
		for (Ds d : datasets()) {
			if (!d.nas) {
				o.luIDs.get(d.protocol).put(d.luid, d.sub());
			}
		}
		return json(o);
	}

	synchronized String sharePaths() {
		SharePathInfoObject o = new SharePathInfoObject();
		o.sharePathMap = new LinkedHashMap<>();
		for (Ds d : datasets()) {
			if (d.nas) {
				o.sharePathMap.put(d.mountpoint, d.path());
			}
		}
		return json(o);
	}

	private List<Pool> poolList() {
		List<Pool> l = new ArrayList<>();
		for (PoolS p : pools) {
			Pool x = new Pool();
			long used = sum(p, false);
			x.put("name", p.name);
			x.put("capacity", p.capacity);
			x.put("used", used);
			x.put("available", p.capacity - used);
			x.put("allocated", sum(p, true));
			x.put("usedPercent", percent(used, p.capacity));
			x.put("disks", p.disks);
			x.put("projects", p.projects.size());
			l.add(x);
		}
		return l;
	}

	synchronized String systemInfo() {
		SystemInfoObject s = new SystemInfoObject();
		long capacity = 0, used = 0, snapshots = 0, shares = 0;
		for (PoolS p : pools) {
			capacity += p.capacity;
			used += sum(p, false);
		}
		List<Ds> all = datasets();
		for (Ds d : all) {
			snapshots += d.snaps.size();
			shares += d.nas ? 1 : 0;
		}
		s.put("hostName", hostName);
		s.put("guid", guid);
		s.put("version", version);
		s.put("managementIp", ip);
		s.put("fcSupport", fcSupport);
		// The uptime runs from when this class was loaded in this process, and all arrays share
		// it. A real array reports the time since its own start.
		s.put("uptimeSeconds", (System.currentTimeMillis() - STARTED) / 1000);
		s.put("pools", pools.size());
		s.put("shares", shares);
		s.put("luns", all.size() - shares);
		s.put("snapshots", snapshots);
		s.put("capacity", capacity);
		s.put("used", used);
		s.put("available", capacity - used);
		s.put("usedPercent", percent(used, capacity));
		return json(s);
	}

	synchronized String poolsJson() {
		return json(poolList());
	}

	synchronized String disks() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (PoolS p : pools) {
			// The disks are made up. Each gets an equal slice of the pool's capacity and used
			// bytes, and its state is always ONLINE, where a real array reports each disk's own
			// figures and state. A pool with zero disks lists none, so the divisions never see
			// zero.
			for (int i = 0; i < p.disks; i++) {
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("name", p.name + "-disk" + i);
				d.put("pool", p.name);
				d.put("size", p.capacity / p.disks);
				d.put("used", sum(p, false) / p.disks);
				d.put("state", "ONLINE");
				l.add(d);
			}
		}
		Appliance a = new Appliance();
		a.put("hostName", hostName);
		a.put("disks", l);
		return json(a);
	}

	synchronized String network() {
		QuickWizardNetworkData n = new QuickWizardNetworkData();
		n.put("hostName", hostName);
		n.put("managementIp", ip);
		n.put("floatingIps", floatingIps);
		return json(n);
	}

	synchronized String usage() {
		Map<String, Object> u = new LinkedHashMap<>();
		long capacity = 0, used = 0, allocated = 0;
		for (PoolS p : pools) {
			capacity += p.capacity;
			used += sum(p, false);
			allocated += sum(p, true);
		}
		u.put("capacity", capacity);
		u.put("used", used);
		u.put("available", capacity - used);
		u.put("allocated", allocated);
		u.put("usedPercent", percent(used, capacity));
		u.put("pools", poolList());
		return json(u);
	}

	synchronized String topology() {
		Map<String, List<Proj>> m = new LinkedHashMap<>();
		for (PoolS p : pools) {
			m.put(p.name, p.projects);
		}
		return json(m);
	}

	// ---- vCenter credentials (VCCI) and registration

	private static VcenterServer vc(String guid, String name) {
		VcenterServer vc = guid == null ? null : VcenterServer.byGuid(guid);
		if (vc == null) {
			throw new IFAZebiExceptionBean(ZebiErrorCode.EZEBI_HOST_UNREACHABLE, "Remote connection Failure to " + (name == null ? guid : name) + ".");
		}
		return vc;
	}

	// the vCenter named by vcenterInstanceUuid first, then the others of the spec
	private static List<VCenterInfo> vcenters(VMwareServerQuerySpec s) {
		List<VCenterInfo> l = new ArrayList<>();
		if (s.vcenterInstanceUuid != null) {
			l.add(new VCenterInfo(s.vcenterName, s.vcenterInstanceUuid));
		}
		if (s.vcenters != null) {
			for (VCenterInfo v : s.vcenters) {
				if (!v.serviceGuid.equals(s.vcenterInstanceUuid)) {
					l.add(v);
				}
			}
		}
		return l;
	}

	private KeyPair keys() throws GeneralSecurityException {
		if (keys == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			keys = g.generateKeyPair();
		}
		return keys;
	}

	synchronized String vcciConfigured(VMwareServerQuerySpec s) {
		List<VCenterInfo> l = vcenters(s);
		boolean all = !l.isEmpty();
		for (VCenterInfo v : l) {
			vc(v.serviceGuid, v.name);
			all &= vcci.containsKey(v.serviceGuid);
		}
		return json(all);
	}

	synchronized String vcciKey() {
		try {
			return json(Base64.getEncoder().encodeToString(keys().getPublic().getEncoded()));
		} catch (GeneralSecurityException e) {
			throw invalid(e.toString());
		}
	}

	// encryptData = Base64(RSA(public key of vcciKey, "user\npassword"))
	synchronized String configureVcci(VMwareServerQuerySpec s) {
		if (s.encryptData == null) {
			return json(false);
		}
		String creds;
		try {
			Cipher c = Cipher.getInstance(RSA);
			c.init(Cipher.DECRYPT_MODE, keys().getPrivate());
			creds = new String(c.doFinal(Base64.getDecoder().decode(s.encryptData)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw invalid("Cannot decrypt the vCenter credentials: " + e);
		}
		if (creds.split("\n").length != 2) {
			throw invalid("The vCenter credentials are not \"user\\npassword\"");
		}
		List<VCenterInfo> l = vcenters(s);
		for (VCenterInfo v : l) {
			vc(v.serviceGuid, v.name);
		}
		for (VCenterInfo v : l) {
			vcci.put(v.serviceGuid, creds);
		}
		return json(!l.isEmpty());
	}

	// writes Base64(RSA(publicKey, "user\npassword")) into the customization spec named encryptData
	synchronized String shareVcci(VMwareServerQuerySpec s) {
		List<VCenterInfo> l = vcenters(s);
		String creds = null;
		for (VCenterInfo v : l) {
			if (creds == null) {
				creds = vcci.get(v.serviceGuid);
			}
		}
		if (creds == null) {
			return json(false);
		}
		String text;
		try {
			Cipher c = Cipher.getInstance(RSA);
			c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(s.publicKey))));
			text = Base64.getEncoder().encodeToString(c.doFinal(creds.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw invalid("Invalid public key: " + e);
		}
		for (VCenterInfo v : l) {
			VcenterServer vc = VcenterServer.byGuid(v.serviceGuid);
			if (vc != null && vc.setCustomizationSpecKey(s.encryptData, text)) {
				return json(true);
			}
		}
		return json(false);
	}

	synchronized String register(VMwareServerQuerySpec s) {
		for (VCenterInfo v : vcenters(s)) {
			vc(v.serviceGuid, v.name);
			registered.add(v.serviceGuid);
		}
		return json(true);
	}

	synchronized String unregister(VMwareServerQuerySpec s) {
		boolean any = false;
		for (VCenterInfo v : vcenters(s)) {
			any |= registered.remove(v.serviceGuid);
		}
		if (!any) {
			throw notFound(hostName + " is not registered with these vCenter servers");
		}
		return json(true);
	}

	synchronized String uninstallLegacy(VMwareServerQuerySpec s) {
		if (!legacyPlugin) {
			throw notFound("No legacy IntelliFlash plug-in is registered by " + hostName);
		}
		for (VCenterInfo v : vcenters(s)) {
			vc(v.serviceGuid, v.name);
		}
		legacyPlugin = false;
		return json(true);
	}

	// ---- datastores

	private Ds backing(VcenterServer vc, ManagedObjectReference ds) {
		Object info = vc.getProperty(ds, "info");
		if (info instanceof NasDatastoreInfo) {
			HostNasVolume nas = ((NasDatastoreInfo) info).getNas();
			for (Flip f : floatingIps) {
				if (f.ip.equals(nas.getRemoteHost())) {
					for (Ds d : datasets()) {
						if (d.nas && d.pool.equals(f.pool) && d.mountpoint.equals(nas.getRemotePath())) {
							return d;
						}
					}
				}
			}
		} else if (info instanceof VmfsDatastoreInfo) {
			for (HostScsiDiskPartition p : ((VmfsDatastoreInfo) info).getVmfs().getExtent()) {
				for (Ds d : datasets()) {
					if (!d.nas && p.getDiskName().equalsIgnoreCase("naa." + d.luid)) {
						return d;
					}
				}
			}
		}
		return null;
	}

	private List<Use> backed(String vcGuid) {
		List<Use> l = new ArrayList<>();
		for (VcenterServer vc : VcenterServer.all()) {
			if (vcGuid != null && !vcGuid.equals(vc.getGuid())) {
				continue;
			}
			for (ManagedObjectReference m : vc.objectsOfType("Datastore")) {
				Ds d = backing(vc, m);
				if (d != null) {
					Use u = new Use();
					u.vc = vc;
					u.mor = m;
					u.name = (String) vc.getProperty(m, "name");
					u.ds = d;
					l.add(u);
				}
			}
		}
		return l;
	}

	// a datastore of vc backed by this array, by MoRef value or name
	private Use use(VcenterServer vc, String key) {
		for (Use u : backed(vc.getGuid())) {
			if (u.mor.getValue().equals(key) || u.name.equals(key)) {
				return u;
			}
		}
		throw notFound("Datastore " + key + " of " + vc.getName() + " is not backed by " + hostName);
	}

	private static Map<String, ManagedObjectReference> hosts(VcenterServer vc, String[] names) {
		Map<String, ManagedObjectReference> m = new LinkedHashMap<>();
		for (String n : names == null ? new String[0] : names) {
			if (n.trim().isEmpty()) {
				continue;
			}
			ManagedObjectReference h = vc.findHost(n.trim());
			if (h == null) {
				throw notFound("Host " + n + " not found on " + vc.getName());
			}
			m.put(n.trim(), h);
		}
		return m;
	}

	private static String[] split(String names) {
		return names == null ? null : names.split(",");
	}

	private static long bytes(Double size, String metric) {
		int unit = metric == null || metric.trim().isEmpty() ? 0 : "BKMGTP".indexOf(Character.toUpperCase(metric.trim().charAt(0)));
		if (size == null || size <= 0 || unit < 0) {
			throw invalid("Invalid size " + size + " " + metric);
		}
		return (long) (size * Math.pow(1024, unit));
	}

	private Ds create(PoolS pool, String project, String name, boolean nas, String protocol, long size) {
		Proj j = null;
		for (Proj p : pool.projects) {
			if (p.name.equals(project)) {
				j = p;
			}
		}
		if (j == null) {
			throw notFound("Project " + project + " not found in pool " + pool.name);
		}
		for (Ds d : datasets()) {
			if (d.sub().equals(pool.name + "/" + project + "/" + name)) {
				throw invalid("Dataset " + d.path() + " already exists");
			}
		}
		Ds d = new Ds();
		d.name = name;
		d.size = size;
		if (nas) {
			d.mountpoint = "/export/" + project + "/" + name;
			j.shares.add(d);
		} else {
			if ("iSCSI".equalsIgnoreCase(protocol)) {
				d.protocol = "iSCSI";
			} else if ("FC".equalsIgnoreCase(protocol) && fcSupport) {
				d.protocol = "FC";
			} else {
				throw invalid("Protocol " + protocol + " is not supported by " + hostName);
			}
			d.luid = "600144f0" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			j.luns.add(d);
		}
		link(d, pool, j, nas);
		return d;
	}

	private ManagedObjectReference mount(VcenterServer vc, Ds d, String name, Map<String, ManagedObjectReference> hosts) {
		List<ManagedObjectReference> l = new ArrayList<>(hosts.values());
		if (d.nas) {
			return vc.addNfsDatastore(name, flip(d.pool), d.mountpoint, d.size, l);
		}
		String model = atLeast310() ? "INTELLIFLASH" : "FC".equals(d.protocol) ? "ZEBI-FC" : "ZEBI-ISCSI";
		return vc.addVmfsDatastore(name, "naa." + d.luid, "SELSARIO", model, d.size, l);
	}

	// SAN rows of the plug-in keep the LUN as pool/project/lun (the form of fetchAllDiskLuIDs), NAS rows the dataset path
	private DatastoreInfoObject info(Ds d, ManagedObjectReference mor, String name) {
		DatastoreInfoObject o = new DatastoreInfoObject();
		o.name = name;
		o.type = d.nas ? "NAS" : "SAN";
		o.protocol = d.protocol;
		o.mountpoint = d.mountpoint;
		o.luid = d.luid;
		o.selsarioDatasetPath = d.nas ? d.path() : d.sub();
		o.array = guid;
		o.mor = mor.getValue();
		return o;
	}

	private void checkNewDatastore(VcenterServer vc, String name, PoolS pool, boolean nas) {
		if (vc.findByName("Datastore", name) != null) {
			throw invalid("Datastore " + name + " already exists on " + vc.getName());
		}
		if (nas) {
			flip(pool.name);
		}
	}

	synchronized String provision(DatastoreProvisionSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		Map<String, ManagedObjectReference> hosts = hosts(vc, split(s.sharedHosts));
		boolean nas = "NAS".equalsIgnoreCase(s.type);
		long size = bytes(s.size, s.sizeMetric);
		PoolS pool = pool(s.pool);
		checkNewDatastore(vc, s.name, pool, nas);
		if (size > pool.capacity - sum(pool, false)) {
			throw invalid("Pool " + pool.name + " has " + (pool.capacity - sum(pool, false)) + " bytes free, " + size + " asked");
		}
		Ds d = create(pool, s.project, s.name, nas, s.sanProtocol, size);
		return json(info(d, mount(vc, d, s.name, hosts), s.name));
	}

	private void remove(Ds d) {
		for (PoolS p : pools) {
			for (Proj j : p.projects) {
				j.shares.remove(d);
				j.luns.remove(d);
			}
		}
	}

	synchronized String delete(DatastoreDeleteSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		Use u = use(vc, s.targetName);
		if (!vms(Collections.singletonList(u)).isEmpty()) {
			throw invalid("Datastore " + u.name + " still holds virtual machines");
		}
		if (s.deleteSelsarioDataset && !clones(u.ds, null).isEmpty()) {
			throw invalid(u.ds.path() + " has clones");
		}
		vc.removeDatastore(u.mor);
		if (s.deleteSelsarioDataset) {
			remove(u.ds);
		}
		return json(info(u.ds, u.mor, u.name));
	}

	synchronized String reconfigure(ReconfigureDatastoreSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		Ds d = ds(s.subprojectPath);
		long n = bytes(s.newSize, s.newSizeMetric);
		PoolS p = pool(d.pool);
		if (n < d.used || !d.nas && n < d.size) {
			throw invalid("Cannot shrink " + d.path() + " (" + d.size + " bytes, " + d.used + " used) to " + n + " bytes");
		}
		if (n - d.size > p.capacity - sum(p, false)) {
			throw invalid("Pool " + p.name + " has no room to grow " + d.path() + " to " + n + " bytes");
		}
		d.size = n;
		for (Use u : backed(vc.getGuid())) {
			if (u.ds == d) {
				vc.setCapacity(u.mor, n);
			}
		}
		return json(s.datastoreName + " resized to " + n + " bytes");
	}

	private static boolean matches(Use u, DatastoreQuerySpec s) {
		return s.queryValue == null || "all".equals(s.queryValue) || s.queryValue.equals(u.mor.getValue()) || s.queryValue.equals(u.name);
	}

	synchronized String currentDatastores(DatastoreQuerySpec s) {
		vc(s.vcenterInstanceUuid, s.vcenterName);
		List<VMWareZebiDatastore> l = new ArrayList<>();
		for (Use u : backed(s.vcenterInstanceUuid)) {
			if (matches(u, s)) {
				VMWareZebiDatastore z = new VMWareZebiDatastore();
				z.name = u.name;
				z.uid = "urn:vmomi:Datastore:" + u.mor.getValue() + ":encoded-vcp-source-time";
				z.type = u.ds.nas ? "NAS" : "SAN";
				z.subproject = u.ds.sub();
				z.mountpoint = u.ds.mountpoint;
				z.luId = u.ds.luid;
				z.sanProtocol = u.ds.protocol;
				z.size = u.ds.size;
				z.used = u.ds.used;
				l.add(z);
			}
		}
		return json(l);
	}

	synchronized String queryDatastores(DatastoreQuerySpec s) {
		vc(s.vcenterInstanceUuid, s.vcenterName);
		List<DatastoreInfoObject> l = new ArrayList<>();
		for (Use u : backed(s.vcenterInstanceUuid)) {
			if (matches(u, s)) {
				l.add(info(u.ds, u.mor, u.name));
			}
		}
		return json(l);
	}

	synchronized String dsUsage(DSUsageQuerySpec s) {
		Ds d = ds(s.selsarioDatasetPath);
		SubProjectUsageStat u = new SubProjectUsageStat();
		u.put("selsarioDatasetPath", d.path());
		u.put("size", d.size);
		u.put("used", d.used);
		u.put("available", d.size - d.used);
		u.put("usedPercent", percent(d.used, d.size));
		u.put("snapshots", d.snaps.size());
		u.put("clones", clones(d, null).size());
		return json(u);
	}

	// reclaims the blocks the VMFS volume no longer uses: the array's used bytes drop to the volume's used bytes
	synchronized String unmap(UnmapSpec s) {
		if (s.username == null || s.username.isEmpty()) {
			throw new IFAZebiExceptionBean(ZebiErrorCode.EZEBI_PERMISSION_DENIED, "Host credentials are needed to unmap on " + s.host);
		}
		for (Use u : backed(null)) {
			ManagedObjectReference h = u.vc.findHost(s.host);
			if (u.ds.nas || h == null || !u.name.equals(s.volumeLabel) || !mounted(u, h)) {
				continue;
			}
			DatastoreSummary sum = (DatastoreSummary) u.vc.getProperty(u.mor, "summary");
			long freed = Math.max(0, u.ds.used - (sum.getCapacity() - sum.getFreeSpace()));
			u.ds.used -= freed;
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("volumeLabel", s.volumeLabel);
			r.put("host", s.host);
			r.put("unit", s.unit);
			r.put("reclaimedBytes", freed);
			r.put("used", u.ds.used);
			return json(r);
		}
		throw notFound("No VMFS datastore " + s.volumeLabel + " of " + hostName + " is mounted on " + s.host);
	}

	private static boolean mounted(Use u, ManagedObjectReference host) {
		Object o = u.vc.getProperty(u.mor, "host");
		if (o instanceof ArrayOfDatastoreHostMount) {
			for (DatastoreHostMount m : ((ArrayOfDatastoreHostMount) o).getDatastoreHostMount()) {
				if (m.getKey().getValue().equals(host.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- VMs and analytics

	// the VMs on these datastores; each gets an equal share of the used bytes of each dataset it has disks on
	private static Map<String, Vm> vms(List<Use> uses) {
		Map<String, Vm> res = new LinkedHashMap<>();
		for (Use u : uses) {
			Object o = u.vc.getProperty(u.mor, "vm");
			List<ManagedObjectReference> l = o instanceof ArrayOfManagedObjectReference
				? ((ArrayOfManagedObjectReference) o).getManagedObjectReference() : Collections.<ManagedObjectReference>emptyList();
			for (ManagedObjectReference m : l) {
				String key = u.vc.getGuid() + ":" + m.getValue();
				Vm vm = res.get(key);
				if (vm == null) {
					vm = new Vm();
					vm.vc = u.vc;
					vm.mor = m;
					vm.name = (String) u.vc.getProperty(m, "name");
					VirtualMachineRuntimeInfo rt = (VirtualMachineRuntimeInfo) u.vc.getProperty(m, "runtime");
					vm.on = rt != null && rt.getPowerState() == VirtualMachinePowerState.POWERED_ON;
					res.put(key, vm);
				}
				vm.used += (double) u.ds.used / l.size();
			}
		}
		return res;
	}

	private static VMWareVM vmware(Vm vm) {
		VMWareVM v = new VMWareVM();
		v.analyticId = vm.name;
		v.vminfo = new VMWareVM.VmInfo();
		v.vminfo.moRefId = vm.mor.getValue();
		v.vminfo.vmName = vm.name;
		return v;
	}

	synchronized String vmsByDatastore(DatastoreQuerySpec s) {
		Use u = use(vc(s.vcenterInstanceUuid, s.vcenterName), s.queryValue);
		List<VMWareVM> l = new ArrayList<>();
		if (!u.ds.nas && !atLeast310()) {
			VMWareVM v = new VMWareVM();
			v.analyticId = "zebi-vmnfs-monitor";
			l.add(v);
		} else {
			for (Vm vm : vms(Collections.singletonList(u)).values()) {
				l.add(vmware(vm));
			}
		}
		return json(l);
	}

	synchronized String vmInfo(VMwareServerQuerySpec s) {
		vc(s.vcenterInstanceUuid, s.vcenterName);
		List<VMWareVM> l = new ArrayList<>();
		for (Vm vm : vms(backed(s.vcenterInstanceUuid)).values()) {
			l.add(vmware(vm));
		}
		return json(l);
	}

	// I/O of a powered-on VM follows its share of used bytes, with a daily cycle whose phase depends on the VM
	private static Map<String, Double> sample(Vm vm, long t) {
		// The I/O figures are computed, not measured as an array measures them. The same VM at the
		// same time always gives the same sample, and a powered-off VM always shows zero I/O.
		double phase = (vm.name.hashCode() & 0xffff) / 65536.0;
		double load = vm.on ? 1 + 0.5 * Math.sin(2 * Math.PI * ((double) (t % DAY) / DAY + phase)) : 0;
		double iops = Math.rint(vm.used / (1 << 26) * load);
		Map<String, Double> m = new LinkedHashMap<>();
		m.put("iops", iops);
		m.put("throughputKBps", iops * 16);
		m.put("latencyUs", iops == 0 ? 0 : Math.rint(200 + iops / 4));
		m.put("usedBytes", Math.rint(vm.used));
		return m;
	}

	private static SingleTimestampResult.Entity entity(Vm vm) {
		SingleTimestampResult.Entity e = new SingleTimestampResult.Entity();
		e.displayName = vm.name;
		e.vmId = "urn:vmomi:VirtualMachine:" + vm.mor.getValue() + ":" + vm.vc.getGuid();
		return e;
	}

	// the VMs named in the query's "entities" (all when absent)
	private List<Vm> selected(AnalyticsQuerySet q) {
		Object names = q == null ? null : q.get("entities");
		List<Vm> l = new ArrayList<>();
		for (Vm vm : vms(backed(null)).values()) {
			if (!(names instanceof Collection) || ((Collection<?>) names).contains(vm.name)) {
				l.add(vm);
			}
		}
		return l;
	}

	private static List<SingleTimestampResult> results(List<Vm> vms, long t) {
		List<SingleTimestampResult> l = new ArrayList<>();
		for (Vm vm : vms) {
			SingleTimestampResult r = new SingleTimestampResult();
			r.entity = entity(vm);
			r.timestamp = t;
			r.data = sample(vm, t);
			l.add(r);
		}
		return l;
	}

	private static long num(Object o, long otherwise) {
		return o instanceof Number ? ((Number) o).longValue() : otherwise;
	}

	synchronized String live(AnalyticsQuerySet q) {
		long t = System.currentTimeMillis();
		SingleTimestampResultSet r = new SingleTimestampResultSet();
		r.put("timestamp", t);
		r.put("results", results(selected(q), t));
		return json(r);
	}

	// startTime/endTime in ms (default: the last hour), interval in s (default: 60 points); at most 1441 points
	synchronized String history(AnalyticsQuerySet q) {
		long end = num(q.get("endTime"), System.currentTimeMillis());
		long start = num(q.get("startTime"), end - 3600000L);
		if (start >= end) {
			throw invalid("startTime must be before endTime");
		}
		long step = Math.max(num(q.get("interval"), (end - start) / 60000) * 1000, Math.max(1000, (end - start) / 1440));
		List<Long> times = new ArrayList<>();
		for (long t = start; t <= end; t += step) {
			times.add(t);
		}
		List<Map<String, Object>> results = new ArrayList<>();
		for (Vm vm : selected(q)) {
			Map<String, List<Double>> data = new LinkedHashMap<>();
			for (long t : times) {
				for (Map.Entry<String, Double> e : sample(vm, t).entrySet()) {
					data.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
				}
			}
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("entity", entity(vm));
			r.put("data", data);
			results.add(r);
		}
		MultiTimestampResultSet m = new MultiTimestampResultSet();
		m.put("startTime", start);
		m.put("endTime", end);
		m.put("interval", step / 1000);
		m.put("timestamps", times);
		m.put("results", results);
		return json(m);
	}

	synchronized String topN(UserDataAnalyticsQueryForTopN q) {
		if (q.getAnalyticsEntity() == null || q.getAnalyticsEntity().getUserDataAggregationType() != UserDataAggregationType.VM) {
			throw invalid("Only per-VM user-data analytics are served");
		}
		List<SingleTimestampResult> l = results(selected(null), System.currentTimeMillis());
		l.sort((a, b) -> Double.compare(b.data.get("iops"), a.data.get("iops")));
		SingleTimestampResultContainer c = new SingleTimestampResultContainer();
		c.setResult(l);
		return json(c);
	}

	synchronized String tabs() {
		return json(tabs);
	}

	private int tab(Long pk) {
		for (int i = 0; i < tabs.size(); i++) {
			if (pk != null && pk == num(tabs.get(i).get("pk"), -1)) {
				return i;
			}
		}
		throw notFound("Analytics tab " + pk + " not found");
	}

	synchronized String createTab(AnalyticsTab t) {
		t.put("pk", ++tabSeq);
		tabs.add(t);
		return json(t);
	}

	synchronized String saveTab(AnalyticsTab t) {
		long pk = num(t.get("pk"), -1);
		int i = tab(pk);
		t.put("pk", pk);
		tabs.set(i, t);
		return json(t);
	}

	synchronized String deleteTab(Long pk) {
		tabs.remove(tab(pk));
		return json(true);
	}

	// ---- snapshots and clones

	private static SnapshotInfoObject snap(Ds d, String name) {
		for (SnapshotInfoObject x : d.snaps) {
			if (x.name.equals(name)) {
				return x;
			}
		}
		throw notFound("Snapshot " + name + " of " + d.path() + " not found");
	}

	private static List<String> newer(Ds d, String name) {
		List<String> l = new ArrayList<>();
		for (SnapshotInfoObject x : d.snaps.subList(d.snaps.indexOf(snap(d, name)) + 1, d.snaps.size())) {
			l.add(x.name);
		}
		return l;
	}

	// clones of the given snapshots of src (all its snapshots when null)
	private List<Map<String, Object>> clones(Ds src, Collection<String> snapshots) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Ds d : datasets()) {
			int at = d.origin == null ? -1 : d.origin.lastIndexOf('@');
			if (at < 0 || !d.origin.substring(0, at).equals(src.sub()) || snapshots != null && !snapshots.contains(d.origin.substring(at + 1))) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("name", d.name);
			m.put("selsarioDatasetPath", d.path());
			m.put("snapshot", d.origin.substring(at + 1));
			m.put("type", d.nas ? "NAS" : "SAN");
			m.put("mountpoint", d.mountpoint);
			m.put("luid", d.luid);
			m.put("readOnly", d.readOnly);
			l.add(m);
		}
		return l;
	}

	synchronized String snapshots(SnapshotQuerySpec s) {
		Ds d = ds(s.selsarioDatasetPath);
		return json(s.queryKey == null ? d.snaps : Collections.singletonList(snap(d, s.queryKey)));
	}

	// uid: urn:vmomi:Datastore:<MoRef value>:<vCenter guid>
	synchronized String snapshot(SelsarioDatastoreSnapshotCreationSpec s) {
		String[] uid = s.uid.split(":");
		Ds d = use(vc(uid[4], null), uid[3]).ds;
		String name = s.snapshotName == null || s.snapshotName.isEmpty()
			? "snap-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) : s.snapshotName;
		for (SnapshotInfoObject x : d.snaps) {
			if (x.name.equals(name)) {
				throw invalid("Snapshot " + name + " of " + d.path() + " already exists");
			}
		}
		SnapshotInfoObject x = new SnapshotInfoObject();
		x.name = name;
		x.selsarioDatasetPath = d.path();
		x.creationTime = System.currentTimeMillis();
		x.size = d.size;
		x.referenced = d.used;
		d.snaps.add(x);
		return json(x);
	}

	synchronized String deleteSnapshots(SnapshotDeleteSpec s) {
		Ds d = ds(s.selsarioDatasetPath);
		List<SnapshotInfoObject> l = new ArrayList<>();
		for (String n : s.targets) {
			l.add(snap(d, n));
			if (!clones(d, Collections.singleton(n)).isEmpty()) {
				throw invalid("Snapshot " + n + " of " + d.path() + " has clones");
			}
		}
		d.snaps.removeAll(l);
		return json(true);
	}

	// destroys the newer snapshots; refused while they have clones
	synchronized String rollback(DatastoreRollbackSpec s) {
		Ds d = use(vc(s.vcenterInstanceUuid, s.vcenterName), s.datastoreMor).ds;
		SnapshotInfoObject x = snap(d, s.snapshot);
		if (!clones(d, newer(d, s.snapshot)).isEmpty()) {
			throw invalid("Snapshots of " + d.path() + " newer than " + s.snapshot + " have clones");
		}
		d.snaps.subList(d.snaps.indexOf(x) + 1, d.snaps.size()).clear();
		d.used = x.referenced;
		return json(true);
	}

	synchronized String rollbackImpact(RollbackAffectQuerySpec s) {
		Ds d = ds(s.datapath);
		List<String> newer = newer(d, s.snapshotName);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("snapshots", newer);
		m.put("clones", clones(d, newer));
		return json(m);
	}

	synchronized String clone(DatastoreCloneSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		Use u = use(vc, s.datastoreMor);
		SnapshotInfoObject x = snap(u.ds, s.snapshot.name);
		Map<String, ManagedObjectReference> hosts = hosts(vc, s.hosts);
		PoolS pool = pool(u.ds.pool);
		checkNewDatastore(vc, s.cloneName, pool, u.ds.nas);
		Ds d = create(pool, u.ds.project, s.cloneName, u.ds.nas, u.ds.protocol, s.isCloneFromShareSetting ? u.ds.size : x.size);
		d.used = x.referenced;
		d.origin = u.ds.sub() + "@" + x.name;
		d.readOnly = s.isReadOnly;
		return json(info(d, mount(vc, d, s.cloneName, hosts), s.cloneName));
	}

	synchronized String clonesOfSnapshots(QueryCloneListSpec s) {
		return json(clones(ds(s.datapath), s.snapshotNames));
	}

	synchronized String clonesOf(String datasetPath) {
		return json(clones(ds(datasetPath), null));
	}

	// ---- usage alarms (3.10 and later)

	private void requireNew() {
		if (!atLeast310()) {
			throw new PluginExceptionBean(PluginExceptionCode.OPERATION_REQUIRES_NEW_VERSION_ARRAY);
		}
	}

	private DatastoreAlarm alarmOf(String vcGuid, String vcName, String dsMor) {
		Use u = use(vc(vcGuid, vcName), dsMor);
		DatastoreAlarm a = new DatastoreAlarm();
		a.put("isEnabled", false);
		DatastoreAlarm set = alarms.get(vcGuid + ":" + dsMor);
		if (set != null) {
			a.putAll(set);
		}
		double used = percent(u.ds.used, u.ds.size);
		a.put("dsName", u.name);
		a.put("dsMoRefId", dsMor);
		a.put("usedPercent", used);
		a.put("state", !Boolean.TRUE.equals(a.get("isEnabled")) ? "disabled"
			: used >= num(a.get("red"), 100) ? "red" : used >= num(a.get("yellow"), 100) ? "yellow" : "green");
		return a;
	}

	synchronized String alarm(DSAlarmQuerySpec s) {
		requireNew();
		return json(alarmOf(s.vcenterInstanceUuid, s.vcenterName, s.dsMoRefId));
	}

	synchronized String updateAlarm(DSUpdateAlarmSpec s) {
		requireNew();
		if (s.yellow < 0 || s.yellow > s.red || s.red > 100) {
			throw invalid("Thresholds must be 0 <= yellow <= red <= 100");
		}
		alarmOf(s.vcenterInstanceUuid, s.vcenterName, s.dsMoRefId);
		DatastoreAlarm a = new DatastoreAlarm();
		a.put("isEnabled", s.isEnabled);
		a.put("red", s.red);
		a.put("yellow", s.yellow);
		alarms.put(s.vcenterInstanceUuid + ":" + s.dsMoRefId, a);
		return json(alarmOf(s.vcenterInstanceUuid, s.vcenterName, s.dsMoRefId));
	}

	synchronized String deleteAlarm(DSAlarmDeleteSpec s) {
		requireNew();
		if (alarms.remove(s.vcenterInstanceUuid + ":" + s.dsMoRefId) == null) {
			throw notFound("No usage alarm is set on datastore " + s.dsName);
		}
		return json(true);
	}

	// ---- host configuration through the array

	synchronized String patchVaai(VAAIPatchSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		String v = "1.0-" + version;
		Map<String, String> r = new LinkedHashMap<>();
		for (Map.Entry<String, ManagedObjectReference> h : hosts(vc, split(s.target)).entrySet()) {
			vc.installVib(h.getValue(), "Selsario_bootbank_tgl-vaai-nas-diskplugin_" + v, v);
			r.put(h.getKey(), "NFS VAAI plug-in " + v + " installed, reboot required");
		}
		return json(r);
	}

	synchronized String patchSatp(SATPPatchSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		Map<String, String> r = new LinkedHashMap<>();
		for (Map.Entry<String, ManagedObjectReference> h : hosts(vc, split(s.target)).entrySet()) {
			vc.claimLuns(h.getValue(), "SELSARIO", "VMW_SATP_ALUA", "VMW_PSP_RR");
			r.put(h.getKey(), "SELSARIO LUNs claimed by VMW_SATP_ALUA with VMW_PSP_RR");
		}
		return json(r);
	}

	private static boolean esxAtLeast(String version, int major, int minor) {
		String[] v = version.split("\\.");
		int a = Integer.parseInt(v[0]);
		return a > major || a == major && Integer.parseInt(v[1]) >= minor;
	}

	// the values the plug-in recommends (VMwareHostDataAdapter.checkAdvancedConfig)
	synchronized String configureHosts(SelsarioESXiServerConfigSpec s) {
		VcenterServer vc = vc(s.vcenterInstanceUuid, s.vcenterName);
		Map<String, Map<String, Long>> r = new LinkedHashMap<>();
		for (Map.Entry<String, ManagedObjectReference> h : hosts(vc, split(s.target)).entrySet()) {
			String esx = ((HostListSummary) vc.getProperty(h.getValue(), "summary")).getConfig().getProduct().getVersion();
			Map<String, Long> o = new LinkedHashMap<>();
			o.put("NFS.MaxQueueDepth", 64L);
			o.put("NFS.DeleteRPCTimeout", 30L);
			o.put("NFS.HeartbeatFrequency", 20L);
			o.put("NFS.MaxVolumes", 256L);
			o.put("Net.TcpipHeapSize", 32L);
			o.put("Net.TcpipHeapMax", esxAtLeast(esx, 6, 0) ? 1536L : esxAtLeast(esx, 5, 5) ? 512L : 128L);
			o.put("Disk.DiskMaxIOSize", 128L);
			o.put("VMFS3.UseATSForHBOnVMFS5", 0L);
			o.put("VMFS3.UseATSForHBOnVMFS3", 0L);
			for (Map.Entry<String, Long> e : o.entrySet()) {
				vc.setOption(h.getValue(), e.getKey(), e.getValue());
			}
			r.put(h.getKey(), o);
		}
		return json(r);
	}
}
