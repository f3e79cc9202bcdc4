package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selsario.vcp.model.EsxHostSupport;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostFileSystemMountInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostMultipathInfoFixedLogicalUnitPolicy;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;

/**
 * Tests change host state (VIBs, LUN claims, options) without restoring it, so each sets up what
 * it checks.
 */
public class HostTest extends PluginTest {

	/**
	 * host-11 is esx01.lab.local and host-12 is esx02.lab.local.
	 */
	private static final String H11 = uid("HostSystem", "host-11"), H12 = uid("HostSystem", "host-12");
	private static final String OLD_VIB = "Selsario_bootbank_tgl-vaai-nas-diskplugin_1.0-3.9.2.0";
	/**
	 * The target body for array A's configuration actions: esx02, which is host-12.
	 */
	private static final String ESX02 = "{\"target\":\"esx02.lab.local\"}";
	/**
	 * Not a host uid. vibs() expects no scan data for it.
	 */
	private static final String NO_HOST = "no-such-host";

	// The VAAI and host-configuration jobs need array A in good status (it holds the vCenter credentials) to serve the VIB;
	// its floating IP marks datastore-21 as IntelliFlash.
	@BeforeClass
	public static void start() throws Exception {
		// Credentials are stored before registration so array A comes up in good status.
		PluginTest.start();
		action("com.selsario.storeVCenterCredentials", null, "{\"username\":\"administrator@vsphere.local\",\"password\":\"vc-pass\"}");
		registerArrayA();
	}

	private static ManagedObjectReference host(String moref) {
		return vcenter().findHost(moref);
	}

	private static HostConfigInfo config(String moref) {
		return (HostConfigInfo) vcenter().getProperty(host(moref), "config");
	}

	private static HostMultipathInfoLogicalUnit ifaLun(String moref) {
		// Assumes the host's first LUN is the array's, the one claimLuns set in these tests.
		return config(moref).getStorageDevice().getMultipathInfo().getLun().get(0);
	}

	private static String vStorage(String moref) {
		// Looks for the NFS mount from array A's floating IP 127.0.0.31. Returns null when the
		// host has none.
		for (HostFileSystemMountInfo m : config(moref).getFileSystemVolume().getMountInfo())
			if (m.getVolume() instanceof HostNasVolume && "127.0.0.31".equals(((HostNasVolume) m.getVolume()).getRemoteHost()))
				return m.getVStorageSupport();
		return null;
	}

	private static JsonObject options(String hostUid) throws Exception {
		return json(call(GET, "/esxihosts/" + hostUid)).getAsJsonObject().getAsJsonObject("advancedConfigInfo");
	}

	// The plug-in's entry of an EsxHostVaai scan result (pkgstate, version, needs_vaai_upgrade), after its own error check.
	private static Map<String, String> vib(JsonElement esxVaai) {
		// An absent error and a JSON null error both pass.
		assertTrue(esxVaai.getAsJsonObject().get("error") == null || esxVaai.getAsJsonObject().get("error").isJsonNull());
		Map<String, String> found = null;
		for (JsonElement e : esxVaai.getAsJsonObject().getAsJsonArray("vaaiList"))
			if (e.getAsJsonObject().get("name").getAsString().startsWith("vib-scan-data_tgl-vaai-nas-diskplugin_")) {
				// A second matching plug-in entry fails the test.
				assertNull("one plug-in entry", found);
				found = new HashMap<>();
				for (Map.Entry<String, JsonElement> r : e.getAsJsonObject().getAsJsonObject("resultMap").entrySet())
					found.put(r.getKey(), r.getValue().getAsString());
			}
		// Null when the scan lists no plug-in entry.
		return found;
	}

	private static Map<String, Map<String, String>> vibs(String body) {
		Map<String, Map<String, String>> byHost = new HashMap<>();
		for (JsonElement e : json(body).getAsJsonArray()) {
			String uid = e.getAsJsonObject().get("uid").getAsString();
			// The unknown host has no scan data, so vib() is not run on its entry.
			byHost.put(uid, uid.equals(NO_HOST) ? null : vib(e));
		}
		return byHost;
	}

