/*
 * Hands out the elements of a private copy of the collection in iteration order and wraps back to
 * the first after the last. Calling next on an empty copy throws.
 */
package cn.mirevo.crm.sal.imports.service.alloc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoundAllocStrategy<T> implements IAllocStrategy<T> {
    private final List<T> data;
    private int pos;

    public RoundAllocStrategy(Collection<T> list) {
        data = new ArrayList<>(list);
        pos = 0;
    }

    @Override
    public T next() {
        T cur = data.get(pos);

        // The cursor is advanced and wrapped after the read, so with three elements the calls
        // return positions 0, 1, 2, 0 and so on.
        pos++;
        if (pos >= data.size()) {
            pos = 0;
        }
        return cur;
    }
}
