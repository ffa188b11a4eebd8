/*
 * Holds one row of the user_union table as a MyBatis-Plus entity, with one field per column.
 * Lombok generates the accessors, equals, hashCode and toString, plus an empty constructor, an
 * all-fields constructor and a builder. It only carries data between the database and callers and
 * has no behaviour of its own.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.persistence.Column;

/**
 * The builder goes through the all-fields constructor, so any field not set on it stays null.
 * Because the id type is AUTO, the database assigns the id when a row is inserted.
 */
@TableName(value = "user_union")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserUnion {
    /**
     * 工会id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    /**
     * 工会类型
     */
    @Column(name = "union_type")
    private Integer unionType;
    /**
     * 工会状态
     */
    @Column(name = "union_state")
    private Integer unionState;
    /**
     * 工会名称
     */
    @Column(name = "union_name")
    private String unionName;
    /**
     * 工会档次
     */
    @Column(name = "union_grade_id")
    private Integer unionGradeId;
    /**
     * 工会区域
     */
    @Column(name = "union_area_code")
    private Integer unionAreaCode;
    /**
     * 工会人数
     */
    @Column(name = "member_num")
    private Integer memberNum;
    /**
     * 工会人数上限
     */
    @Column(name = "max_member_num")
    private Integer maxMemberNum;
    /**
     * 群组id
     */
    @Column(name = "group_chat_id")
    private String groupChatId;
    /**
     * 创建时间
     */
    @Column(name = "gmt_create")
    private Integer gmtCreate;
    /**
     * 修改时间
     */
    @Column(name = "gmt_modify")
    private Integer gmtModify;
    /**
     * 审核状态
     */
    @Column(name = "verify_status")
    private Integer verifyStatus;
}