	// A host's details and advanced options as read from vCenter.
	@Test
	public void hostDetails() throws Exception {
		JsonObject h = json(call(GET, "/esxihosts/" + H11)).getAsJsonObject();
		assertEquals("esx01.lab.local", h.get("hostName").getAsString());
		assertEquals("6.7.0", h.get("hostVersion").getAsString());
		// These values come from the lab's host-11.
		assertEquals(12, h.getAsJsonObject("advancedConfigInfo").get("NFS.DeleteRPCTimeout").getAsLong());
		assertEquals(1, h.getAsJsonObject("advancedConfigInfo").get("VMFS.UseATSForHBOnVMFS").getAsLong());
	}

	// The fixed IntelliFlash configuration summary.
	@Test
	public void tegileConfig() throws Exception {
		JsonObject c = json(call(GET, "/esxihosts/" + H11 + "/tegileconfig")).getAsJsonObject();
		assertEquals("1-56", c.get("installedVAAIVerison").getAsString());
	}

	// Rules of the host compliance report (intelliflash:supported): wrong SATP and PSP, NFS without vStorage, options off.
	@Test
	public void complianceReportFlagsWhatIsOff() throws Exception {
		// SATP LOCAL with PSP FIXED, which the report must flag both as wrong.
		vcenter().claimLuns(host("host-11"), "SELSARIO", "VMW_SATP_LOCAL", "VMW_PSP_FIXED");
		// Without the VAAI plug-in, the NFS mount lacks vStorage.
		call(POST, "/esxihosts/" + H11 + "/uninstallNfsVaaiPlugin");
		Object ref = context.getBean("objectReferenceService", ObjectReferenceService.class).getReference(H11);
		EsxHostSupport s = (EsxHostSupport) context.getBean("dataService", DataService.class)
				.getProperties(ref, new String[] {"intelliflash:supported"})[0].value;
		assertNull(s.error);
		assertEquals("NotOptimal", s.sanOptimalState);
		assertEquals("NeedsStorageSetToPspPolicy", s.remedies.get("SATP-PSP"));
		assertEquals("NeedsStorageSetToSatpRuleViaCli", s.remedies.get("SATP-RULE"));
		assertEquals("NotOptimal", s.nasOptimalState);
		assertEquals("NeedsInstall", s.vaaiPluginOptimalState);
		assertEquals("NeedsInstall", s.remedies.get("VAAI"));
		// Each remedy holds the recommended value of an option that is off. For example,
		// VMFS.UseATSForHBOnVMFS is 1 on host-11 and must be 0.
		assertEquals("20", s.remedies.get("NFS.HeartbeatFrequency"));
		assertEquals("30", s.remedies.get("NFS.DeleteRPCTimeout"));
		assertEquals("256", s.remedies.get("NFS.MaxVolumes"));
		assertEquals("32", s.remedies.get("Net.TcpipHeapSize"));
		assertEquals("128", s.remedies.get("Disk.DiskMaxIOSize"));
		assertEquals("0", s.remedies.get("VMFS.UseATSForHBOnVMFS"));
		// Options already at their recommended value get no remedy.
		assertFalse(s.remedies.containsKey("NFS.MaxQueueDepth"));
		assertFalse(s.remedies.containsKey("Net.TcpipHeapMax"));
	}

	// The advanced options asked for are stored on the host; ATS heartbeat 0 turns off both VMFS3 options.
	@Test
	public void applyAdvancedOptions() throws Exception {
		// Both VMFS3 options start on, so the single 0 must turn both off.
		vcenter().setOption(host("host-12"), "VMFS3.UseATSForHBOnVMFS3", 1L);
		vcenter().setOption(host("host-12"), "VMFS3.UseATSForHBOnVMFS5", 1L);
		call(POST, "/esxihosts/" + H12 + "/updateAdvancedOptions", "json", "{\"nfsMaxQueueDepth\":128,\"nfsDeleteRPCTimeout\":30,"
				+ "\"nfsHeartbeatFrequency\":20,\"nfsMaxVolumes\":64,\"netTcpipHeapSize\":32,\"netTcpipHeapMax\":1536,"
				+ "\"diskDiskMaxIOSize\":128,\"vmfsUseATSForHBOnVMFS\":0}");
		JsonObject o = options(H12);
		assertEquals(128, o.get("NFS.MaxQueueDepth").getAsLong());
		assertEquals(64, o.get("NFS.MaxVolumes").getAsLong());
		assertEquals(0, o.get("VMFS.UseATSForHBOnVMFS").getAsLong());
	}

