/*
 * Drives datastore snapshots end to end: the createDatastoreSnapshot action takes them on array A,
 * and the REST paths under /datastores/{uid}/snapshots list, show, delete, roll back and clone
 * them. The class start boots the lab and registers array A once, so every test works on the same
 * array and its snapshots persist from test to test; each test therefore uses its own snapshot
 * names. Clones are checked both through the REST answers and through vcenter(), which shows the
 * datastores, hosts and multipath policies the plug-in made.
 */
package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.vim25.HostMultipathInfoLogicalUnit;
import com.vmware.vim25.ManagedObjectReference;

public class SnapshotTest extends PluginTest {

	/**
	 * Built by uid(), e.g. urn:vmomi:Datastore:datastore-21 followed by the VC guid.
	 */
	private static final String NFS = uid("Datastore", "datastore-21");
	private static final String VMFS = uid("Datastore", "datastore-22");
	private static final String HOSTS = "esx01.lab.local,esx02.lab.local";

	/**
	 * Hides PluginTest.start, so JUnit runs only this one, and array A is registered once for the
	 * whole class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		start("src/test/resources/lab.json");
		registerArrayA();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> snapshot(String ds, String name) throws Exception {
		// Targets array A by its guid; "result" holds the new snapshot's properties, such as
		// selsarioDatasetPath.
		return (Map<String, Object>) action("com.selsario.ifa.createDatastoreSnapshot", IFA_A,
				"{\"uid\":\"" + ds + "\",\"snapshotName\":\"" + name + "\"}").get("result");
	}

	/**
	 * Reads the "name" field of each object in a JSON array; a body that is not an array throws.
	 */
	private static List<String> names(String body) {
		List<String> l = new ArrayList<>();
		for (JsonElement e : json(body).getAsJsonArray()) {
			l.add(e.getAsJsonObject().get("name").getAsString());
		}
		return l;
	}

	private static List<String> snapshots(String ds) throws Exception {
		return names(call(HttpMethod.GET, "/datastores/" + ds + "/snapshots/"));
	}

	private static JsonObject cloneOf(String ds, String snap, String name) throws Exception {
		// The hosts value is comma separated, and the same two hosts come back from mountedhosts.
		return json(call(HttpMethod.POST, "/datastores/" + ds + "/snapshots/" + snap + "/clone", "cloneName", name,
				"isReadOnly", "false", "isCloneFromShareSetting", "true", "hosts", HOSTS)).getAsJsonObject();
	}

	// A snapshot taken through the action is listed and shown by the array behind the datastore.
	@Test
	public void snapshotIsTakenListedAndShown() throws Exception {
		Map<String, Object> taken = snapshot(NFS, "nightly");
		snapshot(NFS, "weekly");
		assertEquals("pool-a/Local/vmware/ifa-nfs-01", taken.get("selsarioDatasetPath"));
		assertTrue(snapshots(NFS).containsAll(Arrays.asList("nightly", "weekly")));
		// Snapshots are per datastore: one taken on NFS is not listed for VMFS.
		assertFalse(snapshots(VMFS).contains("nightly"));
		// Showing one snapshot by name still answers an array, of one entry.
		assertEquals(Arrays.asList("nightly"), names(call(HttpMethod.GET, "/datastores/" + NFS + "/snapshots/nightly")));
	}

	// A deleted snapshot is gone from the list.
	@Test
	public void snapshotIsDeleted() throws Exception {
		snapshot(VMFS, "to-delete");
		assertEquals("true", call(HttpMethod.DELETE, "/datastores/" + VMFS + "/snapshots/to-delete"));
		assertFalse(snapshots(VMFS).contains("to-delete"));
	}

	// The impact of a rollback names the newer snapshots, and the rollback destroys them.
	@Test
	public void rollbackDropsNewerSnapshots() throws Exception {
		snapshot(VMFS, "r-1");
		snapshot(VMFS, "r-2");
		snapshot(VMFS, "r-3");
		String base = "/datastores/" + VMFS + "/snapshots/r-1/rollback";
		JsonObject impact = json(call(HttpMethod.GET, base + "/impact")).getAsJsonObject();
		// Rolling back to r-1 names the two snapshots taken after it, in the order they were
		// taken.
		assertEquals("[\"r-2\",\"r-3\"]", impact.get("snapshots").toString());
		assertEquals(0, impact.getAsJsonArray("clones").size());
		assertEquals("true", call(HttpMethod.POST, base));
		List<String> left = snapshots(VMFS);
		assertTrue(left.contains("r-1"));
		assertFalse(left.contains("r-2") || left.contains("r-3"));
	}

