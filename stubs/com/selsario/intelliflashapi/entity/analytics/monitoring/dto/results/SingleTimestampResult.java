// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: one entity's analytics at one time.
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results;

import java.util.Map;

public class SingleTimestampResult {
	public Entity entity;
	public long timestamp;
	public Map<String, Double> data;

	public Entity getEntity() {
		return entity;
	}

	public static class Entity {
		public String displayName;
		public String vmId;

		public String getDisplayName() {
			return displayName;
		}

		public void setVmId(String vmId) {
			this.vmId = vmId;
		}
	}
}
