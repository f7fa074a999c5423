/*
 * Generated message with label, url, count and level fields. Each static setter also sets a bit in
 * presenceBits: count 1, label 2, level 4, url 8. The static initializer creates one default
 * instance and registers it, and newBuilder and dynamicMethod work from that instance.
 */
package unnamed;

public final class SettingsMessage extends GeneratedMessage implements ProtoMessage {
   private static final SettingsMessage defaultInstance;
   private String label;
   private String url;
   private int count;
   private int level;
   private int presenceBits;

   public SettingsMessage() {
      this.label = "";
      this.url = "";
   }

   public static Builder newBuilder() {
      return (Builder)defaultInstance.newBuilderInstance();
   }

   public static SettingsMessage getDefaultInstance() {
      return defaultInstance;
   }

   public static void setCount(SettingsMessage message, int value) {
      message.presenceBits |= 1;
      message.count = value;
   }

   public static void setLabel(SettingsMessage message, String value) {
      // getClass throws NullPointerException for a null label before any state changes.
      value.getClass();
      message.presenceBits |= 2;
      message.label = value;
   }

   public static void setUrl(SettingsMessage message, String value) {
      message.presenceBits |= 8;
      message.url = value;
   }

   public static void setLevel(SettingsMessage message, int value) {
      // Stores one less than the argument: setLevel(m, 3) keeps 2.
      message.level = value - 1;
      message.presenceBits |= 4;
   }

   @Override
   public final Object dynamicMethod(int method, Object arg, Object extra) {
      // Dispatches on method minus one: 0 returns the byte 1, 2 builds message info from the field
      // table, 3 creates a new empty message, 4 creates a new Builder, and 5 returns the default
      // instance. Case 1 and any other value return null.
      switch(method - 1) {
      case 0:
         return (byte)1;
      case 1:
      default:
         return null;
      case 2:
         Object[] objects = new Object[]{"", "", "", "", ProtoFields.INFO, ""};
         return newMessageInfo(defaultInstance, "", objects);
      case 3:
         return new SettingsMessage();
      case 4:
         return new Builder(null);
      case 5:
         return defaultInstance;
      }
   }

   static {
      SettingsMessage instance = new SettingsMessage();
      defaultInstance = instance;
      GeneratedMessage.registerDefaultInstance(SettingsMessage.class, instance);
   }
}
