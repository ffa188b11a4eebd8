package cn.mirevo.crm.dal.canal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 详情信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName(value = "canal_fetch_data")
public class CanalFetchData {

    /**
     * ID
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * CanalFetchDetail_ID
     */
    @Column(name = "canal_id")
    private Long canalId;

    /**
     * 表名
     */
    @Column(name = "`table_name`")
    private String tableName;

    /**
     * ts
     */
    private Long ts;

    /**
     * 类型
     */
    @Column(name = "`type`")
    private Integer type;

    /**
     * sql语句
     */
    @Column(name = "`sql_statement`")
    private String sqlStatement;

    /**
     * 是否ddl
     */
    @Column(name = "is_ddl")
    private Integer isDdl;

    /**
     * es
     */
    private Long es;

    /**
     * 数据库名
     */
    @Column(name = "database_name")
    private String databaseName;

    /**
     * 数据
     */
    @Column(name = "biz_data")
    private String bizData;

    /**
     * mysql类型，类型是列名的mysql类型
     */
    @Column(name = "mysql_type")
    private String mysqlType;

    /**
     * 旧数据
     */
    @Column(name = "old_data")
    private String oldData;

    /**
     * 主键名字，多个主键用,分隔
     */
    @Column(name = "pk_names")
    private String pkNames;

    /**
     * sql类型，记录字段的SQL TYPE
     */
    @Column(name = "sql_type")
    private String sqlType;

    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;

    /**
     * 更新时间
     */
    @Column(name = "update_time")
    private Date updateTime;
}
