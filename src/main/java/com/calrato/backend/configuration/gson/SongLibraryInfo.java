/*
 * Describes one library listed in a manifest by identifier, url and hash. Its static deserializer
 * fills identifier and url from the matching JSON members and leaves hash null.
 */
package com.calrato.backend.configuration.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SongLibraryInfo {

	public String identifier;
	public String url;
	public String hash;

	public static class SongLibraryInfoDeserializer implements JsonDeserializer<SongLibraryInfo> {

		@Override
		public SongLibraryInfo deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jo = json.getAsJsonObject();			
			SongLibraryInfo sli = new SongLibraryInfo();

			// Both members must be present: a missing one makes get return null and the next
			// getAsString call fail.
			sli.identifier = jo.get("identifier").getAsString();
			sli.url = jo.get("url").getAsString();

			return sli;
		}    	
	}   

}
