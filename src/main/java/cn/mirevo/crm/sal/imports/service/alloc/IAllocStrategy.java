/*
 * Defines a source of elements where each call to next yields one pick.
 */
package cn.mirevo.crm.sal.imports.service.alloc;

/**
 * [线索/客户]分配策略
 */
public interface IAllocStrategy<T> {

    T next();
}
