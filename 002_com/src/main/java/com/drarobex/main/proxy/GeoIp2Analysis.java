/*
 * Maps IP addresses to country ISO codes using a MaxMind DB file in the app's files directory.
 * loadDatabase must run first to create the Reader. Until then, isTargetCountry returns false and
 * lookupCountryCode returns an empty string. Both lookups share an LRU cache keyed by the
 * host-address string, so a cached address skips the database. The class is a lazily created
 * singleton.
 */
package com.drarobex.main.proxy;

import android.util.LruCache;

import com.maxmind.db.CHMCache;
import com.maxmind.db.MaxMindDbConstructor;
import com.maxmind.db.MaxMindDbParameter;
import com.maxmind.db.Reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

import unnamed.AppContext;
import unnamed.DebugConfig;
import unnamed.FileUtil;
import unnamed.StringCodec;

public class GeoIp2Analysis {
    public Reader databaseReader;
    public volatile static GeoIp2Analysis instance;
    /**
     * The LruCache default sizing counts each entry as 1, so this holds 1000 addresses and evicts
     * the least recently used beyond that.
     */
    public LruCache<String, String> countryCache = new LruCache<String, String>(1000);
    public boolean loaded = false;

    public static GeoIp2Analysis getInstance() {
        // Double-checked locking: the volatile field makes the instance created inside the lock
        // visible to threads doing the unlocked first check.
        if (instance == null) {
            synchronized (GeoIp2Analysis.class) {
                if (instance == null) {
                    instance = new GeoIp2Analysis();
                }
            }
        }
        return instance;
    }

    public static final class Country {
        final String isoCode;

        /**
         * The reader fills this from the record's "iso_code" field, nested under "country" in
         * CountryRecord.
         */
        @MaxMindDbConstructor
        public Country(@MaxMindDbParameter(name = "iso_code") String isoCode) {
            this.isoCode = isoCode;
        }
    }

    public static final class CountryRecord {
        final Country country;

        @MaxMindDbConstructor
        public CountryRecord(@MaxMindDbParameter(name = "country") Country country) {
            this.country = country;
        }
    }

    /**
     * Null means no record or no country, which callers turn into an empty string.
     */
    public static String getCountryIsoCode(final CountryRecord response) {
        if (response == null) {
            return null;
        }
        if (response.country == null) {
            return null;
        }
        return response.country.isoCode;
    }


    // True when the address resolves to the country code configured by the app.
    public boolean isTargetCountry(final InetAddress address) {
        if (databaseReader == null) {
            return false;
        }

        final String hostAddress = address.getHostAddress();
        String countryCode = countryCache.get(hostAddress);

        if (countryCode == null) {
            try {
                final CountryRecord response =
                        databaseReader.get(address, CountryRecord.class);
                countryCode = getCountryIsoCode(response);
            } catch (Throwable e) {
                if (DebugConfig.DEBUG) e.printStackTrace();
            }
            if (countryCode == null) {
                // An empty string caches a miss or a failure, so the database is not queried again
                // while cached. A null from get means "not cached".
                countryCode = "";
            }
            countryCache.put(hostAddress, countryCode);
        }

        // The cached code is compared with a value produced by StringCodec.decode.
        return StringCodec.decode("", "").equals(countryCode);
    }

    public String lookupCountryCode(final String hostAddress) {
        if (null == databaseReader) {
            return "";
        }

        String countryCode = countryCache.get(hostAddress);

        if (countryCode == null) {
            try {
                final CountryRecord response =
                        databaseReader.get(InetAddress.getByName(hostAddress), CountryRecord.class);
                countryCode = getCountryIsoCode(response);
            } catch (Throwable e) {
            }
            if (countryCode == null) {
                countryCode = "";
            }
            countryCache.put(hostAddress, countryCode);
        }
        return countryCode;
    }

    public void loadDatabase() {
        if (loaded) return;
        // Set before opening, so a failed load is not retried and the reader stays null.
        loaded = true;

        try {
            File database = new File(AppContext.get().getFilesDir() + StringCodec.decode("", ""));
            try (FileInputStream inputStream = new FileInputStream(database)) {
                databaseReader = new Reader(inputStream, new CHMCache());
            }
        } catch (IOException e) {
            // Only IO errors, such as a missing file, are reported to FileUtil with the path;
            // other failures are only printed.
            FileUtil.onOpenFailed(AppContext.get().getFilesDir() + StringCodec.decode("", ""));
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
