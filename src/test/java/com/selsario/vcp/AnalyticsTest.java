package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selsario.intelliflashapi.entity.ifa.VMWareVM;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;

public class AnalyticsTest extends PluginTest {

	private static final String LAB = "target/analytics-lab.json";
	/**
	 * These are the lab VMs web-01, db-01 and app-01, as the results identify them.
	 */
	private static final String WEB = uid("VirtualMachine", "vm-31"), DB = uid("VirtualMachine", "vm-32"),
			APP = uid("VirtualMachine", "vm-34");

	// The test lab with app-01 (vm-34, on array A's NFS datastore) powered off; array A registered.
	@BeforeClass
	public static void start() throws Exception {
		// A changed copy is written into target, so src/test/resources/lab.json stays as the other
		// test classes read it.
		JsonObject lab = json(new String(Files.readAllBytes(Paths.get("src/test/resources/lab.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		// The fourth VM of the first vCenter is app-01, which this sets to powered off.
		lab.getAsJsonArray("vcenters").get(0).getAsJsonObject().getAsJsonArray("vms").get(3).getAsJsonObject()
				.addProperty("powerState", "poweredOff");
		Files.write(Paths.get(LAB), lab.toString().getBytes(StandardCharsets.UTF_8));
		start(LAB);
		registerArrayA();
	}

	// vSphere uid of each result's VM -> its data
	private static Map<String, JsonObject> byVm(JsonArray results) {
		Map<String, JsonObject> res = new HashMap<>();
		for (JsonElement e : results) {
			// A VM listed twice keeps the data of its last result.
			res.put(e.getAsJsonObject().getAsJsonObject("entity").get("vmId").getAsString(), e.getAsJsonObject().getAsJsonObject("data"));
		}
		return res;
	}

	private static Set<String> set(String... uids) {
		return new HashSet<>(Arrays.asList(uids));
	}

	// Live analytics of the VMs asked for; a powered-off VM does no I/O.
	@Test
	public void liveVmAnalytics() throws Exception {
		String body = call(HttpMethod.GET, "/analytics/live/" + IFA_A + "/vms", "json", "{\"entities\":[\"web-01\",\"app-01\"]}");
		Map<String, JsonObject> data = byVm(json(body).getAsJsonObject().getAsJsonArray("results"));
		assertEquals(set(WEB, APP), data.keySet());
		assertTrue(data.get(WEB).get("iops").getAsDouble() > 0);
		// The delta is 0 because a powered-off VM must report exactly zero IOPS.
		assertEquals(0, data.get(APP).get("iops").getAsDouble(), 0);
	}

	// Historical analytics, one value per point of the time range asked for.
	@Test
	public void historicalVmAnalytics() throws Exception {
		long end = System.currentTimeMillis();
		// One hour at 600-second intervals is 3600 / 600 = 6 steps, which gives 7 points counting
		// both ends.
		String query = "{\"entities\":[\"db-01\"],\"startTime\":" + (end - 3600000) + ",\"endTime\":" + end + ",\"interval\":600}";
		JsonObject r = json(call(HttpMethod.GET, "/analytics/history/" + IFA_A + "/vms", "json", query)).getAsJsonObject();
		assertEquals(7, r.getAsJsonArray("timestamps").size());
		Map<String, JsonObject> data = byVm(r.getAsJsonArray("results"));
		assertEquals(set(DB), data.keySet());
		for (JsonElement iops : data.get(DB).getAsJsonArray("iops")) {
			assertTrue(iops.getAsDouble() > 0);
		}
	}

	// Live statistics of every VM on the array's datastores, stamped with their vSphere uids.
	@Test
	public void liveStatsOfAllVms() throws Exception {
		// This endpoint names its array "result", not "results".
		Map<String, JsonObject> data = byVm(json(call(HttpMethod.GET, "/analytics/live/" + IFA_A + "/vms/all")).getAsJsonObject().getAsJsonArray("result"));
		assertEquals(set(WEB, DB, APP), data.keySet());
		assertTrue(data.get(DB).get("iops").getAsDouble() > 0);
		assertEquals(0, data.get(APP).get("iops").getAsDouble(), 0);
	}

	// The VMs the array knows, with their vSphere uids.
	@Test
	public void vmsTheArrayKnows() throws Exception {
		Set<String> uids = new HashSet<>();
		for (JsonElement vm : json(call(HttpMethod.GET, "/analytics/live/" + IFA_A + "/vms/info")).getAsJsonArray()) {
			uids.add(vm.getAsJsonObject().get("moRefId").getAsString());
		}
		assertEquals(set(WEB, DB, APP), uids);
	}

	// The VM analytics ids of a datastore on the array, as the Data Service gives them.
	@SuppressWarnings("unchecked")
	@Test
	public void vmAnalyticsOfADatastore() throws Exception {
		// All three VMs, including the powered-off one, are expected on datastore-21.
		Object ds = context.getBean("objectReferenceService", ObjectReferenceService.class).getReference(uid("Datastore", "datastore-21"));
		List<VMWareVM> vms = (List<VMWareVM>) context.getBean("dataService", DataService.class)
				.getProperties(ds, new String[] {"intelliflash:vmAnalytics"})[0].value;
		Set<String> uids = new HashSet<>();
		for (VMWareVM vm : vms) {
			uids.add(vm.moRefId);
		}
		assertEquals(set(WEB, DB, APP), uids);
	}
}
