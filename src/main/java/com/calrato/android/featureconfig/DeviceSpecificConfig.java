/*
 * Reads device details from android.os.Build and system properties once, then may switch footage
 * off in the shared FeatureConfig. This happens when the API level is outside 14 to 23 inclusive
 * or the device code name is in the restricted set. The code only ever clears the flag and never
 * sets it.
 */
package com.calrato.android.featureconfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DeviceSpecificConfig {

	final static int FOOTAGE_FEATURE_MIN_API = 14;
	final static int FOOTAGE_FEATURE_MAX_API = 23;
	static int apiLevel;
	static String osVersion;
	static String deviceCodeName;
	static String deviceModel;
	static String productName;
	public static String architecture;

	final static Set<String> FOOTAGE_RESTRICTED_DEVICE_CODE_NAMES_SET = new HashSet<String>(Arrays.asList("stingray"));

	static boolean didSetupDeviceInfo = false;

	/**
	 * Device info is cached after the first call, but the footage check runs again on every call.
	 */
	public static void configureDeviceSpecficFeatures() {
		if (!didSetupDeviceInfo) {
			DeviceSpecificConfig.setupDeviceInfo();
		}

		DeviceSpecificConfig.configureFootageForDevice();

	}

	protected static synchronized void setupDeviceInfo() {
		osVersion = System.getProperty("os.version");
		apiLevel = android.os.Build.VERSION.SDK_INT;
		deviceCodeName = android.os.Build.DEVICE;
		deviceModel = android.os.Build.MODEL;
		productName = android.os.Build.PRODUCT;
		architecture = System.getProperty("os.arch");

		didSetupDeviceInfo = true;

	}

	protected static void configureFootageForDevice() {
		if (apiLevel < FOOTAGE_FEATURE_MIN_API || apiLevel > FOOTAGE_FEATURE_MAX_API) {
			FeatureConfig.getSharedInstance().footage_enabled = false;
		} else if (FOOTAGE_RESTRICTED_DEVICE_CODE_NAMES_SET.contains(deviceCodeName)) {
			FeatureConfig.getSharedInstance().footage_enabled = false;
		}

	}
}
