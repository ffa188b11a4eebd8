package cn.mirevo.crm.sal.performance.service;

import java.util.Date;
import java.util.List;

/**
 * Staged rates are keyed by type, level and stage index; split dates are keyed by type and level
 * alone. getRateByTime selects by recharge time, and getRateByIndexCache reads the cache only.
 */
public interface JyxbPerformanceRateCacheService {

    /**
     * 初始化业绩比例拆分缓存
     */
    void initDateRateSplit();

    /**
     * 缓存业绩比例拆分
     * @param type 业绩类型
     * @param level 级别
     * @param date 拆分配置生效日期
     * @param rate 比例
     */
    void modDateRateSplit(Integer type, Integer level, Date date, Double rate);

    /**
     * 获取业绩比例拆分的生效日期
     */
    List<Date> getDateRateSplit(Integer type, Integer level);
    /**
     * 初始化业绩比例缓存
     */
    void initCache();

    /**
     * 缓存业绩比例
     * @param type 业绩类型
     * @param level 级别
     * @param index 第几阶段
     * @param rate 比例
     */
    void modRate(Integer type, Integer level, Integer index, Double rate);

    /**
     * 获取业绩比例
     * @param type 业绩类型
     * @param level 级别
     * @param index 第几阶段
     */
    Double getRateByIndex(Integer type, Integer level, Integer index);

    /**
     * 从缓存中获取业绩比例
     * @param type 业绩类型
     * @param level 级别
     * @param index 第几阶段
     */
    Double getRateByIndexCache(Integer type, Integer level, Integer index);

    /**
     * 按充值时间获取业绩比例
     */
    Double getRateByTime(Integer type, Integer level, Date rechargeTime);
}
