/*
 * Holds one song entry from a library's JSON. Its inner Gson deserializer builds a Song from a
 * JSON object and reads only the "okey" member, so artist, length, tags and tile keep their
 * defaults.
 */
package com.calrato.backend.configuration.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class Song {

    String   artist;
    double   length;
    String   okey;
    Map<String, Object> tags;
    String   tile;
    
    public class SongDeserializer implements JsonDeserializer<Song>{

		@Override
		public Song deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jo = json.getAsJsonObject();			
			Song s= new Song();			
			// If "okey" is absent, get returns null and the getAsString call fails.
			s.okey = okey = jo.get("okey").getAsString();
		    return s;
		}    	
    }    
}
