/*
 * Stand-in for the native engine (C++ through JNI), which is not served: the shadows beside this
 * file take the place of every native method, and each call is printed on one line with its
 * arguments and kept here in order.
 */
package hk.com.belnozo.TDPKit;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeEngine {
	/** Every call that reached the engine, oldest first, as printed. */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();
	/** When set, nativeGetStatus reports that the engine wants to quit. */
	public static volatile boolean quit = false;

	static void call(String name, Object... args) {
		StringBuilder line = new StringBuilder("native ").append(name);
		for (Object arg : args) {
			line.append(' ').append(arg instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) arg) : arg);
		}
		System.out.println(line);
		calls.add(line.toString());
	}

	static String event(AegisEvent e) {
		return "type=" + e.type + " id=" + e.touchId + " x=" + e.touchPtX + " y=" + e.touchPtY + " status=" + e.touchStatus
				+ " gesture=" + e.gestureType;
	}

	static void reset() {
		calls.clear();
		quit = false;
	}
}
