/*
 * Generated message holding a kind and a settings message. u dispatches the runtime's numbered
 * operations, and the static block registers the default instance with GeneratedMessage when the
 * class loads.
 */
package unnamed;

public final class ProtoConfig extends GeneratedMessage implements ProtoMessage {

    @Override
    public final Object u(int methodIndex, Object arg1, Object arg2) {
        // The index is shifted down by one: 1 returns byte 1, 3 returns schema data, 4 a new
        // instance, 5 a builder, 6 the default instance, and any other value null.
        int idx = methodIndex - 1;
        if (idx == 0) {
            return (byte) 1;
        }
        if (idx != 2) {
            if (idx != 3) {
                if (idx != 4) {
                    return idx != 5 ? null : DEFAULT_INSTANCE;
                }
                return new ConfigBuilder(null);
            }
            return new ProtoConfig();
        }
        Object[] objArr = {"", "", "", "", FieldInfo.a, "", SettingsType.class};
        return GeneratedMessage.n(DEFAULT_INSTANCE, "", objArr);
    }

    /**
     * getClass() throws on null settings before any field is changed; bit 2 of zzd is set.
     */
    public static void setSettings(ProtoConfig config, SettingsMessage settings) {
        settings.getClass();
        config.zzh = settings;
        config.zzd |= 2;
    }

    /**
     * Stores kind minus one and sets bit 1 of zzd; kind 3 is stored as 2.
     */
    public static void setKind(ProtoConfig config, int kind) {
        config.zzg = kind - 1;
        config.zzd |= 1;
    }

    public static ConfigBuilder newBuilder() {
        return (ConfigBuilder) DEFAULT_INSTANCE.i();
    }

    public static ProtoConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final ProtoConfig DEFAULT_INSTANCE;

    static {
        ProtoConfig defaultInstance = new ProtoConfig();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessage.q(ProtoConfig.class, defaultInstance);
    }

    // The message schema resolves these fields reflectively by name.
    private int zzd;
    private int zzg;
    private int zze = 0;
    private Object zzf;
    private SettingsMessage zzh;
}
