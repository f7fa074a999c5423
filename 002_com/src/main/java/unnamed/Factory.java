/*
 * Creates a Request2 from an API key, result type, encoding and context.
 */
package unnamed;

public interface Factory {
    Request2 create(String apiKey, Class resultType, Encoding encoding, Context2 uiContext);
}
