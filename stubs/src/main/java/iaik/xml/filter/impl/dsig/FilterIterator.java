/* Stand-in for IAIK's iaik.xml.filter.impl.dsig.FilterIterator (not served by any registry): an
 * iterator over the nodes of another one that leaves out those its skip test names. */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilterIterator implements Iterator {

    private final Iterator source;
    private Object next;
    private boolean ready;

    public FilterIterator(Iterator source) {
        this.source = source;
    }

    /** @return true when obj is to be left out */
    protected abstract boolean skip(Object obj) throws SkipException;

    public boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object candidate = source.next();
            boolean skipped;
            try {
                skipped = skip(candidate);
            } catch (SkipException e) {
                skipped = true;
            }
            if (!skipped) {
                next = candidate;
                ready = true;
            }
        }
        return ready;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return next;
    }
}
