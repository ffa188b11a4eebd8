/*
 * Routes rows keyed by a long trade number to one of the available target names. The index is the
 * number mod 5, or, when its decimal form is longer than 8 characters, its first 8 characters
 * parsed back to a number mod 5. A target matches when its name ends with an underscore and that
 * index. The range form walks by 8-digit prefix rather than by single values, because every value
 * sharing a prefix lands on the same index.
 */
package cn.mirevo.crm.dal.jyxb.sharding;

import com.google.common.collect.Range;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingValue;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingValue;

public class ThirdChannelTradeShardingAlgorithm implements PreciseShardingAlgorithm<Long>, RangeShardingAlgorithm<Long> {
    /**
     * Besides the modulus, this bounds the range walk, which stops once this many distinct indexes
     * have been recorded.
     */
    private static int SHARDING_CNT = 5;

    @Override
    public String doSharding(Collection<String> availableTargetNames, PreciseShardingValue<Long> shardingValue) {
        long tradeNo = shardingValue.getValue();
        for (String name : availableTargetNames) {
            if (inSharding(name, tradeNo)) {
                return name;
            }
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> doSharding(Collection<String> availableTargetNames, RangeShardingValue<Long> shardingValue) {
        Set<String> result = new LinkedHashSet<>(availableTargetNames.size());
        Range<Long> range = shardingValue.getValueRange();
        if (!range.hasLowerBound() || !range.hasUpperBound()) {
            // Returns a fresh copy of all targets when either end of the range is open.
            return new LinkedHashSet<>(availableTargetNames);
        }
        Set<Long> shardings = new HashSet<>();
        long upper = range.upperEndpoint();
        for (long item = range.lowerEndpoint(); item <= upper && shardings.size() < SHARDING_CNT; ) {
            shardings.add(shardingOf(item));
            // 只考虑item对应的分库
            for (String name : availableTargetNames) {
                if (inSharding(name, item)) {
                    result.add(name);
                }
            }
            long next = nextPrefixStart(item);
            // nextPrefixStart yields a larger value except when the arithmetic wraps, and this
            // check ends the loop in that case.
            if (next <= item) {
                break;
            }
            item = next;
        }

        return result;
    }

    private long shardingOf(long tradeNo) {
        String str = String.valueOf(tradeNo);
        long value = tradeNo;
        if (str.length() > 8) {
            // Example: 1234567890 gives prefix 12345678, and 12345678 % 5 = 3, so a name ending _3
            // matches.
            value = Long.parseLong(str.substring(0, 8));
        }
        return value % SHARDING_CNT;
    }

    private long nextPrefixStart(long tradeNo) {
        String str = String.valueOf(tradeNo);
        if (tradeNo < 0 || str.length() <= 8) {
            // Negative or short values have no prefix group to skip, so the walk advances by one.
            return tradeNo + 1;
        }
        long step = 1;
        for (int i = 8; i < str.length(); i++) {
            step *= 10;
        }
        // Rounds up to the next multiple of the step: 1234567890 has 10 digits, so the step is 100
        // and the result is 1234567900, the first value with prefix 12345679.
        return (tradeNo / step + 1) * step;
    }

    private boolean inSharding(String name, long tradeNo) {
        long sharding = shardingOf(tradeNo);
        return name.endsWith("_" + sharding);
    }
}
