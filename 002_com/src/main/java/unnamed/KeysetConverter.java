/*
 * Converts a keyset proto into a Keyset. Each KeyInfo's status, type URL and enum name are copied
 * through the builder, with the common type URL prefix removed. EMPTY_LISTENER offers a shared
 * monitor listener that ignores every callback.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

public abstract class KeysetConverter {

    public static final Monitor.MonitorListener EMPTY_LISTENER = new EmptyMonitorListener();

    /**
     * Strings lacking the prefix come back unchanged; "type.googleapis.com/google.crypto.Foo"
     * becomes "Foo".
     */
    public static String stripTypePrefix(String typeUrl) {
        if (!typeUrl.startsWith("type.googleapis.com/google.crypto.")) {
            return typeUrl;
        }
        return typeUrl.substring("type.googleapis.com/google.crypto.".length());
    }

    /**
     * Maps the three known statuses to KeyStatus constants; any other value throws
     * IllegalStateException.
     */
    public static KeyStatus toKeyStatus(KeyStatusType type) {
        switch (type) {
            case ENABLED:
                return KeyStatus.b;
            case DISABLED:
                return KeyStatus.c;
            case DESTROYED:
                return KeyStatus.d;
            default:
                throw new IllegalStateException("Unknown key status");
        }
    }

    /**
     * c() yields lists of KeyInfo, hence the nested loop. A GeneralSecurityException from the
     * final build is rethrown unchecked as IllegalStateException.
     */
    public static Keyset parseKeyset(KeysetProto keysetProto) {
        Keyset.KeysetBuilder keysetBuilder = Keyset.a();
        keysetBuilder.d(keysetProto.d());
        Iterator it = keysetProto.c().iterator();
        while (it.hasNext()) {
            for (KeysetProto.KeyInfo protoKeyInfo : (List<KeysetProto.KeyInfo>) it.next()) {
                keysetBuilder.a(toKeyStatus(protoKeyInfo.h()), protoKeyInfo.d(), stripTypePrefix(protoKeyInfo.e()), protoKeyInfo.f().name());
            }
        }
        if (keysetProto.e() != null) {
            keysetBuilder.e(keysetProto.e().d());
        }
        try {
            return keysetBuilder.b();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No-op listener; onStart and onUpdate discard their arguments.
     */
    public static class EmptyMonitorListener implements Monitor.MonitorListener {
        public EmptyMonitorListener() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onUpdate(int requestCount, long bytes) {
        }
    }
}
