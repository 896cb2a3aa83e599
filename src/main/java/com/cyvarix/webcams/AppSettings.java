package com.cyvarix.webcams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettings
{
	static String username;

	static int sessionCount = 0;
	static final Object lock = new Object();
	static List<Long> timestamps = new ArrayList<Long>();
	static Map<Long, Webcam> cache = new HashMap<Long, Webcam>();
	static int mode = 0;
	static int maxItems = 6;
	/**
	 * Name of the preferences file used by the settings dialogs. It starts null and is read when
	 * the dialogs save.
	 */
	public static String prefsName = null;
	static String pendingMessage = null;

	public static String tag = "";
	public static Long lastTime = 0L;
	static Integer lastCode = 0;
	public static boolean enabled = false;
	static boolean adsDisabled = false;
	static boolean flagged = false;
	static Map<String, Integer> counters = new HashMap<>();

	public static String storeName = "google_play";
}
