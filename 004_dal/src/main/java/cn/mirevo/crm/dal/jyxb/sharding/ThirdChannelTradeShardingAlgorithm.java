package cn.mirevo.crm.dal.jyxb.sharding;

import com.google.common.collect.Range;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.shardingsphere.api.sharding.standard.PreciseShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.PreciseShardingValue;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingAlgorithm;
import org.apache.shardingsphere.api.sharding.standard.RangeShardingValue;

public class ThirdChannelTradeShardingAlgorithm implements PreciseShardingAlgorithm<Long>, RangeShardingAlgorithm<Long> {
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
        for (long item = range.lowerEndpoint(); item <= range.upperEndpoint(); item++) {
            // 只考虑item对应的分库
            for (String name : availableTargetNames) {
                if (inSharding(name, item)) {
                    result.add(name);
                }
            }
        }

        return result;
    }

    private long shardingOf(long tradeNo) {
        String str = String.valueOf(tradeNo);
        long value = tradeNo;
        if (str.length() > 8) {
            value = Long.parseLong(str.substring(0, 8));
        }
        return value % SHARDING_CNT;
    }

    private boolean inSharding(String name, long tradeNo) {
        long sharding = shardingOf(tradeNo);
        return name.endsWith("_" + sharding);
    }
}
