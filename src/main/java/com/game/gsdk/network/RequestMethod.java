package com.game.gsdk.network;

/**
 * The gateway's rpcs that the SDK's screens call, each named as its rpc.
 */
public enum RequestMethod {
    SdkInit,
    InstallGameLog,
    OpenGameLog,
    Register,
    Login,
    LoginByAccessToken,
    GetProfile,
    Logout,
    RequestActive,
    ActiveAccount,
    ResendOTP,
    LinkAccount,
    RecoveryPasswordRequest,
    RecoveryPasswordSubmit
}
