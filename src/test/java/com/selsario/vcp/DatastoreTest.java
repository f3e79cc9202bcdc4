/*
 * Drives the datastore endpoints and Data Service properties against the test vCenter and arrays:
 * which datastores count as IntelliFlash, provisioning, details, listing, resize, delete, mounted
 * hosts, unmap, usage and disk-usage alarms. Requests go through call or action. Outcomes are read
 * from the plug-in's answers, straight from vCenter through vcenter(), or from the Data Service
 * via supported. New datastores come from one spec template and are then addressed by a uid built
 * from the answered mor.
 */
package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsario.intelliflashapi.entity.spec.DatastoreProvisionSpec;
import com.selsario.intelliflashapi.rest.PluginHttpClient;
import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;

public class DatastoreTest extends PluginTest {

	/**
	 * Provision-spec JSON in which everything but name, type and pool is fixed: iSCSI, project
	 * vmware, 10 GB, shared with the two lab hosts, which is why two host mounts are expected.
	 */
	private static String spec(String name, String type, String pool) {
		return "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"sanProtocol\":\"iSCSI\",\"pool\":\"" + pool
				+ "\",\"project\":\"vmware\",\"size\":10,\"sizeMetric\":\"GB\",\"sharedHosts\":\"esx01.lab.local,esx02.lab.local\"}";
	}

	// Provisioning as the UI calls it; the DatastoreInfoObject answered.
	private static JsonObject provision(String ifa, String name, String type, String pool) throws Exception {
		// The array guid goes as the ifa parameter and the spec as json; the answer is the created
		// datastore's info.
		return json(call(PUT, "/datastores/", "ifa", ifa, "json", spec(name, type, pool))).getAsJsonObject();
	}

	private static String ds(JsonObject info) {
		return uid("Datastore", info.get("mor").getAsString());
	}

	/**
	 * Asks the Data Service for the single property intelliflash:supported and returns the first
	 * result's value, a Boolean for a datastore.
	 */
	private static Object supported(String uid) throws Exception {
		Object ds = context.getBean("objectReferenceService", ObjectReferenceService.class).getReference(uid);
		return context.getBean("dataService", DataService.class).getProperties(ds, new String[] {"intelliflash:supported"})[0].value;
	}

	@SuppressWarnings("unchecked")
	private static String psp(String host, String luid) {
		for (HostMultipathInfoLogicalUnit lu : (List<HostMultipathInfoLogicalUnit>) vcenter().getProperty(vcenter().findHost(host),
				"config.storageDevice.multipathInfo.lun")) {
			if (lu.getId().endsWith(luid)) {
				return lu.getPolicy().getPolicy();
			}
		}
		return null;
	}

	// Rule: IntelliFlash = NFS on a registered floating IP with a known path, or VMFS on a known LUID; none before any array.
	@Test
	public void intelliFlashOnlyOnRegisteredFloatingIpOrLuid() throws Exception {
		// With every array removed, none of the four lab datastores counts as IntelliFlash. After
		// array A is registered, only datastore-21 and datastore-22 do, per the rule above.
		call(DELETE, "/ifas/");
		for (String moref : new String[] {"datastore-21", "datastore-22", "datastore-23", "datastore-24"}) {
			assertEquals(moref, false, supported(uid("Datastore", moref)));
		}
		registerArrayA();
		assertEquals(true, supported(uid("Datastore", "datastore-21")));
		assertEquals(true, supported(uid("Datastore", "datastore-22")));
		assertEquals(false, supported(uid("Datastore", "datastore-23")));
		assertEquals(false, supported(uid("Datastore", "datastore-24")));
	}

