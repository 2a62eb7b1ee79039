package com.alvavex.svenbenny.serviceplus;

import com.google.gson.Gson;

/**
 * Service Plus Utilities class.
 * <p/>
 */
@Deprecated
public final class ServicePlusUtils {

    /**
     * <p/>
     * Fill an image url with size parameters.
     * <p/>
     * Replaces the <id> tags on the url with the cover ID,
     * <width> tags with 600 and removes <height> tags.
     * <p/>
     *
     * @param url         The URL to fill
     * @param coverId     The cover id
     * @param coverWidth  Unused
     * @return The url filled with the cover id and width
     */
    public static String fillUrlTemplate(String url, long coverId, boolean coverWidth) {
        // Turns "img/<id>/<width>x<height>" with coverId 42 into "img/42/600x". Every occurrence
        // of each tag is replaced.
        String filledUrl;
        filledUrl = url.replace("<id>", String.valueOf(coverId));
        filledUrl = filledUrl.replace("<width>", "600");
        filledUrl = filledUrl.replace("<height>", "");
        return filledUrl;
    }

    /**
     * The two classes need not be related: the only link between source and target is the
     * intermediate json String.
     */
    static <T> T convert(Class<T> converted, Object source, Gson gson) {
        String json = gson.toJson(source);
        return gson.fromJson(json, converted);
    }

}
