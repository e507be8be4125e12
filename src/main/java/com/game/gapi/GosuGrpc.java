/*
 * Wraps the remote mobile gateway's gRPC service for the SDK. Each public method takes an untyped
 * request object, casts it to the expected entity and copies its fields into a protobuf request.
 * It then runs a blocking stub call on a worker of one shared thread pool, so the caller's thread
 * never waits on the network, and every call shares the one TLS channel held by the object.
 * Results come back through iRequestCallbackListener on the worker thread, in a response object
 * preloaded with a negative local code that the server's return code replaces once a reply
 * arrives. Only 200 counts as success in most methods, and sdkLog is fire-and-forget.
 */
package com.game.gapi;

import android.util.Log;

import com.game.gapi.entity.AccountRequestEntity;
import com.game.gapi.entity.AccountResponseEntity;
import com.game.gapi.entity.CommonResponse;
import com.game.gapi.entity.GameLogEntity;
import com.game.gapi.entity.IAPResponse;
import com.game.gapi.entity.IAPResponse.InitData;
import com.game.gapi.entity.InitDataEntity;
import com.game.gapi.entity.InitDataResponseEntity;
import com.game.gapi.entity.ProfileEntity;
import com.game.gapi.interfaces.iRequestCallbackListener;
import com.game.gapi.payment.PaymentManager;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameConstant;

import grpcMobileGatewayService.MobileGateway.ActiveAccount_Request;
import grpcMobileGatewayService.MobileGateway.ActiveAccount_Response;
import grpcMobileGatewayService.MobileGateway.CatchLogSDK_Request;
import grpcMobileGatewayService.MobileGateway.DeleteAccount_Request;
import grpcMobileGatewayService.MobileGateway.Empty_Response;
import grpcMobileGatewayService.MobileGateway.FinalizeIAP_Request;
import grpcMobileGatewayService.MobileGateway.GetProfile_Request;
import grpcMobileGatewayService.MobileGateway.GetProfile_Response;
import grpcMobileGatewayService.MobileGateway.IAPInit_Request;
import grpcMobileGatewayService.MobileGateway.IAPInit_Response;
import grpcMobileGatewayService.MobileGateway.InstallGameLog_Request;
import grpcMobileGatewayService.MobileGateway.LinkAccount_Request;
import grpcMobileGatewayService.MobileGateway.LinkAccount_Response;
import grpcMobileGatewayService.MobileGateway.LoginByAccessToken_Request;
import grpcMobileGatewayService.MobileGateway.LoginByAccessToken_Response;
import grpcMobileGatewayService.MobileGateway.Login_Request;
import grpcMobileGatewayService.MobileGateway.Login_Response;
import grpcMobileGatewayService.MobileGateway.Logout_Request;
import grpcMobileGatewayService.MobileGateway.OpenGameLog_Request;
import grpcMobileGatewayService.MobileGateway.RecoveryPasswordRequest_Request;
import grpcMobileGatewayService.MobileGateway.RecoveryPasswordRequest_Response;
import grpcMobileGatewayService.MobileGateway.RecoveryPasswordSubmit_Request;
import grpcMobileGatewayService.MobileGateway.Register_Request;
import grpcMobileGatewayService.MobileGateway.Register_Response;
import grpcMobileGatewayService.MobileGateway.RequestActive_Request;
import grpcMobileGatewayService.MobileGateway.RequestActive_Response;
import grpcMobileGatewayService.MobileGateway.ResendOTP_Request;
import grpcMobileGatewayService.MobileGateway.ResendOTP_Response;
import grpcMobileGatewayService.MobileGateway.SdkInit_Request;
import grpcMobileGatewayService.MobileGateway.SdkInit_Response;
import grpcMobileGatewayService.MobileGateway.grpcIAPInit;
import grpcMobileGatewayService.grpcMobileGatewayServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The channel is the only state, so methods may be called in any order and concurrently. Each call
 * builds its own request, stub and response object, and a gRPC ManagedChannel can be shared across
 * threads.
 */
