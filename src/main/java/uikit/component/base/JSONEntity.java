package uikit.component.base;

import org.json.JSONObject;

/**
 * A entity can extract itself.
 */
public interface JSONEntity<T> {

    /**
     * Extract the data of this entity from JSON.
     */
    public T extract(JSONObject json);

}
