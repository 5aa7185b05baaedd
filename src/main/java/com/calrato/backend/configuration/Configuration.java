/*
 * Parses a JSON configuration string with Gson into a raw map, then reads the songs manifest URL
 * as a String from the nested keys response, payload, client_configuration and songs_manifest.
 */
package com.calrato.backend.configuration;

import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.google.gson.Gson;

import java.util.HashMap;

public class Configuration {
    protected HashMap mConfigAsMap = null;

    public Configuration(String configAsJson) {
        Gson g = new Gson();
        mConfigAsMap = g.fromJson(configAsJson, HashMap.class);
    }

    public String getSongManifestUrl() {
        return SlideshowBackendUtil.getObjectForKeysWithType(
                String.class,
                mConfigAsMap,
                "response", "payload", "client_configuration", "songs_manifest"
        );
    }
}
