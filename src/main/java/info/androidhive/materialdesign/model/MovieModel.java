package info.androidhive.materialdesign.model;

/**
 * A whole YTS reply: status, status_message and the other top-level fields stay in
 * additionalProperties; data holds the movies.
 */
public class MovieModel extends JsonModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
