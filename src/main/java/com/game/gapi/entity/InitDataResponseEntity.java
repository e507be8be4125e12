/*
 * Plain holder for an int return code and two strings, with no logic.
 */
package com.game.gapi.entity;

public class InitDataResponseEntity {
	public int returnCode;
	public String initData;
	public String network;
}
