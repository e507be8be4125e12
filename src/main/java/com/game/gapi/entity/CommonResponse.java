/*
 * Holds only an int return code, which stays zero until it is set.
 */
package com.game.gapi.entity;

public class CommonResponse {
	public int returnCode;
}
