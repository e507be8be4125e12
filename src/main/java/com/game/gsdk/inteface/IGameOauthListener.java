package com.game.gsdk.inteface;

/**
 * Hears the result of the SDK's sign-in screens. onLoginSuccess gets the customer id, the user
 * name and the access token, in that order.
 */
public interface IGameOauthListener {
    void onLoginSuccess(String userId, String username, String accessToken);

    void onLogout();

    void onError();

    /**
     * status is "success" or "failed".
     */
    void onDeleteAccount(String status);
}
