package com.game.gsdk.network;

/**
 * The gateway's return codes the screens tell apart.
 */
public class ResponseStatus {
    public static final int STATUS_200 = 200;
    public static final int STATUS_201 = 201;
    public static final int STATUS_500 = 500;
}
