/*
 * Mapper for enterprise WeChat external-contact relations. It adds lookups by business and WeChat
 * user, an id check, a batch insert and a lookup by corpId and contact ids.
 */
package cn.mirevo.crm.dal.wework.mapper;

import cn.mirevo.crm.dal.wework.entity.WeworkContactRelation;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 企业微信 外部联系人 Mapper 接口
 *
 */
public interface WeworkContactRelationMapper extends BaseMapper<WeworkContactRelation> {

    /**
     * Returns every relation for one WeChat user within a business.
     */
    List<WeworkContactRelation> selectAllByUserIdAndBizId(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId);

    /**
     * Narrows the lookup to one contact, so a single relation is expected per business, user and
     * contact.
     */
    WeworkContactRelation selectAllByContactIdAndUserIdAndBizId(@Param("bizId") Long bizId, @Param("weworkUserId") String weworkUserId,
                                                                @Param("contactId") String contactId);

    /**
     * 根据id和业务id查询
     * @param bizId
     * @param ids
     * @return
     */
    List<Long> selectByIdAndCorpId(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /**
     * 批量插入
     * @param list
     */
    void insertBatch(@Param("list") Collection<WeworkContactRelation> list);
    
	/**
	 * Keyed by corpId rather than bizId, unlike the other lookups here.
	 */
	List<WeworkContactRelation> selectRelationsByContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
}
