/*
 * Carries the details of a pending device-code sign-in and its polling interval.
 */
package net.bravovan.launcher.auth;

public record DeviceCodeInfo(String deviceCode, String userCode, String verificationUri,
	int expiresInSeconds, int intervalSeconds, String message) {}
