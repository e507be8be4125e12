package com.game.gsdk.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.game.gapi.NetworkManager;

import grpcMobileGatewayService.grpcMobileGatewayServiceGrpc;

import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;
import io.grpc.stub.ClientCalls;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One gateway call from a screen: the constructor sends the request of the given rpc on a worker
 * thread, over the channel NetworkManager shares, and the reply, or a failure to get one, comes
 * back on the UI thread.
 */
public abstract class RequestService {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The screens pass (true, true) for Register, LoginByAccessToken, ActiveAccount, ResendOTP and
     * RecoveryPasswordSubmit and (false, false) for the rest; nothing they do hangs on the two
     * flags, so the call is the same either way.
     */
    public RequestService(Context context, final Object request, final RequestMethod method, boolean flagA, boolean flagB) {
        final Handler uiHandler = new Handler(context.getMainLooper());
        final MethodDescriptor<Object, Object> rpc = findRpc(method);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object response = ClientCalls.blockingUnaryCall(NetworkManager.getInstance().getChannel(), rpc, CallOptions.DEFAULT, request);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccessResponse(response);
                        }
                    });
                } catch (Exception e) {
                    Log.d("SDK:" + method + ":error", String.valueOf(e.getMessage()));
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onResponseError();
                        }
                    });
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static MethodDescriptor<Object, Object> findRpc(RequestMethod method) {
        for (MethodDescriptor<?, ?> rpc : grpcMobileGatewayServiceGrpc.getServiceDescriptor().getMethods()) {
            if (method.name().equals(rpc.getBareMethodName())) {
                return (MethodDescriptor<Object, Object>) rpc;
            }
        }
        throw new IllegalArgumentException(method.name());
    }

    public abstract void onSuccessResponse(Object response);

    public abstract void onResponseError();
}
