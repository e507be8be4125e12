package com.game.gsdk.inteface;

/**
 * Hears whether the login with the stored access token was accepted.
 */
public interface IGameByAccessToken {
    void onLoginSuccessful();

    void onLoginFailed();
}
