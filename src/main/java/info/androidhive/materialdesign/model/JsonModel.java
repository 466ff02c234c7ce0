package info.androidhive.materialdesign.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the JSON fields that a model class doesn't name, when Jackson 1 or Jackson 2 reads it, and
 * writes them back out.
 */
public class JsonModel {

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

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
