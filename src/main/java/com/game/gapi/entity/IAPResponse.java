package com.game.gapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's answer to a purchase's init or verify: its code, message code and message, and
 * for init the ways to pay it offers.
 */
public class IAPResponse {
	private int code;
	private String msgCode;
	private String message;
	public List<InitData> initDataList = new ArrayList<InitData>();

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * One item of the init list; status 1 asks for the payment screen, and h is the receipt
	 * that paying this way sends to verify.
	 */
	public static class InitData {
		public String a;
		public String b;
		public String h;
		public String m;
		public int status;
		public String message;
		public String transactionID;
	}
}
