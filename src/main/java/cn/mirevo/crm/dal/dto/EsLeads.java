/*
 * Declares no members, so it serves only as a marker type for implementing classes.
 */
package cn.mirevo.crm.dal.dto;

public interface EsLeads {

}
