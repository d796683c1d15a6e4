package ti.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import chatserver.ChatServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.annotations.Kroll;

/**
 * One user of the IM SDK as a script drives it: an AndimsdkModule with a callback for every event
 * and the settings of the server replacement. imclient's channel and ProcessRD's user are static,
 * so each user's SDK classes are loaded by a class loader of its own, as in a JVM of its own.
 */
public class ImUser {

	final String name;
	final File home;
	final Object module;
	final ConcurrentHashMap<String, BlockingQueue<HashMap<String, Object>>> events = new ConcurrentHashMap<>();

	public ImUser(ChatServer server, File home, String name) throws Exception {
		this.name = name;
		this.home = home;
		URL classes = AndimsdkModule.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, ImUser.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.startsWith("im.") && !n.startsWith("ti.imsdk.")) {
					return super.loadClass(n, resolve);
				}
				synchronized (getClassLoadingLock(n)) {
					Class<?> c = findLoadedClass(n);
					return c != null ? c : findClass(n);
				}
			}
		};
		module = loader.loadClass("ti.imsdk.AndimsdkModule").getConstructor().newInstance();
		assertEquals("ti.imsdk", module.getClass().getAnnotation(Kroll.module.class).id());
		HashMap<String, Object> callbacks = new HashMap<>();
		for (Field f : module.getClass().getDeclaredFields()) {
			if (f.getType() == KrollFunction.class) {
				final String event = f.getName();
				callbacks.put(event, (KrollFunction) (receiver, map) -> queue(event).add(map));
			}
		}
		call("setCallbacks", callbacks);
		int[] ports = server.ports();
		HashMap<String, Object> settings = new HashMap<>();
		settings.put("serverIP", "127.0.0.1");
		settings.put("serverDataPort", ports[0]);
		settings.put("serverTypingNotificationPort", ports[1]);
		settings.put("serverFileTransferPort", ports[2]);
		settings.put("serverDisplayPicturePort", ports[3]);
		settings.put("fileSavePath", new File(home, "files").getPath());
		settings.put("displayPicturesSavePath", new File(home, "pictures").getPath());
		settings.put("emtpyGroupName", "General");
		call("setSettings", settings);
	}

	/**
	 * A new user signed up and logged in.
	 */
	public static ImUser loggedIn(ChatServer server, File home, String name) throws Exception {
		ImUser u = new ImUser(server, home, name);
		u.signUp("pw-" + name, "First", "Last");
		u.call("beginLogin", name, "pw-" + name);
		u.await("onLoggedin");
		return u;
	}

	/**
	 * Signs up and waits until the client has read the reply. handler drops onSignupComplete, so
	 * this looks at the user ProcessRD keeps: a login sent sooner is spoiled by the reply, which
	 * clears imclient.UserIsLogin.
	 */
	public void signUp(String password, String first, String last) throws Exception {
		call("BeginSignUp", name + "@example.com", name, password, first, last);
		Field u = module.getClass().getClassLoader().loadClass("im.ProcessRD").getDeclaredField("u");
		u.setAccessible(true);
		waitFor("sign up reply", () -> {
			try {
				Object user = u.get(null);
				return user != null && name.equals(user.getClass().getField("Username").get(user));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Makes a and b friends: a asks, b accepts into its default group.
	 */
	public static void friends(ImUser a, ImUser b) throws Exception {
		a.call("beginAddFriend", b.name, "General", "hi");
		b.await("onFriendAskingPrimssion");
		b.call("beginFriendAuthorizationAccepted", a.name, "");
		a.await("onFriendAuthorized");
		b.await("onFriendAuthorizationComplete");
	}

	/**
	 * The friend's map in a user event (onLoggedin, onFriendsListUpdated), with its group's name
	 * added as "groupName"; null when not listed.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> friend(HashMap<String, Object> user, String username) {
		for (Object g : (Object[]) user.get("groups")) {
			for (Object f : (Object[]) ((HashMap<String, Object>) g).get("friends")) {
				if (username.equals(((HashMap<String, Object>) f).get("username"))) {
					HashMap<String, Object> row = new HashMap<>((HashMap<String, Object>) f);
					row.put("groupName", ((HashMap<String, Object>) g).get("groupName"));
					return row;
				}
			}
		}
		return null;
	}

	/**
	 * The friend's map in the next friend list update where it matches (given null when not listed).
	 */
	public HashMap<String, Object> listed(String friend, Predicate<HashMap<String, Object>> match)
			throws InterruptedException {
		return friend(await("onFriendsListUpdated", map -> match.test(friend(map, friend))), friend);
	}

	/**
	 * Waits up to ten seconds for the condition.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue("no " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Calls the module's method of that name and number of arguments, as a script does: through the
	 * host's binding, which has only the methods marked for scripts.
	 */
	public Object call(String method, Object... args) throws Exception {
		for (Method m : module.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(Kroll.method.class)) {
				try {
					return m.invoke(module, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	BlockingQueue<HashMap<String, Object>> queue(String event) {
		return events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>());
	}

	/**
	 * The next event of that name, waiting up to ten seconds.
	 */
	public HashMap<String, Object> await(String event) throws InterruptedException {
		return await(event, map -> true);
	}

	/**
	 * The next event of that name that matches, dropping the ones before it.
	 */
	public HashMap<String, Object> await(String event, Predicate<HashMap<String, Object>> match)
			throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			HashMap<String, Object> map = queue(event).poll(left, TimeUnit.MILLISECONDS);
			if (map != null && match.test(map)) {
				return map;
			}
		}
		fail(name + ": no " + event);
		return null;
	}

	/**
	 * Fails if an event of that name comes within the time given.
	 */
	public void none(String event, long millis) throws InterruptedException {
		assertNull(name + ": " + event, queue(event).poll(millis, TimeUnit.MILLISECONDS));
	}

	public void close() throws Exception {
		call("disconnectAllPorts");
	}
}
