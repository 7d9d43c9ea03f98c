/*
 * Carries the integers type and reason and the long reportId. All three are fixed at construction
 * and only read afterwards.
 */
package com.app.model.request;

/**
 * Reports a topic, a comment or a user for one of eight reasons.
 */
public class UserReportRequest {

	private int type;

	private long reportId;

	private int reason;

	public UserReportRequest(int type, long reportId, int reason) {
		this.type = type;
		this.reportId = reportId;
		this.reason = reason;
	}

	public int getType() {
		return type;
	}

	public long getReportId() {
		return reportId;
	}

	public int getReason() {
		return reason;
	}

}
