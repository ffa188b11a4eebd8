/*
 * Maps a record's delete flag to its stored integer, where 0 means not deleted and 1 means
 * deleted.
 */
package cn.mirevo.crm.common.enums;

public enum IsDelete {
    /**
     * 未删除
     */
    not_deleted(0),
    /**
     * 已删除
     */
    deleted(1),

    ;

    private int delStatus;

    public int getDelStatus() {
        return delStatus;
    }

    IsDelete(int delStatus) {
        this.delStatus = delStatus;
    }
}
