/*
 * Plain data holder: all eighteen fields are public strings with no getters or checks, and each
 * stays null until the caller assigns it.
 */
package com.game.gapi.entity;

/**
 * The install and open logs' fields, as GosuGrpc sends them.
 */
public class GameLogEntity {
	public String clientID;
	public String sdkVersion;
	public String deviceID;
	public String gameID;
	public String gameVersion;
	public String platform;
	public String deviceBrand;
	public String deviceModel;
	public String macAddress;
	public String nationalID;
	public String ip;
	public String adsid;
	public String username;
	public String fcmToken;
	public String serverId;
	public String roleId;
	public String extraInfo;
	public String customerId;
}
