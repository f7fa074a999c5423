/*
 * Abstract pair: accepts tests a value, and resolveItems maps it to Items.
 */
package unnamed;

public abstract class ItemMatcher {
   public abstract boolean accepts(Object value);

   public abstract Item[] resolveItems(Object value);
}
