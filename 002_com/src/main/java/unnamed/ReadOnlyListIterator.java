/*
 * Base for list iterators that reject add and set with UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;

public abstract class ReadOnlyListIterator extends ListIteratorBase implements ListIterator {
    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
