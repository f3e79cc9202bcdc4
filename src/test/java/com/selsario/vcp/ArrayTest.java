/*
 * Drives the plug-in's array-management endpoints and actions: registration, listing, showing and
 * editing, refreshing one or all arrays, removal, the dashboard views, credential fetch-back,
 * statuses of broken arrays and JSON error bodies. Outcomes are read back through the /ifas/ list,
 * via stored and status, or through the DAO beans. Each test registers the arrays it needs itself.
 * Tests that must start without array A delete it first, because stored arrays persist from one
 * test to the next.
 */
package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.http.HttpMethod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.dao.VcenterCredentialsDao;
import com.selsario.vcp.model.IntelliFlashArrayInfo;

public class ArrayTest extends PluginTest {

	/**
	 * Model-object URIs in the urn:cr:<type>:<id> form that ModelObjectUriResolver parses. The
	 * type selsario:IntelliFlashArray holds a colon, which works because the resolver takes only
	 * what follows the last colon as the id.
	 */
	private static final String URI_A = "urn:cr:selsario:IntelliFlashArray:" + IFA_A;
	private static final String URI_B = "urn:cr:selsario:IntelliFlashArray:" + IFA_B;

	/**
	 * Finds an array in the /ifas/ list by its name field, which holds the guid. It returns null
	 * when the guid is absent, so status on a removed array throws NullPointerException.
	 */
	private static JsonObject stored(String guid) throws Exception {
		for (JsonElement a : json(call(HttpMethod.GET, "/ifas/")).getAsJsonArray()) {
			if (a.getAsJsonObject().get("name").getAsString().equals(guid)) {
				return a.getAsJsonObject();
			}
		}
		return null;
	}

	private static String status(String guid) throws Exception {
		return stored(guid).get("status").getAsString();
	}

	/**
	 * Posts only new authentication and passes the expected HTTP status to call; tests pass 500
	 * when the credentials belong to the other array.
	 */
	private static void edit(String guid, String auth, int expectedStatus) throws Exception {
		call(HttpMethod.POST, "/ifas/" + guid, expectedStatus, "json", "{\"authentication\":\"" + auth + "\"}");
	}

	private static void refreshAll() throws Exception {
		assertEquals(true, action("com.selsario.ifa.refreshAll", null, null).get("result"));
	}

	// Registration stores the array with its floating IPs, LUN ids and share paths.
	@Test
	public void registerArray() throws Exception {
		call(HttpMethod.DELETE, "/ifas/" + IFA_A);
		// Delete first so that array A is registered anew, because a second registration is
		// refused (see errorCodesReachTheAnswer). The answer is the array's URI as a JSON string,
		// hence the quotes.
		assertEquals("\"" + URI_A + "\"", registerArrayA());
		JsonObject a = stored(IFA_A);
		assertEquals("ifa-a.lab.local", a.get("displayName").getAsString());
		assertEquals("3.10.1.0", a.get("intelliFlashVersion").getAsString());
		assertEquals("127.0.0.31", a.getAsJsonArray("floatingIPs").get(0).getAsJsonObject().get("ipAddress").getAsString());
		assertTrue(a.getAsJsonObject("luIDMap").getAsJsonObject("iSCSI").has("600144f0a1b2c3d4e5f6000000000001"));
		assertTrue(a.getAsJsonObject("shareDataPathMap").has("/export/vmware/ifa-nfs-01"));
	}

