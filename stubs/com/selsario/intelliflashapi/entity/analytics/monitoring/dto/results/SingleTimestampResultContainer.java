// Stand-in for Selsario's IntelliFlash REST client library, which can't be had here: analytics results at one time.
package com.selsario.intelliflashapi.entity.analytics.monitoring.dto.results;

import java.util.ArrayList;
import java.util.List;

public class SingleTimestampResultContainer {
	private List<SingleTimestampResult> result = new ArrayList<>();

	public List<SingleTimestampResult> getResult() {
		return result;
	}

	public void setResult(List<SingleTimestampResult> result) {
		this.result = result;
	}

	public void combineResults(SingleTimestampResultContainer other) {
		result.addAll(other.result);
	}

	public boolean isEmpty() {
		return result.isEmpty();
	}
}
