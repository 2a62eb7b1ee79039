/*
 * Unit tests for model and utility classes under Robolectric. They cover Gson round trips and
 * lenient parsing of Banner, Utils.join and URL templating, purging cached responses whose URLs
 * match a pattern fetched from a local server, and field-based equality of Issue and Library.
 */
package com.alvavex.fulfillmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.alvavex.fulfillmentkit.internal.Utils;
import com.alvavex.fulfillmentkit.model.Banner;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.serviceplus.ServicePlusServer;

/** Model classes and utilities: banner JSON, joins, cache purge by pattern, URL templates, equality. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final Gson gson = new Gson();

    @Test
    public void bannerJsonRoundTrip() {
        Banner banner = new Banner();
        banner.setImage("cover.png");
        banner.setLink("issue/101");
        // The serialized form must hold just the two fields, and reading it back must give an
        // equal Banner.
        assertEquals("{\"image\":\"cover.png\",\"link\":\"issue/101\"}", gson.toJson(banner));
        assertEquals(banner, gson.fromJson(gson.toJson(banner), Banner.class));

        // An explicit null keeps image null and the unknown extra field is skipped, so partial
        // payloads still parse.
        Banner partial = gson.fromJson("{\"image\":null,\"extra\":[1],\"link\":\"l\"}", Banner.class);
        assertNull(partial.getImage());
        assertEquals("l", partial.getLink());
    }

    @Test
    public void joinAndUrlTemplate() {
        assertEquals("1,2,3", Utils.join(Arrays.asList(1L, 2L, 3L)));
        // An empty list joins to the empty string, with no separator.
        assertEquals("", Utils.join(Collections.emptyList()));
        // With false, each <width> is filled with 600 and <height> is left empty, so id 42 gives
        // img/42/600x.png?w=600.
        assertEquals("img/42/600x.png?w=600", ServicePlusUtils.fillUrlTemplate("img/<id>/<width>x<height>.png?w=<width>", 42, false));
    }

    @Test
    public void removeMatchingUrlsPurgesOnlyMatchingResponses() throws Exception {
        ServicePlusServer server = ServicePlusServer.start(18089);
        try {
            // A 1 MiB cache in a new temporary directory, so no entries from earlier runs remain.
            Cache cache = new Cache(Files.createTempDirectory("cache").toFile(), 1 << 20);
            OkHttpClient client = new OkHttpClient.Builder().cache(cache).build();
            for (String path : new String[] {"v5/issues/101,102", "v5/config", "v5/issues/103"}) {
                // Fetches three URLs, two under v5/issues, so the purge has both matching and
                // non-matching entries to tell apart.
                client.newCall(new Request.Builder().url("http://127.0.0.1:18089/" + path).build()).execute().close();
            }
            // The pattern matches both issue URLs, including the one with comma-separated ids, but
            // not v5/config.
            Utils.removeMatchingUrls(cache, "http://127.0.0.1:18089/v5/issues/.*");
            List<String> left = new ArrayList<>();
            for (Iterator<String> urls = cache.urls(); urls.hasNext(); ) {
                left.add(urls.next());
            }
            assertEquals(Collections.singletonList("http://127.0.0.1:18089/v5/config"), left);
        } finally {
            server.stop();
        }
    }

    @Test
    public void equalityFollowsTheFields() {
        String json = "{\"id\":7,\"title\":\"T\",\"product_identifiers\":{\"google\":\"g\"},\"preview_images\":[\"a\",\"b\"]}";
        // Two parses of the same JSON must be equal and hash alike. Changing one preview image
        // breaks equality.
        assertEquals(gson.fromJson(json, Issue.class), gson.fromJson(json, Issue.class));
        assertEquals(gson.fromJson(json, Issue.class).hashCode(), gson.fromJson(json, Issue.class).hashCode());
        assertNotEquals(gson.fromJson(json, Issue.class), gson.fromJson(json.replace("\"b\"", "\"c\""), Issue.class));
        // The same JSON read as a ServicePlusIssue is not equal to the Issue, so the class also
        // takes part in equality.
        assertNotEquals(gson.fromJson(json, Issue.class), gson.fromJson(json, ServicePlusIssue.class));

        // Libraries compare category names, not the issues listed under them.
        assertEquals(gson.fromJson("{\"categories\":{\"A\":[1]}}", Library.class),
                gson.fromJson("{\"categories\":{\"A\":[2]}}", Library.class));
        assertNotEquals(gson.fromJson("{\"categories\":{\"A\":[1]}}", Library.class),
                gson.fromJson("{\"categories\":{\"B\":[1]}}", Library.class));
    }
}
