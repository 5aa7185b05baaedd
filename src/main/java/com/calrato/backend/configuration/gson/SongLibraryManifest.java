/*
 * Parses a manifest JSON string into a schema version and an array of library entries. build
 * registers the manifest deserializer and the SongLibraryInfo deserializer on one Gson instance.
 * When the manifest deserializer passes the "libraries" array to the context, each element then
 * goes through SongLibraryInfoDeserializer.
 */
package com.calrato.backend.configuration.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SongLibraryManifest {

    int schemaVersion;

	SongLibraryInfo[] libraries;

	public int getSchemaVersion() { return schemaVersion; } 
	public SongLibraryInfo[] getLibraries() { return libraries; }

	public static SongLibraryManifest build(String manifestRep) {
		GsonBuilder gsonBuilder = new GsonBuilder();		
		gsonBuilder.registerTypeAdapter(SongLibraryManifest.class, new SongLibraryManifestDeserializer());
		gsonBuilder.registerTypeAdapter(SongLibraryInfo.class, new SongLibraryInfo.SongLibraryInfoDeserializer());
		Gson gson = gsonBuilder.create();

		return gson.fromJson(manifestRep, SongLibraryManifest.class);
	}

	public static class SongLibraryManifestDeserializer implements JsonDeserializer<SongLibraryManifest> {

		@Override
		public SongLibraryManifest deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			if(json == null) {
				throw new JsonParseException("json object is null");
			}

			JsonObject jo = json.getAsJsonObject();			
			SongLibraryManifest slm = new SongLibraryManifest();
			// A missing schema_version is stored as -1 instead of failing. For example,
			// {"libraries":[]} gives schemaVersion -1 and an empty libraries array.
			slm.schemaVersion=jo.get("schema_version") == null  ? -1:jo.get("schema_version").getAsInt();
			// If there is no "libraries" member, libraries is left null.
			slm.libraries = context.deserialize(jo.get("libraries"), SongLibraryInfo[].class);				
			return slm;
		}    	
	} 
}
