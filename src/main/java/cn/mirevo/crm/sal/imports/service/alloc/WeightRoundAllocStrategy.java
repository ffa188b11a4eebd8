/*
 * Expands each entry into as many copies of its key as its weight, in the map's iteration order,
 * then cycles through that list. If A=2 comes before B=1, the calls yield A, A, B, A, A, B and so
 * on. A weight of 0 or less adds no copies.
 */
package cn.mirevo.crm.sal.imports.service.alloc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WeightRoundAllocStrategy<T> implements IAllocStrategy<T> {
    private final List<T> data;
    private int pos;

    public WeightRoundAllocStrategy(Map<T, Integer> map) {
        data = new ArrayList<>();
        pos = 0;
        map.forEach((element, weight) -> {
            for (int i = 0; i < weight; i++) {
                data.add(element);
            }
        });
    }

    @Override
    public T next() {
        T cur = data.get(pos);

        pos++;
        if (pos >= data.size()) {
            pos = 0;
        }
        return cur;
    }
}
