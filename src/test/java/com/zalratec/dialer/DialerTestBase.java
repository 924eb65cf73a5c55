/*
 * Base for every Robolectric test here. Before each test it resets the statics that StateManager,
 * Receiver and CksTabService keep across tests, so each test begins like a fresh launch. The
 * helpers advance the main looper's clock, wait for conditions set by background threads, and read
 * text and preferences. They also count engine calls from the log and point the server at a record
 * with chosen changes through the dialer.server property.
 */
package com.zalratec.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.component.CkslibraryEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's statics outlive a test, so each test starts from the state a fresh start has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DialerTestBase {
	/**
	 * The same application object for every test, so the preferences and system services persist
	 * unless reset.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshStart() {
		StateManager.mState = CkslibraryEnum.EAccessPoint;
		StateManager.mStateInfo = "";
		StateManager.mBalance = "";
		StateManager.mInCall = false;
		StateManager.mCallInfo = null;
		// Dropping the observer keeps a screen from an earlier test from getting this test's
		// states.
		StateManager.mObserver = null;
		StateManager.mBalanceManager.dispose();
		// Receiver.manager keeps the first context it gets, so the context is set directly here.
		Receiver.mContext = app;
		// With the flag cleared, Main starts the service and connects, as on a first launch.
		CksTabService.mRunning = false;
		// Without the property the server uses its default record.
		System.clearProperty("dialer.server");
	}

	static void idle(long millis) {
		// Runs the main looper's tasks due within the given simulated time, advancing its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while the balance threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds, each advancing 100 ms of simulated time and sleeping 20 ms of real
		// time, which gives background threads about 10 s simulated and at least 2 s real.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle(100);
			Thread.sleep(20);
		}
		// A condition that never held fails the test here.
		assertTrue(condition.getAsBoolean());
	}

	/** Main started, with the stand-in engine's connection run until the dialer shows Registered. */
	static Main registeredMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// 3500 ms is when the dialer tests see registered.
		idle(3500);
		return main;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(View parent, Object tag) {
		parent.findViewWithTag(tag).performClick();
	}

	/** What the app handed to the stand-in engine, one line a call. */
	static String engineLog() {
		StringBuilder log = new StringBuilder();
		// Each engine call is logged under this tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CksNativeLibrary")) {
			log.append(item.msg).append('\n');
		}
		return log.toString();
	}

	static int count(String text, String part) {
		// The part is a regex, and the -1 limit keeps trailing empty pieces. For example, "ab ab "
		// split on "ab" gives ["", " ", " "], so the count is 2.
		return text.split(part, -1).length - 1;
	}

	/** Gives the stand-in server the default record with the given keys and values changed. */
	static void record(String... keysAndValues) throws IOException {
		Properties record = new Properties();
		// Read relative to the working directory the tests run in.
		try (FileInputStream in = new FileInputStream("stubs/server.properties")) {
			record.load(in);
		}
		// Arguments come in key and value pairs.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			record.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		// A new temporary file per call, removed when the JVM exits.
		File file = File.createTempFile("server", ".properties");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			record.store(out, null);
		}
		// The server reads its record from the file this property names.
		System.setProperty("dialer.server", file.getPath());
	}
}
