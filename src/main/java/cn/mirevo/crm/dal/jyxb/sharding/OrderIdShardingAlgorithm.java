/*
 * Routes rows keyed by a long order id to one of the available target names. The id is unpacked
 * with WorkerTimeId, and the index is (timestamp + sequence) mod 20. A target matches when its
 * name ends with an underscore followed by that index. The precise form returns a single target,
 * and the range form gathers every target that some value in a bounded range would hit.
 */
package cn.mirevo.crm.dal.jyxb.sharding;

import com.google.common.collect.Range;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingValue;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingValue;

public class OrderIdShardingAlgorithm implements PreciseShardingAlgorithm<Long>, RangeShardingAlgorithm<Long> {
    /**
     * Modulus for the index. Timestamp and sequence are both non-negative, so every index lies in
     * 0..19.
     */
    private static int SHARDING_CNT = 20;

    @Override
    public String doSharding(Collection<String> availableTargetNames, PreciseShardingValue<Long> shardingValue) {
        long orderId = shardingValue.getValue();
        for (String name : availableTargetNames) {
            if (inSharding(name, orderId)) {
                return name;
            }
        }
        // Reached when no target name carries the computed suffix.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> doSharding(Collection<String> availableTargetNames, RangeShardingValue<Long> shardingValue) {
        Set<String> result = new LinkedHashSet<>(availableTargetNames.size());
        Range<Long> range = shardingValue.getValueRange();
        // An open-ended range could hold any id, so all targets are returned unchanged.
        if (!range.hasLowerBound() || !range.hasUpperBound()) {
            return availableTargetNames;
        }
        // Walks each value from lower to upper endpoint, but stops once every target has been
        // collected, since later values cannot add any.
        for (long item = range.lowerEndpoint(); item <= range.upperEndpoint() && result.size() < availableTargetNames.size(); item++) {
            // 只考虑item对应的分库
            for (String name : availableTargetNames) {
                if (inSharding(name, item)) {
                    result.add(name);
                }
            }
            // Incrementing past Long.MAX_VALUE would wrap to a negative value and keep the loop
            // running.
            if (item == Long.MAX_VALUE) {
                break;
            }
        }

        return result;
    }

    public static long shardingOf(long orderId) {
        WorkerTimeId id = new WorkerTimeId(orderId);
        long timestamp = id.time();
        long seq = id.sequence();
        // Example: time 1000 and sequence 5 give (1000 + 5) % 20 = 5, so a name ending _5 matches.
        return (timestamp + seq) % SHARDING_CNT;
    }

    private boolean inSharding(String name, long orderId) {
        long sharding = shardingOf(orderId);
        return name.endsWith("_" + sharding);
    }
}
