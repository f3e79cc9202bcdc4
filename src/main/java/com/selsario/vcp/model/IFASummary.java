/*
 * Groups an array's system info, its pools and a status string.
 */
package com.selsario.vcp.model;

import com.selsario.intelliflashapi.entity.SystemInfoObject;
import com.selsario.intelliflashapi.entity.ifa.Pool;

import java.util.List;

public class IFASummary {

	public SystemInfoObject systemInfo;
	public List<Pool> pools;
	public String status;

}
