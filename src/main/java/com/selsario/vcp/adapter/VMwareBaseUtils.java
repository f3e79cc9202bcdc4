/*
 * Hands out vim25 SOAP ports from a bounded pool as reference-counted operation contexts, keyed by
 * VcpOperation.makeOpContextId of the object's uid. allocateOpContext takes a port and calls
 * connect, which points the port at the user session's vCenter for that uid, using its session
 * cookie and thumbprint-checked TLS, then reads its ServiceContent. freeOpContext gives the port
 * back when the last holder frees. Between those calls, getOpVimport and getOpServiceContent find
 * the context, so the property helpers can build PropertyFilterSpecs and run them through that
 * vCenter's PropertyCollector. The task waits repeat such reads every POLL_INTERVAL_MS until their
 * listener reports completion or a timeout.
 */
package com.selsario.vcp.adapter;

import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.VcpOperation;
import com.selsario.vcp.vmware.builders.PropertySpecBuilder;
import com.selsario.vcp.vmware.builders.SelectionSpecBuilder;
import com.selsario.vcp.vmware.builders.TraversalSpecBuilder;
import com.selsario.vcp.vmware.ssl.ThumbprintHostNameVerifier;
import com.selsario.vcp.vmware.ssl.ThumbprintTrustManager;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gateway of the plug-in to vCenter: pooled vim25 ports pointed at the vCenters of the
 * Web Client user session, per-thread operation contexts, property filter specs,
 * property reads and task waits.
 */
public class VMwareBaseUtils {
	private static final Log _logger = LogFactory.getLog(VMwareBaseUtils.class);
	/**
	 * Pause between two property reads in the task waits, so a wait issues about one
	 * retrieveProperties call per 200 ms plus the call's own round trip.
	 */
	private static final long POLL_INTERVAL_MS = 200;
	/**
	 * Built once when the class loads and shared by every port. If the TLS setup fails, the
	 * IllegalStateException escapes the static initializer and the class fails to load with
	 * ExceptionInInitializerError.
	 */
	private static final SSLSocketFactory THUMBPRINT_SSL = thumbprintSocketFactory();

	// a port of the pool already pointed at a vCenter (used by the reboot endpoint)
	public static VimPortType _vimPort;

	/**
	 * Maps Web Client object references to uids, server guids and types, and back from uid to
	 * reference.
	 */
	public ObjectReferenceService _vimObjectReferenceService;
	private final UserSessionService _userSessionService;

	/**
	 * Live contexts by id; each entry is added and removed together with its count in
	 * _opCtxRefCount.
	 */
	private final ConcurrentHashMap<String, VcpOperation> _opCtxMap = new ConcurrentHashMap<String, VcpOperation>();
	private final ConcurrentHashMap<String, Integer> _opCtxRefCount = new ConcurrentHashMap<String, Integer>();
	/**
	 * Ports ready for use. A port moves into _vimPortAllocatedQueue in takeVimPort and back here
	 * in releaseVimPort; both queues are capped at MAX_VIMPORT_CACHE.
	 */
	private final ArrayBlockingQueue<VimPortType> _vimPortFreeQueue = new ArrayBlockingQueue<VimPortType>(VcpOperation.MAX_VIMPORT_CACHE);
	private final ArrayBlockingQueue<VimPortType> _vimPortAllocatedQueue = new ArrayBlockingQueue<VimPortType>(VcpOperation.MAX_VIMPORT_CACHE);
	/**
	 * Number of pool ports created so far, the initial ones included; takeVimPort creates another
	 * only while this stays at or below MAX_VIMPORT_CACHE.
	 */
	private final AtomicInteger _vimPortCount = new AtomicInteger(0);

	public VMwareBaseUtils(UserSessionService userSessionService, ObjectReferenceService objectReferenceService) {
		_userSessionService = userSessionService;
		_vimObjectReferenceService = objectReferenceService;
		// Pre-creates INITIAL_VIMPORT_CACHE_SIZE ports; ArrayBlockingQueue.add throws
		// IllegalStateException if this exceeds the queue's MAX_VIMPORT_CACHE capacity.
		for (int i = 0; i < VcpOperation.INITIAL_VIMPORT_CACHE_SIZE; i++) {
			_vimPortFreeQueue.add(new VimService().getVimPort());
			_vimPortCount.incrementAndGet();
		}
	}

	public UserSession getUserSession() {
		return _userSessionService.getUserSession();
	}

