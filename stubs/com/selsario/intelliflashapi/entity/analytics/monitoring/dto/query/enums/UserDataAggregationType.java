// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: what user-data analytics aggregate on.
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums;

public enum UserDataAggregationType {
	VM
}
