// Stand-in for the yts.ag movie API (list_movies.json), part of the local StubSites server.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Filters, sorts and pages the movie catalogue stubs/data/yts-movies.json and answers in the
 * API's JSON shape. Links, long titles, image and torrent URLs are derived from each entry.
 */
class YtsApi {

    private static final String SITE = "https://yts.ag";

    private final ObjectMapper mapper;

    private final List<ObjectNode> movies = new ArrayList<>();

    YtsApi(ObjectMapper mapper, JsonNode catalogue) {
        this.mapper = mapper;
        for (JsonNode entry : catalogue) {
            movies.add(toMovie(entry));
        }
    }

    private ObjectNode toMovie(JsonNode entry) {
        String title = StubSites.text(entry, "title");
        String slug = (title + " " + entry.path("year").asInt()).toLowerCase()
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String images = SITE + "/assets/images/movies/" + slug + "/";

        // Each movie object holds only the fields set below; movies from the public yts.ag API
        // carry more, such as slug, title_english and small and large cover images, so a reader of
        // any other field finds it missing in this stub.
        ObjectNode movie = mapper.createObjectNode();
        movie.set("id", entry.get("id"));
        movie.put("url", SITE + "/movie/" + slug);
        movie.set("imdb_code", entry.get("imdb_code"));
        movie.put("title", title);
        movie.put("title_long", title + " (" + entry.path("year").asInt() + ")");
        for (String field : new String[] {"year", "rating", "runtime", "genres", "summary", "language", "mpa_rating"}) {
            movie.set(field, entry.get(field));
        }
        movie.put("background_image", images + "background.jpg");
        movie.put("medium_cover_image", images + "medium-cover.jpg");
        movie.set("like_count", entry.get("like_count"));
        movie.set("download_count", entry.get("download_count"));
        movie.set("date_uploaded", entry.get("date_uploaded"));
        ArrayNode torrents = movie.putArray("torrents");
        for (JsonNode t : entry.path("torrents")) {
            ObjectNode torrent = torrents.addObject();
            torrent.put("url", SITE + "/torrent/download/" + StubSites.text(t, "hash"));
            for (String field : new String[] {"hash", "quality", "seeds", "peers", "size"}) {
                torrent.set(field, t.get(field));
            }
        }
        return movie;
    }

    StubSites.Reply handle(String path, Map<String, String> params) {
        if (!path.equals("/api/v2/list_movies.json")) {
            return StubSites.Reply.error(404);
        }
        String query = params.containsKey("query_term") ? params.get("query_term").trim().toLowerCase() : "";
        String quality = valueOrAll(params.get("quality"));
        String genre = valueOrAll(params.get("genre"));
        int minRating = StubSites.intParam(params.get("minimum_rating"), 0);
        int limit = Math.max(1, Math.min(50, StubSites.intParam(params.get("limit"), 20)));
        int page = Math.max(1, StubSites.intParam(params.get("page"), 1));

        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode movie : movies) {
            // Only the title is matched against query_term here, as a lowercase substring; the
            // public yts.ag API also matches a query against IMDb codes and actor or director
            // names, so such searches find nothing in this stub.
            if (StubSites.text(movie, "title").toLowerCase().contains(query)
                    && (quality.equals("all") || has(movie.path("torrents"), "quality", quality))
                    && (genre.equals("all") || has(movie.path("genres"), null, genre))
                    && movie.path("rating").asDouble() >= minRating) {
                found.add(movie);
            }
        }
        // latest, oldest (and anything else): date_uploaded, the direction coming from order_by
        final String sortBy = params.containsKey("sort_by") ? params.get("sort_by") : "latest";
        final boolean numeric = Arrays.asList("seeds", "peers", "year", "rating", "likes", "download_count").contains(sortBy);
        Collections.sort(found, new Comparator<ObjectNode>() {
            @Override
            public int compare(ObjectNode a, ObjectNode b) {
                int c = sortBy.equals("title")
                        ? StubSites.text(a, "title").compareToIgnoreCase(StubSites.text(b, "title"))
                        : numeric ? Double.compare(sortKey(a, sortBy), sortKey(b, sortBy))
                        : StubSites.text(a, "date_uploaded").compareTo(StubSites.text(b, "date_uploaded"));
                return c != 0 ? c : Integer.compare(a.path("id").asInt(), b.path("id").asInt());
            }
        });
        if (!"asc".equalsIgnoreCase(params.get("order_by"))) {
            Collections.reverse(found);
        }

        ObjectNode reply = mapper.createObjectNode();
        reply.put("status", "ok");
        reply.put("status_message", "Query was successful");
        ObjectNode data = reply.putObject("data");
        data.put("movie_count", found.size());
        data.put("limit", limit);
        data.put("page_number", page);
        List<ObjectNode> onPage = StubSites.page(found, page, limit);
        if (!onPage.isEmpty()) {
            data.putArray("movies").addAll(onPage);
        }
        return StubSites.Reply.json(reply.toString());
    }

    /** "all" for a missing or empty value, which means no filter. */
    private static String valueOrAll(String value) {
        return value == null || value.trim().isEmpty() ? "all" : value.trim();
    }

    /** Whether an array holds the value (ignoring case), itself or in the given field. */
    private static boolean has(JsonNode array, String field, String value) {
        for (JsonNode item : array) {
            if ((field == null ? item : item.path(field)).asText().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** Seeds and peers count the movie's best torrent. */
    private static double sortKey(JsonNode movie, String sortBy) {
        if (sortBy.equals("seeds") || sortBy.equals("peers")) {
            int max = 0;
            for (JsonNode torrent : movie.path("torrents")) {
                max = Math.max(max, torrent.path(sortBy).asInt());
            }
            return max;
        }
        return movie.path(sortBy.equals("likes") ? "like_count" : sortBy).asDouble();
    }
}
