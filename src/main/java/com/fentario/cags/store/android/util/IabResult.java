package com.fentario.cags.store.android.util;

/**
 * The outcome of an in-app billing operation: a billing response code (or one of IabHelper's own,
 * which are negative) and a message.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	/**
	 * Only 0 counts as success; every negative helper code and every nonzero service code is a
	 * failure.
	 */
	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
