/*
 * MyBatis-Plus entity for content_item_list: ordered text items grouped by an integer type, such
 * as grades and subjects, with an auto-increment key. It mixes MyBatis-Plus @TableName and
 * @TableId with a JPA @Column for itemIndex.
 */
package cn.mirevo.crm.dal.jyxb.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import javax.persistence.Column;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 内容项（年级、科目等）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("content_item_list")
public class ContentItemList {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 类型 3:年级 4、9:科目
     */
    private Integer type;

    /**
     * 序号
     */
    @Column(name = "item_index")
    private Integer itemIndex;

    /**
     * 内容
     */
    private String content;
}
