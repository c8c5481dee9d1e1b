package com.akamai.android.sdk;

/**
 * Holds registration input. Any field not set by the chosen constructor or a setter stays null,
 * and the segments array is stored as passed.
 */
public class VocRegistrationInfo {

	private String licenseKey;
	private String userId;
	private String password;
	private String sdkUserId;
	private String region;
	private String[] segments;

	/**
	 * Registration info with a license key and segments
	 *
	 * @param licenseKey
	 *            the license key
	 * @param segments
	 *            the segments to subscribe to
	 */
	public VocRegistrationInfo(String licenseKey, String[] segments) {
		this.licenseKey = licenseKey;
		this.segments = segments;
	}

	/**
	 * Registration info with a license key
	 *
	 * @param licenseKey
	 *            the license key
	 */
	public VocRegistrationInfo(String licenseKey) {
		// Segments remain null here.
		this.licenseKey = licenseKey;
	}

	/**
	 * Registration info with user credentials
	 *
	 * @param userId
	 *            the user ID to login to the SDK
	 * @param password
	 *            the password to login to the SDK
	 */
	public VocRegistrationInfo(String userId, String password) {
		// The license key stays null here. This constructor is distinguished from the license-key
		// one only by taking two strings.
		this.userId = userId;
		this.password = password;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getPassword() {
		return password;
	}

	public String getRegion() {
		return region;
	}

	public String getSdkUserId() {
		return sdkUserId;
	}

	public String[] getSegments() {
		return segments;
	}

	public String getUserId() {
		return userId;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setSdkUserId(String sdkUserId) {
		this.sdkUserId = sdkUserId;
	}

	public void setSegments(String[] segments) {
		this.segments = segments;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