class GosuGrpc {
	/**
	 * One channel serves the whole life of the object. The blocking stubs made per call are thin
	 * wrappers around it, so creating a stub each time does not open a new connection.
	 */
	final ManagedChannel _managedChannel;

	/**
	 * volatile makes sure the fully built instance is visible to other threads once the
	 * unsynchronized null check in getInstance sees it as non-null.
	 */
	private static volatile GosuGrpc instance;

	/**
	 * Every call runs on a worker of this pool; a worker left idle for a minute ends.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Double-checked locking: the outer check skips the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from each building an object with its own
	 * channel.
	 */
	public static GosuGrpc getInstance() {
		if (instance == null) {
			synchronized (GosuGrpc.class) {
				if (instance == null) {
					instance = new GosuGrpc();
				}
			}
		}

		return instance;
	}

	/**
	 * The constructor is public, so code that calls new GosuGrpc() directly gets a separate object
	 * with its own channel rather than the shared instance.
	 */
	public GosuGrpc() {
		// Targets the gateway on port 5001 over TLS. A gRPC channel connects lazily on the first
		// call, so construction does no network I/O and does not fail when the host is
		// unreachable.
		this._managedChannel = ManagedChannelBuilder.forAddress(System.getProperty("gateway.host", "gateway.example"), Integer.getInteger("gateway.port", 5001)).useTransportSecurity().build();
	}

