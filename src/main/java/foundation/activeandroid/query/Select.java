package foundation.activeandroid.query;

import foundation.activeandroid.Model;

/**
 * Starts a query: new Select().from(Type.class).where("col = ?", value).orderBy("col DESC").execute().
 */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
