package com.game.gsdk.javaenum;

/**
 * The flow a one-time code belongs to: account activation, password recovery or linking a guest
 * account.
 */
public enum GameOtpType {
    REGISTER_OTP,
    REVOVERY_PASSWORD_OPT,
    LINK_ACCOUNT_OTP
}
