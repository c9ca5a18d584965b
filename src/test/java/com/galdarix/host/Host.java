package com.galdarix.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.galdarix.isc.service.LocalService;
import com.galdarix.util.CacheUtil;
import com.galdarix.util.CachedThreadPool;
import com.galdarix.util.MainApplication;
import com.galdarix.util.SQLiteHelper;
import com.galdarix.util.SQLiteOperator;
import com.galdarix.util.SocketCommunication;

/**
 * Plays the parts of Android that Robolectric only records: it launches the activity the current one started,
 * creates LocalService from its start intent, keeps the running-tasks list on the top activity, sets the phone's
 * network and idles the main looper while the app's threads talk to the stand-ins.
 */
public final class Host {

	public static LocalService service;

	private Host() {
	}

	/**
	 * Ends what a test left running: the app's pool threads (their loops end on the interrupt), its timer tasks
	 * and sockets, and the statics of MainApplication and SocketCommunication that the next test starts from.
	 */
	public static void reset() {
		// shutdownNow interrupts the pool threads. The field is set to null so that the next
		// launch builds a fresh pool with the main Choreographer.
		ExecutorService pool = ReflectionHelpers.getStaticField(CachedThreadPool.class, "service");
		if (pool != null) {
			pool.shutdownNow();
			ReflectionHelpers.setStaticField(CachedThreadPool.class, "service", null);
		}
		for (Class<?> cls : new Class<?>[] { MainApplication.class, SocketCommunication.class }) {
			for (Field field : cls.getDeclaredFields()) {
				// Final statics cannot be set to null. The final collections among them are
				// emptied by name below.
				if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				Object value = ReflectionHelpers.getStaticField(field);
				// A timer task is cancelled before its field is cleared; otherwise it would keep
				// firing into the next test.
				if (value instanceof TimerTask) {
					((TimerTask) value).cancel();
					ReflectionHelpers.setStaticField(field, null);
				} else if (value instanceof Closeable) {
					try {
						((Closeable) value).close();
					} catch (IOException e) {
						// already closed
					}
					ReflectionHelpers.setStaticField(field, null);
				}
			}
		}
		// The app reads these at start, so the next test starts with no server, login or family.
		SocketCommunication.SERVER_ADDRESS = null;
		SocketCommunication.PHONE_ADDRESS = null;
		MainApplication.DOMAIN_IP = null;
		MainApplication.PHONE = null;
		MainApplication.PASSWORD = null;
		MainApplication.GROUP_ITEM = null;
		MainApplication.NET_TYPE = 0;
		MainApplication.IS_LOGIN_SUCCESS = false;
		MainApplication.IS_DOWNLOAD_SUCCESS = false;
		MainApplication.IS_SOFTWARE_SUCCESS = false;
		MainApplication.ACTIVITY_LIST.clear();
		CacheUtil.COMM_LIST_CACHE_MAP = null;
		// With instance null, the next getInstance builds its cache for the new application.
		ReflectionHelpers.setStaticField(CacheUtil.class, "instance", null);
		// With service null, startServices creates LocalService again for this test's application.
		service = null;
		resetDatabase();
		resetOta();
	}

	/**
	 * A child page of a screen that hosts activities with a LocalActivityManager (its field "manager"), by its id. On
	 * a phone the child's getParent() is the host; Robolectric's shadow keeps a parent of its own, set here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T child(Activity host, String id) {
		Activity child = ((LocalActivityManager) ReflectionHelpers.getField(host, "manager")).getActivity(id);
		shadowOf(child).setParent(host);
		return (T) child;
	}

	/**
	 * The phone's media store, as far as a camera needs it: for an app that targets SDK < 30 the system turns the
	 * file Uri it hands the camera into a media Uri (MediaStore.scanFile); this provider keeps that mapping, and file()
	 * tells the camera where to write.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		private final List<String> files = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Any other call gets null, as an unknown method would.
			if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
				return null;
			}
			files.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		public File file(Uri uri) {
			// Only Uris this provider handed out resolve. A number past the list's size throws
			// IndexOutOfBoundsException.
			return new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * MediaStore.Images.Media.getBitmap as on a phone: it decodes what the Uri holds (Robolectric's own shadow makes
	 * up a bitmap). A test that reads pictures adds it with @Config(shadows = Host.ImagesMedia.class).
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class ImagesMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// The stream is closed once decoding ends. decodeStream gives null for bytes it cannot
			// decode.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	public static MediaStoreProvider mediaStore() {
		// Registered under MediaStore.AUTHORITY, so the app's media calls through its
		// ContentResolver reach this provider.
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Clears the firmware upgrade the home screen's check may have left marked as running. */
	private static void resetOta() {
		MainApplication.DEVICE_CURRENT_UPDATE = false;
		MainApplication.OTA_UPDATE_DEVICE_SET.clear();
	}

	/** Drops the database singletons, which would otherwise hold the previous test's application. */
	private static void resetDatabase() {
		ReflectionHelpers.setStaticField(SQLiteOperator.class, "instance", null);
		ReflectionHelpers.setStaticField(SQLiteOperator.class, "helper", null);
		ReflectionHelpers.setStaticField(SQLiteHelper.class, "instance", null);
	}

