package unnamed;

/** The app's string decoder: the strings stay hidden, so each call returns the text it is given. */
public final class StringDecoder {

    public static String decode(String text, String key) {
        return text;
    }
}
