/*
 * Marker for the initializer that seeds a business's default CRM data.
 */
package cn.mirevo.crm.init.service;

public interface DefValService extends BaseInit{

}
