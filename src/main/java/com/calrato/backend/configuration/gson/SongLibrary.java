/*
 * Holds a song library document. The nested deserializer reads identifier, hash and schema_version
 * from the "library_metadata" object, then passes the "songs" array back to the Gson context to
 * build the Song elements. The prefixes and suffixes fields are never set.
 */
package com.calrato.backend.configuration.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class SongLibrary {

    int        schemaVersion;
    String hash;
    String identifier;
    Map<String, String> prefixes;
    Song[]  songs;
    Map<String, String> suffixes;
    public class SongLibraryDeserializer implements JsonDeserializer<SongLibrary>{

		@Override
		public SongLibrary deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jo = json.getAsJsonObject();			
			SongLibrary sl = new SongLibrary();
			
			// Each of these three members must exist inside "library_metadata", or the chained
			// get/getAs calls fail.
			sl.identifier=jo.get("library_metadata").
					getAsJsonObject().get("identifier").getAsString();
			
			sl.hash= jo.get("library_metadata").
					getAsJsonObject().get("hash").getAsString();
			
			sl.schemaVersion=jo.get("library_metadata").
					getAsJsonObject().get("schema_version").getAsInt();
			
			// Going through the context lets any Song adapter registered on the calling Gson
			// handle each element; a missing "songs" member gives null.
			sl.songs = context.deserialize(jo.get("songs"), Song[].class);		
			
		    return sl;
		}    	
    }
}
