/*
 * Request for a month and a page of results, checked by validate(). validate() throws
 * IllegalArgumentException through Guava Preconditions on bad input.
 */
package cn.mirevo.crm.jyxb.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class TopReq {

    /**
     * 月份
     */
    private Long month;
    /**
     * 分页
     */
    private PageDto pageDto;


    public void validate(){
        // A null month skips the range check, and otherwise only 1 to 12 pass, so 0 or 13 throws.
        if(month!=null){
            Preconditions.checkArgument(
                    month >=1 &&
                    month <=12
            ,"month取值范围不正确");
        }

        // Paging is optional, but once given it needs both page number and page size.
        if(pageDto!=null){
            Preconditions.checkArgument(pageDto.getPageNum()!=null,"pageNum不能为空");
            Preconditions.checkArgument(pageDto.getPageSize()!=null,"pageSize不能为空");
        }

    }
}
