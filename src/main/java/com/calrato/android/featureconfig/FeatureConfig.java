/*
 * Holds app feature flags in one lazily created shared instance, filled from a raw properties
 * resource. setupWithContext supplies the Context and triggers the load. Every static accessor
 * first calls verifySetup, which loads only while a Context is set and no load has succeeded yet.
 * Until then, accessors see the Java defaults false, null and 0.0. After loading,
 * DeviceSpecificConfig may turn footage_enabled off.
 */
package com.calrato.android.featureconfig;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FeatureConfig {
	protected String properties_filename = "feature_config.properties";

	/**
	 * Set only after a complete load, so a failed load is retried by the next accessor.
	 */
	protected boolean did_initialize;

	protected boolean device_specific_configuration_enabled;

	protected boolean footage_enabled;

	protected String example_feature_as_string;

	protected double example_feature_as_decimal;

	protected boolean simulate_footage_preload_failure;

	protected boolean site_status_manager_enabled;

	protected boolean user_songs_enabled;

	private static FeatureConfig sharedInstance = null;

	protected FeatureConfig() {
	}

	/**
	 * Returns the app wide feature config singleton, constructing it if
	 * needed
	 * 
	 * @return FeatureConfig
	 */
	public static FeatureConfig getSharedInstance() {
		if (FeatureConfig.sharedInstance == null) {
			FeatureConfig.sharedInstance = new FeatureConfig();
		}
		return FeatureConfig.sharedInstance;
	}

	/**
	 * Once did_initialize is true, passing a different context does not reload the properties.
	 */
	public static void setupWithContext(Context context) {
		FeatureConfig.getSharedInstance().ctx = context;

		FeatureConfig.getSharedInstance().verifySetup();
	}

	protected Context ctx;

	protected synchronized void loadProperites() {
		if (ctx != null) {
			try {

				InputStream rawResource = ctx.getResources().openRawResource(com.calrato.android.featureconfig.R.raw.feature_config);

				Properties props = new Properties();

				props.load(rawResource);

				// Boolean.parseBoolean yields true only for the text true in any letter case; a
				// missing key gives false.
				device_specific_configuration_enabled = Boolean.parseBoolean(props.getProperty("device_specific_configuration_enabled"));

				footage_enabled = Boolean.parseBoolean(props.getProperty("footage_enabled"));

				example_feature_as_string = props.getProperty("example_feature_as_string");

				// This key must be present and numeric. Double.parseDouble throws an unchecked
				// exception on null or bad text, which propagates to the caller and leaves
				// did_initialize false.
				example_feature_as_decimal = Double.parseDouble(props.getProperty("example_feature_as_decimal"));

				simulate_footage_preload_failure = Boolean.parseBoolean(props.getProperty("simulate_footage_preload_failure"));

				site_status_manager_enabled = Boolean.parseBoolean(props.getProperty("site_status_manager_enabled"));

				user_songs_enabled = Boolean.parseBoolean(props.getProperty("user_songs_enabled"));

				// Runs after footage_enabled is read from the file, so the device rules can
				// override it.
				if (device_specific_configuration_enabled) {
					DeviceSpecificConfig.configureDeviceSpecficFeatures();
				}
				did_initialize = true;
			} catch (IOException ex) {
				// The flag stays false, so the next accessor tries the load again.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Without a Context this does nothing.
	 */
	protected void verifySetup() {
		if (!did_initialize)
			loadProperites();
	}

	// getters and setters

	public static boolean isDevice_specific_configuration_enabled() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().device_specific_configuration_enabled;
	}

	public static boolean isFootage_enabled() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().footage_enabled;
	}

	/**
	 * When no Context is set yet, a later setupWithContext reloads the file and replaces this
	 * value.
	 */
	public static void setFootage_enabled(boolean footage_enabled) {
		FeatureConfig.getSharedInstance().verifySetup();
		FeatureConfig.getSharedInstance().footage_enabled = footage_enabled;
	}

	public static String getExample_feature_as_string() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().example_feature_as_string;
	}

	public static void setExample_feature_as_string(String example_feature_as_string) {
		FeatureConfig.getSharedInstance().verifySetup();
		FeatureConfig.getSharedInstance().example_feature_as_string = example_feature_as_string;
	}

	public static double getExample_feature_as_decimal() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().example_feature_as_decimal;
	}

	public static void setExample_feature_as_decimal(double example_feature_as_decimal) {
		FeatureConfig.getSharedInstance().verifySetup();
		FeatureConfig.getSharedInstance().example_feature_as_decimal = example_feature_as_decimal;
	}

	public static boolean getSimulate_footage_preload_failure() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().simulate_footage_preload_failure;
	}

	public static boolean isSite_Status_Manager_Enabled() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().site_status_manager_enabled;
	}

	public static boolean isUser_Songs_Enabled() {
		FeatureConfig.getSharedInstance().verifySetup();
		return FeatureConfig.getSharedInstance().user_songs_enabled;
	}

}
