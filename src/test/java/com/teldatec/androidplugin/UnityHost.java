package com.teldatec.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.android.vending.billing.UnpaidBillingService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Unity's and the device's part under Robolectric and runs a file of calls, one a
 * line, as the game's scripts make them. Run with: mvn -q test -Dtest=UnityHost -Dcalls=FILE
 * <ul>
 * <li>{@code Class method arg|arg|...} calls that method of com.teldatec.androidplugin.Class, a
 * static one directly, an instance one on the object that a static field of MainActivity or of
 * that class holds;</li>
 * <li>{@code wait N} lets N seconds pass on the main looper;</li>
 * <li>{@code restart} ends the activity as a killed process would and starts a new one.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	/**
	 * How many toasts and dialogs have already been printed, so that each one is printed only
	 * once.
	 */
	private int mToastsSeen;
	private int mDialogsSeen;

	@Test
	public void run() throws Exception {
		// Sends log lines to standard output, so the plug-in's own logs appear among the calls.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// The device's part: the Play Store's billing service answers the bind.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(app));

		// An installed app is signed.
		byte[] cert = Files.readAllBytes(Paths.get(getClass().getResource("/signing-cert.der").toURI()));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(cert)};

		startGame();
		// The system property "calls" names the file of calls.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			Object result = null;
			// A limit of 3 keeps the spaces in the argument text. "CldComm toast Hi there" passes
			// "Hi there".
			String[] words = line.split(" ", 3);
			if (words[0].equals("wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
			} else if (words[0].equals("restart")) {
				// A killed process runs no more callbacks and keeps nothing queued; preferences stay.
				shadowOf(Looper.getMainLooper().getQueue()).reset();
				startGame();
			} else {
				try {
					// A limit of -1 keeps trailing empty arguments: "a|" gives "a" and "". With no
					// third word the method gets no arguments.
					result = call(words[0], words[1], words.length > 2 ? words[2].split("\\|", -1) : new String[0]);
				} catch (InvocationTargetException e) {
					// Unity hands a Java exception back to the calling script, and the game goes on.
					result = "threw " + e.getCause();
				}
			}
			// Runs after every line, so posted work and callbacks finish before the result is
			// printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("= " + result);
			printScreen(app);
		}
	}

	/** Gives the device its ANDROID_ID, binds the Play Store stand-in as the device would, and starts the game's activity. */
	static MainActivity startGame() {
		Application app = RuntimeEnvironment.getApplication();
		// Every device has an ANDROID_ID; Robolectric starts with none.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a6c1e8b0d4975");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Registered again on each start, and each start gets a new UnpaidBillingService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(app));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// Lets setup's bind callback and other work posted at start run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Object call(String className, String methodName, String[] args) throws Exception {
		Class<?> cls = Class.forName("com.teldatec.androidplugin." + className);
		for (Method m : cls.getMethods()) {
			// Only public methods are searched. The first one with this name and argument count is
			// used, even if an overload with the same count exists.
			if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				// Only int and boolean are converted; every other type gets the string. Bad number
				// text throws NumberFormatException, which is not caught, so the run stops.
				values[i] = types[i] == int.class ? Integer.valueOf(args[i])
						: types[i] == boolean.class ? Boolean.valueOf(args[i]) : args[i];
			}
			return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : instanceOf(cls), values);
		}
		throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
	}

	/** The object of the class that a static field of MainActivity or of the class holds. */
	private static Object instanceOf(Class<?> cls) throws IllegalAccessException {
		// MainActivity is searched first. The first static field whose type is exactly this class
		// is used, and if it holds null, invoke throws.
		for (Class<?> holder : Arrays.asList(MainActivity.class, cls)) {
			for (Field f : holder.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
					f.setAccessible(true);
					return f.get(null);
				}
			}
		}
		throw new IllegalStateException("no object of " + cls.getName());
	}

	private void printScreen(Application app) {
		if (ShadowToast.shownToastCount() > mToastsSeen) {
			mToastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
			// Assumes that every dialog shown is an AlertDialog.
			AlertDialog dialog = (AlertDialog) dialogs.get(mDialogsSeen);
			StringBuilder sb = new StringBuilder("  dialog: title=" + shadowOf(dialog).getTitle()
					+ " message=" + shadowOf(dialog).getMessage() + " buttons=");
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				Button button = dialog.getButton(which);
				// Only visible buttons are printed, so unused ones are skipped.
				if (button != null && button.getVisibility() == Button.VISIBLE) {
					sb.append('[').append(button.getText()).append(']');
				}
			}
			System.out.println(sb);
		}
		Intent started;
		// Takes every started intent from the queue, so each one is printed only once.
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("  activity: " + describe(started));
		}
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder("action=" + intent.getAction() + " data=" + intent.getData()
				+ " type=" + intent.getType());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Nested intents, such as a chooser's EXTRA_INTENT, are described in full, and
				// string arrays are printed by their contents.
				sb.append(' ').append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
						: value instanceof String[] ? Arrays.toString((String[]) value) : value);
			}
		}
		return sb.toString();
	}
}