	// The list holds every registered array.
	@Test
	public void listArrays() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		register(IFA_B, "127.0.0.22", AUTH_B);
		String list = call(HttpMethod.GET, "/ifas/");
		assertTrue(list.contains("\"ip\":\"127.0.0.21\"") && list.contains("\"ip\":\"127.0.0.22\""));
	}

	// Show an array; editing its credentials checks them on the array (a wrong one marks it, the right one heals it).
	@Test
	public void showAndEditArray() throws Exception {
		register(IFA_B, "127.0.0.22", AUTH_B);
		assertEquals("127.0.0.22", json(call(HttpMethod.GET, "/ifas/" + IFA_B)).getAsJsonObject().get("ip").getAsString());
		// B with A's credentials fails the check on the array, answers 500 and stores the status
		// Invalid Credentials. The edit action then targets B by model-object URI rather than
		// guid, and its correct credentials clear that status.
		edit(IFA_B, AUTH_A, 500);
		assertEquals("Invalid Credentials", status(IFA_B));
		action("com.selsario.editIntelliFlashArray", URI_B, "{\"authentication\":\"" + AUTH_B + "\"}");
		assertFalse(status(IFA_B).equals("Invalid Credentials"));
	}

	// Without an edit, posting no json refreshes the array's stored information from the array.
	@Test
	public void refreshOneArray() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		// Writing Stale straight into the DAO gives the body-less POST a visible status to
		// overwrite.
		context.getBean(IntelliFlashDao.class).updateIFAStatus(IFA_A, "Stale");
		call(HttpMethod.POST, "/ifas/" + IFA_A);
		assertFalse(status(IFA_A).equals("Stale"));
	}

	// Refreshing all arrays asks each array again.
	@Test
	public void refreshAllArrays() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		register(IFA_B, "127.0.0.22", AUTH_B);
		// Both arrays now carry the Invalid Credentials status, as showAndEditArray shows for a
		// wrong edit, so the assertion holds only if refreshAll rewrites each array's status.
		edit(IFA_A, AUTH_B, 500);
		edit(IFA_B, AUTH_A, 500);
		refreshAll();
		assertFalse(status(IFA_A).equals("Invalid Credentials") || status(IFA_B).equals("Invalid Credentials"));
	}

	// Remove one array.
	@Test
	public void removeArray() throws Exception {
		register(IFA_B, "127.0.0.22", AUTH_B);
		action("com.selsario.deleteIntelliFlashArray", URI_B, null);
		assertFalse(call(HttpMethod.GET, "/ifas/").contains(IFA_B));
	}

	// Remove all arrays.
	@Test
	public void removeAllArrays() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		call(HttpMethod.DELETE, "/ifas/");
		// An empty array list serializes exactly as [].
		assertEquals("[]", call(HttpMethod.GET, "/ifas/"));
	}

	// The dashboard's summary, hardware, usage and project views come from the array.
	@Test
	public void arrayDashboard() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		JsonObject summary = json(call(HttpMethod.GET, "/ifas/" + IFA_A + "/summary")).getAsJsonObject();
		assertEquals("Good", summary.get("status").getAsString());
		assertEquals("ifa-a.lab.local", summary.getAsJsonObject("systemInfo").get("hostName").getAsString());
		assertEquals("pool-a", summary.getAsJsonArray("pools").get(0).getAsJsonObject().get("name").getAsString());
		JsonObject hardware = json(call(HttpMethod.GET, "/ifas/" + IFA_A + "/hardware")).getAsJsonObject();
		assertEquals(12, hardware.getAsJsonObject("disks").getAsJsonArray("disks").size());
		JsonObject usage = json(call(HttpMethod.GET, "/ifas/" + IFA_A + "/usage")).getAsJsonObject();
		// The expected used space is 133143986176 (124 GiB) plus 107374182400 (100 GiB),
		// 240518168576 in all. These are the same figures DatastoreTest expects as used for
		// ifa-nfs-01 and for ifa-vmfs-01.
		assertEquals(133143986176L + 107374182400L, usage.get("used").getAsLong());
		JsonObject project = json(call(HttpMethod.GET, "/ifas/" + IFA_A + "/project")).getAsJsonObject();
		assertEquals("vmware", project.getAsJsonArray("pool-a").get(0).getAsJsonObject().get("name").getAsString());
	}

	// Credentials handed to the array at registration are fetched back after being cleared here.
	@Test
	public void fetchVcenterCredentialsFromArray() throws Exception {
		VcenterCredentialsDao credentials = context.getBean(VcenterCredentialsDao.class);
		call(HttpMethod.DELETE, "/ifas/" + IFA_A);
		// Credentials stored before registration are handed to the array. Once they are cleared
		// here, getCredentials is null until the fetch action restores the username and password
		// list.
		action("com.selsario.storeVCenterCredentials", null, "{\"username\":\"svc-ifa@vsphere.local\",\"password\":\"s3cret\"}");
		registerArrayA();
		assertEquals("Good", status(IFA_A));
		action("com.selsario.clearVCenterCredentials", null, null);
		assertNull(credentials.getCredentials());
		assertEquals(true, action("com.selsario.fetchVcenterCredentialsFromArray", URI_A, null).get("result"));
		assertEquals(Arrays.asList("svc-ifa@vsphere.local", "s3cret"), credentials.getCredentials());
	}

	// An array whose certificate no longer matches, or that no longer answers, gets the status that says so.
	@Test
	public void unreachableOrChangedArrayGetsItsStatus() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		IntelliFlashDao dao = context.getBean(IntelliFlashDao.class);
		// Swap in a different colon-separated 20-byte thumbprint, so the array's certificate no
		// longer matches the stored one while the ip and guid stay the same.
		IntelliFlashArrayInfo a = dao.queryIFAByKVPair("NAME", IFA_A).get(0).getInfoObject();
		String thumbprint = a.thumbPrint;
		a.thumbPrint = "0F:1E:2D:3C:4B:5A:69:78:87:96:A5:B4:C3:D2:E1:F0:0F:1E:2D:3C";
		dao.updateIFA(a);
		refreshAll();
		assertEquals("Certificate error: Unable to connect", status(IFA_A));
		// Restore the thumbprint and change only the ip, so the second status comes from the
		// unreachable address alone; the summary then reports the same status.
		a.thumbPrint = thumbprint;
		a.ip = "127.0.0.29";
		dao.updateIFA(a);
		refreshAll();
		assertEquals("Not Reachable", status(IFA_A));
		assertEquals("Not Reachable", json(call(HttpMethod.GET, "/ifas/" + IFA_A + "/summary")).getAsJsonObject().get("status").getAsString());
		// Remove the altered array so that later tests start from a fresh registration.
		call(HttpMethod.DELETE, "/ifas/");
	}

	// VCPException codes reach the JSON error body: a second registration, an edit of an unknown array (no model object).
	@Test
	public void errorCodesReachTheAnswer() throws Exception {
		register(IFA_A, "127.0.0.21", AUTH_A);
		// The error body carries the VCPException code and message. The unknown guid fails the DAO
		// lookup and has no model object.
		JsonObject twice = json(call(HttpMethod.PUT, "/ifas/", 500, "json",
				"{\"ip\":\"127.0.0.21\",\"authentication\":\"" + AUTH_A + "\"}")).getAsJsonObject();
		assertEquals("-2000009", twice.get("code").getAsString());
		assertEquals("The IntelliFlash array is already registered.", twice.get("message").getAsString());
		JsonObject unknown = json(call(HttpMethod.POST, "/ifas/no-such-array", 500, "json", "{}")).getAsJsonObject();
		assertEquals("-3000001", unknown.get("code").getAsString());
		assertEquals("Update failed. Cannot find target IFA array in DB: no-such-array", unknown.get("message").getAsString());
		assertNull(context.getBean(IntelliFlashDao.class).getModelObject(URI.create("urn:cr:selsario:IntelliFlashArray:no-such-array")));
	}
}
