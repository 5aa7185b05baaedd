/*
 * Loads the feature flags from the app's raw configuration resource and checks the values they
 * take on this host, including one flag that a device rule switches off by API level.
 */
package com.calrato.android.featureconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureConfigTest {

    @Test
    public void readsFlagsFromRawFeatureConfigThroughPinnedId() {
        // Guards the generated id of the raw resource: if resource numbering shifts, this fails
        // before any flag check runs.
        assertEquals(0x7f050007, com.calrato.android.videoslideshow.R.raw.feature_config);

        // Must run before any getter, since the getters read what this call loads.
        FeatureConfig.setupWithContext(RuntimeEnvironment.getApplication());

        assertTrue(FeatureConfig.isSite_Status_Manager_Enabled());
        assertTrue(FeatureConfig.isUser_Songs_Enabled());
        assertTrue(FeatureConfig.isDevice_specific_configuration_enabled());
        assertEquals(1.0, FeatureConfig.getExample_feature_as_decimal(), 0.0);
        // The device rule turns footage off outside API 14-23; this host is SDK 35.
        assertFalse(FeatureConfig.isFootage_enabled());
    }
}
