/*
 * Serves balance answers from a loopback HTTP server whose address goes into the server record as
 * the balance URL. It records each request so the tests can check the PIN substitution. The tests
 * cover the fetch-and-show path from a running Main. They also cover the rules for when nothing is
 * fetched, the rules for rejecting an answer, and the retry through the engine when a URL is not
 * ASCII.
 */
package com.zalratec.dialer;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zalratec.dialer.auth.BalanceManager;
import com.zalratec.dialer.auth.BalanceManagerNew;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The balance by URL, from a small HTTP server on this machine that the record names.
 */
public class BalanceManagerNewTest extends DialerTestBase {
	/**
	 * The answers are a valid balance, one that is not a number, and one of 20 characters or more.
	 */
	private static final Map<String, String> ANSWERS = Map.of("/ok", "balance=12.5", "/nan", "n/a", "/long",
			"Balance: 99.00 dollars");
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The whole URI, query included, is recorded so the tests can see the PIN in the
			// request.
			requests.add(exchange.getRequestURI().toString());
			byte[] answer = ANSWERS.get(exchange.getRequestURI().getPath()).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		// The literal <pin> in the query is what the balance manager replaces with the stored
		// username.
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path
				+ "?pin=<pin>";
	}

	@Test
	public void balanceByUrlIsFetchedWithThePinAndShown() throws Exception {
		// With the balance server off, the balance comes from the URL.
		record("balance.server", "false", "balance.url", url("/ok"));
		prefs().edit().putString(DialerSettings.PREF_USERNAME, "1234").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The answer "balance=12.5" is expected to show with two decimals as "Balance: $12.50".
		waitFor(() -> text(main, R.id.dialerBalance).equals("Balance: $12.50"));
		assertEquals(List.of("/ok?pin=1234"), requests);
		// The record's URL is kept in the preferences.
		assertEquals(url("/ok"), prefs().getString(DialerSettings.DIALER_BALANCE_URL, null));
	}

	@Test
	public void balanceUrlRules() throws Exception {
		record("balance.url", url("/ok"));
		BalanceManagerNew balance = StateManager.mBalanceManager;
		// no PIN, or no <pin> in the URL: nothing is fetched
		balance.onBalanceUrlResponse(url("/ok"));
		// Nothing should be fetched, so there is no condition to wait for, and a fixed sleep gives
		// the background thread time to make a request if it wrongly did.
		Thread.sleep(200);
		prefs().edit().putString(DialerSettings.PREF_USERNAME, "1234").commit();
		// Here a PIN exists, but the URL has no <pin> placeholder left.
		balance.onBalanceUrlResponse(url("/ok").replace("<pin>", "1"));
		Thread.sleep(200);
		assertEquals(List.of(), requests);
		// an answer that is no number, or of 20 characters or more, is no balance
		balance.onBalanceUrlResponse(url("/nan"));
		waitFor(() -> requests.size() == 1);
		balance.onBalanceUrlResponse(url("/long"));
		waitFor(() -> requests.size() == 2);
		// The sleep and idle give a worker result time to post to the main thread before mBalance
		// is checked.
		Thread.sleep(200);
		idle(100);
		assertEquals(List.of("/nan?pin=1234", "/long?pin=1234"), requests);
		assertEquals("", StateManager.mBalance);
		// a URL that is not ASCII asks the engine again
		balance.onBalanceUrlResponse(url("/\u00e9"));
		waitFor(() -> StateManager.mBalance.equals("12.50"));
	}

	@Test
	public void olderBalanceManagerAsksTheEngineAgainForAUrlThatIsNotAscii() throws Exception {
		record("balance.url", url("/ok"));
		prefs().edit().putString(DialerSettings.PREF_USERNAME, "1234").commit();
		// The older manager falls back to the engine in the same way, and only the record's /ok
		// URL is fetched.
		new BalanceManager().onBalanceUrlResponse(url("/\u00e9"));
		waitFor(() -> StateManager.mBalance.equals("12.50"));
		assertEquals(List.of("/ok?pin=1234"), requests);
	}
}