	// A clone of a VMFS snapshot is a new LUN mounted on the named hosts, known to the plug-in, multipathed RR.
	@Test
	public void cloneIsMountedAsNewDatastore() throws Exception {
		snapshot(VMFS, "c-1");
		JsonObject clone = cloneOf(VMFS, "c-1", "ifa-vmfs-clone");
		ManagedObjectReference mor = vcenter().findByName("Datastore", "ifa-vmfs-clone");
		assertNotNull(mor);
		assertEquals(mor.getValue(), clone.get("mor").getAsString());
		String cloneUid = uid("Datastore", mor.getValue());
		assertEquals(IFA_A, json(call(HttpMethod.GET, "/datastores/" + cloneUid)).getAsJsonObject().get("intelliflash").getAsString());
		assertEquals("[\"esx01.lab.local\",\"esx02.lab.local\"]", call(HttpMethod.GET, "/datastores/" + cloneUid + "/mountedhosts"));
		String psp = null;
		// Looks for the LUN whose id ends in the clone's luid; if none matches, psp stays null and
		// the assert below fails.
		for (Object lu : (List<?>) vcenter().getProperty(vcenter().findHost("host-11"), "config.storageDevice.multipathInfo.lun")) {
			if (((HostMultipathInfoLogicalUnit) lu).getId().endsWith(clone.get("luid").getAsString())) {
				psp = ((HostMultipathInfoLogicalUnit) lu).getPolicy().getPolicy();
			}
		}
		assertEquals("VMW_PSP_RR", psp);
	}

	// The clones of one snapshot, of a list of snapshots, and of the whole datastore.
	@Test
	public void clonesAreListed() throws Exception {
		snapshot(NFS, "l-1");
		snapshot(NFS, "l-2");
		cloneOf(NFS, "l-1", "ifa-nfs-clone-l1");
		String base = "/datastores/" + NFS + "/snapshots/";
		// Passing the expected literal through names() keeps both sides in the same List shape.
		assertEquals(names("[{\"name\":\"ifa-nfs-clone-l1\"}]"), names(call(HttpMethod.GET, base + "l-1/cloneList")));
		assertEquals(0, names(call(HttpMethod.GET, base + "l-2/cloneList")).size());
		// The list form sends the snapshot names as a JSON body, which call() cannot do since it
		// sends only request parameters.
		String body = mvc.perform(post(base + "cloneList").contentType(MediaType.APPLICATION_JSON).content("[\"l-1\",\"l-2\"]"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// Of l-1 and l-2 only l-1 has a clone, so one name comes back.
		assertEquals(1, names(body).size());
		assertTrue(names(call(HttpMethod.GET, "/datastores/" + NFS + "/clones")).contains("ifa-nfs-clone-l1"));
	}

	// Rule: a snapshot with clones is neither deleted nor rolled back over; the impact names the clone.
	@Test
	public void snapshotWithClonesIsKept() throws Exception {
		snapshot(NFS, "k-1");
		snapshot(NFS, "k-2");
		cloneOf(NFS, "k-2", "ifa-nfs-clone-k2");
		String base = "/datastores/" + NFS + "/snapshots/";
		// A snapshot with a clone is not deleted: the answer is 500 with a message containing "has
		// clones".
		assertTrue(call(HttpMethod.DELETE, base + "k-2", 500).contains("has clones"));
		JsonObject impact = json(call(HttpMethod.GET, base + "k-1/rollback/impact")).getAsJsonObject();
		assertEquals("ifa-nfs-clone-k2", impact.getAsJsonArray("clones").get(0).getAsJsonObject().get("name").getAsString());
		// Rolling back to k-1 would destroy k-2, which has a clone, so it is refused and k-2 is
		// still listed.
		assertTrue(call(HttpMethod.POST, base + "k-1/rollback", 500).contains("have clones"));
		assertTrue(snapshots(NFS).contains("k-2"));
	}
}
