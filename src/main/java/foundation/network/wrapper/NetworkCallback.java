package foundation.network.wrapper;

import foundation.network.vender.androidquery.callback.AjaxCallback;

/**
 * The callback type the models subclass for backend requests.
 */
public class NetworkCallback<T> extends AjaxCallback<T> {

    public NetworkCallback() {
    }
}
