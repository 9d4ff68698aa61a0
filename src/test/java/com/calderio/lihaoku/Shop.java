package com.calderio.lihaoku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.mkh.cyhtinput.CYHTInput;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: waiting for the app's background requests, and signing in through Login2. */
public class Shop {
	/** Runs the main looper until the condition holds (requests go to the stand-in server). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The text of the latest toast, or null. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs the seed user in through Login2 and returns the finished activity. */
	public static Login2 login(String user, String password) {
		ActivityController<Login2> controller = Robolectric.buildActivity(Login2.class).setup();
		Login2 login = controller.get();
		((CYHTInput) login.findViewById(R.id.login2_ci_username)).setText(user);
		((CYHTInput) login.findViewById(R.id.login2_ci_password)).setText(password);
		login.findViewById(R.id.login2_cb_login).performClick();
		return login;
	}

	/** Signs the seed user in and waits for the session. */
	public static String signIn() {
		final Login2 login = login("gift", "gift123");
		waitFor(() -> login.isFinishing());
		return SessionConfig.sessionId;
	}

	public static boolean finishedOk(Activity activity) {
		return activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK;
	}
}
