/*
 * Converts Banner objects to and from JSON objects with two string members, image and link. Gson
 * calls read and write: read hands off to readBanner, which fills a fresh Banner, and write casts
 * its argument to Banner before writing the object.
 */
package com.alvavex.fulfillmentkit.internal;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.alvavex.fulfillmentkit.model.Banner;

import java.io.IOException;

public final class BannerTypeAdapter extends TypeAdapter {

    @Override
    public final Object read( JsonReader reader ) throws IOException {
        return readBanner( reader );
    }

    @Override
    public final void write( JsonWriter writer, Object value ) throws IOException {
        // The cast throws ClassCastException if this adapter is given anything other than a
        // Banner.
        Banner banner = ( Banner ) value;
        writer.beginObject();
        writer.name( "image" ).value( banner.getImage() );
        writer.name( "link" ).value( banner.getLink() );
        writer.endObject();
    }

    private static Banner readBanner( JsonReader reader ) throws IOException {
        Banner banner = new Banner();

        // The input must be a JSON object. Keys may come in any order, and a repeated key
        // overwrites the earlier value.
        reader.beginObject();
        while( reader.hasNext() ) {
            switch( reader.nextName() ) {
                case "image":
                    // A value that is not a string (e.g. null) is stored as null and skipped
                    try {
                        banner.setImage( reader.nextString() );
                    } catch( IllegalStateException e ) {
                        banner.setImage( null );
                        reader.skipValue();
                    }
                    break;
                // Handled like image: a number is kept as its text form, while null, booleans,
                // objects or arrays leave link null.
                case "link":
                    try {
                        banner.setLink( reader.nextString() );
                    } catch( IllegalStateException e ) {
                        banner.setLink( null );
                        reader.skipValue();
                    }
                    break;
                // Unknown keys are consumed whole, nested values included, so the loop stays
                // aligned on the next name.
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        return banner;
    }
}
