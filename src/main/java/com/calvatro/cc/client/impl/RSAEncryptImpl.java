/*
 * Implements IEncrypt for RSA-protected config content: decodeContent builds a private key from
 * the given key string and decrypts the content with it.
 */
package com.calvatro.cc.client.impl;

import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.model.encrypt.IEncrypt;
import com.calvatro.cc.model.util.RSAUtils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

public class RSAEncryptImpl implements IEncrypt {

	public String encryptContent(String encryptType, String content, String pkEncrypt) {
		return null;
	}
	
	public Map<String, String> getKey(String encryType){
		return null;
	}
	
	@Override
	public String decodeContent(String content, String prkEncrypt) {
		try {
			content = RSAUtils.privateDecrypt(content, RSAUtils.getPrivateKey(prkEncrypt));
		} catch (NoSuchAlgorithmException e) {
			// Both checked key-factory exceptions become OccClientConfigException with the cause
			// kept, so callers handle one unchecked type.
			throw new OccClientConfigException("decode occConfig error , RSA is not available", e);
		} catch (InvalidKeySpecException e) {
			throw new OccClientConfigException("decode occConfig error , invalid private key", e);
		}
		return content;
	}

}
