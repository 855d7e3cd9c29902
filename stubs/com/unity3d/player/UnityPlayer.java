// Stand-in for the Unity engine's player: the game's view, and the messages sent to its objects.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	/** The activity that runs the game; the engine sets it before the scripts run. */
	public static Activity currentActivity;
	/** What the game's objects received, one "object.method(message)" each, oldest first. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public UnityPlayer(Context context) {
		super(context);
	}

	/** Delivers msg to method of the game object named obj; called from any thread. */
	public static void UnitySendMessage(String obj, String method, String msg) {
		received.add(obj + "." + method + "(" + msg + ")");
	}
}
