/*
 * A model object built from an IntelliFlashArrayInfo under a given id, with final fields and
 * getters. getProperty exposes fields by name. Equality and hashing use only the id. getInfoObject
 * turns the object back into a new info object. The collections are held by reference, so the map
 * and collection objects are shared with the source info.
 */
package com.selsario.vcp.model;

import com.selsario.intelliflashapi.entity.FloatingIP_V2_2;

import java.util.Collection;
import java.util.Map;

public class IntelliFlashArray extends ModelObject {

	private final String name;
	private final String displayName;
	private final String ip;
	private final String authentication;
	private final String intelliFlashVersion;
	private final Collection<FloatingIP_V2_2> floatingIPs;
	private final Map<String, Map<String, String>> luIDMap;
	private final String status;
	private final boolean fcSupported;
	private final String thumbPrint;

	/**
	 * Copies every field except shareDataPathMap, which this class does not hold. floatingIPs and
	 * luIDMap keep the same references as the info object.
	 */
	public IntelliFlashArray(IntelliFlashArrayInfo intelliFlashArrayInfo, String id) {
		setId(id);
		this.ip = intelliFlashArrayInfo.ip;

		this.authentication = intelliFlashArrayInfo.authentication;
		this.intelliFlashVersion = intelliFlashArrayInfo.intelliFlashVersion;
		this.floatingIPs = intelliFlashArrayInfo.floatingIPs;
		this.name = intelliFlashArrayInfo.name;
		this.displayName = intelliFlashArrayInfo.displayName;
		this.luIDMap = intelliFlashArrayInfo.luIDMap;
		this.status = intelliFlashArrayInfo.status;
		this.fcSupported = intelliFlashArrayInfo.fcSupported;
		this.thumbPrint = intelliFlashArrayInfo.thumbPrint;
	}

	public String getIp() {
		return ip;
	}

	public String getAuthentication() {
		return authentication;
	}

	public String getIntelliFlashVersion() {
		return intelliFlashVersion;
	}

	public Collection<FloatingIP_V2_2> getFloatingIPs() {
		return floatingIPs;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Map<String, Map<String, String>> getLuIDMap() {
		return luIDMap;
	}

	/**
	 * thumbPrint is not exposed here, so asking for it returns UNSUPPORTED_PROPERTY like any
	 * unknown name.
	 */
	@Override
	public Object getProperty(String property) {

		if ("ip".equals(property)) {
			return getIp();
		} else if ("authentication".equals(property)) {
			return getAuthentication();
		} else if ("intelliFlashVersion".equals(property)) {
			return getIntelliFlashVersion();
		} else if ("floatingIPs".equals(property)) {
			return getFloatingIPs();
		} else if ("name".equals(property)) {
			return getName();
		} else if ("displayName".equals(property)) {
			return getDisplayName();
		} else if ("luIDMap".equals(property)) {
			return getLuIDMap();
		} else if ("status".equals(property)) {
			return getStatus();
		} else if ("fcSupported".equals(property)) {
			return isFcSupported();
		}

		return UNSUPPORTED_PROPERTY;
	}

	/**
	 * Two arrays are equal when their ids match, whatever their other fields hold; equals and
	 * hashCode stay consistent because both use only the id.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == null || !(o instanceof IntelliFlashArray))
			return false;

		// Throws NullPointerException if this object's id is null.
		return getId().equals(((IntelliFlashArray) o).getId());
	}

	@Override
	public int hashCode() {

		return getId().hashCode();
	}

	/**
	 * Leaves out the id, status, luIDMap, fcSupported and thumbPrint.
	 */
	@Override
	public String toString() {

		return "IntelliFlashArray: { " + ip + "," + authentication + "," + intelliFlashVersion + ","
				+ floatingIPs + "," + name + "," + displayName + " }";
	}

	/*
	 * This provides you with a newly constructed IntelliFlashArrayInfo object
	 * made from this IntelliFlashArray - intentionally, so you get a new copy of
	 * the data i.e., to mutate instead of mutating the shared copy.
	 */
	public IntelliFlashArrayInfo getInfoObject() {
		// The returned info object is new, but its floatingIPs and luIDMap are the same objects
		// held here, so changing their contents affects both. Its shareDataPathMap is null.
		return new IntelliFlashArrayInfo(this);
	}

	public String getStatus() {
		return status;
	}

	public boolean isFcSupported() {
		return fcSupported;
	}

	public String getThumbPrint() {
		return thumbPrint;
	}
}
