package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.http.HttpMethod;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ObjectReferenceService;

public class StartTest extends PluginTest {

	// The context starts, the H2 schema is created, the adapters are registered and REST is served.
	@Test
	public void pluginStartsInTheWebClient() throws Exception {
		assertEquals(true, action("com.selsario.isFirstTimeVCPRun", null, null).get("result"));
		Object host = context.getBean("objectReferenceService", ObjectReferenceService.class).getReference(uid("HostSystem", "host-11"));
		PropertyValue[] values = context.getBean("dataService", DataService.class).getProperties(host, new String[] {"hostClusterName"});
		assertEquals("Cluster-A", values[0].value);
		assertTrue(call(HttpMethod.GET, "/vms/hyperclone/defaultStagcount").contains("\"5\""));
	}

	// The schema is created again at each start without harm, and what was stored stays.
	@Test
	public void databaseSurvivesASecondStart() throws Exception {
		registerArrayA();
		context.close();
		boot();
		assertTrue(call(HttpMethod.GET, "/ifas/").contains(IFA_A));
	}
}
