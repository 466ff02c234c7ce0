/*
 * Holds one movie as a mutable bean that Jackson 1 and Jackson 2 fill through its setters. Four
 * fields whose JSON names are snake_case carry a pair of JsonProperty annotations, one for each
 * Jackson version; the other fields map by their setter names. The three list fields start as
 * empty ArrayLists, so a reply that leaves out genres or torrents gives empty lists rather than
 * null.
 */
package info.androidhive.materialdesign.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie of a list: YTS's JSON fields, read by Jackson 1 and Jackson 2 alike, and what the
 * KickAss pages give. Year, rating and seeds are kept as text; the fields it doesn't name are kept
 * in additionalProperties.
 */
public class Movie extends JsonModel {

    /**
     * Set for a movie whose details were read: a YTS movie, or a KickAss row whose detail page
     * was parsed.
     */
    public boolean isDetailAvailible;

    private String title;
    private String year;
    private String rating;
    private String url;
    private String runtime;
    private String language;
    private String summary;
    private String name;
    private String seed;
    private String leech;
    private String magnetLink;
    /**
     * Each annotation is read only by its own Jackson version, so a renamed JSON key has to be
     * changed in both lines.
     */
    @org.codehaus.jackson.annotate.JsonProperty("medium_cover_image")
    @com.fasterxml.jackson.annotation.JsonProperty("medium_cover_image")
    private String mediumCoverImage;
    @org.codehaus.jackson.annotate.JsonProperty("background_image")
    @com.fasterxml.jackson.annotation.JsonProperty("background_image")
    private String backgroundImage;
    @org.codehaus.jackson.annotate.JsonProperty("mpa_rating")
    @com.fasterxml.jackson.annotation.JsonProperty("mpa_rating")
    private String mpaRating;
    @org.codehaus.jackson.annotate.JsonProperty("imdb_code")
    @com.fasterxml.jackson.annotation.JsonProperty("imdb_code")
    private String imdbCode;
    /**
     * setGenres replaces this list outright, so a JSON null here leaves null, not an empty list.
     */
    private List<String> genres = new ArrayList<String>();
    private List<Torrent> torrents = new ArrayList<Torrent>();
    /**
     * Has neither getter nor setter; it only grows through addScreenShot.
     */
    private List<String> screenShots = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getLeech() {
        return leech;
    }

    public void setLeech(String leech) {
        this.leech = leech;
    }

    public void setMagnetLink(String magnetLink) {
        this.magnetLink = magnetLink;
    }

    /**
     * When this value is passed to VolleySingleton.setImage, a null cover shows the no-image
     * drawable and nothing is loaded.
     */
    public String getMediumCoverImage() {
        return mediumCoverImage;
    }

    public void setMediumCoverImage(String mediumCoverImage) {
        this.mediumCoverImage = mediumCoverImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getMpaRating() {
        return mpaRating;
    }

    public void setMpaRating(String mpaRating) {
        this.mpaRating = mpaRating;
    }

    public String getImdbCode() {
        return imdbCode;
    }

    public void setImdbCode(String imdbCode) {
        this.imdbCode = imdbCode;
    }

    public List<String> getGenres() {
        return genres;
    }

    public void setGenres(List<String> genres) {
        this.genres = genres;
    }

    public List<Torrent> getTorrents() {
        return torrents;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show here.
     */
    public void setTorrents(List<Torrent> torrents) {
        this.torrents = torrents;
    }

    /**
     * Appends to the list made at construction; duplicates and null are kept as given.
     */
    public void addScreenShot(String screenShot) {
        screenShots.add(screenShot);
    }
}
