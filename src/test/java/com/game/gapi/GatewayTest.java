/*
 * Drives NetworkManager and RequestService under Robolectric against the shared GatewayServer. The
 * tests cover log delivery, the SdkInit RPC, the IAP init and verify flow, and the error codes
 * returned when nothing is listening. Answers arrive on other threads, so they are stored in
 * AtomicReferences and awaited with MainLooper.poll. The Answer class also records which thread
 * pool replied, to check that one pool serves every call.
 */
package com.game.gapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.game.gapi.entity.AccountRequestEntity;
import com.game.gapi.entity.AccountResponseEntity;
import com.game.gapi.entity.IAPResponse;
import com.game.gapi.interfaces.iRequestCallbackListener;
import com.game.gapi.payment.PaymentManager;
import com.game.gsdk.network.RequestMethod;
import com.game.gsdk.network.RequestService;

import grpcMobileGatewayService.MobileGateway.CatchLogSDK_Request;
import grpcMobileGatewayService.MobileGateway.SdkInit_Request;
import grpcMobileGatewayService.MobileGateway.SdkInit_Response;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;
import us.brivitra.MainLooper;

/** NetworkManager and RequestService against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	/**
	 * One server instance is shared by every test. Each test restores any setting it changes and
	 * uses its own order id or user name to find its own records.
	 */
	private final GatewayServer gateway = GatewayServer.shared();

	/** A listener that keeps whichever answer comes, marked by its kind. */
	private static class Answer implements iRequestCallbackListener {
		/**
		 * Separate references show which callback fired. AtomicReference makes a value set on a
		 * worker thread visible to the polling test thread.
		 */
		final AtomicReference<Object> success = new AtomicReference<>();
		final AtomicReference<Object> failure = new AtomicReference<>();
		/** The thread pool the answer came from: "pool-N" of "pool-N-thread-M". */
		String pool;

		@Override
		public void onResponseSuccess(Object response) {
			// Example: "pool-3-thread-2" becomes "pool-3", so answers from different threads of
			// the same executor compare equal.
			pool = Thread.currentThread().getName().replaceFirst("-thread-\\d+$", "");
			success.set(response);
		}

		@Override
		public void onResponseFailed(Object response) {
			pool = Thread.currentThread().getName().replaceFirst("-thread-\\d+$", "");
			failure.set(response);
		}

		Object await() {
			// Gives whichever answer has arrived, preferring success if both are set.
			return MainLooper.poll(() -> success.get() != null ? success.get() : failure.get());
		}
	}

	/** Sends the request through RequestService and gives the reply, or "error". */
	private static Object send(Object request, RequestMethod method) {
		AtomicReference<Object> reply = new AtomicReference<>();
		// Both overrides assert they run on the main looper, so this also checks that
		// RequestService delivers either outcome on the UI thread.
		new RequestService(RuntimeEnvironment.getApplication(), request, method, true, true) {
			@Override
			public void onSuccessResponse(Object response) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				reply.set(response);
			}

			@Override
			public void onResponseError() {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				reply.set("error");
			}
		};
		// An error is stored as the string "error", which noServerListeningReachesTheErrorPaths
		// compares against.
		return MainLooper.poll(reply::get);
	}

	private static PaymentManager payment(String orderId) throws Exception {
		PaymentManager pm = PaymentManager.create();
		// Every string field gets "x" so no request field is null. Only amount and orderID matter
		// to the assertions.
		pm.clientID = pm.partnerID = pm.userName = pm.customerId = pm.nationalId = pm.roleId = pm.gameId = "x";
		pm.serverId = pm.currencyUnit = pm.channelID = pm.packageName = pm.productID = pm.productName = "x";
		pm.platform = pm.extraInfo = pm.accessToken = pm.deviceID = pm.secrectKey = "x";
		pm.amount = "20000";
		pm.orderID = orderId;
		return pm;
	}

	@Test
	public void sdkLogReachesTheGateway() {
		NetworkManager.getInstance().sdkLog("client", "IAP_INIT_ERROR", "{\"a\":1}", "neo");
		// The gateway records requests in its logs list. Scanning under that list's lock and
		// matching the user name picks this test's entry out from the others.
		CatchLogSDK_Request log = MainLooper.poll(() -> {
			synchronized (gateway.logs) {
				for (Object o : gateway.logs) {
					if (o instanceof CatchLogSDK_Request && ((CatchLogSDK_Request) o).getUserName().equals("neo")) {
						return (CatchLogSDK_Request) o;
					}
				}
			}
			return null;
		});
		assertEquals("IAP_INIT_ERROR", log.getActiveKey());
		assertEquals("{\"a\":1}", log.getData());
	}

	@Test
	public void requestServiceGivesTheRpcsReplyOnTheUiThread() throws Exception {
		Object reply = send(SdkInit_Request.newBuilder().setClientID("client").build(), RequestMethod.SdkInit);
		SdkInit_Response init = (SdkInit_Response) reply;
		assertEquals(200, init.getReturnCode());
		// The init data is JSON text, and its game_id must equal the gateway's configured game_id.
		assertEquals(gateway.settings.getProperty("game_id"), new JSONObject(init.getInitData()).getString("game_id"));
	}

	@Test
	public void iapInitOffersTheWaysToPayAndVerifyIsUnpaid() throws Exception {
		PaymentManager pm = payment("order-1");
		try {
			Answer init = new Answer();
			NetworkManager.getInstance().iapInit(pm, init);
			IAPResponse offered = (IAPResponse) init.await();
			// Being the very object passed to onResponseSuccess proves that init reported success,
			// not failure.
			assertSame(offered, init.success.get());
			assertEquals(200, offered.getCode());
			assertEquals(1, offered.initDataList.size());
			IAPResponse.InitData wallet = offered.initDataList.get(0);
			assertEquals("W", wallet.a);
			assertEquals(1, wallet.status);
			assertEquals("20000", wallet.m);
			assertFalse(wallet.h.isEmpty());
			assertFalse(wallet.transactionID.isEmpty());

			Answer verify = new Answer();
			NetworkManager.getInstance().iapVerify(pm, verify);
			IAPResponse unpaid = (IAPResponse) verify.await();
			// An unpaid order comes back through onResponseFailed with code UNPAID. Its message is
			// the code followed by msgCode in parentheses, as in 402(SVIAPVERIFY:402).
			assertSame(unpaid, verify.failure.get());
			assertEquals(GatewayServer.UNPAID, unpaid.getCode());
			assertEquals("SVIAPVERIFY:402", unpaid.getMsgCode());
			assertEquals("402(SVIAPVERIFY:402)", unpaid.getMessage());

			// Marking the order paid on the server makes the same verify call succeed.
			gateway.paidOrders.add("order-1");
			Answer paid = new Answer();
			NetworkManager.getInstance().iapVerify(pm, paid);
			assertEquals(200, ((IAPResponse) paid.await()).getCode());
			assertNotNull(paid.success.get());
			// one pool serves every call
			assertEquals(init.pool, verify.pool);
			assertEquals(init.pool, paid.pool);
		} finally {
			pm.destroy();
		}
	}

	@Test
	public void iapInitWithNoWayToPayFails() throws Exception {
		// Saved so that finally can restore it for the other tests sharing the gateway.
		String items = gateway.settings.getProperty("iap.items");
		gateway.settings.setProperty("iap.items", "");
		PaymentManager pm = payment("order-2");
		try {
			Answer init = new Answer();
			NetworkManager.getInstance().iapInit(pm, init);
			IAPResponse empty = (IAPResponse) init.await();
			assertSame(empty, init.failure.get());
			// The response code stays 200. An empty list of ways to pay is enough to make init
			// fail, with the message "InitData is empty(SV200)".
			assertEquals(200, empty.getCode());
			assertEquals("InitData is empty(SV200)", empty.getMessage());
		} finally {
			pm.destroy();
			gateway.settings.setProperty("iap.items", items);
		}
	}

	@Test
	public void noServerListeningReachesTheErrorPaths() throws Exception {
		int port;
		// Binding port 0 gets a free port. Closing the socket then leaves a port with nothing
		// listening, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String shared = System.getProperty("gateway.port");
		// The property is changed only around the constructor call and restored at once, so only
		// this GosuGrpc instance sees the unused port.
		System.setProperty("gateway.port", String.valueOf(port));
		GosuGrpc nowhere = new GosuGrpc();
		System.setProperty("gateway.port", shared);
		// The private static singleton is swapped by reflection so that NetworkManager and
		// RequestService use the unreachable client. finally puts the saved one back.
		Field instance = GosuGrpc.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object saved = instance.get(null);
		instance.set(null, nowhere);
		PaymentManager pm = payment("order-3");
		try {
			assertEquals("error", send(SdkInit_Request.newBuilder().setClientID("client").build(), RequestMethod.SdkInit));

			Answer init = new Answer();
			NetworkManager.getInstance().iapInit(pm, init);
			IAPResponse failed = (IAPResponse) init.await();
			assertSame(failed, init.failure.get());
			// With the gateway unreachable, init reports code -99 with msgCode APPIAPINIT:-98, and
			// its message ends with (SV-99).
			assertEquals(-99, failed.getCode());
			assertEquals("APPIAPINIT:-98", failed.getMsgCode());
			assertTrue(failed.getMessage().endsWith("(SV-99)"));

			Answer delete = new Answer();
			// Account deletion reports its own failure codes: -80 and msgCode DELETE:-80.
			NetworkManager.getInstance().deleteAccount(signedInNowhere(), delete);
			AccountResponseEntity notDeleted = (AccountResponseEntity) delete.await();
			assertSame(notDeleted, delete.failure.get());
			assertEquals(-80, notDeleted.code);
			assertEquals("DELETE:-80", notDeleted.msgCode);
		} finally {
			pm.destroy();
			instance.set(null, saved);
			// Shut down so the unused channel does not leave threads running after the test.
			nowhere._managedChannel.shutdownNow();
		}
	}

	private static AccountRequestEntity signedInNowhere() {
		AccountRequestEntity account = new AccountRequestEntity();
		account.userName = account.clientID = account.secrectKey = account.accessToken = "x";
		return account;
	}
}
