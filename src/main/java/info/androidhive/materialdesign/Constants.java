/*
 * Shared constants: an ad test switch and test device id, a server address, an intent extra key,
 * and string keys and labels for movie details.
 */
package info.androidhive.materialdesign;

public interface Constants {
    /**
     * When true, DetailActivity and its AdFragment add ADS_TEST_DEVICE_ID to each ad request.
     */
    public static final Boolean TEST_ADS = false;
    String ADS_TEST_DEVICE_ID = "TEST_DEVICE_ID_PLACEHOLDER";
    String extraTorrentServer = "http://extratorrent.cc/";
    String INTENT_EXTRA_SEARCH_TEXT_KEY = "searchTexteyIntentExtra";
    String MOVIE_CAST = "movie_cast";
    String KEY_MAG_LINK = "key_mag_link";
    /* Movie details */
    String KEY_SUMMARY = "key_summary";
    String MOVIE_LANGUAGE = "Language";
    String RELEASE_DATE = "Release Date";
    String KEY_SIZE = "Size";
    String KEY_QUALITY = "Detected quality";
    String KEY_YEAR = "Year";
    String KEY_IMDB_LINK = "IMDb link";
    String DIRECTOR = "Director";
}