	/**
	 * Operation context of this thread on the vCenter of objRef; a nested allocation for the same
	 * thread and vCenter returns the same context and must be freed as often as it was allocated.
	 */
	public VcpOperation allocateOpContext(Object objRef, UserSession userSession) {
		long start = System.currentTimeMillis();
		String uid = constructUid(objRef);
		String key = VcpOperation.makeOpContextId(uid);
		VcpOperation opCtx = _opCtxMap.get(key);
		VcpOperation.logAllocFreeStart(_logger, "allocateOpContext", _opCtxMap, _vimPortFreeQueue, _vimPortAllocatedQueue, "alloc", opCtx);
		// A context that already exists is reused without taking a port. Example: two allocations
		// give a count of 2; the first free leaves 1, and the second free removes the entry and
		// returns the port.
		if (opCtx != null) {
			_opCtxRefCount.put(key, _opCtxRefCount.get(key) + 1);
		} else {
			// May block up to ALLOC_TIMEOUT_MS when every pool port is in use, and throws
			// VCPException if none frees up.
			VimPortType port = takeVimPort();
			try {
				// A null session falls back to the current Web Client user's session.
				opCtx = connect(port, objRef, uid, userSession != null ? userSession : getUserSession());
			} catch (RuntimeException e) {
				// connect failed (VCPException or another runtime fault), so the port goes back to
				// the free queue and no context is registered.
				releaseVimPort(port);
				throw e;
			}
			_opCtxMap.put(key, opCtx);
			_opCtxRefCount.put(key, 1);
		}
		VcpOperation.logAllocFreeEnd(_logger, "allocateOpContext", _opCtxMap, _vimPortFreeQueue, _vimPortAllocatedQueue, "alloc", start, opCtx);
		return opCtx;
	}

	public void freeOpContext(VcpOperation opCtx) {
		if (opCtx == null) {
			return;
		}
		long start = System.currentTimeMillis();
		String key = opCtx.getOpContextId();
		VcpOperation.logAllocFreeStart(_logger, "freeOpContext", _opCtxMap, _vimPortFreeQueue, _vimPortAllocatedQueue, "free", opCtx);
		Integer count = _opCtxRefCount.get(key);
		// Only the instance the map still holds is counted down. A one-call context from
		// getOpContext, or one already freed to zero, has no matching entry, so it is ignored
		// here.
		if (count != null && _opCtxMap.get(key) == opCtx) {
			if (count > 1) {
				_opCtxRefCount.put(key, count - 1);
			} else {
				_opCtxRefCount.remove(key);
				_opCtxMap.remove(key);
				releaseVimPort(opCtx.getVimPort());
			}
		}
		VcpOperation.logAllocFreeEnd(_logger, "freeOpContext", _opCtxMap, _vimPortFreeQueue, _vimPortAllocatedQueue, "free", start, null);
	}

	public VimPortType getOpVimport(Object objRef) {
		// Each call looks the context up on its own; without an allocated context, getOpVimport
		// and getOpServiceContent each open a separate one-call connection.
		return getOpContext(objRef).getVimPort();
	}

	public ServiceContent getOpServiceContent(Object objRef) {
		return getOpContext(objRef).getServiceContent();
	}

	private VcpOperation getOpContext(Object objRef) {
		String uid = constructUid(objRef);
		VcpOperation opCtx = _opCtxMap.get(VcpOperation.makeOpContextId(uid));
		// The one-call context is not stored in _opCtxMap, so freeOpContext will not count it or
		// pool its port.
		if (opCtx == null) {
			// a caller that did not allocate a context gets a one-call context on a port outside the pool
			opCtx = connect(new VimService().getVimPort(), objRef, uid, getUserSession());
		}
		return opCtx;
	}

