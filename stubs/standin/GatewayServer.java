/*
 * Stands for the SDK's mobile gateway, the gRPC service grpcMobileGatewayService of
 * src/main/proto/MobileGateway.proto that GosuGrpc and RequestService call. It serves TLS on this
 * machine with stubs/tls/localhost.crt and keeps accounts, access tokens, one-time codes and logs
 * in memory. One-time codes are random and, where a real gateway would mail them, are printed and
 * kept per address (codeSentTo). Its init data and ways to pay come from its settings. Purchases
 * are unpaid: FinalizeIAP answers 402 unless the order is in paidOrders, which only tests fill.
 */
package standin;

import com.google.gson.Gson;

import grpcMobileGatewayService.MobileGateway.*;
import grpcMobileGatewayService.grpcMobileGatewayServiceGrpc;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GatewayServer extends grpcMobileGatewayServiceGrpc.grpcMobileGatewayServiceImplBase {
	public static final int UNPAID = 402;

	private static GatewayServer shared;

	/**
	 * The init data SdkInit answers (every key but iap.items), and iap.items, the ways to pay
	 * IAPInit answers: "A|B|S|T" each, separated by ";".
	 */
	public final Properties settings = new Properties();
	/** Every log received: InstallGameLog, OpenGameLog and CatchLogSDK requests. */
	public final List<Object> logs = Collections.synchronizedList(new ArrayList<>());
	/** Orders the gateway counts as paid; only tests add to it. */
	public final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<>());
	/** While set, SdkInit fails as a gateway that can't be reached would. */
	public volatile boolean unreachable;

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();
	/** The tokens that deleted their account: each still serves for the one Logout that follows. */
	private final Set<String> deletedTokens = new HashSet<>();
	private final Map<String, Pending> pending = new HashMap<>();
	private final Map<String, String> mailbox = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int lastCustomerId = 100000;
	private Server server;

	private static class Account {
		String userName, password, email = "", customerId;
		boolean guest;
		int status; // 1 once the e-mail is confirmed
	}

	// A step waiting for its one-time code
	private static class Pending {
		String kind, contentFlag, email, code, newUserName, newPassword;
		Account account;
	}

	public GatewayServer() {
		settings.setProperty("game_id", "1001");
		settings.setProperty("secretkey", "standin-secret");
		settings.setProperty("partner_id", "standin");
		settings.setProperty("product_ids", "gem_60;gem_300");
		settings.setProperty("currencyunit", "vnd");
		settings.setProperty("facebookAllow", "1");
		settings.setProperty("sdk_language", "en");
		settings.setProperty("termpage", "https://localhost/terms");
		settings.setProperty("policypage", "https://localhost/policy");
		settings.setProperty("environment", "live");
		settings.setProperty("ggservice_email", "service@localhost");
		settings.setProperty("iap.items", "W|W wallet|1|Pay with W");
	}

	/** Serves on localhost at the port (0: a free one) and gives the port. */
	public synchronized int start(int port) throws IOException {
		server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
				TlsServerCredentials.create(new File("stubs/tls/localhost.crt"), new File("stubs/tls/localhost.key")))
				.addService(this).build().start();
		System.out.println("gateway: listening on localhost:" + server.getPort());
		return server.getPort();
	}

	public synchronized void stop() {
		if (server != null) server.shutdownNow();
		server = null;
	}

	/**
	 * The one server of this JVM (of this class loader): started on first use, after which
	 * gateway.host and gateway.port point the SDK at it.
	 */
	public static synchronized GatewayServer shared() {
		if (shared == null) {
			GatewayServer s = new GatewayServer();
			try {
				System.setProperty("gateway.port", String.valueOf(s.start(0)));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("gateway.host", "localhost");
			shared = s;
		}
		return shared;
	}

	/** The last one-time code mailed to the address, or null. */
	public synchronized String codeSentTo(String email) {
		return mailbox.get(email);
	}

	public static void main(String[] args) throws Exception {
		GatewayServer s = new GatewayServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 5001));
		s.server.awaitTermination();
	}

	private String newId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private String newToken(Account a) {
		String token = newId();
		tokens.put(token, a);
		return token;
	}

	private void dropTokens(Account a) {
		tokens.values().removeIf(t -> t == a);
	}

	private Pending mail(Pending p) {
		p.code = String.format("%06d", random.nextInt(1000000));
		mailbox.put(p.email, p.code);
		System.out.println("gateway: one-time code " + p.code + " mailed to " + p.email);
		return p;
	}

	private String await(String kind, Account a, String email, String contentFlag) {
		Pending p = new Pending();
		p.kind = kind;
		p.account = a;
		p.email = email;
		p.contentFlag = contentFlag;
		String id = newId();
		pending.put(id, mail(p));
		return id;
	}

	private static <T> void answer(StreamObserver<T> out, T reply) {
		out.onNext(reply);
		out.onCompleted();
	}

	private static Empty_Response empty(int code) {
		return Empty_Response.newBuilder().setReturnCode(code).setMsgCode(code == 200 ? "OK" : "ERROR").build();
	}

	@Override
	public synchronized void sdkInit(SdkInit_Request rq, StreamObserver<SdkInit_Response> out) {
		if (unreachable) {
			out.onError(Status.UNAVAILABLE.asRuntimeException());
			return;
		}
		Map<String, String> data = new LinkedHashMap<>();
		for (String key : settings.stringPropertyNames()) {
			if (!key.startsWith("iap.")) data.put(key, settings.getProperty(key));
		}
		answer(out, SdkInit_Response.newBuilder().setReturnCode(200).setInitData(new Gson().toJson(data)).build());
	}

	@Override
	public void installGameLog(InstallGameLog_Request rq, StreamObserver<Empty_Response> out) {
		logs.add(rq);
		answer(out, empty(200));
	}

	@Override
	public void openGameLog(OpenGameLog_Request rq, StreamObserver<Empty_Response> out) {
		logs.add(rq);
		answer(out, empty(200));
	}

	@Override
	public void catchLogSDK(CatchLogSDK_Request rq, StreamObserver<Empty_Response> out) {
		logs.add(rq);
		answer(out, empty(200));
	}

	/** Guests ("playnow") and "openid" users are made on first sight (200) and signed in after (201). */
	@Override
	public synchronized void register(Register_Request rq, StreamObserver<Register_Response> out) {
		if (!rq.getAccountType().equals("playnow") && !rq.getAccountType().equals("openid") || rq.getUserName().isEmpty()) {
			answer(out, Register_Response.newBuilder().setReturnCode(501).build());
			return;
		}
		int code = 201;
		Account a = accounts.get(rq.getUserName());
		if (a == null) {
			code = 200;
			a = new Account();
			a.userName = rq.getUserName();
			a.email = rq.getEmail();
			a.guest = rq.getAccountType().equals("playnow");
			a.customerId = String.valueOf(++lastCustomerId);
			accounts.put(a.userName, a);
		}
		a.password = rq.getPassword();
		answer(out, Register_Response.newBuilder().setReturnCode(code).setAccessToken(newToken(a)).build());
	}

	@Override
	public synchronized void login(Login_Request rq, StreamObserver<Login_Response> out) {
		Account a = accounts.get(rq.getUserName());
		if (a == null || rq.getPassword().isEmpty() || !rq.getPassword().equals(a.password)) {
			answer(out, Login_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		answer(out, Login_Response.newBuilder().setReturnCode(200).setAccessToken(newToken(a)).build());
	}

	/** A valid token is swapped for a new one. */
	@Override
	public synchronized void loginByAccessToken(LoginByAccessToken_Request rq, StreamObserver<LoginByAccessToken_Response> out) {
		Account a = tokens.remove(rq.getAccessToken());
		if (a == null) {
			answer(out, LoginByAccessToken_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		answer(out, LoginByAccessToken_Response.newBuilder().setReturnCode(200).setRefreshAccessToken(newToken(a)).build());
	}

	@Override
	public synchronized void getProfile(GetProfile_Request rq, StreamObserver<GetProfile_Response> out) {
		Account a = tokens.get(rq.getAccessToken());
		if (a == null) {
			answer(out, GetProfile_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		answer(out, GetProfile_Response.newBuilder().setReturnCode(200).setUserName(a.userName).setCustomerId(a.customerId)
				.setStatus(a.status).setEmail(a.email).setEmailStatus(a.status).build());
	}

	@Override
	public synchronized void logout(Logout_Request rq, StreamObserver<Empty_Response> out) {
		boolean known = tokens.remove(rq.getAccessToken()) != null | deletedTokens.remove(rq.getAccessToken());
		answer(out, empty(known ? 200 : 201));
	}

	@Override
	public synchronized void deleteAccount(DeleteAccount_Request rq, StreamObserver<Empty_Response> out) {
		Account a = tokens.get(rq.getAccessToken());
		if (a == null) {
			answer(out, empty(201));
			return;
		}
		dropTokens(a);
		deletedTokens.add(rq.getAccessToken());
		accounts.remove(a.userName);
		answer(out, empty(200));
	}

	/** Mails a code that confirms the account's e-mail (the one given, else the one it has). */
	@Override
	public synchronized void requestActive(RequestActive_Request rq, StreamObserver<RequestActive_Response> out) {
		Account a = accounts.get(rq.getUserName());
		String email = rq.getEmail().isEmpty() && a != null ? a.email : rq.getEmail();
		if (a == null || email.isEmpty()) {
			answer(out, RequestActive_Response.newBuilder().setReturnCode(201).setMsgCode("ERROR").build());
			return;
		}
		String id = await("active", a, email, rq.getContentFlag());
		answer(out, RequestActive_Response.newBuilder().setReturnCode(200).setTransactionID(id)
				.setContentFlag(rq.getContentFlag()).setEmail(email).setMsgCode("OK").build());
	}

	/** Mails a code that turns the guest behind the token into the new account. */
	@Override
	public synchronized void linkAccount(LinkAccount_Request rq, StreamObserver<LinkAccount_Response> out) {
		Account a = tokens.get(rq.getAccessToken());
		if (a == null || !a.guest || rq.getNewAccount().isEmpty() || rq.getPassword().isEmpty() || rq.getEmail().isEmpty()
				|| accounts.containsKey(rq.getNewAccount())) {
			answer(out, LinkAccount_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		String id = await("link", a, rq.getEmail(), "3");
		pending.get(id).newUserName = rq.getNewAccount();
		pending.get(id).newPassword = rq.getPassword();
		answer(out, LinkAccount_Response.newBuilder().setReturnCode(200).setTransactionID(id).build());
	}

	/** Mails a code that sets the new password; the code goes by mail only. */
	@Override
	public synchronized void recoveryPasswordRequest(RecoveryPasswordRequest_Request rq, StreamObserver<RecoveryPasswordRequest_Response> out) {
		Account a = accounts.get(rq.getUserName());
		if (a == null || a.email.isEmpty() || rq.getNewPassword().isEmpty()) {
			answer(out, RecoveryPasswordRequest_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		String id = await("recovery", a, a.email, "2");
		pending.get(id).newPassword = rq.getNewPassword();
		answer(out, RecoveryPasswordRequest_Response.newBuilder().setReturnCode(200).setTransactionID(id).setEmail(a.email).build());
	}

	@Override
	public synchronized void resendOTP(ResendOTP_Request rq, StreamObserver<ResendOTP_Response> out) {
		Pending p = pending.get(rq.getTransactionID());
		if (p == null) {
			answer(out, ResendOTP_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		mail(p);
		answer(out, ResendOTP_Response.newBuilder().setReturnCode(200).setContentFlag(p.contentFlag).setEmail(p.email).build());
	}

	// The pending step of the transaction when the code is its own, else null
	private Pending take(String transactionId, String code, String... kinds) {
		Pending p = pending.get(transactionId);
		if (p == null || !p.code.equals(code) || !List.of(kinds).contains(p.kind)) {
			return null;
		}
		return pending.remove(transactionId);
	}

	/** Confirms an e-mail or finishes a link with the mailed code. */
	@Override
	public synchronized void activeAccount(ActiveAccount_Request rq, StreamObserver<ActiveAccount_Response> out) {
		Pending p = take(rq.getTransactionID(), rq.getActiveCode(), "active", "link");
		if (p == null || !accounts.containsValue(p.account)) {
			answer(out, ActiveAccount_Response.newBuilder().setReturnCode(201).build());
			return;
		}
		Account a = p.account;
		if (p.kind.equals("link")) {
			if (accounts.containsKey(p.newUserName)) {
				answer(out, ActiveAccount_Response.newBuilder().setReturnCode(201).build());
				return;
			}
			accounts.remove(a.userName);
			a.userName = p.newUserName;
			a.password = p.newPassword;
			a.guest = false;
			accounts.put(a.userName, a);
			dropTokens(a);
		}
		a.email = p.email;
		a.status = 1;
		answer(out, ActiveAccount_Response.newBuilder().setReturnCode(200).setAccessToken(newToken(a)).build());
	}

	@Override
	public synchronized void recoveryPasswordSubmit(RecoveryPasswordSubmit_Request rq, StreamObserver<Empty_Response> out) {
		Pending p = take(rq.getTransactionID(), rq.getOTP(), "recovery");
		if (p == null) {
			answer(out, empty(201));
			return;
		}
		p.account.password = p.newPassword;
		dropTokens(p.account);
		answer(out, empty(200));
	}

	/** Offers the ways to pay of iap.items for the order, with one transaction and receipt. */
	@Override
	public synchronized void iAPInit(IAPInit_Request rq, StreamObserver<IAPInit_Response> out) {
		IAPInit_Response.Builder reply = IAPInit_Response.newBuilder().setReturnCode(200).setMsgCode("OK");
		String transactionId = newId();
		for (String item : settings.getProperty("iap.items", "").split(";")) {
			String[] f = item.split("\\|");
			if (f.length < 4) continue;
			reply.addInitData(grpcIAPInit.newBuilder().setA(f[0]).setB(f[1]).setM(rq.getAmount()).setS(Integer.parseInt(f[2]))
					.setT(f[3]).setH(newId()).setTransactionID(transactionId));
		}
		answer(out, reply.build());
	}

	@Override
	public void finalizeIAP(FinalizeIAP_Request rq, StreamObserver<Empty_Response> out) {
		answer(out, empty(paidOrders.contains(rq.getOrderID()) ? 200 : UNPAID));
	}
}