	// IntelliFlash LUNs get round robin.
	@Test
	public void setPsp() throws Exception {
		// ALUA with MRU, which the call must change to round robin.
		vcenter().claimLuns(host("host-11"), "SELSARIO", "VMW_SATP_ALUA", "VMW_PSP_MRU");
		call(POST, "/esxihosts/" + H11 + "/setpsppolicy");
		assertEquals("VMW_PSP_RR", ifaLun("host-11").getPolicy().getPolicy());
	}

	// Rules of the PSP reset: MRU for ALUA; FIXED on a working preferred path for DEFAULT_AA (host-12's first path is down).
	@Test
	public void resetPspPicksTheSatpDefault() throws Exception {
		// Two SATPs, so one run checks the default for each.
		vcenter().claimLuns(host("host-11"), "SELSARIO", "VMW_SATP_ALUA", "VMW_PSP_RR");
		vcenter().claimLuns(host("host-12"), "SELSARIO", "VMW_SATP_DEFAULT_AA", "VMW_PSP_RR");
		call(POST, "/esxihosts/" + H11 + "/resetpsppolicy");
		// The same reset, this time through the UI action.
		action("com.selsario.resetHostPspPolicy", H12, null);
		assertEquals("VMW_PSP_MRU", ifaLun("host-11").getPolicy().getPolicy());
		HostMultipathInfoLogicalUnit lun = ifaLun("host-12");
		assertEquals("VMW_PSP_FIXED", lun.getPolicy().getPolicy());
		// The preferred path is C1, since host-12's first path is down in the lab.
		assertEquals("key-vim.host.MultipathInfo.Path-vmhba64:C1:T1:L1", ((HostMultipathInfoFixedLogicalUnitPolicy) lun.getPolicy()).getPrefer());
	}

	// All hosts are scanned on worker threads into the cache, which answers the next call without rescan.
	@Test
	public void vaaiStateOfAllHosts() throws Exception {
		// Only host-12 gets the old VIB. host-11 keeps whatever it has.
		vcenter().installVib(host("host-12"), OLD_VIB, "1.0-3.9.2.0");
		// rescan true forces a fresh scan. Without it, the cache answers.
		String scanned = call(POST, "/esxihosts/getAllHostsVaaiState", "rescan", "true");
		Map<String, Map<String, String>> byHost = vibs(scanned);
		assertEquals(2, byHost.size());
		assertTrue(byHost.get(H11).containsKey("pkgstate"));
		assertEquals("1.0-3.9.2.0", byHost.get(H12).get("version"));
		// Compared as JSON trees, so key order does not count. They are equal only if the cached
		// scan is served.
		assertEquals(json(scanned), json(call(POST, "/esxihosts/getAllHostsVaaiState")));
	}

	// Rule of the VAAI scan: the esxupdate scan XML gives the installed VIB and the newer one array A serves as an upgrade.
	@Test
	public void olderVibNeedsUpgrade() throws Exception {
		vcenter().installVib(host("host-12"), OLD_VIB, "1.0-3.9.2.0");
		Map<String, String> v = vib(new Gson().toJsonTree(action("com.selsario.ifa.getHostVaaiState", H12, null).get("result")));
		assertEquals("installed", v.get("pkgstate"));
		assertEquals("1.0-3.9.2.0", v.get("version"));
		// needs_vaai_upgrade holds the version array A serves.
		assertEquals("1.0-3.10.1.0", v.get("needs_vaai_upgrade"));
	}

	// VAAI install and uninstall on one host: installed from array A then reported installed; uninstalled then reported uninstalled.
	@Test
	public void installAndUninstallVaaiOnOneHost() throws Exception {
		call(POST, "/esxihosts/" + H11 + "/installNfsVaaiPlugin");
		// Installing the plug-in turns on vStorage for the NFS mount.
		assertEquals("vStorageSupported", vStorage("host-11"));
		Map<String, String> v = vib(json(call(POST, "/esxihosts/" + H11 + "/getHostVaaiState")));
		assertEquals("installed", v.get("pkgstate"));
		assertEquals("1.0-3.10.1.0", v.get("version"));
		call(POST, "/esxihosts/" + H11 + "/uninstallNfsVaaiPlugin");
		assertEquals("vStorageUnsupported", vStorage("host-11"));
		assertEquals("uninstalled", vib(json(call(POST, "/esxihosts/" + H11 + "/getHostVaaiState"))).get("pkgstate"));
	}

