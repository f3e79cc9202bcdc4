// Stand-in for the vSphere Web Client's Data Service, which cannot be had here: answers from the vCenter stand-in and the registered adapters.
package com.vmware.vise.host;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VcenterServer;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Objects are vCenter references (ManagedObjectReference with serverGuid). A property registered by an adapter
// for the object's type is asked of that adapter; any other is read from the vCenter stand-in.
public class LabDataService implements DataService, DataServiceExtensionRegistry {

	// type -> property name -> adapter
	private final Map<String, Map<String, PropertyProviderAdapter>> _adapters = new ConcurrentHashMap<>();

	@Override
	public void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] types) {
		for (TypeInfo type : types) {
			Map<String, PropertyProviderAdapter> byName = _adapters.computeIfAbsent(type.type, t -> new ConcurrentHashMap<>());
			for (String property : type.properties) {
				byName.put(property, adapter);
			}
		}
	}

	@Override
	public Response getData(RequestSpec request) {
		Response response = new Response();
		response.resultSet = new ResultSet[request.querySpec.length];
		for (int i = 0; i < request.querySpec.length; i++) {
			ResourceSpec spec = request.querySpec[i].resourceSpec;
			List<Object> objects = new ArrayList<>();
			for (VcenterServer vc : VcenterServer.all()) {
				// Only targetType is read, so each query covers every object of that type on every
				// vCenter.
				objects.addAll(vc.objectsOfType(spec.constraint.targetType));
			}
			List<String> names = new ArrayList<>();
			for (PropertySpec propertySpec : spec.propertySpecs) {
				for (String name : propertySpec.propertyNames) {
					names.add(name);
				}
			}
			response.resultSet[i] = query(spec.constraint.targetType, objects.toArray(), names.toArray(new String[0]));
		}
		return response;
	}

	@Override
	public PropertyValue[] getProperties(Object obj, String[] properties) throws Exception {
		ResultSet result = query(((ManagedObjectReference) obj).getType(), new Object[] { obj }, properties);
		if (result.error != null) {
			throw result.error;
		}
		return result.items[0].properties;
	}

	private ResultSet query(String type, Object[] objects, String[] names) {
		ResultSet result = new ResultSet();
		Map<Object, List<PropertyValue>> values = new IdentityHashMap<>();
		for (Object obj : objects) {
			values.put(obj, new ArrayList<PropertyValue>());
		}
		Map<String, PropertyProviderAdapter> registered = _adapters.getOrDefault(type, Collections.<String, PropertyProviderAdapter>emptyMap());
		Map<PropertyProviderAdapter, List<PropertySpec>> asked = new LinkedHashMap<>();
		for (String name : names) {
			PropertyProviderAdapter adapter = registered.get(name);
			if (adapter != null) {
				PropertySpec spec = new PropertySpec();
				spec.type = type;
				spec.propertyNames = new String[] { name };
				asked.computeIfAbsent(adapter, a -> new ArrayList<PropertySpec>()).add(spec);
				continue;
			}
			for (Object obj : objects) {
				ManagedObjectReference mor = (ManagedObjectReference) obj;
				Object value = VcenterServer.byGuid(mor.getServerGuid()).getProperty(mor, name);
				if (value != null) {
					values.get(obj).add(value(obj, name, value));
				}
			}
		}
		for (Map.Entry<PropertyProviderAdapter, List<PropertySpec>> entry : asked.entrySet()) {
			PropertyRequestSpec request = new PropertyRequestSpec();
			request.objects = objects;
			request.properties = entry.getValue().toArray(new PropertySpec[0]);
			ResultSet answer = entry.getKey().getProperties(request);
			if (answer.error != null) {
				result.error = answer.error;
			}
			for (ResultItem item : answer.items == null ? new ResultItem[0] : answer.items) {
				for (PropertyValue value : item.properties) {
					if (value != null) {
						values.get(item.resourceObject).add(value);
					}
				}
			}
		}
		result.items = new ResultItem[objects.length];
		for (int i = 0; i < objects.length; i++) {
			result.items[i] = new ResultItem();
			result.items[i].resourceObject = objects[i];
			result.items[i].properties = values.get(objects[i]).toArray(new PropertyValue[0]);
		}
		return result;
	}

	private static PropertyValue value(Object obj, String name, Object value) {
		PropertyValue pv = new PropertyValue();
		pv.resourceObject = obj;
		pv.propertyName = name;
		pv.value = value;
		return pv;
	}
}
