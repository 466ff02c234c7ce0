// Stand-in for the kickass.cd listing and detail pages, part of the local StubSites server.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the listing pages (latest, popular, search) and the torrent detail pages from the
 * catalogue stubs/data/kickass-torrents.json, in the HTML shape the app's scraper reads.
 */
class KickAssPages {

    private static final int PER_PAGE = 25;

    private static final Pattern MOVIES = Pattern.compile("/movies/(?:(\\d+)/)?");

    private static final Pattern SEARCH = Pattern.compile("/usearch/(.*)/(\\d+)/");

    private static final Pattern DETAIL = Pattern.compile("/.+-t(\\d+)\\.html");

    private final JsonNode torrents;

    KickAssPages(JsonNode torrents) {
        this.torrents = torrents;
    }

    StubSites.Reply handle(String path, Map<String, String> params) {
        Matcher m;
        if ((m = MOVIES.matcher(path)).matches()) {
            // popular: most seeds first; latest: ?field=time_add&sorder=desc
            boolean byTime = "time_add".equals(params.get("field"));
            boolean ascending = "asc".equals(params.get("sorder"));
            List<JsonNode> found = select("movies", 0, false, new String[0]);
            int page = m.group(1) == null ? 1 : Integer.parseInt(m.group(1));
            return StubSites.Reply.html(listing("Movie torrents", found, byTime, ascending, page));
        }
        if ((m = SEARCH.matcher(path)).matches()) {
            // "<words> category:<cat> seeds:<n> verified:1", in any order, each but the words optional
            String category = null;
            int minSeeds = 0;
            boolean verified = false;
            List<String> words = new ArrayList<>();
            for (String token : m.group(1).trim().split("\\s+")) {
                String lower = token.toLowerCase();
                if (lower.startsWith("category:")) {
                    category = lower.substring(9);
                } else if (lower.startsWith("seeds:")) {
                    minSeeds = StubSites.intParam(lower.substring(6), 0);
                } else if (lower.equals("verified:1")) {
                    verified = true;
                } else if (!lower.isEmpty()) {
                    words.add(lower);
                }
            }
            List<JsonNode> found = select(category, minSeeds, verified, words.toArray(new String[0]));
            return StubSites.Reply.html(listing("Search results", found, false, false, Integer.parseInt(m.group(2))));
        }
        if ((m = DETAIL.matcher(path)).matches()) {
            for (JsonNode torrent : torrents) {
                if (StubSites.text(torrent, "id").equals(m.group(1))) {
                    return StubSites.Reply.html(detail(torrent));
                }
            }
        }
        return StubSites.Reply.error(404);
    }

