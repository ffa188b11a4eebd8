/*
 * Loads department records from the "jiayouxueba" data source; besides the inherited BaseMapper
 * CRUD, list() takes no filter argument at all.
 */
package cn.mirevo.crm.dal.jyxb.mapper;

import cn.mirevo.crm.dal.jyxb.entity.UserDepartmentInfo;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

@DS("jiayouxueba")
public interface UserDepartmentInfoMapper extends BaseMapper<UserDepartmentInfo> {

    List<UserDepartmentInfo> list();
}