	// NFS and VMFS datastores created on the array, mounted on the named hosts; the new LUN gets the default PSP.
	@Test
	public void provisionNfsAndVmfsOnArray() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		JsonObject nfs = provision(IFA_A, "t-nfs", "NAS", "pool-a");
		JsonObject vmfs = provision(IFA_A, "t-vmfs", "SAN", "pool-a");
		ManagedObjectReference mor = vcenter().findByName("Datastore", "t-nfs");
		assertEquals(2, ((ArrayOfDatastoreHostMount) vcenter().getProperty(mor, "host")).getDatastoreHostMount().size());
		assertEquals(mor.getValue(), nfs.get("mor").getAsString());
		assertEquals(true, supported(ds(nfs)));
		assertEquals(true, supported(ds(vmfs)));
		// The new LUN on host-11 is found by the luid from the provisioning answer.
		assertEquals("VMW_PSP_RR", psp("host-11", vmfs.get("luid").getAsString()));
	}

	// The array and dataset path behind a datastore; vCenter's fault for one it doesn't have, as a JSON error.
	@Test
	public void datastoreDetailsNameArrayAndPath() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		JsonObject info = json(call(GET, "/datastores/" + uid("Datastore", "datastore-22"))).getAsJsonObject();
		assertEquals(IFA_A, info.get("intelliflash").getAsString());
		// The dataset path keeps its /Local/ segment;
		// StringUtils.computeSelsarioSubprojectWithPath would turn it into
		// pool-a/vmware/ifa-vmfs-01.
		assertEquals("pool-a/Local/vmware/ifa-vmfs-01", info.get("selsarioDatasetPath").getAsString());
		assertTrue(info.get("selsarioSupportability").getAsBoolean());
		// vCenter does not have datastore-99, so the answer is HTTP 400 whose JSON body carries
		// code -4001.
		assertEquals("-4001", json(call(GET, "/datastores/" + uid("Datastore", "datastore-99"), 400)).getAsJsonObject().get("code").getAsString());
	}

	// Listing an array's datastores (uids of this vCenter) adds one made outside the plug-in to its tables.
	@Test
	public void listArrayDatastoresResyncsTables() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		// Provisioned straight on the array through PluginHttpClient with this vCenter's uuid, so
		// the plug-in's tables don't hold it and supported is false. Listing the array's
		// datastores adds it, after which supported is true.
		DatastoreProvisionSpec s = new Gson().fromJson(spec("t-outside", "NAS", "pool-a"), DatastoreProvisionSpec.class);
		s.vcenterInstanceUuid = VC;
		new PluginHttpClient("127.0.0.21", AUTH_A, null, null).provisionDatastore(s);
		String outside = uid("Datastore", vcenter().findByName("Datastore", "t-outside").getValue());
		assertEquals(false, supported(outside));
		String list = call(GET, "/datastores/ifas/" + IFA_A);
		assertTrue(list.contains(uid("Datastore", "datastore-21")));
		assertTrue(list.contains(outside));
		assertEquals(true, supported(outside));
	}

	// Resize grows the datastore in vCenter.
	@Test
	public void resizeGrowsDatastore() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		JsonObject info = provision(IFA_A, "t-resize", "NAS", "pool-a");
		call(POST, "/datastores/" + ds(info) + "/resize", "newSize", "20", "newSizeMetric", "GB");
		DatastoreSummary summary = (DatastoreSummary) vcenter().getProperty(vcenter().findByName("Datastore", "t-resize"), "summary");
		// Grown from 10 GB to 20 GB. 20L << 30 is 21474836480 bytes, so GB is taken as 2^30 bytes.
		assertEquals(20L << 30, summary.getCapacity());
	}

	// Delete removes the datastore from vCenter, and its share/LUN from the array only when asked.
	@Test
	public void deleteDatastoreWithOrWithoutItsBacking() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		JsonObject keep = provision(IFA_A, "t-del-keep", "NAS", "pool-a");
		JsonObject drop = provision(IFA_A, "t-del-drop", "SAN", "pool-a");
		// With deleteSelsarioBacking false the share stays on the array, so t-del-keep still
		// appears in the project topology. With true the LUN goes too, so t-del-drop disappears
		// from it.
		call(DELETE, "/datastores/" + ds(keep), "deleteSelsarioBacking", "false");
		call(DELETE, "/datastores/" + ds(drop), "deleteSelsarioBacking", "true");
		assertNull(vcenter().findByName("Datastore", "t-del-keep"));
		assertNull(vcenter().findByName("Datastore", "t-del-drop"));
		String topology = call(GET, "/ifas/" + IFA_A + "/project");
		assertTrue(topology.contains("t-del-keep"));
		assertFalse(topology.contains("t-del-drop"));
	}

	// The names of the hosts mounting an IntelliFlash datastore; refused for another datastore.
	@Test
	public void mountedHostsOfIntelliFlashDatastoreOnly() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		// The body is compared as exact text, so the host names must come back in this order.
		// datastore-23 is not IntelliFlash and is answered with 500.
		assertEquals("[\"esx01.lab.local\",\"esx02.lab.local\"]", call(GET, "/datastores/" + uid("Datastore", "datastore-21") + "/mountedhosts"));
		call(GET, "/datastores/" + uid("Datastore", "datastore-23") + "/mountedhosts", 500);
	}

	// Unmap runs on the array for the VMFS volume mounted on the host.
	@Test
	public void unmapReclaimsOnArray() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		// Nothing is reclaimed, and the used figure of ifa-vmfs-01 stays at 107374182400 bytes,
		// 100 GiB.
		JsonObject r = json(call(POST, "/datastores/unmap", "hostname", "esx01.lab.local", "username", "root", "password", "esx-pw",
				"unit", "200", "volumeLabel", "ifa-vmfs-01", "ifa", IFA_A)).getAsJsonObject();
		assertEquals(0, r.get("reclaimedBytes").getAsLong());
		assertEquals(107374182400L, r.get("used").getAsLong());
	}

	// A dataset's usage from the array.
	@Test
	@SuppressWarnings("unchecked")
	public void datastoreUsageFromArray() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		// The action targets the array by guid. Numbers in the result map come back as Double, so
		// 124 GiB used and 1 TiB (1099511627776) size are compared as doubles.
		Map<String, Object> usage = (Map<String, Object>) action("com.selsario.ifa.getDSUsage", IFA_A,
				"{\"selsarioDatasetPath\":\"pool-a/Local/vmware/ifa-nfs-01\"}").get("result");
		assertEquals(133143986176.0, usage.get("used"));
		assertEquals(1099511627776.0, usage.get("size"));
	}

	// Set, show and remove a datastore's disk-usage alarm on a 3.10 array.
	@Test
	public void diskUsageAlarmSetShowRemove() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		String alarm = "/datastores/" + uid("Datastore", "datastore-21") + "/alarms/diskusage";
		// With yellow at 10 and red at 90, the read-back keeps red at 90 and reports state yellow;
		// after DELETE the state reads disabled. The GET path carries a trailing slash.
		call(POST, alarm, "isEnabled", "true", "red", "90", "yellow", "10");
		JsonObject set = json(call(GET, alarm + "/")).getAsJsonObject();
		assertEquals(90, set.get("red").getAsDouble(), 0);
		assertEquals("yellow", set.get("state").getAsString());
		call(DELETE, alarm);
		assertEquals("disabled", json(call(GET, alarm + "/")).getAsJsonObject().get("state").getAsString());
	}

	// Rule: alarms on an array older than 3.10 are refused with the version message.
	@Test
	public void alarmsNeedArray310() throws Exception {
		// Array B is older than 3.10, so read, set and remove each answer 500 with the same
		// version message. All three calls run while the array is built, before any assertion.
		register(IFA_B, "127.0.0.22", AUTH_B);
		JsonObject info = provision(IFA_B, "t-on-b", "NAS", "pool-b");
		String alarm = "/datastores/" + ds(info) + "/alarms/diskusage";
		for (String body : new String[] {call(GET, alarm + "/", 500), call(POST, alarm, 500, "isEnabled", "true", "red", "90", "yellow", "80"),
				call(DELETE, alarm, 500)}) {
			assertEquals("This operation requires IntelliFlash version 3.10 or above.", json(body).getAsJsonObject().get("message").getAsString());
		}
	}
}