	// VAAI install and uninstall on many hosts: each host's worker result is the scan after the operation; an unknown host fails alone.
	@Test
	public void installAndUninstallVaaiOnManyHosts() throws Exception {
		vcenter().installVib(host("host-12"), OLD_VIB, "1.0-3.9.2.0");
		// NO_HOST comes first, and its failure must not stop the other two hosts.
		Map<String, Map<String, String>> byHost = vibs(call(POST, "/esxihosts/installNfsVaaiPluginOnHosts", "hostIds", NO_HOST + "," + H11 + "," + H12));
		for (String h : new String[] {H11, H12}) {
			assertEquals("installed", byHost.get(h).get("pkgstate"));
			assertEquals("1.0-3.10.1.0", byHost.get(h).get("version"));
		}
		byHost = vibs(call(POST, "/esxihosts/uninstallNfsVaaiPluginOnHosts", "hostIds", NO_HOST + "," + H11 + "," + H12));
		// The unknown host still gets an entry in the answer.
		assertEquals(3, byHost.size());
		for (String h : new String[] {H11, H12})
			assertEquals("uninstalled", byHost.get(h).get("pkgstate"));
		assertEquals("vStorageUnsupported", vStorage("host-12"));
	}

	// The reboot clears the host's reboot-required flag.
	@Test
	public void rebootHost() throws Exception {
		vcenter().installVib(host("host-12"), OLD_VIB, "1.0-3.9.2.0");
		// In the lab, installing a VIB sets rebootRequired.
		assertTrue(json(call(GET, "/esxihosts/" + H12)).getAsJsonObject().get("rebootRequired").getAsBoolean());
		call(POST, "/esxihosts/" + H12 + "/reboot");
		assertFalse(((HostListSummary) vcenter().getProperty(host("host-12"), "summary")).isRebootRequired());
	}

	// Array A sets the recommended options, installs its VIB and claims the LUNs by ALUA with round robin.
	@Test
	public void hostConfigurationThroughArray() throws Exception {
		vcenter().installVib(host("host-12"), OLD_VIB, "1.0-3.9.2.0");
		vcenter().claimLuns(host("host-12"), "SELSARIO", "VMW_SATP_DEFAULT_AA", "VMW_PSP_FIXED");
		// 4294967295 is 2^32 - 1, far from the recommended 64.
		vcenter().setOption(host("host-12"), "NFS.MaxQueueDepth", 4294967295L);
		// Runs the options, then the VIB, then the SATP rules, each aimed at esx02.
		action("com.selsario.ifa.configureVMwareServer", null, ESX02);
		action("com.selsario.ifa.patchVAAIFromIFA", null, ESX02);
		action("com.selsario.ifa.patchSATPRules", null, ESX02);
		assertEquals(64, options(H12).get("NFS.MaxQueueDepth").getAsLong());
		Map<String, String> v = vib(json(call(POST, "/esxihosts/" + H12 + "/getHostVaaiState")));
		assertEquals("1.0-3.10.1.0", v.get("version"));
		// The host already has the version array A serves, so there is no upgrade entry.
		assertFalse(v.containsKey("needs_vaai_upgrade"));
		assertEquals("VMW_SATP_ALUA", ifaLun("host-12").getStorageArrayTypePolicy().getPolicy());
		assertEquals("VMW_PSP_RR", ifaLun("host-12").getPolicy().getPolicy());
	}

	// Refused input: an empty host list for the many-hosts endpoints, a negative advanced option (nothing stored).
	@Test
	public void invalidInputIsRefused() throws Exception {
		// An empty string and a lone comma both name no host.
		call(POST, "/esxihosts/installNfsVaaiPluginOnHosts", 500, "hostIds", "");
		call(POST, "/esxihosts/uninstallNfsVaaiPluginOnHosts", 500, "hostIds", ",");
		long before = options(H11).get("NFS.MaxQueueDepth").getAsLong();
		// One bad value, nfsMaxVolumes -1, refuses the whole request, so NFS.MaxQueueDepth keeps
		// its earlier value.
		call(POST, "/esxihosts/" + H11 + "/updateAdvancedOptions", 500, "json", "{\"nfsMaxQueueDepth\":32,\"nfsDeleteRPCTimeout\":30,"
				+ "\"nfsHeartbeatFrequency\":20,\"nfsMaxVolumes\":-1,\"netTcpipHeapSize\":32,\"netTcpipHeapMax\":1536,"
				+ "\"diskDiskMaxIOSize\":128,\"vmfsUseATSForHBOnVMFS\":0}");
		assertEquals(before, options(H11).get("NFS.MaxQueueDepth").getAsLong());
	}
}
