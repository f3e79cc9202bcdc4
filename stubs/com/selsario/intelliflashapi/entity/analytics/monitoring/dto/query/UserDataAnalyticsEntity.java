// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: what user-data analytics aggregate on.
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query;

import com.selsario.intelliflashapi.entity.analytics.monitoring.dto.query.enums.UserDataAggregationType;

public class UserDataAnalyticsEntity {
	private UserDataAggregationType userDataAggregationType;

	public void setUserDataAggregationType(UserDataAggregationType userDataAggregationType) {
		this.userDataAggregationType = userDataAggregationType;
	}

	public UserDataAggregationType getUserDataAggregationType() {
		return userDataAggregationType;
	}
}
