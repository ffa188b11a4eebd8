/*
 * Picks a uniformly random element from a private copy of the given collection on every call to
 * next. An empty collection makes next throw, because Random.nextInt rejects a bound of 0.
 */
package cn.mirevo.crm.sal.imports.service.alloc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * 随机分配
 */
public class RandomAllocStrategy<T> implements IAllocStrategy<T> {
    private final List<T> data;
    private final Random rand;

    public RandomAllocStrategy(Collection<T> list) {
        data = new ArrayList<>(list);
        rand = new Random();
    }

    @Override
    public T next() {
        int pos = rand.nextInt(data.size());
        return data.get(pos);
    }
}
