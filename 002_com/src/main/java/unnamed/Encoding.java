/*
 * Immutable wrapper around a non-null name: the constructor rejects null, and equals and hashCode
 * look only at the name. Two instances built from equal names are therefore interchangeable, for
 * example as map keys.
 */
package unnamed;

public final class Encoding {
   public final String name;

   public Encoding(String name) {
      if(name == null) {
         throw new NullPointerException("name is null");
      } else {
         this.name = name;
      }
   }

   public static Encoding of(String name) {
      return new Encoding(name);
   }

   public String getName() {
      return this.name;
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Encoding)) {
         return false;
      } else {
         return this.name.equals(((Encoding)other).name);
      }
   }

   @Override
   public int hashCode() {
      // Depends only on name, so equal instances always share a hash.
      return this.name.hashCode() ^ 1000003;
   }

   @Override
   public String toString() {
      return "Encoding{name=\"" + this.name + "\"}";
   }
}
