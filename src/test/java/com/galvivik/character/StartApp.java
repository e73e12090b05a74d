package com.galvivik.character;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app from its launcher activity under Robolectric, playing the host's part only: it
 * lets the clock and background work run, opens each activity the app starts and hands results
 * back to the activity that asked for them. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
		Map<Activity, Intent> startedForResult = new HashMap<>();
		stack.push(Robolectric.buildActivity(SplashActivity.class).setup());
		System.out.println("started " + SplashActivity.class.getSimpleName());
		// Stops once nothing has happened for 20 s of real time (the game's data is created in the
		// background on the first start).
		int quietSteps = 0;
		while (quietSteps < 1000 && !stack.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Activity top = stack.peek().get();
			ShadowActivity shadow = shadowOf(top);
			ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
			if (forResult != null && forResult.requestCode < 0) {
				forResult = null;
			}
			Intent next = shadow.getNextStartedActivity();
			if (next != null) {
				quietSteps = 0;
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println(top.getClass().getSimpleName() + " started " + cls.getSimpleName()
						+ (forResult != null ? " for a result" : ""));
				if (top.isFinishing()) {
					stack.pop();
				}
				stack.push(Robolectric.buildActivity(cls, next).setup());
				if (forResult != null) {
					startedForResult.put(stack.peek().get(), next);
				}
			} else if (top.isFinishing()) {
				quietSteps = 0;
				stack.pop();
				System.out.println(top.getClass().getSimpleName() + " finished with result " + shadow.getResultCode());
				if (!stack.isEmpty() && startedForResult.containsKey(top)) {
					shadowOf(stack.peek().get()).receiveResult(startedForResult.get(top), shadow.getResultCode(), shadow.getResultIntent());
				}
			} else {
				quietSteps++;
			}
		}
		if (!stack.isEmpty()) {
			Activity shown = stack.peek().get();			System.out.println("showing " + shown.getClass().getSimpleName());
		}
	}
}
