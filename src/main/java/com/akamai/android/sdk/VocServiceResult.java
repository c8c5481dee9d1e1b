/*
 * Carries the outcome of an SDK service call: a success flag, an error message, an error code and
 * a result string. The defaults are success true, an empty message, code 1 and an empty result, so
 * a constructor that sets fewer fields keeps those values. The copy constructor and copyFrom
 * replace all four fields at once.
 */
package com.akamai.android.sdk;

public class VocServiceResult {
	
	private boolean success = true;
	private String errorMessage ="";
	private int errorCode = 1;
	private String result = "";
	
	
	public VocServiceResult() {
		super();
	}

	public VocServiceResult(boolean success, String errorMessage) {
		this();
		this.success = success;
		this.errorMessage = errorMessage;
	}
	public VocServiceResult(boolean success, String errorMessage, int errorCode) {
		this();
		this.success = success;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	public VocServiceResult(VocServiceResult result) {
		// The other result is read field by field, so passing null throws NullPointerException.
		copyFrom(result);
	}
	
	public void copyFrom(VocServiceResult result) {
		this.success = result.success;
		this.errorMessage = result.errorMessage;
		this.errorCode = result.errorCode;
		this.result = result.result;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getResult() {
		return result;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setResult(String result) {
		this.result = result;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	@Override
	public String toString() {
		// For new VocServiceResult(false, "timeout") this yields "isSuccess: false, result: ,
		// errorCode: 1, errorMsg: timeout".
		StringBuilder sb = new StringBuilder();
		sb.append("isSuccess: ").append(this.isSuccess());
		sb.append(", result: ").append(this.getResult());
		sb.append(", errorCode: ").append(this.getErrorCode());
		sb.append(", errorMsg: ").append(this.getErrorMessage());
		return sb.toString();
	}

}