	/**
	 * Lets LocalActivityManager start its child activities on SDK 35 (device detail, add device): the SDK-sandbox
	 * context flag is turned off.
	 */
	public static void allowLocalActivities() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The static is replaced for all later reads in this process, not only for the next
		// launch.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * On a phone a view's animation may be set from any thread; Robolectric's View.setAnimation asks the calling
	 * thread's Choreographer, so the app's pool threads (the receive threads set animations) get the main one.
	 */
	private static void poolWithChoreographer() {
		// A pool is built only when none exists. An existing pool and its threads are kept until
		// reset clears the field.
		if (ReflectionHelpers.getStaticField(CachedThreadPool.class, "service") == null) {
			final Choreographer main = Choreographer.getInstance();
			final ThreadLocal<Choreographer> local = ReflectionHelpers.getStaticField(Choreographer.class, "sThreadInstance");
			// Each new pool thread puts the main Choreographer into its own ThreadLocal before
			// running its task. Choreographer.getInstance on that thread then returns the main
			// one.
			ReflectionHelpers.setStaticField(CachedThreadPool.class, "service", Executors.newCachedThreadPool(r -> new Thread(() -> {
				local.set(main);
				r.run();
			})));
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches an activity as the system would and makes it the top of the task. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			// With no intent, a plain explicit intent for the class is built.
			intent = new Intent(app(), cls);
		}
		// The pool must exist before onCreate, which may already hand tasks to it.
		poolWithChoreographer();
		// This runs before setup so that onCreate, reading the running tasks, finds itself on top.
		onTop(new ComponentName(app(), cls));
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Services the activity started during setup are created here.
		startServices();
		return activity;
	}

	/** Follows the last activity start that the app asked for; null when it asked for none. */
	public static Activity follow() {
		// Reading an intent removes it from the queue. Earlier starts are dropped and only the
		// last one is launched.
		Intent next = shadowOf(app()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		Intent last;
		while ((last = shadowOf(app()).getNextStartedActivity()) != null) {
			next = last;
		}
		// An implicit intent names no class to launch. It gives null, and the queue is already
		// empty.
		if (next.getComponent() == null) {
			return null;
		}
		try {
			return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles until the next activity is started, then launches it. */
	public static Activity waitForNext(long millis) {
		final Activity[] next = new Activity[1];
		// follow is retried on each pass and stops on its first non-null result, so at most one
		// activity is launched.
		idleUntil(() -> (next[0] = follow()) != null, millis);
		return next[0];
	}

	public static void onTop(Activity activity) {
		onTop(activity.getComponentName());
	}

	/** Lists the activity as the top of the task; launch does so before its onCreate, as the system does. */
	private static void onTop(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		task.baseActivity = activity;
		// The list holds just this one task. Whatever was on top before is gone from it.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Goes back to an activity that stays open under a closed one: it is on top again and resumes. */
	public static void back(Activity activity) {
		onTop(activity);
		// Only onResume runs, not onRestart or onStart.
		new android.app.Instrumentation().callActivityOnResume(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates LocalService for each start intent the app sent, once, and lists it as running. */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Intents for other services are dropped from the queue without being created.
			if (intent.getComponent() == null
					|| !LocalService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			// One LocalService per application. Later start intents in the same test reuse it, and
			// a new test's application gets a new one.
			if (service == null || service.getApplication() != app()) {
				// startCommand gets flags 0 and start id 1.
				service = Robolectric.buildService(LocalService.class, intent).create().startCommand(0, 1).get();
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app(), LocalService.class);
				info.started = true;
				shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
						.setServices(new ArrayList<>(Collections.singletonList(info)));
			}
		}
	}

	public static void wifi() {
		network(ConnectivityManager.TYPE_WIFI);
	}

	public static void mobile() {
		network(ConnectivityManager.TYPE_MOBILE);
	}

	public static void noNetwork() {
		// The active network and both per-type entries are cleared, so every lookup by type also
		// finds nothing.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing first leaves only the chosen type. Going from Wi-Fi to mobile leaves no Wi-Fi
		// entry behind.
		noNetwork();
		// Subtype 0, available and connected.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	/**
	 * Idles the main looper until the condition holds or the time is up; returns the condition. The looper's
	 * clock follows real time, so delayed messages run as the app's own timer threads go on.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			// The looper is moved on by the real time since the last pass. After a 20 ms sleep,
			// messages due within those 20 ms run. The first pass moves it by about 0 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// App threads may start a service at any moment, so the queue is drained on every
			// pass.
			startServices();
			// The check comes after idling, so a condition that already holds still costs one
			// pass. The deadline is tested after the check, which gives one last look once time is
			// up.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Catching the exception clears the thread's interrupt flag, and the wait ends as
				// not met.
				return false;
			}
		}
	}

	/**
	 * Runs an action that may end the app, trapping System.exit (MainApplication.exit calls it); returns the exit
	 * status, or null when the action did not exit.
	 */
	@SuppressWarnings("removal")
	public static Integer exitStatus(Runnable action) {
		final Integer[] status = new Integer[1];
		SecurityManager previous = System.getSecurityManager();
		// Every other permission is allowed, so only exit is refused. The JVM must permit
		// installing a security manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int code) {
				// The code is recorded before the throw, so a SecurityException that the app
				// itself catches still counts as an exit.
				status[0] = code;
				throw new SecurityException("System.exit(" + code + ")");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// A SecurityException with no exit behind it came from elsewhere and is passed on.
			if (status[0] == null) {
				throw e;
			}
		} finally {
			// Restored on every path, including an action that throws something else.
			System.setSecurityManager(previous);
		}
		return status[0];
	}

	/** The activity's name and the texts it shows. */
	public static String screen(Activity activity) {
		List<String> texts = new ArrayList<>();
		texts(activity.getWindow().getDecorView(), texts);
		// This gives, for example, "StartActivity [first text, second text]" in List.toString
		// form.
		return activity.getClass().getSimpleName() + " " + texts;
	}

	private static void texts(View view, List<String> texts) {
		// INVISIBLE and GONE views are both skipped, together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
