package cn.mirevo.crm.sal.imports.dto.resp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * 厚大小程序客户分页查询的返回
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HoudaCustomerResp {

    /** 当前页的客户 */
    private List<HoudaCustomerItem> rows;
}
