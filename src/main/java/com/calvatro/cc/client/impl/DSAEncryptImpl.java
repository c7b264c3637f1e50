/*
 * Implements the encryption interface without behavior: each of its three methods throws
 * UnsupportedOperationException, so no caller gets content or keys back.
 */
package com.calvatro.cc.client.impl;

import com.calvatro.cc.model.encrypt.IEncrypt;

import java.util.Map;

public class DSAEncryptImpl implements IEncrypt {

	public String encryptContent(String encryptType, String content, String pkEncrypt) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String decodeContent(String content, String prkEncrypt) {
		throw new UnsupportedOperationException();
	}

	public Map<String, String> getKey(String encryType) {
		// Only this method puts the requested type into the exception message.
		throw new UnsupportedOperationException(encryType);
	}

}
