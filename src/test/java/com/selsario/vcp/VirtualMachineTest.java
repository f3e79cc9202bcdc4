package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.http.HttpMethod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

public class VirtualMachineTest extends PluginTest {

	private static String vm(String moref) {
		return "/vms/" + uid("VirtualMachine", moref);
	}

	// HyperClone as the UI asks it: base name, count, first id 1, host esx02 (by IP), the cluster's pool, power on, stagger.
	private static JsonObject hyperClone(String source, String baseName, int count, int stagger) throws Exception {
		String spec = "{\"param1\":\"" + baseName + "\",\"param2\":" + count + ",\"param3\":1,\"param4\":\"127.0.1.12\","
				+ "\"param5\":\"Resources\",\"param6\":\"" + uid("ResourcePool", "resgroup-8") + "\",\"param7\":\"true\",\"param8\":" + stagger + "}";
		return json(call(HttpMethod.POST, vm(source) + "/hyperclone", "json", spec)).getAsJsonObject();
	}

	private static VirtualMachineRuntimeInfo runtime(String name) {
		ManagedObjectReference mor = vcenter().findByName("VirtualMachine", name);
		return (VirtualMachineRuntimeInfo) vcenter().getProperty(mor, "runtime");
	}

	private static Set<String> names(JsonElement list) {
		Set<String> res = new HashSet<>();
		for (JsonElement e : list.getAsJsonArray()) {
			res.add(e.getAsString());
		}
		return res;
	}

	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	// A VM's details and, per disk, whether its datastore is on a registered IntelliFlash array.
	@Test
	public void vmDetailsShowDisksOnIntelliFlash() throws Exception {
		registerArrayA();
		JsonObject db = json(call(HttpMethod.GET, vm("vm-32"))).getAsJsonObject();
		assertEquals("db-01", db.get("virtualMachineName").getAsString());
		assertEquals("[\"datastore-22\",\"datastore-21\"]", db.get("datastoreMOR").toString());
		JsonObject disks = db.getAsJsonObject("selsarioVirtualDiskSupportablility");
		assertEquals(IFA_A, disks.getAsJsonObject("Hard disk 1").get("intelliflash").getAsString());
		assertEquals("SAN", disks.getAsJsonObject("Hard disk 1").get("type").getAsString());
		assertEquals("NAS", disks.getAsJsonObject("Hard disk 2").get("type").getAsString());
		JsonObject tools = json(call(HttpMethod.GET, vm("vm-33"))).getAsJsonObject();
		assertFalse(tools.getAsJsonObject("selsarioVirtualDiskSupportablility").getAsJsonObject("Hard disk 1")
				.get("isProvisionedBySelsario").getAsBoolean());
	}

	// HyperClone makes the clones in vCenter on the chosen host and powers them on in batches of the stagger count.
	@Test
	public void hyperCloneMakesAndPowersOnClones() throws Exception {
		JsonObject r = hyperClone("vm-31", "web-01-c", 3, 2);
		Set<String> clones = set("web-01-c1", "web-01-c2", "web-01-c3");
		assertEquals(clones, names(r.get("dispatchedClones")));
		assertEquals(clones, names(r.get("poweredOnClones")));
		for (String clone : clones) {
			assertEquals(VirtualMachinePowerState.POWERED_ON, runtime(clone).getPowerState());
			assertEquals("host-12", runtime(clone).getHost().getValue());
		}
	}

	// A clone whose name is taken in vCenter is reported as neither dispatched nor powered on; the others are made,
	// and with a stagger the clones made are powered on and reported whichever clone comes last.
	@Test
	public void hyperCloneReportsTakenNames() throws Exception {
		JsonObject r = hyperClone("vm-33", "web-0", 2, 0);
		assertEquals("[\"web-02\"]", r.get("dispatchedClones").toString());
		assertEquals("[\"web-01\"]", r.get("failedToDispatchClones").toString());
		assertEquals("[\"web-01\"]", r.get("failedToPoweronClones").toString());
		assertEquals(VirtualMachinePowerState.POWERED_ON, runtime("web-02").getPowerState());
		r = hyperClone("vm-33", "web-0", 4, 9);
		assertEquals(set("web-01", "web-02"), names(r.get("failedToDispatchClones")));
		assertEquals(set("web-03", "web-04"), names(r.get("poweredOnClones")));
	}

	// Power off, power on and delete act on the VM's clones (names it prefixes), never on the VM itself.
	@Test
	public void cloneOperationsLeaveTheSourceAlone() throws Exception {
		hyperClone("vm-34", "app-01-", 2, 0);
		Set<String> clones = set("app-01-1", "app-01-2");
		assertEquals(clones, names(json(call(HttpMethod.POST, vm("vm-34") + "/powerOffClones")).getAsJsonObject().get("dispatchedClones")));
		for (String clone : clones) {
			assertEquals(VirtualMachinePowerState.POWERED_OFF, runtime(clone).getPowerState());
		}
		assertEquals(VirtualMachinePowerState.POWERED_ON, runtime("app-01").getPowerState());
		assertEquals(clones, names(json(call(HttpMethod.POST, vm("vm-34") + "/powerOnClones")).getAsJsonObject().get("dispatchedClones")));
		for (String clone : clones) {
			assertEquals(VirtualMachinePowerState.POWERED_ON, runtime(clone).getPowerState());
		}
		assertEquals(clones, names(json(call(HttpMethod.DELETE, vm("vm-34") + "/deleteClones")).getAsJsonObject().get("dispatchedClones")));
		for (String clone : clones) {
			assertNull(vcenter().findByName("VirtualMachine", clone));
		}
		assertNotNull(vcenter().findByName("VirtualMachine", "app-01"));
	}
}
