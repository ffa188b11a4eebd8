/*
 * Maps each table-header key to the row DTO class for that list, with a Chinese label per entry. A
 * static map built once from values() serves lookups by key and returns null for unknown keys.
 */
package cn.mirevo.crm.sal.leads.enums;

import cn.mirevo.crm.sal.leads.DeptLeadsResp;
import cn.mirevo.crm.sal.leads.LeadsManageResp;
import cn.mirevo.crm.sal.leads.PublicLeadsResp;
import cn.mirevo.crm.sal.leads.dto.resp.ContractLeadsListDto;
import cn.mirevo.crm.sal.leads.dto.resp.DeptSearchResultDto;
import cn.mirevo.crm.sal.leads.dto.resp.GlobalSearchResultDto;
import cn.mirevo.crm.sal.leads.dto.resp.TempLeadsListDto;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 表头key与列表模型的对应关系
 */
public enum THeadModelEnum {

    /**
     * tempLib and privateLib both map to TempLeadsListDto, so the class alone does not identify
     * the key.
     */
    TEMP_LIB("tempLib", TempLeadsListDto.class, "临时库"),
    PRIVATE_LIB("privateLib", TempLeadsListDto.class, "私有库"),
    CONTRACT_LIB("contractLib", ContractLeadsListDto.class, "成交库"),
    LEADS_MANAGE("leadsManage", LeadsManageResp.class, "客户管理"),
    PUBLIC_LIB("publicLib", PublicLeadsResp.class, "公海"),
    DEPT_LIB("deptLib", DeptLeadsResp.class, "部门公海"),
    GLOBAL_SEARCH("globalSearch", GlobalSearchResultDto.class, "全局搜索"),
    DEPT_SEARCH("deptSearch", DeptSearchResultDto.class, "部门公海搜索");

    private final String key;
    private final Class<?> dtoCls;
    private final String desc;

    THeadModelEnum(String key, Class<?> dtoCls, String desc) {
        this.key = key;
        this.dtoCls = dtoCls;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public Class<?> getDtoCls() {
        return dtoCls;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The map is declared after the constants, so the static block runs once they exist and
     * values() is complete.
     */
    private static final Map<String, THeadModelEnum> CACHE;

    static {
        // toMap throws IllegalStateException on a repeated key, so giving two constants the same
        // key makes the enum fail to initialize.
        CACHE = Arrays.stream(values()).collect(Collectors.toMap(THeadModelEnum::getKey, a -> a));
    }

    /**
     * 根据表头key查询模型类, 未找到返回null
     */
    public static Class<?> getDtoCls(String key) {
        // For example "contractLib" returns ContractLeadsListDto.class, while "contract" returns
        // null.
        THeadModelEnum modelEnum = CACHE.get(key);
        return modelEnum == null ? null : modelEnum.getDtoCls();
    }
}
