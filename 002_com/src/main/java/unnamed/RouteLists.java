package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The routing lists from the app's remote config file, one entry a line: "cidr" puts a range on the
 * proxy list (always through the node in smart mode); "cidr group" puts it on the direct list with
 * its group (a region/country code), so addresses of the user's own group can go direct.
 */
public class RouteLists {

    public static class Range {
        public final byte[] network;
        public final int prefix;
        public final String group;

        public Range(byte[] network, int prefix, String group) {
            this.network = network;
            this.prefix = prefix;
            this.group = group;
        }

        public boolean contains(byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            int bits = prefix;
            for (int i = 0; bits > 0; i++, bits -= 8) {
                int mask = bits >= 8 ? 0xFF : (0xFF << (8 - bits)) & 0xFF;
                if ((address[i] & mask) != (network[i] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static RouteLists instance;

    public volatile List<Range> proxyList = new ArrayList<>();

    public volatile List<Range> directList = new ArrayList<>();

    public static synchronized RouteLists getInstance() {
        if (instance == null) {
            instance = new RouteLists();
        }
        return instance;
    }

    // Reads the config file AppHelper downloads (same path); an unreadable file leaves both lists empty.
    public void loadConfig() {
        List<Range> proxy = new ArrayList<>();
        List<Range> direct = new ArrayList<>();
        File file = new File(AppHelper.getApplication().getFilesDir() + Strings.decode("", ""));
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                Range range = parse(line.trim());
                if (range != null) {
                    (range.group == null ? proxy : direct).add(range);
                }
            }
        } catch (Exception e) {
            VpnLog.warn(e.toString());
        }
        proxyList = proxy;
        directList = direct;
    }

    public static Range parse(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        String[] parts = line.split("\\s+");
        String[] cidr = parts[0].split("/");
        try {
            byte[] network = InetAddress.getByName(cidr[0]).getAddress();
            int prefix = cidr.length > 1 ? Integer.parseInt(cidr[1]) : network.length * 8;
            return new Range(network, prefix, parts.length > 1 ? parts[1] : null);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isBlockedAddress(InetAddress address) {
        return find(proxyList, address.getAddress()) != null;
    }

    // The group of an address ("1.2.3.4" or an IPv6 literal), or null.
    public String lookupGroup(String hostAddress) {
        try {
            Range range = find(directList, InetAddress.getByName(hostAddress).getAddress());
            return range == null ? null : range.group;
        } catch (Exception e) {
            return null;
        }
    }

    public String groupOf(String host) {
        return lookupGroup(host);
    }

    public static Range find(List<Range> ranges, byte[] address) {
        for (Range range : ranges) {
            if (range.contains(address)) {
                return range;
            }
        }
        return null;
    }
}
