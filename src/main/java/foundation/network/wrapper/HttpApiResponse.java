package foundation.network.wrapper;

/**
 * Receives a successful reply; the receiver tells the calls apart by the Api's class.
 */
public interface HttpApiResponse {
    void OnHttpResponse(HttpApi api);
}
