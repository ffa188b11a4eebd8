/*
 * Splits a transfer's binding ids among target users or departments and returns a map from target
 * id to the assigned ids. The constructor fixes the id list and the request. executeStrategy
 * resolves target numbers to ids through the map for the chosen target kind. It then applies
 * either round-robin (allocType null or 1) or per-target counts taken in order from allocRatio.
 * Argument problems surface as IllegalArgumentException from Preconditions, or as
 * BusinessException for unknown targets.
 */
package cn.mirevo.crm.sal.leads.service.impl;

import cn.mirevo.crm.sal.leads.dto.req.LeadsTransferReq;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户转移时把绑定id分给目标成员/部门：分配类型为空或 1 时轮流平均分配，否则按 allocRatio 指定的个数依次分配
 */
public class AllocLeadsFactory {

    private static final Logger log = LoggerFactory.getLogger(AllocLeadsFactory.class);

    /**
     * 轮流平均分配
     */
    private static final int ALLOC_TYPE_AVERAGE = 1;

    /**
     * 待分配的绑定id，为空时取请求里的 bindingIds
     */
    private final List<String> bindingIds;

    /**
     * Supplies target numbers, allocType and allocRatio to executeStrategy.
     */
    private final LeadsTransferReq params;

    /**
     * params must be non-null. A null bindingIds falls back to params.getBindingIds(), while an
     * empty non-null list is kept and later rejected in executeStrategy.
     */
    public AllocLeadsFactory(List<String> bindingIds, LeadsTransferReq params) {
        Preconditions.checkArgument(params != null, "转移参数为空");
        this.bindingIds = bindingIds != null ? bindingIds : params.getBindingIds();
        this.params = params;
    }

    /**
     * @param bind2Dept 是否转到部门
     * @param userMap 成员编号 -> 成员id
     * @param nodeMap 部门编号 -> 部门id
     * @return 目标(成员或部门)id -> 分到的绑定id，按目标顺序
     */
    public Map<Long, List<String>> executeStrategy(boolean bind2Dept, Map<String, Long> userMap, Map<String, Long> nodeMap) {
        // Department targets resolve through nodeMap and user targets through userMap. A number
        // missing from the map, or a null map, aborts with PARAM_ERROR naming that number before
        // any id is assigned.
        List<String> targetNums = bind2Dept ? params.getBindingDeptIds() : params.getBindingUserIds();
        Map<String, Long> num2Id = bind2Dept ? nodeMap : userMap;
        // A null or empty list from either source fails here.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(targetNums), "转移目标ID为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingIds), "商机绑定ID为空");
        List<Long> targetIds = Lists.newArrayListWithExpectedSize(targetNums.size());
        for (String num : targetNums) {
            Long id = num2Id == null ? null : num2Id.get(num);
            if (id == null) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, (bind2Dept ? "转移部门不存在：" : "转移人员不存在：") + num);
            }
            targetIds.add(id);
        }

        // LinkedHashMap keeps targets in the order they first receive ids. Duplicate target
        // numbers resolving to one id merge into a single entry.
        Map<Long, List<String>> result = Maps.newLinkedHashMap();
        Integer allocType = params.getAllocType();
        // Round robin by index: 5 ids over targets [A, B] gives A ids 0, 2, 4 and B ids 1, 3. With
        // more targets than ids, the extra targets get no entry.
        if (allocType == null || allocType == ALLOC_TYPE_AVERAGE) {
            for (int i = 0; i < bindingIds.size(); i++) {
                Long targetId = targetIds.get(i % targetIds.size());
                result.computeIfAbsent(targetId, k -> Lists.newArrayList()).add(bindingIds.get(i));
            }
        } else {
            List<Integer> allocRatio = params.getAllocRatio();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(allocRatio), "个数分配比重为空");
            Preconditions.checkArgument(targetIds.size() == allocRatio.size(), "目标与分配比重不一致");
            // Null ratios count as 0 and the sum must equal the id count exactly; ratios [2, null,
            // 3] require 5 ids.
            int ratioSum = allocRatio.stream().mapToInt(a -> a == null ? 0 : a).sum();
            Preconditions.checkArgument(bindingIds.size() == ratioSum, "分配总数与被分配数不一致");
            // cursor walks bindingIds in order. With ratios [2, 0, 3], the first target gets ids
            // 0–1, the second gets no entry and the third gets ids 2–4.
            int cursor = 0;
            for (int i = 0; i < targetIds.size(); i++) {
                int ratio = allocRatio.get(i) == null ? 0 : allocRatio.get(i);
                Preconditions.checkArgument(ratio >= 0, "分配个数不能为负数");
                if (ratio > 0) {
                    // subList is a view, but addAll copies its elements into the target's own
                    // list; a repeated target gathers ids from each of its positions.
                    result.computeIfAbsent(targetIds.get(i), k -> Lists.newArrayList())
                            .addAll(bindingIds.subList(cursor, cursor + ratio));
                }
                cursor += ratio;
            }
        }
        log.info("executeStrategy bind2Dept:{}, allocType:{}, result:{}", bind2Dept, allocType, result);
        return result;
    }
}
