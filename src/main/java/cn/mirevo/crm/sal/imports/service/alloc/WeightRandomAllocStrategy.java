/*
 * Expands each map entry into as many copies of its key as its weight, then picks a uniformly
 * random slot. An element's chance is therefore its weight over the total: weights A=3 and B=1
 * give A three times in four. A weight of 0 or less adds no copies.
 */
package cn.mirevo.crm.sal.imports.service.alloc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WeightRandomAllocStrategy<T> implements IAllocStrategy<T> {
    private final List<T> data;
    private final Random rand;

    public WeightRandomAllocStrategy(Map<T, Integer> map) {
        data = new ArrayList<>();
        rand = new Random();
        map.forEach((element, weight) -> {
            for (int i = 0; i < weight; i++) {
                data.add(element);
            }
        });
    }

    @Override
    public T next() {
        int pos = rand.nextInt(data.size());
        return data.get(pos);
    }
}
