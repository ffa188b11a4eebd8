package cn.mirevo.crm.common.dto.jyxb;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * canal 投递到 kafka 的 binlog 消息（flat message）：data/old 中每一行为 列名 -> 字符串值
 */
@Data
public class CanalKafkaData {

    /**
     * canal 消息ID
     */
    private Long id;

    /**
     * 库名
     */
    private String database;

    /**
     * 表名
     */
    private String table;

    /**
     * 主键列名
     */
    private List<String> pkNames;

    /**
     * For a DDL message, the statement text is in sql and no row changes are carried.
     */
    private Boolean isDdl;

    /**
     * 操作类型：INSERT/UPDATE/DELETE
     */
    private String type;

    /**
     * binlog 执行时间（毫秒）
     */
    private Long es;

    /**
     * canal 处理时间（毫秒）
     */
    private Long ts;

    private String sql;

    private Map<String, Integer> sqlType;

    /**
     * Every row value in data and old is a string, so mysqlType is what tells how to parse each
     * column.
     */
    private Map<String, String> mysqlType;

    /**
     * 变更后的行数据
     */
    private List<Map<String, String>> data;

    /**
     * 变更前的值（UPDATE 时只含变更的列）
     */
    private List<Map<String, String>> old;
}
