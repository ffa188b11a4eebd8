/*
 * Gives scholar quiz records only the generic CRUD inherited from BaseMapper, on the "jiayouxueba"
 * data source.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.V3ScholarQuiz;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

@DS("jiayouxueba")
public interface V3ScholarQuizMapper extends BaseMapper<V3ScholarQuiz> {

}
