/*
 * Turns a DTO class into table-header column descriptors by reflecting over its declared fields.
 * parse gives a flat list built from ApiModelProperty-annotated fields, while parseGroup gathers
 * FieldProperty-annotated fields into groups keyed by group name and orders both the groups and
 * the fields inside each by seq. Both walk the superclass and the type of any field that is not a
 * simple value type, adding one to the depth each time, so only depths 0 to MAX_DEEP - 1 are read.
 * On the grouped path, parseByGroup and collectGroupItem call each other, and each nested result
 * is merged into the caller's map.
 */
package cn.mirevo.crm.common.utils;

import cn.mirevo.crm.common.annotations.FieldProperty;
import cn.mirevo.crm.common.annotations.LeadsField;
import cn.mirevo.crm.common.dto.thead.THeadCelDto;
import cn.mirevo.crm.common.dto.thead.THeadGroupItem;
import cn.mirevo.crm.common.enums.TableGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;

public final class ApiModelParser {

    public static final String EXTEND_FIELD_DESC = "extend_field";

    /**
     * Recursion cap: both public entry points start at depth 0, so with 3 the class plus two
     * further levels of superclasses or nested field types are read, and a call at depth 3 returns
     * an empty list.
     */
    public static final int MAX_DEEP = 3;

    private ApiModelParser() {
    }


    public static List<THeadCelDto> parse(Class dtoCls) {
        return parse(dtoCls, 0);
    }

    private static List<THeadCelDto> parse(Class dtoCls, int deep) {
        if (deep >= MAX_DEEP) {
            return Lists.newArrayList();
        }
        List<THeadCelDto> result = Lists.newArrayList();
        // Inherited columns come first; getSuperclass is null for Object, interfaces and
        // primitives, which ends the chain.
        if (dtoCls.getSuperclass() != null) {
            result.addAll(parse(dtoCls.getSuperclass(), deep + 1));
        }

        Field[] fields = dtoCls.getDeclaredFields();
        for (Field field : fields) {
            // A field of a non-simple type, such as a nested DTO, contributes that type's columns
            // ahead of the field's own column.
            if (!BeanUtils.isSimpleValueType(field.getType())) {
                result.addAll(parse(field.getType(), deep + 1));
            }
            ApiModelProperty property = field.getDeclaredAnnotation(ApiModelProperty.class);
            if (property != null) {
                THeadCelDto tHeadCelDto = THeadCelDto.builder()
                        .fieldName(field.getName())
                        .name(property.value())
                        .build();
                // When LeadsField is present, its value is copied into relateFieldName.
                LeadsField leadsField = field.getDeclaredAnnotation(LeadsField.class);
                if (leadsField != null) {
                    tHeadCelDto.setRelateFieldName(leadsField.value());
                }
                result.add(tHeadCelDto);
            }
        }
        return result;
    }

    public static List<THeadGroupItem> parseGroup(Class dtoCls) {
        // parseByGroup orders only the groups; this pass sorts each group's fields by seq, and
        // because stream sorting is stable, fields with equal seq keep their collected order.
        List<THeadGroupItem> results = parseByGroup(dtoCls, 0);
        for (THeadGroupItem item : results) {
            if (CollectionUtils.isNotEmpty(item.getFields())) {
                item.setFields(
                        item.getFields().stream().sorted((a, b) -> Integer.compare(a.getSeq(), b.getSeq())).collect(Collectors.toList()));
            }
        }
        return results;
    }

    private static List<THeadGroupItem> parseByGroup(Class dtoCls, int deep) {
        if (Objects.isNull(dtoCls)) {
            return Lists.newArrayList();
        }
        if (deep >= MAX_DEEP) {
            return Lists.newArrayList();
        }
        Map<String, THeadGroupItem> groupName2Item = Maps.newHashMap();
        if (dtoCls.getSuperclass() != null) {
            collectGroupItem(dtoCls.getSuperclass(), deep + 1, groupName2Item);
        }

        Field[] fields = dtoCls.getDeclaredFields();
        for (Field field : fields) {
            if (!BeanUtils.isSimpleValueType(field.getType())) {
                collectGroupItem(field.getType(), deep + 1, groupName2Item);
            }
            FieldProperty property = field.getDeclaredAnnotation(FieldProperty.class);
            if (property != null) {
                // A group name with no matching TableGroup gets an empty display name and seq 0.
                TableGroup tableGroup = TableGroup.getTableGroupByName(property.groupName());
                THeadGroupItem tHeadGroupItem = groupName2Item.get(property.groupName());
                if (tHeadGroupItem == null) {
                    tHeadGroupItem = THeadGroupItem.builder().groupName(property.groupName())
                            .groupCNName(tableGroup != null ? tableGroup.getCnName() : "")
                            .seq(tableGroup != null ? tableGroup.getSeq() : 0)
                            .fields(Lists.newArrayList())
                            .build();
                }
                THeadCelDto dto = THeadCelDto.builder()
                        .fieldName(field.getName())
                        .name(property.value())
                        .seq(property.seq())
                        .build();
                tHeadGroupItem.getFields().add(dto);
                LeadsField leadsField = field.getDeclaredAnnotation(LeadsField.class);
                if (leadsField != null) {
                    dto.setRelateFieldName(leadsField.value());
                }
                // This put registers a newly built group; for an existing one it stores the same
                // object again.
                groupName2Item.put(property.groupName(), tHeadGroupItem);
            }
        }
        // HashMap iteration order is unspecified, so groups that share a seq come out in no fixed
        // order.
        return groupName2Item.values().stream().sorted((a, b) -> Integer.compare(a.getSeq(), b.getSeq()))
                .collect(Collectors.toList());
    }

    /**
     * Parses dtoCls at the given depth and folds its groups into groupName2Item: a group already
     * present gets the new fields appended and re-sorted by seq, otherwise the nested group object
     * is inserted as is.
     */
    private static void collectGroupItem(Class dtoCls, int deep, Map<String, THeadGroupItem> groupName2Item) {
        List<THeadGroupItem> temResult = parseByGroup(dtoCls, deep);
        temResult.forEach(a -> {
            THeadGroupItem item = groupName2Item.get(a.getGroupName());
            if (item != null) {
                if (null == item.getFields()) {
                    item.setFields(Lists.newArrayList());
                }
                if (CollectionUtils.isNotEmpty(a.getFields())) {
                    item.getFields().addAll(a.getFields());
                }
                //排序
                List<THeadCelDto> fields = item.getFields().stream()
                        .sorted((x, y) -> Integer.compare(x.getSeq(), y.getSeq())).collect(Collectors.toList());
                item.setFields(fields);

            } else {
                groupName2Item.put(a.getGroupName(), a);
            }
        });
    }
}