	// points the port at the vCenter of uid with the session's cookie and reads its ServiceContent
	private VcpOperation connect(VimPortType port, Object objRef, String uid, UserSession userSession) {
		// The vCenter guid is the fifth colon-separated field of the uid. Example:
		// "urn:vmomi:HostSystem:host-12:G" splits into urn, vmomi, HostSystem, host-12, G. A uid
		// with fewer fields throws ArrayIndexOutOfBoundsException.
		ServerInfo server = findServer(userSession, uid.split(":")[4]);
		// These request-context settings stay on the port, so a pooled port keeps the last
		// vCenter's endpoint and cookie until the next connect overwrites them.
		Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
		ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, server.serviceUrl);
		ctx.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		// Sends the Web Client's existing vCenter session cookie, so the port joins that session
		// and does no login of its own.
		headers.put("Cookie", Collections.singletonList("vmware_soap_session=" + server.sessionCookie));
		ctx.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		// These keys are read by the HTTPS transport of the JAX-WS reference implementation.
		ctx.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", THUMBPRINT_SSL);
		ctx.put("com.sun.xml.ws.transport.https.client.hostname.verifier", new ThumbprintHostNameVerifier());
		// The thumbprint is registered before retrieveServiceContent, the port's first call and so
		// its first TLS handshake.
		ThumbprintTrustManager.addThumbprint(server.thumbprint);
		// Reference to the ServiceInstance root object; vSphere's type and value for it are both
		// "ServiceInstance".
		ManagedObjectReference serviceInstance = new ManagedObjectReference();
		serviceInstance.setType("ServiceInstance");
		serviceInstance.setValue("ServiceInstance");
		try {
			VcpOperation opCtx = new VcpOperation(port, port.retrieveServiceContent(serviceInstance), objRef, uid);
			// Static, so it holds the port of the most recent successful connect from any instance
			// or thread.
			_vimPort = port;
			return opCtx;
		} catch (RuntimeFaultFaultMsg e) {
			// Only RuntimeFaultFaultMsg is wrapped. Other runtime failures pass through unchanged,
			// and allocateOpContext catches them as RuntimeException to release the port.
			throw new VCPException("Unable to connect to vCenter " + server.serviceUrl, e);
		}
	}

	// TLS that trusts the registered vCenter thumbprints instead of a CA chain and host name
	private static SSLSocketFactory thumbprintSocketFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; a null SecureRandom uses
			// the default.
			sslContext.init(null, new TrustManager[] { new ThumbprintTrustManager() }, null);
			return sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private ServerInfo findServer(UserSession userSession, String serverGuid) {
		// Linear match on serviceGuid; a vCenter absent from the user's session raises
		// VCPException.
		for (ServerInfo server : userSession.serversInfo) {
			if (serverGuid.equals(server.serviceGuid)) {
				return server;
			}
		}
		throw new VCPException("No vCenter session for server " + serverGuid);
	}

	private VimPortType takeVimPort() {
		long start = System.currentTimeMillis();
		// There are three outcomes: a free port is reused; a new port is created while the count
		// allows; otherwise the call waits for a release.
		VimPortType port = _vimPortFreeQueue.poll();
		if (port == null) {
			// The count is raised before the check and lowered again when over the cap, so
			// concurrent callers cannot create more than MAX_VIMPORT_CACHE ports. Example: with a
			// cap of 10 and a count of 10, the increment gives 11 > 10, so the count drops back to
			// 10 and the call waits.
			if (_vimPortCount.incrementAndGet() <= VcpOperation.MAX_VIMPORT_CACHE) {
				port = new VimService().getVimPort();
			} else {
				_vimPortCount.decrementAndGet();
				try {
					port = _vimPortFreeQueue.poll(VcpOperation.ALLOC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and port stays null, so an interrupted wait
					// ends in the timeout VCPException.
					Thread.currentThread().interrupt();
				}
				if (port == null) {
					throw new VCPException("Timed out waiting for a free vCenter connection");
				}
			}
		}
		_vimPortAllocatedQueue.add(port);
		VcpOperation.logVimPortAlloc(_logger, "takeVimPort", _vimPortFreeQueue, _vimPortAllocatedQueue, start, port);
		return port;
	}

	private void releaseVimPort(VimPortType port) {
		// Only ports found in the allocated queue go back, so releasing a port twice, or one from
		// outside the pool, adds nothing to the free queue.
		if (_vimPortAllocatedQueue.remove(port)) {
			_vimPortFreeQueue.add(port);
		}
	}

	public ManagedObjectReference constructMOR(Object objRef) {
		// objRef must already be a ManagedObjectReference; anything else throws
		// ClassCastException.
		return (ManagedObjectReference) objRef;
	}

	public String constructUid(Object objRef) {
		// For a UserSession the uid names the ServiceInstance of the session's first server, which
		// selects that vCenter in connect.
		if (objRef instanceof UserSession) {
			return "urn:vmomi:ServiceInstance:ServiceInstance:" + ((UserSession) objRef).serversInfo[0].serviceGuid;
		}
		return _vimObjectReferenceService.getUid(objRef);
	}

	public static String constructUid(ManagedObjectReference mor, String vcGuid) {
		// Example: type Task, value task-7, guid G gives "urn:vmomi:Task:task-7:G"; parseMoRefId
		// takes field 3 of that form, "task-7".
		return "urn:vmomi:" + mor.getType() + ":" + mor.getValue() + ":" + vcGuid;
	}

	public static String parseMoRefId(String uid) {
		return uid.split(":")[3];
	}

	public Object constructObjectRef(ManagedObjectReference mor, String vcGuid) {
		return makeObjectRef(constructUid(mor, vcGuid));
	}

	public Object makeObjectRef(String uid) {
		return _vimObjectReferenceService.getReference(uid);
	}

	public String getVcGuid(Object objRef) {
		return _vimObjectReferenceService.getServerGuid(objRef);
	}

	public String getObjectRefType(Object objRef) {
		return _vimObjectReferenceService.getResourceObjectType(objRef);
	}

	public void logObjectReference(Object objRef, ManagedObjectReference mor, String caller) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(String.format("%s: objRef %s -> %s:%s", caller, objRef, mor.getType(), mor.getValue()));
		}
	}

	// property filter specs

	private static PropertySpec propertySpec(String type, String... paths) {
		// all=false, so only the listed paths are returned.
		return new PropertySpecBuilder().all(Boolean.FALSE).type(type).pathSet(paths);
	}

	/**
	 * Always returns one PropertyFilterSpec with one ObjectSpec per object. All ObjectSpecs share
	 * the skip flag and the traversal, and every property spec is attached. An empty list yields a
	 * spec with no objects.
	 */
	private static List<PropertyFilterSpec> filterSpecs(List<ManagedObjectReference> objs, boolean skip, SelectionSpec traversal, PropertySpec... propSpecs) {
		PropertyFilterSpec spec = new PropertyFilterSpec();
		for (ManagedObjectReference obj : objs) {
			ObjectSpec objSpec = new ObjectSpec();
			objSpec.setObj(obj);
			// With skip=true the start objects' own properties are not returned, only those of
			// objects reached by the traversal.
			objSpec.setSkip(skip);
			if (traversal != null) {
				objSpec.getSelectSet().add(traversal);
			}
			spec.getObjectSet().add(objSpec);
		}
		spec.getPropSet().addAll(Arrays.asList(propSpecs));
		return Collections.singletonList(spec);
	}

	private static List<PropertyFilterSpec> filterSpecs(ManagedObjectReference obj, String type, String... paths) {
		return filterSpecs(Collections.singletonList(obj), false, null, propertySpec(type, paths));
	}

	public List<PropertyFilterSpec> constructPropertyFilterSpecsForHostDataQuery(ManagedObjectReference host) {
		return filterSpecs(host, "HostSystem", "name", "config", "configManager", "summary");
	}

	public List<PropertyFilterSpec> constructPropertyFilterSpecsForHostPathSetQuery(ManagedObjectReference host, String pathSet) {
		return filterSpecs(host, "HostSystem", pathSet);
	}

	public List<PropertyFilterSpec> constructPropertyFilterSpecsForClusterComputeResourceQuery(ManagedObjectReference cluster) {
		return filterSpecs(cluster, "ClusterComputeResource", "name");
	}

	public List<PropertyFilterSpec> constructPropertyFilterSpecsForDSDataQuery(ManagedObjectReference ds) {
		return filterSpecs(ds, "Datastore", "info", "vm", "summary", "host");
	}

	public List<PropertyFilterSpec> constructPropertyFilterSpecsForDSSelsarioDataQuery(ManagedObjectReference ds) {
		return filterSpecs(ds, "Datastore", "info");
	}

	/**
	 * The VM's properties plus the name of its Datacenter, reached through the VM's parent folders.
	 */
	public List<PropertyFilterSpec> constructPropertyFilterSpecsForVMDataQuery(ManagedObjectReference vm) {
		// folderToParent selects itself by name, so it keeps climbing the Folder parent chain.
		// vmToParent steps from the VM to its parent and hands off to folderToParent. The
		// Datacenter reached at the top contributes its name through the second property spec.
		TraversalSpecBuilder folderToParent = new TraversalSpecBuilder().name("folderToParent").type("Folder").path("parent").skip(Boolean.FALSE)
				.selectSet(new SelectionSpecBuilder().name("folderToParent"));
		TraversalSpecBuilder vmToParent = new TraversalSpecBuilder().name("vmToParent").type("VirtualMachine").path("parent").skip(Boolean.FALSE)
				.selectSet(folderToParent);
		return filterSpecs(Collections.singletonList(vm), false, vmToParent,
				propertySpec("VirtualMachine", "config", "runtime", "snapshot", "guest", "layoutEx", "summary"),
				propertySpec("Datacenter", "name"));
	}

	// property reads

	private List<ObjectContent> retrieve(Object objRef, List<PropertyFilterSpec> specs) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		// The context is looked up twice, once for the port and once for its PropertyCollector.
		return getOpVimport(objRef).retrieveProperties(getOpServiceContent(objRef).getPropertyCollector(), specs);
	}

	private static void toMap(ObjectContent content, Map<String, Object> map) {
		// Merges into the caller's map; a property name seen again overwrites the earlier value.
		for (DynamicProperty dp : content.getPropSet()) {
			map.put(dp.getName(), dp.getVal());
		}
	}

	public Map<String, Object> getObjectRefProperties(Object objRef, String[] props) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		ManagedObjectReference mor = constructMOR(objRef);
		Map<String, Object> map = new HashMap<String, Object>();
		// The spec type is the MOR's own type. A requested property absent from the result is also
		// absent from the map.
		for (ObjectContent content : retrieve(objRef, filterSpecs(mor, mor.getType(), props))) {
			toMap(content, map);
		}
		return map;
	}

	public Object getDynamicPropertyRef(Object objRef, String property) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		// Null when the property did not come back.
		return getObjectRefProperties(objRef, new String[] { property }).get(property);
	}

	/**
	 * Name -> MOR of every object of the given type under the container.
	 */
	public Map<String, ManagedObjectReference> inContainerByType(ManagedObjectReference container, String type, Object objRef)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		VimPortType port = getOpVimport(objRef);
		// The view is recursive (true), so it lists every object of the type anywhere below the
		// container.
		ManagedObjectReference view = port.createContainerView(getOpServiceContent(objRef).getViewManager(), container, Arrays.asList(type), true);
		try {
			Map<String, ManagedObjectReference> entities = new HashMap<String, ManagedObjectReference>();
			TraversalSpecBuilder viewTraversal = new TraversalSpecBuilder().name("view").type("ContainerView").path("view").skip(Boolean.FALSE);
			// skip=true keeps the view itself out of the results. Only "name" is requested, so
			// each content's first property is the object's name.
			for (ObjectContent content : retrieve(objRef, filterSpecs(Collections.singletonList(view), true, viewTraversal, propertySpec(type, "name")))) {
				// Objects with the same name overwrite each other, so the map can hold fewer
				// entries than there are objects.
				entities.put((String) content.getPropSet().get(0).getVal(), content.getObj());
			}
			return entities;
		} finally {
			// Runs even when the read fails, so the view created on the server is always
			// destroyed.
			port.destroyView(view);
		}
	}

	// task waits: poll the task properties until the listener reports completion

	public Map<String, Object> waitForProperties(ManagedObjectReference task, String[] props, IPropertyUpdateListener listener, Object objRef)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, InterruptedException {
		long start = System.currentTimeMillis();
		// Each round reads into a fresh map and passes its round number, starting at 1, as a
		// string. Example: if the listener accepts the third read, the call returns after two
		// sleeps of POLL_INTERVAL_MS.
		for (int version = 1;; version++) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (ObjectContent content : retrieve(objRef, filterSpecs(task, "Task", props))) {
				toMap(content, map);
			}
			if (listener.isComplete(map, props, String.valueOf(version))) {
				return map;
			}
			checkTimeout(listener, start, task.getValue());
		}
	}

	/**
	 * The map holds "taskCount", "version" and, for each task, its uid -> TaskProperties.
	 */
	public Map<String, Object> waitForPropertiesMultipleTasks(List<ManagedObjectReference> tasks, String[] props, IPropertyUpdateListener listener,
			Object objRef) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg, InterruptedException {
		long start = System.currentTimeMillis();
		String vcGuid = getVcGuid(objRef);
		// Built once and reused for every round, since the task list does not change.
		List<PropertyFilterSpec> specs = filterSpecs(tasks, false, null, propertySpec("Task", props));
		for (int version = 1;; version++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Both values are strings. Example: two tasks give "taskCount" = "2".
			map.put("taskCount", String.valueOf(tasks.size()));
			map.put("version", String.valueOf(version));
			for (ObjectContent content : retrieve(objRef, specs)) {
				TaskProperties taskProperties = new TaskProperties();
				toMap(content, taskProperties.propertyMap);
				// Keyed by the task's uid, built from its MOR and the guid of objRef's vCenter.
				map.put(constructUid(content.getObj(), vcGuid), taskProperties);
			}
			if (listener.isComplete(map, props, String.valueOf(version))) {
				return map;
			}
			checkTimeout(listener, start, tasks.size() + " tasks");
		}
	}

	private static void checkTimeout(IPropertyUpdateListener listener, long start, String what) throws InterruptedException {
		// Elapsed time counts from the start of the wait, so it includes the reads themselves.
		// When not exhausted, the call sleeps; an interrupt there propagates as
		// InterruptedException.
		if (listener.isTimeoutExhausted(System.currentTimeMillis() - start)) {
			throw new VCPException("Timed out waiting for " + what);
		}
		Thread.sleep(POLL_INTERVAL_MS);
	}
}
