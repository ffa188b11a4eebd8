/*
 * Hands out temporary OSS upload credentials. It requests an STS role assumption through
 * AliyunOssUtils and returns only the credentials part of that response.
 */
package cn.mirevo.crm.common.service.impl;

import cn.mirevo.crm.common.service.CommonUploadService;
import cn.mirevo.crm.common.utils.AliyunOssUtils;

import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CommonUploadServiceImpl implements CommonUploadService {
	private static final Logger log = LoggerFactory.getLogger(CommonUploadServiceImpl.class);

	@Override
	public AssumeRoleResponse.Credentials getSTSFromOss() throws ClientException {
		AssumeRoleResponse assumeRoleResponse = AliyunOssUtils.getSTS();
		// STS credentials carry an access key pair, a security token and their own expiry time.
		return assumeRoleResponse.getCredentials();
	}
}
