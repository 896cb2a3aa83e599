/*
 * Keeps app-wide state in static fields shared across the process: item ids, an id-to-Webcam map,
 * a lock object and a total, plus grid size, config days, package and device ids, version data,
 * the ad test flag and the shop id, each at its default until assigned.
 */
package com.cyvarix.webcams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppData {
    public static final Object itemsLock = new Object();
    public static List<Long> itemsList = new ArrayList<>();
    public static Map<Long, Webcam> itemsMap = new HashMap<>();
    public static int totalItems = 0;

    public static int gridItemsCount = 6;
    public static int configDays = -1;

    public static String packageName = null;
    public static String device_uid = null;

    public static String versionName = "";
    public static Long versionCode = 0L;
    public static String latestVersionName = "";
    public static Integer latestVersionCode = 0;

    public static boolean testAds = false;
    public static String shop_uid = "mi_store";

}
