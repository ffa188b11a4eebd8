package cn.mirevo.crm.common.service;

import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;

/**
 * <p>
 * 上传相关接口
 * </p>
 *
 */
public interface CommonUploadService {

    /**
     * 获取授权
     * @return 凭证
     * @throws ClientException 异常
     */
    AssumeRoleResponse.Credentials getSTSFromOss() throws ClientException;
}
