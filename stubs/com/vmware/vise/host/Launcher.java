// Stand-in for the vSphere Web Client host, which cannot be had here: gives the plug-in the host services and serves its /rest/* on Jetty,
// and answers the plug-in UI's Data Service property queries as the Web Client does.
package com.vmware.vise.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.selsario.vcp.util.GsonUtils;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;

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

		GenericApplicationContext host = hostContext();
		XmlWebApplicationContext plugin = new XmlWebApplicationContext();
		plugin.setParent(host);
		plugin.setConfigLocation("classpath:META-INF/spring/bundle-context.xml");
		ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(plugin));
		dispatcher.setInitOrder(1);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath(contextPath);
		handler.addServlet(dispatcher, "/rest/*");
		ServletContextHandler ui = new ServletContextHandler();
		ui.setContextPath("/ui");
		ui.addServlet(new ServletHolder(new PropertiesServlet(host)), "/data/properties/*");

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(new ContextHandlerCollection(handler, ui));
		server.start();
		System.out.println("IntelliFlash plug-in serving at http://127.0.0.1:" + port + contextPath + "/rest");
		server.join();
	}

	// GET /ui/data/properties/<objectId>?properties=<name>,<name>...: the object's properties from the host's Data Service, as JSON.
	static final class PropertiesServlet extends HttpServlet {

		private final GenericApplicationContext _host;

		PropertiesServlet(GenericApplicationContext host) {
			_host = host;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String objectId = request.getPathInfo().substring(1);
			Object ref = _host.getBean("objectReferenceService", ObjectReferenceService.class).getReference(objectId);
			if (ref == null) {
				answer(response, HttpServletResponse.SC_NOT_FOUND, "text/plain", "No object " + objectId);
				return;
			}
			Map<String, Object> values = new LinkedHashMap<>();
			try {
				for (PropertyValue value : _host.getBean("dataService", DataService.class).getProperties(ref, request.getParameter("properties").split(","))) {
					values.put(value.propertyName, value.value);
				}
			} catch (Exception e) {
				answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "text/plain", e.getMessage());
				return;
			}
			answer(response, HttpServletResponse.SC_OK, "application/json", GsonUtils.getJsonFrom(values));
		}

		private static void answer(HttpServletResponse response, int status, String contentType, String body) throws IOException {
			response.setStatus(status);
			response.setContentType(contentType + ";charset=UTF-8");
			response.getWriter().write(String.valueOf(body));
		}
	}
}
