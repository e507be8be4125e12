package com.game.gapi.interfaces;

/**
 * NetworkManager's answer, given on its worker thread.
 */
public interface iRequestCallbackListener {
	void onResponseSuccess(Object response);

	void onResponseFailed(Object response);
}
