/*
 * Defines a persistence entity for the raw_leads_lib table, with Lombok generating accessors,
 * equals, hashCode, toString and both constructors. Column annotations map camel-case fields to
 * snake_case columns, while fields marked TableField(exist = false) live in memory only. The one
 * hand-written method gathers the non-null p-numbered custom slots into a name-to-text map by
 * reflection.
 */
package cn.mirevo.crm.dal.leads.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name="raw_leads_lib")
public class RawLeadsLib implements Audit {
    private Long id;
    private String num;
    @Column(name = "biz_id")
    private Long bizId;
    @Column(name = "corp_id")
    private String corpId;
    @Column(name = "source_type")
    private Integer sourceType;
    private String name;
    @Column(name = "id_num")
    private String idNum;
    @Column(name = "stage_id")
    private Long stageId;
    @Column(name = "customer_id")
    private Long customerId;
    @Column(name = "product_line_id")
    private Long productLineId;
    @Column(name = "leads_lib_id")
    private Long leadsLibId;
    @Column(name = "import_user_id")
    private Long importUserId;
    @Column(name = "import_task_id")
    private Long importTaskId;
    @Column(name = "import_sub_task_id")
    private Long importSubTaskId;
    @Column(name = "alloc_type")
    private Integer allocType;
    @Column(name = "alloc_by_id")
    private Long allocById;
    @Column(name = "alloc_time")
    private Date allocTime;
    @Column(name = "alloc_to_dept_id")
    private Long allocToDeptId;
    @Column(name = "alloc_to_user_id")
    private Long allocToUserId;

    private String mobile;
    private String mobile1;
    private String mobile2;
    private String mobile3;
    private String mobile4;

    @Column(name="area_id")
    private String areaId;
    private Integer gender;
    private String qq;
    private String wechat;
    private String mail;
    private Integer age;
    @Column(name="channel_id")
    private Long channelId;
    @Column(name="market_user_id")
    private Long marketUserId;
    private String education;
    private String graduated;
    private String major;
    @Column(name="abandoned_reason")
    private String abandonedReason;
    private String remark;
    @Column(name="process_source")
    private Integer processSource;
    private String tags;

    /**
     * Twenty generic custom-field slots; getCustomFieldAndVal finds them by field name, so a
     * renamed slot would drop out of its result.
     */
    private String p1;
    private String p2;
    private String p3;
    private String p4;
    private String p5;
    private String p6;
    private String p7;
    private String p8;
    private String p9;
    private String p10;
    private String p11;
    private String p12;
    private String p13;
    private String p14;
    private String p15;
    private String p16;
    private String p17;
    private String p18;
    private String p19;
    private String p20;

    @Column(name = "ext_type")
    private String extType;
    @Column(name = "ext_value")
    private String extValue;

    private Long createBy;
    private Long updateBy;
    private Date createTime;
    private Date updateTime;

    /**
     * MyBatis-Plus leaves these four fields out when building SQL, so they never reach the table.
     */
    @TableField(exist = false)
    private String customerNum;
    @TableField(exist = false)
    private List<String> tagList;
    /**
     * Starts at 0 when built by the no-argument constructor or field by field; the all-arguments
     * constructor overwrites it with the value passed.
     */
    @TableField(exist = false)
    private Integer mergeCustomer = 0;
    @TableField(exist = false)
    private Integer coverFieldValue;

    public Map<String,String>  getCustomFieldAndVal() {
        // getDeclaredFields on the runtime class sees only that class's own fields, so a subclass
        // instance would not expose the p slots declared here.
        Field[] fields = this.getClass().getDeclaredFields();
        Map<String,String> fieldValMap = Maps.newHashMap();
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                // 正则获取字段名里面的p开头的自定义字段
                if (field.getName().matches("^p[0-9]{1,2}") && Objects.nonNull(field.get(this))) {
                    // Concatenating with an empty string gives the value's text form, e.g. p3 =
                    // "abc" yields the entry p3 -> abc.
                    fieldValMap.put(field.getName(), field.get(this) + "");
                }
            }
            return fieldValMap;
        }catch(IllegalAccessException ex){
            // An access failure drops any partial results and returns an empty map instead of
            // throwing.
            return Maps.newHashMap();
        }
    }
}
