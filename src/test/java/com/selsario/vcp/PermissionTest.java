package com.selsario.vcp;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;

import com.selsario.intelliflashapi.exception.PluginExceptionCode;

// The lab's user may list IntelliFlash arrays but neither add nor remove them.
public class PermissionTest extends PluginTest {

	@BeforeClass
	public static void start() throws Exception {
		start("src/test/resources/lab-readonly.json");
	}

	private static String refusal(String body) {
		return json(body).getAsJsonObject().get("message").getAsString();
	}

	// Without IntelliFlash.IFA.Add an array is not registered, without IntelliFlash.IFA.Remove arrays are not removed.
	@Test
	public void missingPrivilegeIsRefused() throws Exception {
		String noPermission = PluginExceptionCode.NO_PERMISSION.getText();
		assertEquals(noPermission, refusal(call(HttpMethod.PUT, "/ifas/", 500, "json",
				"{\"ip\":\"127.0.0.21\",\"authentication\":\"" + AUTH_A + "\"}")));
		assertEquals("[]", call(HttpMethod.GET, "/ifas/"));
		assertEquals(noPermission, refusal(call(HttpMethod.DELETE, "/ifas/", 500)));
	}
}
