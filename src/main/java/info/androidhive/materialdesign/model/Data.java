package info.androidhive.materialdesign.model;

import java.util.List;

/**
 * The "data" object of a YTS reply, and the list the KickAss manager hands on as JSON. The fields
 * it doesn't name (movie_count, limit, page_number) are kept in additionalProperties.
 */
public class Data extends JsonModel {

    private List<Movie> movies;

    public List<Movie> getMovies() {
        return movies;
    }

    public void setMovies(List<Movie> movies) {
        this.movies = movies;
    }
}
