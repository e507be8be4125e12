package com.game.gapi;

import com.game.gapi.interfaces.iRequestCallbackListener;

import io.grpc.Channel;

/**
 * The SDK's public way to the gateway: it hands each call to the one GosuGrpc, and gives
 * RequestService that object's channel, so all traffic shares one connection.
 */
public class NetworkManager {
	private static volatile NetworkManager instance;

	public static NetworkManager getInstance() {
		if (instance == null) {
			synchronized (NetworkManager.class) {
				if (instance == null) {
					instance = new NetworkManager();
				}
			}
		}

		return instance;
	}

	private NetworkManager() {
	}

	public Channel getChannel() {
		return GosuGrpc.getInstance()._managedChannel;
	}

	public void sdkLog(String clientID, String activeKey, String data) {
		GosuGrpc.getInstance().sdkLog(clientID, activeKey, data);
	}

	public void sdkLog(String clientID, String activeKey, String data, String userName) {
		GosuGrpc.getInstance().sdkLog(clientID, activeKey, data, userName);
	}

	public void iapInit(Object rqEntity, iRequestCallbackListener callback) {
		GosuGrpc.getInstance().iapInit(rqEntity, callback);
	}

	public void iapVerify(Object rqEntity, iRequestCallbackListener callback) {
		GosuGrpc.getInstance().iapVerify(rqEntity, callback);
	}

	public void deleteAccount(Object rqEntity, iRequestCallbackListener callback) {
		GosuGrpc.getInstance().deleteAccount(rqEntity, callback);
	}
}
