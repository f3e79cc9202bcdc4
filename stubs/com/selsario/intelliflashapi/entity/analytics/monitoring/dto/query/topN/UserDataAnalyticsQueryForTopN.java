// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: a top-N user-data analytics query.
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.topN;

import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.UserDataAnalyticsEntity;
import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums.TimeRangeType;

public class UserDataAnalyticsQueryForTopN {
	private UserDataAnalyticsEntity analyticsEntity;
	private TimeRangeType timeRangeType;

	public void setAnalyticsEntity(UserDataAnalyticsEntity analyticsEntity) {
		this.analyticsEntity = analyticsEntity;
	}

	public UserDataAnalyticsEntity getAnalyticsEntity() {
		return analyticsEntity;
	}

	public void setTimeRangeType(TimeRangeType timeRangeType) {
		this.timeRangeType = timeRangeType;
	}

	public TimeRangeType getTimeRangeType() {
		return timeRangeType;
	}
}
