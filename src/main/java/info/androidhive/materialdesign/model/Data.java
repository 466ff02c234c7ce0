package info.androidhive.materialdesign.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "data" object of a YTS reply, and the list the KickAss manager hands on as JSON. The fields
 * it doesn't name (movie_count, limit, page_number) are kept in additionalProperties.
 */
public class Data {

    private List<Movie> movies;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public List<Movie> getMovies() {
        return movies;
    }

    public void setMovies(List<Movie> movies) {
        this.movies = movies;
    }

    @org.codehaus.jackson.annotate.JsonAnyGetter
    @com.fasterxml.jackson.annotation.JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @org.codehaus.jackson.annotate.JsonAnySetter
    @com.fasterxml.jackson.annotation.JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
