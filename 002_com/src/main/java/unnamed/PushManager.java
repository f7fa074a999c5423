/*
 * Singleton that keeps the push alias and a favorites list in SettingsStore. Favorites are parsed
 * lazily from a stored JSON array on first access and then cached. Each add or remove changes the
 * cached list and rewrites the whole list as JSON. The methods that touch the list are
 * synchronized on the instance, and the private store is only called from inside them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The push alias the server hands out, and the user's favorite sites, both kept on the device. */
public class PushManager {
    private static final String ALIAS_KEY = "push_alias";
    private static final String FAVORITES_KEY = "favorites";
    private static PushManager instance;

    private List<FavoriteItem> favorites;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void bindAlias(String alias) {
        SettingsStore.getInstance().putString(ALIAS_KEY, alias);
    }

    public synchronized List<FavoriteItem> getFavorites() {
        if (favorites == null) {
            favorites = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(SettingsStore.getInstance().getString(FAVORITES_KEY, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    favorites.add(new FavoriteItem(o.optString("name"), o.optString("url")));
                }
            } catch (JSONException e) {
                // Malformed JSON also drops the entries parsed before the error, so the cache
                // starts empty rather than partial.
                favorites.clear();
            }
        }
        // The cached list itself is returned, so changes a caller makes to it directly are written
        // out only at the next add or remove.
        return favorites;
    }

    public List<FavoriteItem> getList() {
        return getFavorites();
    }

    public synchronized void addFavorite(String url, String name) {
        getFavorites().add(new FavoriteItem(name, url));
        store();
    }

    public synchronized void remove(int position) {
        // An out-of-range position is ignored and nothing is stored.
        if (position >= 0 && position < getFavorites().size()) {
            favorites.remove(position);
            store();
        }
    }

    private void store() {
        JSONArray array = new JSONArray();
        try {
            for (FavoriteItem item : favorites) {
                array.put(new JSONObject().put("name", item.getName()).put("url", item.getUrl()));
            }
        } catch (JSONException ignored) {
        }
        // Any entries put before a JSONException are still written.
        SettingsStore.getInstance().putString(FAVORITES_KEY, array.toString());
    }
}
