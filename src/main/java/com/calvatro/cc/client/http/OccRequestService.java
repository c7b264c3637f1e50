/*
 * Client-side exchange with the OCC server. retrieveVersion asks for the published version and
 * retries on transport errors. getConfig downloads one config file and writes it to disk. Both
 * send through sendAndReturn, which serializes the request to JSON, signs it and posts it with
 * identifying headers. Each failure path logs and falls back to local data instead of throwing.
 */
package com.calvatro.cc.client.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.calvatro.cc.client.util.IpUtil;
import com.calvatro.cc.model.dto.BaseClientDTO;
import com.calvatro.cc.model.dto.OccConfigCriteriaClientDTO;
import com.calvatro.cc.model.dto.OccConfigDownloadDTO;
import com.calvatro.cc.model.dto.OccConfigRecordClientDTO;
import com.calvatro.cc.model.dto.OccPublishVersionDTO;
import com.calvatro.cc.model.dto.OccPublishVersionResultDTO;
import com.calvatro.cc.model.util.DecodePrkEncrypt;
import com.calvatro.cc.model.util.SecretUtil;
import com.calvatro.swift.comm.closeable.SwiftCloseAble;
import com.calvatro.swift.comm.util.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OccRequestService extends SwiftCloseAble {
	private static final Logger logger = LoggerFactory.getLogger(OccRequestService.class);
	private static final String NO_ACCESS_MSG = "======Can not access to OCC Server, please check your net configuration or secretKey!======";
	
    /**
     * At most three attempts run, with i at 1, 2 and 3 inside the loop. The sleep runs only while
     * i < 3, so a third failure goes straight to the fallback.
     */
    public static OccPublishVersionResultDTO retrieveVersion(String url, OccPublishVersionDTO publishVersionDTO, String secretKey) {
    	int i = 0;
    	while(i++ < 3) { // retry for 3 times if Server response error.
    	    try {
    	    	return sendAndReturn(url, publishVersionDTO, secretKey, new TypeReference<OccPublishVersionResultDTO>() {});
    	    } catch(JSONException jsone) { // validate failed
    	        logger.error(NO_ACCESS_MSG);
    	        logger.error(jsone.getMessage(), jsone);
                break;
    	    } catch(Exception e) {  // http exception ;
    	        if(i < 3) {
    	            logger.error("======Attempt connection failed, sleep 1 second and try again.=====");
    	            try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e1) {
                        logger.error(e1.getMessage(), e1);
                    }
    	        }
    	    }
    	}
    	// The request DTO itself is returned, so the caller keeps the version it already had.
    	logger.error("======Failed to check update ,OCC client will run offline.======");
    	return publishVersionDTO;
    }

    public static OccConfigDownloadDTO getConfig(String url, OccConfigCriteriaClientDTO dto, String dir, String secretKey) {
		OutputStreamWriter out = null;
		// The target path is {global.config.path}/{dir}/{groupPath}/{fileName}. It is built first
		// so the fallback result points at the same file.
		File proFile = new File(System.getProperty("global.config.path") + File.separator + dir + File.separator + dto.getGroupPath(), dto.getFileName());
		try {
			OccConfigRecordClientDTO outDTO = sendAndReturn(url, dto, secretKey, new TypeReference<OccConfigRecordClientDTO>() {
			});
			// A failed mkdirs is only logged; the later write then fails into the Throwable
			// branch.
			if (!proFile.getParentFile().exists()) {
				boolean isMkSuccess = proFile.getParentFile().mkdirs();
				if (!isMkSuccess && !proFile.getParentFile().exists()) {
					logger.error("======Failed to mkdirs \"{}\"======", proFile.getParentFile().getAbsolutePath());
				}
			}

			if (outDTO != null && outDTO.getFileContent() != null) {
				out = new OutputStreamWriter(new FileOutputStream(proFile), "UTF-8");
				out.write(outDTO.getFileContent().toCharArray());
				out.flush();
				// A non-empty deCodeContent is read as "type,key", so "X,k" sets encrypt type X
				// and private key k. Otherwise an existing prkEncrypt goes through
				// DecodePrkEncrypt.getBase64.
				if(outDTO.getDeCodeContent() != null && !"".equals(outDTO.getDeCodeContent())) {
					String[] deCode = outDTO.getDeCodeContent().split(",");
					outDTO.setEncryptType(deCode[0]);
					outDTO.setPrkEncrypt(deCode[1]);
				}else if(outDTO.getPrkEncrypt() != null) {
					outDTO.setPrkEncrypt(DecodePrkEncrypt.getBase64(outDTO.getPrkEncrypt()));
				}
				return new OccConfigDownloadDTO(proFile, outDTO.getIsEncrypt(), outDTO.getEncryptType(), 
					outDTO.getPrkEncrypt(), outDTO.getGroupPath(), outDTO.getFileName(), outDTO.getFileVersion(), outDTO.getFileContent(), 
						outDTO.getDeCodeContent(), outDTO.getVarProperties());
			}
		} catch(JSONException jsone) {
			logger.error(NO_ACCESS_MSG);
			logger.error(jsone.getMessage(), jsone);
		} catch(Throwable thr) {
			logger.error("Failed to download " + dto.getGroupPath() + "/" + dto.getFileName() + ",use "
			+ dir + " file." + thr.getMessage(), thr);
		} finally {
		    close(out);
		}
		// This result is returned on any failure or when the reply has no content. It carries only
		// the file, so the caller uses the copy already on disk.
		return new OccConfigDownloadDTO(proFile);
	}

	public static <T> T sendAndReturn(String url, BaseClientDTO baseClientDTO, String secretKey, TypeReference<T> type) throws Exception {
		Map<String, String> header = new LinkedHashMap<String, String>();
		String param = JSON.toJSONString(baseClientDTO);
		String signature = null;
		// The signature covers the exact JSON body sent below. Without a secret key the signature
		// header is null.
		if(secretKey != null) {
		    signature = SecretUtil.hmac256(param, secretKey);
				}
		header.put("signature", signature);
		header.put("envCode", baseClientDTO.getEnvCode());
		header.put("nsCode", baseClientDTO.getNsCode());
		header.put("clientLocalIp", IpUtil.getLocalIpByCache());
		return HttpUtil.sendJSONAndReturn(url, param, 10000, 20000, header, type);
	}
}