    /** Torrents of the category (null: any) with enough seeds whose titles hold every word. */
    private List<JsonNode> select(String category, int minSeeds, boolean verified, String[] words) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode torrent : torrents) {
            boolean match = (category == null || StubSites.text(torrent, "category").equalsIgnoreCase(category))
                    && torrent.path("seeds").asInt() >= minSeeds
                    && (!verified || torrent.path("verified").asBoolean());
            String title = StubSites.text(torrent, "title").toLowerCase();
            for (String word : words) {
                match = match && title.contains(word);
            }
            if (match) {
                found.add(torrent);
            }
        }
        return found;
    }

    private String listing(String heading, List<JsonNode> found, final boolean byTime, boolean ascending, int page) {
        Collections.sort(found, new Comparator<JsonNode>() {
            @Override
            public int compare(JsonNode a, JsonNode b) {
                int c = byTime
                        ? StubSites.text(a, "time_add").compareTo(StubSites.text(b, "time_add"))
                        : Integer.compare(a.path("seeds").asInt(), b.path("seeds").asInt());
                return c != 0 ? c : Integer.compare(a.path("id").asInt(), b.path("id").asInt());
            }
        });
        if (!ascending) {
            Collections.reverse(found);
        }

        StringBuilder html = new StringBuilder(head(heading));
        html.append("<h2>").append(heading).append(" <span>(").append(found.size()).append(")</span></h2>\n")
                .append("<table class=\"data\">\n<tr class=\"firstr\"><th>torrent name</th><th>size</th>")
                .append("<th>seed</th><th>leech</th></tr>\n");
        List<JsonNode> rows = StubSites.page(found, page, PER_PAGE);
        for (int i = 0; i < rows.size(); i++) {
            JsonNode t = rows.get(i);
            html.append("<tr class=\"").append(i % 2 == 0 ? "odd" : "even").append("\" id=\"torrent_")
                    .append(StubSites.text(t, "id")).append("\">")
                    .append("<td><div class=\"torrentname\"><a class=\"cellMainLink\" href=\"").append(link(t)).append("\">")
                    .append(escape(StubSites.text(t, "title"))).append("</a></div></td>")
                    .append("<td class=\"nobr center\">").append(escape(StubSites.text(t, "size"))).append("</td>")
                    .append("<td class=\"green center\">").append(t.path("seeds").asInt()).append("</td>")
                    .append("<td class=\"red lasttd center\">").append(t.path("leechers").asInt()).append("</td></tr>\n");
        }
        return html.append("</table>\n</body></html>\n").toString();
    }

    private String detail(JsonNode t) {
        String id = StubSites.text(t, "id");
        String title = StubSites.text(t, "title");
        StringBuilder genres = new StringBuilder();
        for (JsonNode genre : t.path("genres")) {
            genres.append(genres.length() == 0 ? "" : ", ").append("<a class=\"plain\">").append(escape(genre.asText())).append("</a>");
        }
        String magnet;
        try {
            magnet = "magnet:?xt=urn:btih:" + StubSites.text(t, "hash") + "&dn=" + URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return head(title)
                + "<h1>" + escape(title) + "</h1>\n"
                + "<div class=\"torrentMediaInfo\"><a href=\"" + link(t) + "\"><img src=\"//kickass.cd/images/t" + id + ".jpg\" alt=\"\"></a>\n"
                + "<ul class=\"block overauto botmarg0\">\n"
                + "<li><strong>Movie:</strong> <a>" + escape(StubSites.text(t, "movie")) + "</a></li>\n"
                + "<li><strong>Detected quality:</strong> <span>" + escape(StubSites.text(t, "quality")) + "</span></li>\n"
                + "<li><strong>IMDb link:</strong> <a>" + StubSites.text(t, "imdb") + "</a></li>\n"
                + "<li><strong>IMDb rating:</strong> " + StubSites.text(t, "imdb_rating")
                + (t.has("votes") ? " (" + StubSites.text(t, "votes") + " votes)" : "") + "</li>\n"
                + "<li><strong>Genres:</strong> " + genres + "</li>\n"
                + "</ul></div>\n"
                + "<div class=\"dataList\"><h3>Details</h3><ul>\n"
                + "<li><strong>Release date:</strong> " + escape(StubSites.text(t, "release_date")) + "</li>\n"
                + "<li><strong>Language:</strong> <span>" + escape(StubSites.text(t, "language")) + "</span></li>\n"
                + "<li><strong>Director:</strong> " + escape(StubSites.text(t, "director")) + "</li>\n"
                + "</ul></div>\n"
                + "<div class=\"accentbox botmarg10px\">" + escape(StubSites.text(t, "summary")) + "</div>\n"
                + "<a class=\"kaGiantButton\" href=\"" + link(t) + "#download\">Download torrent</a>\n"
                + "<a class=\"kaGiantButton\" href=\"" + link(t) + "#comments\">Comments</a>\n"
                + "<a class=\"kaGiantButton\" href=\"" + escape(magnet) + "\">Magnet link</a>\n"
                + "</body></html>\n";
    }

    /** "/some-movie-2014-720p-brrip-x264-t1201001.html" */
    private static String link(JsonNode t) {
        String slug = StubSites.text(t, "title").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return "/" + slug + "-t" + StubSites.text(t, "id") + ".html";
    }

    private static String head(String title) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
