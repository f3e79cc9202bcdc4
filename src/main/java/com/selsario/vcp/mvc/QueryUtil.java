/*
 * Static helpers over the Web Client DataService: a property read that never returns null, and a
 * query of all objects of one type flattened into one map per object. getObjectTypePropertyList
 * reads the ids through the static ObjectReferenceService, so setObjectReferenceService must run
 * first.
 */
package com.selsario.vcp.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.selsario.vcp.exception.VCPException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

/**
 * Data Service queries used by the services and adapters.
 */
public final class QueryUtil {

	/**
	 * Volatile so a value set at startup is visible to the request threads that read it.
	 */
	private static volatile ObjectReferenceService _objectReferenceService;

	public static void setObjectReferenceService(ObjectReferenceService objectReferenceService) {
		_objectReferenceService = objectReferenceService;
	}

	public static PropertyValue[] getProperties(DataService dataService, Object objRef, String[] properties)
			throws Exception {
		PropertyValue[] result = dataService.getProperties(objRef, properties);
		// A null result becomes an empty array, so callers can iterate without a null check.
		return result == null ? new PropertyValue[0] : result;
	}

	// one map per object of the type: property name -> value, plus "id" -> the object's uid
	public static List<Map<String, Object>> getObjectTypePropertyList(DataService dataService, String type,
			String[] properties) {
		PropertySpec propertySpec = new PropertySpec();
		propertySpec.type = type;
		propertySpec.propertyNames = properties;
		ResourceSpec resourceSpec = new ResourceSpec();
		// A constraint with only targetType set selects every object of that type.
		resourceSpec.constraint = new Constraint();
		resourceSpec.constraint.targetType = type;
		resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
		QuerySpec querySpec = new QuerySpec();
		querySpec.resourceSpec = resourceSpec;
		RequestSpec request = new RequestSpec();
		request.querySpec = new QuerySpec[] { querySpec };

		Response response;
		try {
			response = dataService.getData(request);
		} catch (Exception ex) {
			throw new VCPException("Data Service query of " + type + " objects failed", ex);
		}
		List<Map<String, Object>> res = new ArrayList<>();
		for (ResultSet resultSet : response.resultSet) {
			// An error in any result set aborts the whole call, even if other sets had items.
			if (resultSet.error != null) {
				throw new VCPException("Data Service query of " + type + " objects failed", resultSet.error);
			}
			// A set without items adds nothing, so a query with no matches returns an empty list.
			if (resultSet.items == null) {
				continue;
			}
			for (ResultItem item : resultSet.items) {
				Map<String, Object> map = new HashMap<>();
				if (item.properties != null) {
					for (PropertyValue value : item.properties) {
						map.put(value.propertyName, value.value);
					}
				}
				// "id" is put last, so it replaces any property also called "id". Example:
				// properties {"name"} give {"name": value, "id": uid}.
				map.put("id", _objectReferenceService.getUid(item.resourceObject));
				res.add(map);
			}
		}
		return res;
	}
}
