/*
 * Unchecked exception that carries an integer error code and a message;
 * VocService.getNetworkQuality wraps any failure in one with EC_INVALID_REQUEST.
 */
package com.akamai.android.sdk;

public class VocServiceException extends RuntimeException {
	public static final int EC_INVALID_REQUEST = 2;
	public static final int EC_UNKNOWN_ERROR = 1;

	private int errorCode;
	private String errorMessage;

	/**
	 * Creates an SDK service exception with the specified error code and error message.
	 */
	public VocServiceException(int errorCode, String errorMessage) {
		// The message lives only in this field, not in RuntimeException's own message, so callers
		// should read it through getErrorMessage.
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
