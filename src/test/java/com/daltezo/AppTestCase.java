package com.daltezo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.daltezo.stubserver.StubServer;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.ServerConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that run the app as Android does: the stand-in server runs in-process on 127.0.0.1, the setting
 * points the app at it, and the screens are started from the launcher (StartupActivity) and followed as the app
 * starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StubServer.Urls urls;

	@BeforeClass
	public static void startServer() throws Exception {
		urls = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void pointAppAtServer() throws Exception {
		ServerConfig.use(urls.api, urls.portal, urls.wallet);
		// the app's singletons live as long as the test JVM: each test starts from a fresh application. DataLoader is
		// bound to it at once: left empty, it would be created by whichever thread asks first, and a thread of an
		// earlier test still running (a request, a download, the reader's record) would bind it to that test's
		// application
		Constructor<DataLoader> loader = DataLoader.class.getDeclaredConstructor(Context.class);
		loader.setAccessible(true);
		setStatic(DataLoader.class, "loader", loader.newInstance(RuntimeEnvironment.getApplication()));
		setStatic(MessageManager.class, "sInstance", null);
	}

	/**
	 * Android ends the app's process with its run; here the next test runs in the same JVM and main looper. So the
	 * app's background tasks end, and their results arrive, within the test that started them.
	 */
	@After
	public void letBackgroundTasksEnd() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		}, 0);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Runs the main looper, its clock going on with real time, and lets the app's background requests answer, until
	 * the condition holds.
	 */
	protected static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// a loaded machine answers slower, and a request the stand-in drops waits for the app's 30 s read timeout
		// before the app goes on: no wait gives up in under 90 s
		long end = System.currentTimeMillis() + Math.max(timeoutMs, 90000);
		while (true) {
			idleFor(20);
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/** Lets the main looper run for the given time (delayed posts, timers), as the clock advances. */
	protected static void idleFor(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** Waits until the activity starts another one, and starts that one as Android would. */
	protected static Activity follow(Activity from, long timeoutMs) throws Exception {
		return launch(started(from, timeoutMs));
	}

	/** Waits until the activity (or one of its fragments) starts another one, and returns that one's intent. */
	protected static Intent started(final Activity from, long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		return next[0];
	}

	/** Creates, starts and resumes the activity an intent names. */
	@SuppressWarnings("unchecked")
	protected static Activity launch(Intent intent) throws Exception {
		assertNotNull(intent.getComponent());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** The app's start: the launcher's activity, then every screen it starts until MainActivity is up. */
	protected static MainActivity startApp() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		main.setClassName("rmkj.android.daltezo", StartupActivity.class.getName());
		return startApp(main);
	}

	/** The app's start from the intent given: its activity, then every screen it starts until MainActivity is up. */
	protected static MainActivity startApp(Intent start) throws Exception {
		Activity current = launch(start);
		while (!(current instanceof MainActivity)) {
			if (current instanceof GuidePageActivity) {
				skipGuide((GuidePageActivity) current);
			}
			current = follow(current, 20000);
		}
		idleFor(100);
		return (MainActivity) current;
	}

	/** Leaves the first-use guide as a user does. */
	protected static void skipGuide(GuidePageActivity guide) {
		guide.findViewById(R.id.btn_ignore).performClick();
	}

	/** Sends one request through the app's DataLoader, as a screen does, and returns what its taskFinished gets. */
	protected static Object runTask(java.util.HashMap<String, Object> params) throws Exception {
		final Object[] result = new Object[1];
		final boolean[] done = new boolean[1];
		DataLoader.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).startTask(params,
				new com.model.TaskListener() {
					public void taskStarted(com.model.TaskType type) {
					}

					public void taskFinished(com.model.TaskType type, Object r) {
						result[0] = r;
						done[0] = true;
					}

					public void taskFinished(com.model.TaskType type, Object r, Object tag) {
						taskFinished(type, r);
					}

					public void taskProgress(com.model.TaskType type, int progress, int total) {
					}

					public void taskIsCanceled(com.model.TaskType type) {
					}
				});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		}, 10000);
		return result[0];
	}
}
