package unnamed;

/** The active network as a request starts: its ConnectivityManager type, -1 (TYPE_NONE) when offline. */
public class NetworkState {
    public final int type;

    public NetworkState(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
