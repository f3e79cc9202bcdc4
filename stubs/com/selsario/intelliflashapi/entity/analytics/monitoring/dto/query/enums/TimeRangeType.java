// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: the time range of an analytics query.
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums;

public enum TimeRangeType {
	LATEST_DATA
}
