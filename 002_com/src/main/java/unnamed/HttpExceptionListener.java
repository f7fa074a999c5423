package unnamed;

/** Listener a request may be given for transport exceptions (the request keeps none). */
public interface HttpExceptionListener {
}
