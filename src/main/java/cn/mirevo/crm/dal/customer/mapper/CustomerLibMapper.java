/*
 * Customer mapper with MyBatis-Plus generic CRUD plus lookups by mobile, name, contact id, leads
 * ids and customer number, nearly all scoped by business id. Single-row selects return null when
 * nothing matches, and list selects return an empty list. Several methods convert between customer
 * ids, customer numbers and contact ids.
 */
package cn.mirevo.crm.dal.customer.mapper;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 客户表 Mapper 接口
 * </p>
 *
 */
public interface CustomerLibMapper extends BaseMapper<CustomerLib> {

    void insertForUpdate(CustomerLib customerLib);

    /**
     * Single-row result, so more than one match makes MyBatis throw TooManyResultsException.
     */
    CustomerLib selectByMobile(@Param("bizId") Long bizId, @Param("mobile") String mobile);

    CustomerLib selectByName(@Param("bizId") Long bizId, @Param("name") String name);

    /**
     * List form of selectByName, for names that may match several customers.
     */
    List<CustomerLib> selectListByName(@Param("bizId") Long bizId, @Param("name") String name);

    List<CustomerLib> selectListByQuery(@Param("bizId")Long bizId, @Param("query")String query );

    /**
     * Counts customers with this mobile whose id differs from customerId. The Java parameter
     * mobileLib is bound as mobile.
     */
    int countByMobileNeqCustomerId(@Param("bizId")Long bizId, @Param("mobile")String mobileLib, @Param("customerId")Long id);

    /**
     * Same check for name, with nameByUserMobile bound as name.
     */
    int countByNameNeqCustomerId(@Param("bizId")Long bizId, @Param("name")String nameByUserMobile, @Param("customerId")Long customerId);

    List<CustomerLib> getByIds(@Param("bizId") Long bizId,@Param("ids") Collection<Long> customerIds);

    List<CustomerLib> queryLikeByName(@Param("bizId")Long bizId, @Param("name")String name);

    List<CustomerLib> queryCustomerLibByMobiles(@Param("bizId")Long bizId, @Param("mobiles")Collection<String> mobiles);

    /**
     * Returns a count for the given mobiles rather than the rows themselves.
     */
    Long queryCountByMobiles(@Param("bizId") Long bizId, @Param("mobiles")Collection<String> mobiles);

    Long queryCountByCustomerNums(@Param("bizId") Long bizId, @Param("customerNums")Collection<String> customerNums);

    List<String> queryCustomerNumByLeadsId(@Param("bizId") Long bizId, @Param("leadsIds")Collection<Long> leadsIds);

    List<Long> selectIdsByBizIdAndContactId(@Param("bizId") Long bizId, @Param("contactId") String contactId);

    List<Long> queryIdsByCustomerNums(@Param("bizId") Long bizId, @Param("customerNums")Collection<String> customerNums);

    /**
     * Per the declared types, the map is keyed by customer number with contact id as the value,
     * and it carries the project's MapF2F annotation.
     */
    @MapF2F
    Map<String, String> queryContactIdByCustomerNum(@Param("bizId") Long bizId, @Param("customerNums")Collection<String> customerNums);

    /**
     * There is no bizId, so this lookup is not limited to one business. It maps customer id to
     * customer number.
     */
    @MapF2F
    Map<Long, String> queryCustomerNumByCustomerIds(@Param("customerIds") Collection<Long> customerIds);

    /**
     * Also not scoped by business, and an unknown id yields null.
     */
    String queryCustomerNumById(@Param("id") Long id);

    /**
     * The Java list openIds is bound as customerNums and leadsTypesList as leadsTypes, so the SQL
     * must use the bound names.
     */
    List<String> queryCustomerNumByLeadsTypes(@Param("bizId") Long bizId, @Param("customerNums")List<String> openIds, @Param("leadsTypes") List<Integer> leadsTypesList);
}
