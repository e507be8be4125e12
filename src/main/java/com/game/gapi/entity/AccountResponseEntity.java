package com.game.gapi.entity;

/**
 * What GosuGrpc's account calls hand back: the server's code and the fields of its reply.
 */
public class AccountResponseEntity {
	public int code;
	public String msgCode;
	public String message;
	public String transactionId;
	public String accessToken;
	public String contentFlag;
	public String email;
	public String phoneNumber;
	public String otp;
	public boolean isActiveAccount;
	public ProfileEntity profileEntity;

	@Override
	public String toString() {
		return "code=" + code + ", msgCode=" + msgCode + ", message=" + message;
	}
}
