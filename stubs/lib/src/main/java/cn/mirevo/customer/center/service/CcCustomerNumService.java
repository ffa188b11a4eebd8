/** Stand-in for the maker's customer center (cn.mirevo.customer.center): customer numbers, mobiles and other ids of customers; written from how this code uses it. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.resp.CustomerMobileNumResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 客户编号服务：手机号、企微联系人、unionId 等与客户编号的对应
 */
public interface CcCustomerNumService {

    /**
     * 手机号对应的客户编号，手机号未登记时新建客户；手机号为空返回 null
     */
    String getCustomerNumByMobile(Long bizId, String mobile);

    /**
     * 同 getCustomerNumByMobile，并记下客户的 unionId
     */
    String getCustomerNumByMobileAndUnionId(Long bizId, String mobile, String unionId);

    /**
     * 已登记手机号的客户编号：手机号 -> 客户编号（未登记的不在结果中）
     */
    Map<String, String> batchGetCustomerNumByMobile(Long bizId, Collection<String> mobiles);

    /**
     * 手机号是否已登记
     */
    boolean mobileIsExist(Long bizId, String mobile);

    /**
     * 客户的主手机号：客户编号 -> 手机号
     */
    Map<String, String> getMobileByCustomerNums(Long bizId, Collection<String> customerNums);

    /**
     * 客户的企微联系人id，没有时 null
     */
    String getWeworkContactId(Long bizId, String customerNum);

    /**
     * 客户的企微联系人id：客户编号 -> 联系人id（没有的不在结果中）
     */
    Map<String, String> getWeworkContactId(Long bizId, Collection<String> customerNums);

    /**
     * 客户关注的公众号 appId
     */
    List<String> getOfficialAppId(Long bizId, String customerNum);

    /**
     * 客户关注的公众号 appId：客户编号 -> 一个 appId
     */
    Map<String, String> getOfficialAppId(Long bizId, Collection<String> customerNums);

    /**
     * 客户使用的小程序 appId
     */
    List<String> getMiniAppId(Long bizId, String customerNum);

    /**
     * 客户使用的小程序 appId：客户编号 -> 一个 appId
     */
    Map<String, String> getMiniAppId(Long bizId, Collection<String> customerNums);

    /**
     * 客户的 unionId：客户编号 -> unionId 列表
     */
    Map<String, List<String>> getUnionIds(Long bizId, Collection<String> customerNums);

    /**
     * 某类身份id上带有该 unionId 的客户的手机号
     *
     * @param idType 见 CustomerIdType
     */
    List<String> getMobileByUnionId(Long bizId, String unionId, Integer idType);

    /**
     * 企微联系人对应客户的手机号及客户编号
     */
    List<CustomerMobileNumResp> getMobileNumByContactId(Long bizId, String contactId);

    /**
     * 企微联系人对应客户的手机号
     */
    List<String> getMobilesByContactId(Long bizId, String contactId);

    /**
     * 与该客户编号属于同一客户（主客户及合并到它的客户）的客户编号
     */
    List<String> getLeadsCustomerNum(Long bizId, String customerNum);

    /**
     * 客户合并到的主客户编号，没有时 null
     */
    String getMainNum(Long bizId, String customerNum);

    /**
     * 把 mobile1 作为 mobile 所属客户的第二个手机号
     *
     * @param moduleType 手机号来源模块, 见 ModuleType
     */
    void bindMobile1AndMobile2(Long bizId, String mobile, String mobile1, String moduleType);

    /**
     * 把客户的手机号改为 mobile1、mobile2（合并线索后）
     */
    void updateCustomerMobile(Long bizId, String customerNum, String mobile1, String mobile2);
}
