/*
 * Sign-in with a user name and password. Submitting sends a Login request built as
 * GosuGrpc.login builds it; on 200 the user name and access token are stored as
 * DialogMain.callLogin stores them and the profile is loaded, which shows the welcome banner and
 * reports the login. The close icon goes back to the sign-in chooser, and the link opens
 * DialogForgotPass.
 */
package com.game.gsdk.screen.oauth;

import android.content.Context;
import android.util.Log;

import com.game.gapi.entity.AccountRequestEntity;
import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.network.RequestMethod;
import com.game.gsdk.network.RequestService;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gsdk.utils.GosuSDK;

import grpcMobileGatewayService.MobileGateway;

public class DialogLoginID extends DialogForm {

    /**
     * The field order fixes the indexes onSubmit reads through input(): 0 is the user name and 1
     * the password. The forgot-password label sits where DialogLinkID passes 0.
     */
    public DialogLoginID(Context context, IGameOauthListener iGosuOauthListener) {
        super(context, iGosuOauthListener, R.string.lbl_login_id,
                new int[]{R.string.lbl_username, R.string.lbl_password}, R.string.lbl_forgot_password, R.string.lbl_login);
    }

    @Override
    protected void onClose() {
        // The form is dismissed before the chooser is shown, and nothing typed into it is carried
        // over.
        this.dismiss();
        GosuSDK.getInstance().showSignIn();
    }

    @Override
    protected void onLink() {
        // Same order as onClose: this form closes first, then the reset screen opens with the same
        // listener passed on.
        this.dismiss();
        new DialogForgotPass(mContext, iGosuOauthListener).show();
    }

    @Override
    protected void onSubmit() {
        final String username = input(0);
        String password = input(1);

        // The entity is never sent. It only derives the security code for setSecurityCode below,
        // from the user name, password, client id and secret key set on it.
        AccountRequestEntity account = new AccountRequestEntity();
        account.userName = username;
        account.password = password;
        account.clientID = GameConstant.client_id;
        account.secrectKey = GameConstant.secretkey;
        // Two values are derived rather than typed. SecurityCode comes from the entity above.
        // Signature comes from getSignatureMD5, which signs the same user name with the client id
        // and secret key but no password.
        MobileGateway.Login_Request request = MobileGateway.Login_Request.newBuilder()
                .setUserName(username)
                .setPassword(password)
                .setClientID(GameConstant.client_id)
                .setDeviceBrand(GameUtils.getDeviceName())
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setGameID(GameConstant.game_id)
                .setSdkSignature(GameConstant.sdk_signature)
                .setSecurityCode(account.getLoginSecurityCode())
                .setSignature(GameUtils.getSignatureMD5(mContext, username))
                .build();
        // Only the user name is logged; the password stays out of the log.
        Log.d("SDK:loginId:request", username);

        new RequestService(mContext, request, RequestMethod.Login, true, true) {
            @Override
            public void onSuccessResponse(Object object) {
                MobileGateway.Login_Response response = (MobileGateway.Login_Response) object;
                if (GosuSDK.LOG_TAG)
                    Log.d(GameConstant.SDK_TAG, "onLogin:" + response.getReturnCode());
                // Any other code leaves the form open and shows the login-error text, where
                // DialogLinkID passes 0.
                if (response.getReturnCode() == ResponseStatus.STATUS_200) {
                    // GameConstant.username serves later requests in this run, such as
                    // PaymentScreen's log, while the saved name and token persist across restarts.
                    // Both flags are cleared because a name-and-password login is neither an
                    // OpenId nor a guest sign-in, so values left by those paths don't linger.
                    GameConstant.username = username;
                    GameUtils.saveUsername(mContext, username);
                    GameUtils.saveAccessToken(mContext, response.getAccessToken());
                    GameUtils.saveFlagOpenId(mContext, false);
                    GameUtils.saveFlagGuest(mContext, false);
                    // Closes once the profile is loaded, as DialogMain does.
                    DialogUtils.callProfile(mContext, iGosuOauthListener, new DialogUtils.OnCallbackListener() {
                        @Override
                        public void onCallbackSuccessful() {
                            DialogLoginID.this.dismiss();
                        }
                    });
                } else {
                    showError(response.getReturnCode(), R.string.txt_error_login);
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }
}
