package unnamed;

/** The VPN side's name for the app's settings store: the same SettingsStore. */
public class PrefsManager extends SettingsStore {

    public static SettingsStore getInstance() {
        return SettingsStore.getInstance();
    }
}
