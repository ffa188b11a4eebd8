/*
 * Holds remaining amounts as a general balance plus lists of per-teacher and per-organisation
 * amounts, and sums them into a total when asked.
 */
package cn.mirevo.crm.sal.leads.dto.resp;

import cn.mirevo.crm.sal.leads.dto.TeacherName2Amount;

import com.google.common.collect.Lists;

import lombok.Data;

import java.util.List;
import java.util.Objects;

@Data
public class RemainAmountResp {
    /**
     * 通用余额
     */
    private Long generalRemainAmount = 0L;

    /**
     * xx教师余额
     */
    private List<TeacherName2Amount> teacherRemainAmount = Lists.newArrayList();

    /**
     * xx机构余额
     */
    private List<TeacherName2Amount> orgRemainAmount = Lists.newArrayList();

    /**
     * 剩余总额
     */
    private Long totalRemainAmount = 0L;

    /**
     * Adds onto the current total instead of resetting it, so call it once after the parts are
     * filled in. For example, general 100 with teacher amounts 20 and 30 gives 150 on a fresh
     * object, and 300 if it is called twice. Null list entries are skipped.
     */
    public void calTotalRemainAmount(){
        this.totalRemainAmount += this.generalRemainAmount;

        for (TeacherName2Amount teacherName2Amount : this.teacherRemainAmount) {
            if (Objects.nonNull(teacherName2Amount)) {
                this.totalRemainAmount += teacherName2Amount.getAmount();
            }
        }

        for (TeacherName2Amount teacherName2Amount : this.orgRemainAmount) {
            if (Objects.nonNull(teacherName2Amount)) {
                this.totalRemainAmount += teacherName2Amount.getAmount();
            }
        }
    }
}
