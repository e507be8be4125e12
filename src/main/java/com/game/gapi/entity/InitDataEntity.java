package com.game.gapi.entity;

/**
 * The SDK init handshake: the client, the device and the app's signature.
 */
public class InitDataEntity {
	public String clientId;
	public String deviceId;
	public String sdkSignature;

	public String getClientId() {
		return clientId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getSdkSignature() {
		return sdkSignature;
	}
}
