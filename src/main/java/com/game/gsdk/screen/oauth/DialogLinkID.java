/*
 * Links the signed-in guest account to an account name, password and e-mail: a LinkAccount
 * request built as GosuGrpc.linkAccount builds it. On 200 the gateway has mailed a one-time code
 * and DialogActiveAccount takes it in the link flow, which works on the stored user name, so the
 * new name is stored first. The close icon goes back to the welcome banner, which reports the
 * guest's login.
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

public class DialogLinkID extends DialogForm {

    /**
     * type 1 links the guest account signed in now, the only kind the screens open.
     */
    public DialogLinkID(int type, Context context, IGameOauthListener iGosuOauthListener) {
        super(context, iGosuOauthListener, R.string.lbl_bind_account,
                new int[]{R.string.lbl_username, R.string.lbl_password, R.string.lbl_email}, 0, R.string.lbl_submit);
    }

    @Override
    protected void onClose() {
        this.dismiss();
        new DialogSecurity(mContext, iGosuOauthListener).show();
    }

    @Override
    protected void onSubmit() {
        final String newAccount = input(0);
        final String email = input(2);
        String guest = GameUtils.getUsername(mContext);
        MobileGateway.LinkAccount_Request request = MobileGateway.LinkAccount_Request.newBuilder()
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setGameID(GameConstant.game_id)
                .setClientID(GameConstant.client_id)
                .setOldAccount(guest)
                .setNewAccount(newAccount)
                .setPassword(input(1))
                .setEmail(email)
                .setAccessToken(GameUtils.getAccessToken(mContext))
                .setSignature(GameUtils.getSignatureMD5(mContext, guest))
                .build();
        Log.d("SDK:link:request", guest + ">" + newAccount);

        new RequestService(mContext, request, RequestMethod.LinkAccount, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.LinkAccount_Response response = (MobileGateway.LinkAccount_Response) object;
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onLinkAccount:" + response.getReturnCode());
                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    GameUtils.saveUsername(mContext, newAccount);
                    GameConstant.email = email;
                    new DialogActiveAccount(mContext, iGosuOauthListener, response.getTransactionID(), GameOtpType.LINK_ACCOUNT_OTP).show();
                    DialogLinkID.this.dismiss();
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
