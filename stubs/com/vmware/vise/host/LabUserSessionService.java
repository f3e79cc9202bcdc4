// Stand-in for the vSphere Web Client's user session service, which cannot be had here: the session of the lab file's user.
package com.vmware.vise.host;

import com.google.gson.Gson;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LabUserSessionService implements UserSessionService {

	private static UserSession _session;

	// the lab's `user` and the six Web Client fields of each of its `vcenters`
	static class Lab {
		String user;
		ServerInfo[] vcenters;
	}

	@Override
	public UserSession getUserSession() {
		return session();
	}

	private static synchronized UserSession session() {
		// Read once and shared by all callers; the Web Client's session is per user.
		if (_session == null) {
			try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("vcp.lab", "stubs/lab.json")), StandardCharsets.UTF_8)) {
				Lab lab = new Gson().fromJson(reader, Lab.class);
				UserSession session = new UserSession();
				session.userName = lab.user;
				session.serversInfo = lab.vcenters;
				_session = session;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return _session;
	}
}
