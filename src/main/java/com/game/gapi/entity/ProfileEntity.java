/*
 * Plain profile holder; the three int fields are zero until they are set.
 */
package com.game.gapi.entity;

public class ProfileEntity {
	public String userName;
	public String customerId;
	public int status;
	public String email;
	public String nationalID;
	public int emailStatus;
	public int phoneStatus;
}
