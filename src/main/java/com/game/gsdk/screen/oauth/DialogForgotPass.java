/*
 * Password recovery: the user name and the new password go in a RecoveryPasswordRequest built as
 * GosuGrpc.recoveryPasswordRequest builds it. On 200 the gateway has mailed a one-time code, and
 * DialogActiveAccount takes it in the recovery flow, which submits GameConstant.username, so that
 * is set here first. The close icon goes back to DialogLoginID.
 */
package com.game.gsdk.screen.oauth;

import android.content.Context;
import android.util.Log;

import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.javaenum.GameOtpType;
import com.game.gsdk.network.RequestMethod;
import com.game.gsdk.network.RequestService;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gsdk.utils.GosuSDK;

import grpcMobileGatewayService.MobileGateway;

public class DialogForgotPass extends DialogForm {

    public DialogForgotPass(Context context, IGameOauthListener iGosuOauthListener) {
        super(context, iGosuOauthListener, R.string.lbl_change_password,
                new int[]{R.string.lbl_username, R.string.lbl_new_password}, 0, R.string.lbl_submit);
    }

    @Override
    protected void onClose() {
        this.dismiss();
        new DialogLoginID(mContext, iGosuOauthListener).show();
    }

    @Override
    protected void onSubmit() {
        final String username = input(0);
        MobileGateway.RecoveryPasswordRequest_Request request = MobileGateway.RecoveryPasswordRequest_Request.newBuilder()
                .setUserName(username)
                .setClientID(GameConstant.client_id)
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setGameID(GameConstant.game_id)
                .setApkSignature(GameConstant.sdk_signature)
                .setAppToken(GameUtils.getTokenFirebase(mContext))
                .setNewPassword(input(1))
                .setChangeBy(GameConstant.otp_type)
                .setSignature(GameUtils.getSignatureMD5(mContext, username))
                .build();
        Log.d("SDK:forgot:request", username);

        new RequestService(mContext, request, RequestMethod.RecoveryPasswordRequest, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.RecoveryPasswordRequest_Response response = (MobileGateway.RecoveryPasswordRequest_Response) object;
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onRecoveryPasswordRequest:" + response.getReturnCode());
                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    // The code screen shows where the code went and submits for this user.
                    GameConstant.username = username;
                    GameConstant.email = response.getEmail();
                    new DialogActiveAccount(mContext, iGosuOauthListener, response.getTransactionID(), GameOtpType.REVOVERY_PASSWORD_OPT).show();
                    DialogForgotPass.this.dismiss();
                } else {
                    showError(response.getReturnCode(), 0);
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }
}
