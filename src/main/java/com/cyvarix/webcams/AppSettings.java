package com.cyvarix.webcams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettings
{
	static String latestVersionName;

	static int configDays = 0;
	static final Object itemsLock = new Object();
	static List<Long> itemsList = new ArrayList<Long>();
	static Map<Long, Webcam> itemsMap = new HashMap<Long, Webcam>();
	static int totalItems = 0;
	static int gridItemsCount = 6;
	/**
	 * The app's package name, which also names the preferences file used by the settings dialogs.
	 * It starts null and is read when the dialogs save.
	 */
	public static String packageName = null;
	static String device_uid = null;

	public static String versionName = "";
	public static Long versionCode = 0L;
	static Integer latestVersionCode = 0;
	public static boolean enabled = false;
	static boolean adsDisabled = false;
	static boolean bannerAdsEnabled = false;
	static Map<String, Integer> counters = new HashMap<>();

	public static String storeName = "google_play";
}
