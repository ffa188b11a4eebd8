/*
 * Declares product line lookup and upkeep, where each line has both a String num and a Long id.
 * Most methods convert between the two or fetch by either. Only getNumById and the two validate
 * methods take a corpId.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.ProductLineDto;
import cn.mirevo.crm.dal.config.entity.ProductLine;

import java.util.List;
import java.util.Map;

public interface ProductLineService {
	String add(ProductLineDto dto);
	String mod(ProductLineDto dto);
	void delete(String num);
	ProductLineDto get(String num);
	Long getProductLineId(String num);
    String getNumById(Long corpId, Long productLineId);
	Map<String, Long> getNumIdMap();
	Map<Long, String> getIdNumMap();
    ProductLine getByNum(String num);
    ProductLine getById(Long productLineId);
	List<ProductLineDto> list();
	Map<Long, ProductLineDto> getProductMap();
	Long validateProductLineId(Long corpId, Long productLineId);
	String validateProductLineNum(Long corpId, String productLineNum);
}
