package foundation.network.wrapper;

/**
 * Base of the protocol Api classes. Each subclass holds its request, its response and a static
 * apiURI; the model sets httpApiResponse to the party that gets the parsed reply.
 */
public class HttpApi {
    public HttpApiResponse httpApiResponse;

    public HttpApi() {
    }
}