	/**
	 * Sends the SDK init handshake; rqEntity must be an InitDataEntity. A wrong type or a failure
	 * while building the request reaches onResponseFailed with code -800 on the calling thread.
	 * Everything after that point is reported through onResponseSuccess from the worker thread,
	 * even when the RPC itself fails.
	 */
	public void initSdk(Object rqEntity, final iRequestCallbackListener callback) {
		try {
			final InitDataEntity entity = (InitDataEntity) rqEntity;

			final SdkInit_Request request = SdkInit_Request.newBuilder()
					.setClientID(entity.getClientId())
					.setDeviceID(entity.getDeviceId())
					.setSdkSignature(entity.getSdkSignature())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);

			// Both the RPC and the callback run on a worker thread of the pool, so listeners that
			// touch UI must switch threads themselves.
			executor.execute(new Runnable() {

				@Override
				public void run() {
					// Created inside the worker, so each run fills its own response and nothing is
					// shared between concurrent calls.
					InitDataResponseEntity data = new InitDataResponseEntity();

					try {
						// Blocking call. A transport problem, such as an unreachable host or a
						// failed TLS handshake, surfaces here as an exception rather than as a
						// return code.
						SdkInit_Response response = stub.sdkInit(request);

						Log.d("SDK:init:response", response.toString());
						data.returnCode = response.getReturnCode();

						// initData and network are filled only for return code 200. A 403 reply,
						// for example, yields returnCode 403 with initData left at the entity's
						// default.
						if (response.getReturnCode() == ResponseStatus.STATUS_200) {
							// trim strips whitespace around the server payload before callers
							// parse it.
							data.initData = response.getInitData().trim();
							// network gets a fixed tag naming this gateway, and only on success.
							data.network = "gosu";
						}
					} catch (Exception e) {
						// -900 marks a transport failure inside the worker. It still goes to
						// onResponseSuccess, so callers can tell it from a server code only by its
						// value.
						data.returnCode = -900;
					}

					// The success callback fires for every outcome of the worker, so listeners
					// must inspect data.returnCode.
					callback.onResponseSuccess(data);
				}
			});
		}
		catch (Exception e) {
			// The failure path uses the same response type as the success path, so listeners can
			// read returnCode either way.
			InitDataResponseEntity data = new InitDataResponseEntity();
			data.returnCode = -800;

			callback.onResponseFailed(data);
		}
	}

	/**
	 * Reports a game install event. As with initSdk, only a cast or build failure goes to
	 * onResponseFailed, with code -801. A completed RPC and a failed one both arrive through
	 * onResponseSuccess, carrying either the server code or -901.
	 */
	public void installGameLog(Object rqEntity, final iRequestCallbackListener callback) {
		try {
			final GameLogEntity entity = (GameLogEntity) rqEntity;

			// Protobuf setters throw NullPointerException on null, so any null field on the entity
			// falls to the outer catch and yields -801 without any request being sent.
			final InstallGameLog_Request request = InstallGameLog_Request.newBuilder()
					.setClientID(entity.clientID)
					.setSdkVersion(entity.sdkVersion)
					.setDeviceID(entity.deviceID)

					.setGameID(entity.gameID)
					.setGameVersion(entity.gameVersion)

					.setPlatform(entity.platform)

					.setDeviceBrand(entity.deviceBrand)
					.setDeviceModel(entity.deviceModel)
					.setMACAddress(entity.macAddress)

					.setNationalID(entity.nationalID)

					.setIP(entity.ip)
					.setAdsid(entity.adsid)
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);

			executor.execute(new Runnable() {

				@Override
				public void run() {
					// The success path hands back a CommonResponse holding only the return code.
					CommonResponse data = new CommonResponse();

					try {
						// Only the return code is kept; the rest of the reply is dropped.
						data.returnCode = stub.installGameLog(request).getReturnCode();
					} catch (Exception e) {
						data.returnCode = -901;
					}

					callback.onResponseSuccess(data);
				}
			});
		} catch (Exception e) {
			// The failure path hands back an InitDataResponseEntity while the success path hands
			// back a CommonResponse, so a listener handling both must not assume one concrete
			// type.
			InitDataResponseEntity data = new InitDataResponseEntity();
			data.returnCode = -801;

			callback.onResponseFailed(data);
		}
	}

	/**
	 * Reports a game open event with the player's server and character. It splits results like
	 * installGameLog: -802 for local failures and -902 for RPC failures, the latter still
	 * delivered through onResponseSuccess.
	 */
	public void openGameLog(Object rqEntity, final iRequestCallbackListener callback) {
		try {
			final GameLogEntity entity = (GameLogEntity) rqEntity;

			// entity.fcmToken is sent as AppToken and roleId as CharacterID, and the platform
			// version is always sent as an empty string.
			final OpenGameLog_Request request = OpenGameLog_Request.newBuilder()
					.setUserName(entity.username)

					.setClientID(entity.clientID)
					.setSdkVersion(entity.sdkVersion)
					.setDeviceID(entity.deviceID)

					.setGameID(entity.gameID)
					.setGameVersion(entity.gameVersion)

					.setAppToken(entity.fcmToken)

					.setPlatform(entity.platform)
					.setPlatformVersion("")

					.setDeviceBrand(entity.deviceBrand)
					.setDeviceModel(entity.deviceModel)
					.setMACAddress(entity.macAddress)

					.setServerID(entity.serverId)
					.setCharacterID(entity.roleId)
					.setNationalID(entity.nationalID)

					.setExtraInfo(entity.extraInfo)

					.setAdsid(entity.adsid)
					.setCustomerID(entity.customerId)

					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);

			executor.execute(new Runnable() {

				@Override
				public void run() {
					CommonResponse data = new CommonResponse();

					try {
						data.returnCode = stub.openGameLog(request).getReturnCode();
					} catch (Exception e) {
						// -902 separates this call's transport failure from the -900 of initSdk
						// and the -901 of installGameLog.
						data.returnCode = -902;
					}

					callback.onResponseSuccess(data);
				}
			});
		} catch (Exception e) {
			InitDataResponseEntity data = new InitDataResponseEntity();
			data.returnCode = -802;

			callback.onResponseFailed(data);
		}
	}

	/**
	 * Starts an in-app purchase with the gateway. Unlike the log calls, every failure goes to
	 * onResponseFailed, and only a 200 reply with a non-empty init list reaches onResponseSuccess.
	 * iapResponse starts at code -99, so a failure before any reply keeps that code.
	 */
	public void iapInit(Object rqEntity, final iRequestCallbackListener callback) {
		// Created outside the try so that both the outer catch and the worker can fill and return
		// the same object.
		final IAPResponse iapResponse = new IAPResponse();
		iapResponse.setCode(-99);
		iapResponse.setMsgCode("APPIAPINIT:-98");

		try {
			// rqEntity must be a PaymentManager. Its public fields plus its computed signature
			// make up the request.
			final PaymentManager entity = (PaymentManager) rqEntity;

			final IAPInit_Request request = IAPInit_Request.newBuilder()
					.setClientID(entity.clientID)
					.setPartnerID(entity.partnerID)
					.setUserName(entity.userName)

					.setCustomerID(entity.customerId)
					.setNationalID(entity.nationalId)
					.setCharacterID(entity.roleId)

					.setGameID(entity.gameId)
					.setServerID(entity.serverId)

					.setCurrencyUnit(entity.currencyUnit)

					.setChannelID(entity.channelID)
					.setPackageName(entity.packageName)

					.setProductID(entity.productID)
					.setProductName(entity.productName)

					.setAmount(entity.amount)

					.setPlatform(entity.platform)

					.setExtraInfo(entity.extraInfo)
					.setSignature(entity.getSignature())
					.setOrderID(entity.orderID)

					.setAccessToken(entity.accessToken)
					.setDeviceID(entity.deviceID)
					.build();

			// The access token is left out of the local log
			Log.d("SDK:iapInit:request", request.toBuilder().clearAccessToken().build().toString());

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);

			executor.execute(new Runnable() {

				@Override
				public void run() {
					// Every exception in this block is turned into a failure message by the catch
					// below, whether it comes from the RPC, a non-200 code or an empty list.
					try {
						IAPInit_Response response = stub.iAPInit(request);

						Log.d("SDK:iapInit:response", response.toString());

						// Code and msgCode are overwritten as soon as a reply arrives, so the
						// failure message reports the server code, not -99.
						iapResponse.setCode(response.getReturnCode());
						iapResponse.setMsgCode("SVIAPINIT:" + response.getReturnCode());

						// On a non-200 reply, the request and response text are first sent to the
						// remote SDK log. That logging has its own try, so an error there cannot
						// replace the purchase failure that follows.
						if (response.getReturnCode() != 200) {
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("request", request.toString());
								jsonObject.put("response", response.toString());

								// Passes the JSON to NetworkManager.sdkLog, with the client id,
								// the iapInitError key and the username taken from GameConstant.
								NetworkManager.getInstance().sdkLog(GameConstant.client_id, GameConstant.iapInitError, jsonObject.toString(), GameConstant.username);
							} catch (Exception ignored) {
							}

							// The server's msgCode becomes the exception message. Code 402 with
							// msgCode "X", for example, ends as the message "X(SV402)".
							throw new Exception(response.getMsgCode());
						}

						List<grpcIAPInit> responseList = response.getInitDataList();
						// A protobuf repeated-field getter never returns null, so the size check
						// is what matters. Even with code 200, an empty list fails with the
						// message "InitData is empty(SV200)".
						if (responseList == null || responseList.size() <= 0) {
							throw new Exception("InitData is empty");
						}

						// Each gRPC item is copied into an InitData in server order. S maps to
						// status and T to message, and the other letters are copied to fields of
						// the same name.
						for (grpcIAPInit item: responseList) {
							InitData data = new InitData();

							data.a = item.getA();
							data.b = item.getB();
							data.h = item.getH();
							data.m = item.getM();
							data.status = item.getS();
							data.message = item.getT();
							data.transactionID = item.getTransactionID();

							iapResponse.initDataList.add(data);
						}

						callback.onResponseSuccess(iapResponse);
					} catch (Exception e) {
						// When the RPC itself throws, the code is still -99, so the message ends
						// in "(SV-99)".
						iapResponse.setMessage(e.getMessage() + "(SV" + iapResponse.getCode() + ")");
						callback.onResponseFailed(iapResponse);
					}
				}
			});

		} catch (Exception e) {
			// A local failure, such as a bad cast or a null field, leaves code -99 and msgCode
			// "APPIAPINIT:-98", and the exception message is passed on unchanged.
			iapResponse.setMessage(e.getMessage());
			callback.onResponseFailed(iapResponse);
		}
	}

	/**
	 * Finalizes a purchase by sending the store receipt, transaction id and result code to the
	 * gateway. Success requires return code 200, and the server's msgCode is then passed back as
	 * the message.
	 */
	public void iapVerify(Object rqEntity, final iRequestCallbackListener callback) {
		final IAPResponse iapResponse = new IAPResponse();
		iapResponse.setCode(-99);
		iapResponse.setMsgCode("APPIAPVERIFY:-99");

		try {
			final PaymentManager entity = (PaymentManager) rqEntity;

			// entity.getResultCode() must be a decimal integer string. Integer.parseInt throws
			// NumberFormatException on anything else, null included, which lands in the outer
			// catch and fails with code -99.
			final FinalizeIAP_Request request = FinalizeIAP_Request.newBuilder()
					.setUserName(entity.userName)
					.setClientID(entity.clientID)

					.setOrderID(entity.orderID)
					.setTransactionID(entity.getTransactionId())
					.setOrderToken(entity.getReceiptData())

					.setServiceEmail(entity.serviceEmail)
					.setExtraInfo(entity.extraInfo)

					.setResultCode(Integer.parseInt(entity.getResultCode()))
					.setErrorMessage(entity.getErrorMessage())
					.setSignature(entity.getFilnalSignature())
					.setAccessToken(entity.accessToken)

					.build();

			// The access token is left out of the local log
			Log.d("SDK:iapVerify:request", request.toBuilder().clearAccessToken().build().toString());

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);

			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Empty_Response response = stub.finalizeIAP(request);

						Log.d("SDK:iapVerify:response", response.toString());

						// Code and msgCode take the server's values as soon as a reply arrives,
						// before the 200 check.
						iapResponse.setCode(response.getReturnCode());
						iapResponse.setMsgCode("SVIAPVERIFY:" + response.getReturnCode());

						if (response.getReturnCode() != 200) {
							// For a non-200 reply the message is just the number, so 500 gives
							// "500(SVIAPVERIFY:500)".
							throw new Exception(String.format("%d", response.getReturnCode()));
						}

						iapResponse.setMessage(response.getMsgCode());
						callback.onResponseSuccess(iapResponse);
					} catch (Exception e) {
						iapResponse.setMessage(e.getMessage() + "(SVIAPVERIFY:" + iapResponse.getCode() + ")");
						callback.onResponseFailed(iapResponse);
					}
				}
			});
		} catch (Exception e) {
			// Unlike iapInit, this local-failure path sets no message and reports only code -99
			// and msgCode "APPIAPVERIFY:-99".
			callback.onResponseFailed(iapResponse);
		}
	}

	/**
	 * Registers an account. The response starts at code -80 with msgCode "REGISTER:-80", and a
	 * reply replaces the code and sets msgCode to "REGISTERSV:" plus that code. Only 200 leads to
	 * onResponseSuccess, with transactionId and accessToken filled.
	 */
	public void register(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "REGISTER:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			// The password, security code and signature come from getter methods on the request
			// entity, not from plain fields.
			final Register_Request request = Register_Request.newBuilder()
					.setOpenIDPartner(data.openIDPartner)
					.setUserName(data.userName)
					.setPassword(data.getPassword())
					.setEmail(data.email)
					.setClientID(data.clientID)
					.setDeviceBrand(data.deviceBrand)
					.setDeviceID(data.deviceID)
					.setGameID(data.gameID)
					.setAppToken(data.appToken)
					.setSdkSignature(data.sdkSignature)
					.setAccountType(data.accountType)
					.setSecurityCode(data.getRegisterSecurityCode())
					.setOpenIDToken(data.openIDToken)

					.setSignature(data.getRegisterSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Register_Response response = stub.register(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "REGISTERSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							// The thrown text is fixed, and the catch appends the code: a reply of
							// 409 gives that text followed by "(REGISTERSV:409)".
							throw new Exception("Lỗi");
						}

						entity.transactionId = response.getTransactionID();
						entity.accessToken = response.getAccessToken();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						// If the RPC throws before any reply, the code is still -80, so the suffix
						// reads "(REGISTERSV:-80)".
						entity.message = e.getMessage() + "(REGISTERSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});

		} catch (Exception e) {
			// register copies the exception message on a local failure; most of the account
			// methods below report local failures with no message set.
			entity.message = e.getMessage();
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Asks the server to start activation for the user. On 200, contentFlag, email, phone number,
	 * transactionId and the server msgCode are copied back. activeAccount and resendOTP both send
	 * a transactionId, and this method is one source of it.
	 */
	public void requestActive(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "ACTIVE:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final RequestActive_Request request = RequestActive_Request.newBuilder()
					.setUserName(data.userName)
					.setClientID(data.clientID)
					.setContentFlag(data.contentFlag)
					.setAppToken(data.appToken)

					.setChangeBy(data.getChangeBy())
					.setEmail(data.email)
					.setPhoneNumber(data.phoneNumber)
					.setSignature(data.getRequestActiveSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						RequestActive_Response response = stub.requestActive(request);
						entity.code = response.getReturnCode();
						// The prefix here is ACTIVERSV while activeAccount uses ACTIVESV, even
						// though both start from the same local msgCode, "ACTIVE:-80".
						entity.msgCode = "ACTIVERSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						entity.contentFlag = response.getContentFlag();
						entity.email = response.getEmail();
						entity.phoneNumber = response.getPhoneNumber();
						entity.transactionId = response.getTransactionID();
						entity.message = response.getMsgCode();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(ACTIVERSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Submits the activation code together with the transactionId from an earlier step. On 200 the
	 * new access token is returned in entity.accessToken.
	 */
	public void activeAccount(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "ACTIVE:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final ActiveAccount_Request request = ActiveAccount_Request.newBuilder()
					.setUserName(data.userName)
					.setClientID(data.clientID)
					.setDeviceBrand(data.deviceBrand)
					.setDeviceID(data.deviceID)
					.setGameID(data.gameID)
					.setActiveCode(data.activeCode)
					.setTransactionID(data.transactionId)
					.setSignature(data.getActiveAccountSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						ActiveAccount_Response response = stub.activeAccount(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "ACTIVESV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						entity.accessToken = response.getAccessToken();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(ACTIVESV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Asks for a new OTP within an existing transaction. On 200 it copies back the contentFlag,
	 * email and phone number the server reports.
	 */
	public void resendOTP(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "SENDOTP:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final ResendOTP_Request request = ResendOTP_Request.newBuilder()
					.setUserName(data.userName)
					.setClientID(data.clientID)
					.setTransactionID(data.transactionId)
					.setGameID(data.gameID)
					.setDeviceID(data.deviceID)
					.setContentFlag(data.contentFlag)
					.setAppToken(data.appToken)
					.setChangeBy(data.getChangeBy())
					.setSignature(data.getResendOtpSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						ResendOTP_Response response = stub.resendOTP(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "SENDOTPSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							// The fixed failure text differs from the other methods but is still
							// followed by the code suffix.
							throw new Exception("Đăng nhập thất bại");
						}

						entity.contentFlag = response.getContentFlag();
						entity.email = response.getEmail();
						entity.phoneNumber = response.getPhoneNumber();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(SENDOTPSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});

		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Logs in with username and password. On 200 the access token is returned in
	 * entity.accessToken; any other code leaves it unset.
	 */
	public void login(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "LOGIN:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final Login_Request request = Login_Request.newBuilder()
					.setUserName(data.userName)
					.setPassword(data.getPassword())
					.setClientID(data.clientID)
					.setDeviceBrand(data.deviceBrand)
					.setDeviceID(data.deviceID)
					.setGameID(data.gameID)
					.setSdkSignature(data.sdkSignature)
					.setSecurityCode(data.getLoginSecurityCode())
					.setSignature(data.getLoginSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Login_Response response = stub.login(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "LOGINSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Đăng nhập thất bại");
						}

						entity.accessToken = response.getAccessToken();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(LOGINSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Resumes a session from a stored access token. Unlike the other account calls it has no 200
	 * check: any reply goes to onResponseSuccess, and entity.accessToken is replaced by the
	 * refresh token field whatever the code, so the listener must check entity.code.
	 */
	public void loginByAccessToken(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "LOGINTOKEN:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final LoginByAccessToken_Request request = LoginByAccessToken_Request.newBuilder()
					.setAccessToken(data.accessToken)
					.setClientID(data.clientID)
					.setDeviceID(data.deviceID)
					.setUserName(data.userName)
					.setSignature(data.getLoginByAccessTokenSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						LoginByAccessToken_Response response = stub.loginByAccessToken(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "LOGINTOKENSV:" + response.getReturnCode();
						entity.accessToken = response.getRefreshAccessToken();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(LOGINTOKENSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Fetches the user's profile. On 200 a new ProfileEntity is built from the reply fields; any
	 * other code leaves profileEntity as AccountResponseEntity initialises it.
	 */
	public void getProfile(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "PROFILE:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final GetProfile_Request request = GetProfile_Request.newBuilder()
					.setUserName(data.userName)
					.setAccessToken(data.accessToken)
					.setDeviceID(data.deviceID)
					.setClientID(data.clientID)
					.setSignature(data.getProfileSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						GetProfile_Response response = stub.getProfile(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "PROFILESV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						entity.profileEntity = new ProfileEntity();
						entity.profileEntity.userName = response.getUserName();
						entity.profileEntity.customerId = response.getCustomerId();
						entity.profileEntity.status = response.getStatus();
						entity.profileEntity.email = response.getEmail();
						entity.profileEntity.nationalID = response.getNationalID();
						entity.profileEntity.emailStatus = response.getEmailStatus();
						entity.profileEntity.phoneStatus = response.getPhoneStatus();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(PROFILESV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});

		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Links the account in userName to the one in newUserName, sending password, email and access
	 * token. On 200 it returns a transactionId and sets isActiveAccount.
	 */
	public void linkAccount(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "LINKACCOUNT:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final LinkAccount_Request request = LinkAccount_Request.newBuilder()
					.setDeviceID(data.deviceID)
					.setGameID(data.gameID)
					.setClientID(data.clientID)

					.setOldAccount(data.userName)
					.setNewAccount(data.newUserName)
					.setPassword(data.getPassword())
					.setEmail(data.email)
					.setAccessToken(data.accessToken)
					.setSignature(data.getLinkAccountSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						LinkAccount_Response response = stub.linkAccount(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "LINKACCOUNTSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						entity.transactionId = response.getTransactionID();
						// isActiveAccount is set only on success, so a failure leaves it at the
						// entity default.
						entity.isActiveAccount = true;

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(LINKACCOUNTSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Ends the session for the access token. The thrown message is msgCode itself, so a reply of
	 * 401 yields the message "LOGOUTSV:401(LOGOUTSV:401)".
	 */
	public void logout(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "LOGOUT:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final Logout_Request request = Logout_Request.newBuilder()
					.setAccessToken(data.accessToken)
					.setClientID(data.clientID)
					.setDeviceID(data.deviceID)
					.setUserName(data.userName)
					.setSignature(data.getLogoutSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Empty_Response response = stub.logout(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "LOGOUTSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception(entity.msgCode);
						}

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(LOGOUTSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});

		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Starts password recovery, sending the new password along with the request. On 200 it returns
	 * the transactionId, OTP, email and phone number that recoveryPasswordSubmit's request fields
	 * take.
	 */
	public void recoveryPasswordRequest(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "FORGOT:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			// The entity's sdkSignature is sent in the ApkSignature field, and getChangeBy selects
			// the value for ChangeBy.
			final RecoveryPasswordRequest_Request request = RecoveryPasswordRequest_Request.newBuilder()
					.setUserName(data.userName)
					.setClientID(data.clientID)
					.setDeviceID(data.deviceID)
					.setGameID(data.gameID)
					.setApkSignature(data.sdkSignature)
					.setAppToken(data.appToken)
					.setNewPassword(data.getPassword())
					.setChangeBy(data.getChangeBy())
					.setSignature(data.getForgotRequestSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						RecoveryPasswordRequest_Response response = stub.recoveryPasswordRequest(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "FORGOTRQSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						entity.transactionId = response.getTransactionID();
						entity.otp = response.getOTP();
						entity.email = response.getEmail();
						entity.phoneNumber = response.getPhoneNumber();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(FORGOTRQSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Completes recovery with the OTP and transactionId. Its starting msgCode "FORGOT:-80" matches
	 * recoveryPasswordRequest, so only the server prefix FORGOTSMSV tells the two steps apart.
	 */
	public void recoveryPasswordSubmit(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "FORGOT:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final RecoveryPasswordSubmit_Request request = RecoveryPasswordSubmit_Request.newBuilder()
					.setUserName(data.userName)
					.setOTP(data.otp)
					.setTransactionID(data.transactionId)
					.setDeviceID(data.deviceID)
					.setClientID(data.clientID)
					.setSignature(data.getForgotSubmitSign())
					.build();

			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Empty_Response response = stub.recoveryPasswordSubmit(request);
						entity.code = response.getReturnCode();
						entity.msgCode = "FORGOTSMSV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(FORGOTSMSV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});
		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Deletes the account identified by username and access token. On 200 the server's msgCode
	 * becomes the message.
	 */
	public void deleteAccount(Object rqEntity, final iRequestCallbackListener callback) {
		final AccountResponseEntity entity = new AccountResponseEntity();
		entity.code = -80;
		entity.msgCode = "DELETE:-80";

		try {
			final AccountRequestEntity data = (AccountRequestEntity) rqEntity;

			final DeleteAccount_Request request = DeleteAccount_Request.newBuilder()
					.setUserName(data.userName)
					.setClientID(data.clientID)
					.setAccessToken(data.accessToken)
					.setSignature(data.getDeleteAccountSign())
					.build();

			// The access token is left out of the local log
			Log.d("SDK:delete:request", request.toBuilder().clearAccessToken().build().toString());
			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Empty_Response response = stub.deleteAccount(request);

						// The reply is logged in full before its code is checked.
						Log.d("SDK:delete:_response", response.toString());
						entity.code = response.getReturnCode();
						entity.msgCode = "DELETESV:" + response.getReturnCode();

						if (entity.code != ResponseStatus.STATUS_200) {
							throw new Exception("Lỗi");
						}

						entity.message = response.getMsgCode();

						callback.onResponseSuccess(entity);
					} catch (Exception e) {
						entity.message = e.getMessage() + "(DELETESV:" + entity.code + ")";
						callback.onResponseFailed(entity);
					}
				}
			});

		} catch (Exception e) {
			callback.onResponseFailed(entity);
		}
	}

	/**
	 * Overload that sends an empty userName.
	 */
	public void sdkLog(String clientID, String activeKey, String data) {
		sdkLog(clientID, activeKey, data, "");
	}

	/**
	 * Fire-and-forget remote log: there is no callback, and every error, local or remote, goes
	 * only to the Android debug log.
	 */
	public void sdkLog(String clientID, String activeKey, String data, String userName) {
		try {
			final CatchLogSDK_Request request = CatchLogSDK_Request.newBuilder()
					.setUserName(userName)
					.setClientID(clientID)
					.setActiveKey(activeKey)
					.setData(data)
					.build();

			// The request is logged in full before it is sent.
			Log.d("SDK:sdkLog:request", request.toString());
			final grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceBlockingStub stub = grpcMobileGatewayServiceGrpc.newBlockingStub(_managedChannel);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Blocking call on the worker thread; the reply is only written to the
						// local log.
						Log.d("SDK:sdkLog:_response", stub.catchLogSDK(request).toString());
					} catch (Exception e) {
						Log.d("SDK:sdkLog:error", e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			// A failure while building the request is logged and swallowed, so callers never see
			// an exception from this method.
			Log.d("SDK:sdkLog:error", e.getMessage());
		}
	}
}
