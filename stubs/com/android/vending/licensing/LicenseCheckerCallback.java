// Stand-in for the licence library (com.android.vending.licensing): the outcome of a licence check.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	enum ApplicationErrorCode {
		SERVER_ERROR,
		CONNECTION_ERROR,
		CHECK_IN_PROGRESS
	}
}
