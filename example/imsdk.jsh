// Does Titanium's part for ti.imsdk and no more: loads the module's native library, calls its
// bootstrap class, creates the module, hands it a callback for every event (each prints the
// event's name and map) and the settings pointing at the chat server replacement on this machine,
// then leaves you at the prompt to call the module, e.g. im.beginLogin("alice", "pw").
//
//   jshell --class-path target/classes:$(cat target/cp.txt) example/imsdk.jsh
//
// Run from the project folder after the build. IM_HOME (default im-home) is this user's folder for
// received files and display pictures, so that two terminals do not collide.

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.appcelerator.kroll.KrollFunction;

System.load(Paths.get("target", "native", "libtibootstrap.so").toAbsolutePath().toString());
new ti.imsdk.AndimsdkBootstrap().bootstrap();

var im = new ti.imsdk.AndimsdkModule();

// Shows the arrays inside an event (groups, friends, offline messages) with their contents.
String show(Object o) {
	if (o instanceof Object[]) {
		return java.util.Arrays.stream((Object[]) o).map(x -> show(x)).collect(java.util.stream.Collectors.toList()).toString();
	} else if (o instanceof Map) {
		Map<String, Object> shown = new java.util.TreeMap<>();
		((Map<?, ?>) o).forEach((k, v) -> shown.put(String.valueOf(k), show(v)));
		return shown.toString();
	}
	return String.valueOf(o);
}

HashMap<String, Object> callbacks = new HashMap<>();
for (Field f : ti.imsdk.AndimsdkModule.class.getDeclaredFields()) {
	if (f.getType() == KrollFunction.class && !Modifier.isStatic(f.getModifiers())) {
		String event = f.getName();
		callbacks.put(event, (KrollFunction) (self, args) -> {
			System.out.println("[" + event + "] " + show(args));
			return null;
		});
	}
}
im.setCallbacks(callbacks);

Path home = Paths.get(System.getenv().getOrDefault("IM_HOME", "im-home")).toAbsolutePath();
Files.createDirectories(home.resolve("files"));
Files.createDirectories(home.resolve("pictures"));

HashMap<String, Object> settings = new HashMap<>();
settings.put("serverIP", "127.0.0.1");
settings.put("serverDataPort", 5000);
settings.put("serverTypingNotificationPort", 5001);
settings.put("serverFileTransferPort", 5002);
settings.put("serverDisplayPicturePort", 5003);
settings.put("fileSavePath", home.resolve("files").toString());
settings.put("displayPicturesSavePath", home.resolve("pictures").toString());
settings.put("emtpyGroupName", "General");
im.setSettings(settings);

System.out.println("ti.imsdk ready (" + callbacks.size() + " callbacks, files in " + home
		+ "): call im, e.g. im.BeginSignUp(\"alice@example.com\", \"alice\", \"pw\", \"Alice\", \"A\"); im.beginLogin(\"alice\", \"pw\")");
