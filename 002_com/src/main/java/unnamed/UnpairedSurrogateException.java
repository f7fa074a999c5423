package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {
    public UnpairedSurrogateException(int charCount, int charIndex) {
        super("Unpaired surrogate at index " + charCount + "" + charIndex);
    }
}
