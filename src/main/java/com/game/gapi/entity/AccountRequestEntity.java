package com.game.gapi.entity;

import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;

/**
 * The account fields GosuGrpc copies into its requests. Every signature is the MD5 of the user
 * name, the client id and secrectKey, the rule GameUtils.getSignatureMD5 applies for the dialogs.
 */
public class AccountRequestEntity {
	public String openIDPartner;
	public String userName;
	public String password;
	public String email;
	public String clientID;
	public String deviceBrand;
	public String deviceID;
	public String gameID;
	public String appToken;
	public String sdkSignature;
	public String accountType;
	public String openIDToken;
	public String contentFlag;
	public String phoneNumber;
	public String activeCode;
	public String transactionId;
	public String accessToken;
	public String newUserName;
	public String otp;
	public String secrectKey;

	public String getPassword() {
		return password;
	}

	// How the one-time code is sent, as the dialogs send it
	public int getChangeBy() {
		return GameConstant.otp_type;
	}

	// The security codes also cover the password
	public String getRegisterSecurityCode() {
		return sign(userName + clientID + password);
	}

	public String getLoginSecurityCode() {
		return sign(userName + clientID + password);
	}

	public String getRegisterSign() {
		return sign(userName + clientID);
	}

	public String getRequestActiveSign() {
		return sign(userName + clientID);
	}

	public String getActiveAccountSign() {
		return sign(userName + clientID);
	}

	public String getResendOtpSign() {
		return sign(userName + clientID);
	}

	public String getLoginSign() {
		return sign(userName + clientID);
	}

	public String getLoginByAccessTokenSign() {
		return sign(userName + clientID);
	}

	public String getProfileSign() {
		return sign(userName + clientID);
	}

	public String getLinkAccountSign() {
		return sign(userName + clientID);
	}

	public String getLogoutSign() {
		return sign(userName + clientID);
	}

	public String getForgotRequestSign() {
		return sign(userName + clientID);
	}

	public String getForgotSubmitSign() {
		return sign(userName + clientID);
	}

	public String getDeleteAccountSign() {
		return sign(userName + clientID);
	}

	private String sign(String fields) {
		return GameUtils.MD5(fields + secrectKey);
	}
}
