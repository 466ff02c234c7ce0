package info.androidhive.materialdesign.model;

/**
 * One torrent of a YTS movie. Read by Jackson 1 and Jackson 2 alike; the fields it doesn't name
 * (seeds, peers, size...) are kept in additionalProperties.
 */
public class Torrent extends JsonModel {

    private String url;
    private String hash;
    private String quality;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
