/*
 * Entry point that initializes a business's CRM data once a token is checked.
 */
package cn.mirevo.crm.init.service;

public interface CrmInitService {

    void initialize(Long bizId, String token);
}
