/*
 * Checks the session-level UI actions by posting them through action(), which returns the
 * ActionResult map whose "result" entry each test reads. Outcomes are then confirmed outside the
 * REST answer, through the VcenterCredentialsDao bean of the booted context or through vcenter().
 * All tests share one context and one H2 folder, emptied only once per class in start, so state
 * stored by one test is still there for the next.
 */
package com.selsario.vcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selsario.vcp.dao.VcenterCredentialsDao;

public class SessionTest extends PluginTest {

	/**
	 * JSON body of the store action; getCredentials is expected to give back its two values as a
	 * list, username first.
	 */
	private static final String CREDENTIALS = "{\"username\":\"svc-ifa@vsphere.local\",\"password\":\"s3cret\"}";

	// The vCenter credentials the arrays will use are stored.
	@Test
	public void storeVcenterCredentials() throws Exception {
		assertEquals(true, action("com.selsario.storeVCenterCredentials", null, CREDENTIALS).get("result"));
		assertEquals(Arrays.asList("svc-ifa@vsphere.local", "s3cret"), context.getBean(VcenterCredentialsDao.class).getCredentials());
	}

	// Stored vCenter credentials are cleared.
	@Test
	public void clearVcenterCredentials() throws Exception {
		// Stores first so that the clear is checked even when no earlier test left credentials
		// behind.
		action("com.selsario.storeVCenterCredentials", null, CREDENTIALS);
		assertEquals(true, action("com.selsario.clearVCenterCredentials", null, null).get("result"));
		assertNull(context.getBean(VcenterCredentialsDao.class).getCredentials());
	}

	// First run is reported until completed; completing it creates the roles of RBACConfig.xml in vCenter.
	@Test
	public void firstRun() throws Exception {
		// Holds only while nothing earlier in this class has completed first run, since the
		// database is not reset between tests.
		assertEquals(true, action("com.selsario.isFirstTimeVCPRun", null, null).get("result"));
		assertEquals(true, action("com.selsario.setfirstTimeVCPRunComplete", null, null).get("result"));
		assertEquals(false, action("com.selsario.isFirstTimeVCPRun", null, null).get("result"));
		Map<String, List<String>> roles = vcenter().getRoles();
		assertEquals(3, roles.size());
		assertTrue(roles.get("IntelliFlash Administrator").contains("IntelliFlash.Host.Reboot"));
		assertEquals(Arrays.asList("IntelliFlash.IFA.List", "IntelliFlash.DS.List", "IntelliFlash.VM.List", "IntelliFlash.Host.List"),
				roles.get("IntelliFlash Read-Only"));
	}

	// The user's vCenter sessions.
	@Test
	public void vcenterSessions() throws Exception {
		// Gson, reading into Map.class, turns JSON arrays into List and objects into Map, hence
		// the casts.
		List<?> sessions = (List<?>) action("com.selsario.getVCenterSessions", null, null).get("result");
		assertEquals(1, sessions.size());
		Map<?, ?> session = (Map<?, ?>) sessions.get(0);
		assertEquals("vc-test.local", session.get("name"));
		assertEquals(VC, session.get("serviceGuid"));
		assertEquals("6.7.0", session.get("version"));
	}
}
