/*
 * Pairs a string resource id with a language type and the Locale it selects, as a plain value
 * holder.
 */
package module.protocol;

import android.support.annotation.StringRes;

import java.util.Locale;

public class LANGUAGE_ITEM {

    @StringRes
    public int resId;
    public String languageType;
    public Locale locale;

    public LANGUAGE_ITEM(@StringRes int resId, String languageType, Locale locale) {
        this.resId = resId;
        this.languageType = languageType;
        this.locale = locale;
    }
}
