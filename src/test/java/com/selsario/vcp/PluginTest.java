package com.selsario.vcp;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.vmware.vim25.VcenterServer;
import com.vmware.vise.host.Launcher;

// Starts the plug-in as the Web Client does: its own bundle-context.xml under the host stand-in's services, with the
// test lab (src/test/resources/lab.json unless a test class shadows start()) and an empty H2 folder ($VMWARE_DATA_DIR).
public abstract class PluginTest {

	protected static final String VC = "7f1d2a5c-3b4e-4f60-9a1b-2c3d4e5f6a70";
	protected static final String IFA_A = "5d3f8e1a-0c4b-4e2a-9f7d-1a2b3c4d5e01";
	protected static final String IFA_B = "9b8c7d6e-5f4a-4b3c-8d2e-1f0a9b8c7d02";
	protected static final String AUTH_A = "YWRtaW46aWZhLWFkbWluLTE="; // admin:ifa-admin-1
	protected static final String AUTH_B = "YWRtaW46aWZhLWFkbWluLTI="; // admin:ifa-admin-2

	protected static XmlWebApplicationContext context;
	protected static MockMvc mvc;

	@BeforeClass
	public static void start() throws Exception {
		start("src/test/resources/lab.json");
	}

	protected static void start(String lab) throws Exception {
		System.setProperty("vcp.lab", lab);
		FileSystemUtils.deleteRecursively(new File(System.getenv("VMWARE_DATA_DIR")));
		boot();
	}

	// The plug-in's context under the host services, on the H2 folder as it is.
	protected static void boot() {
		context = new XmlWebApplicationContext();
		context.setParent(Launcher.hostContext());
		context.setConfigLocation("classpath:META-INF/spring/bundle-context.xml");
		context.setServletContext(new MockServletContext());
		context.refresh();
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	protected static String uid(String type, String moref) {
		return "urn:vmomi:" + type + ":" + moref + ":" + VC;
	}

	protected static VcenterServer vcenter() {
		return VcenterServer.byGuid(VC);
	}

	// One call of the UI: method, path under /rest, then name/value pairs of request parameters; the answer's body.
	protected static String call(HttpMethod method, String path, int expectedStatus, String... params) throws Exception {
		MockHttpServletRequestBuilder req = request(method, path);
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				req.param(params[i], params[i + 1]);
			}
		}
		return mvc.perform(req).andExpect(status().is(expectedStatus)).andReturn().getResponse().getContentAsString();
	}

	protected static String call(HttpMethod method, String path, String... params) throws Exception {
		return call(method, path, 200, params);
	}

	// POST /actions.html as the UI's action framework calls it; the ActionResult map.
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> action(String actionUid, String targets, String json) throws Exception {
		String body = call(HttpMethod.POST, "/actions.html", "actionUid", actionUid, "targets", targets,
				"json", json);
		return new Gson().fromJson(body, Map.class);
	}

	protected static JsonElement json(String body) {
		return new Gson().fromJson(body, JsonElement.class);
	}

	// Registers a lab array through the REST API unless it is registered already.
	protected static void register(String guid, String ip, String auth) throws Exception {
		if (!call(HttpMethod.GET, "/ifas/").contains(guid)) {
			call(HttpMethod.PUT, "/ifas/", "json", "{\"ip\":\"" + ip + "\",\"authentication\":\"" + auth + "\"}");
		}
	}

	// Registers lab array A (3.10) through the REST API; returns its URI.
	protected static String registerArrayA() throws Exception {
		return call(HttpMethod.PUT, "/ifas/", "json", "{\"ip\":\"127.0.0.21\",\"authentication\":\"" + AUTH_A + "\"}");
	}
}
