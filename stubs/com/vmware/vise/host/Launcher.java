// Stand-in for the vSphere Web Client host, which cannot be had here: gives the plug-in the host services and serves its /rest/* on Jetty.
package com.vmware.vise.host;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

// Settings (system properties): vcp.lab (lab file, default stubs/lab.json), vcp.port (8080), vcp.contextPath (/selsario).
public final class Launcher {

	private Launcher() {
	}

	// The host services under the names the plug-in's bundle-context.xml refers to, for the lab named by vcp.lab.
	public static GenericApplicationContext hostContext() {
		GenericApplicationContext host = new GenericApplicationContext();
		host.registerBean("userSessionService", LabUserSessionService.class);
		host.registerBean("objectReferenceService", LabObjectReferenceService.class);
		host.registerAlias("objectReferenceService", "resourceTypeResolverRegistry");
		host.registerBean("dataService", LabDataService.class);
		host.registerAlias("dataService", "dataServiceExtensionRegistry");
		host.refresh();
		return host;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("vcp.port", 8080);
		String contextPath = System.getProperty("vcp.contextPath", "/selsario");

		XmlWebApplicationContext plugin = new XmlWebApplicationContext();
		plugin.setParent(hostContext());
		plugin.setConfigLocation("classpath:META-INF/spring/bundle-context.xml");
		ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(plugin));
		dispatcher.setInitOrder(1);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath(contextPath);
		handler.addServlet(dispatcher, "/rest/*");

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(handler);
		server.start();
		System.out.println("IntelliFlash plug-in serving at http://127.0.0.1:" + port + contextPath + "/rest");
		server.join();
	}
}
