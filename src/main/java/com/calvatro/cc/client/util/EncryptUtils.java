/*
 * Turns a downloaded ClientFileDto into plain text. It reads the file as UTF-8 and, when an
 * encryption type is set, decrypts it with the IEncrypt that GetEncryptBean picks for that type
 * and a Base64-decoded private key. It then replaces ${key} references with decrypted global
 * variables taken from the DTO's var properties. getFileMoveToTempFile writes that result to a
 * same-named file in the system temp directory and points the DTO at it, reusing the file when its
 * content already matches. main uses ServiceLoader to look up an IEncrypt implementation and
 * prints what it decodes from empty input.
 */
package com.calvatro.cc.client.util;

import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.model.dto.ClientFileDto;
import com.calvatro.cc.model.encrypt.EncryptType;
import com.calvatro.cc.model.encrypt.IEncrypt;
import com.calvatro.cc.model.util.DecodePrkEncrypt;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class EncryptUtils {

    private static final Logger logger = LoggerFactory.getLogger(EncryptUtils.class);
    /**
     * 依靠ServiceLoader.load方法获取到相对应的类,进行解密
     * @param clientFileDto
     * @return
     */
    public static String decodeFileContent ( ClientFileDto clientFileDto) {
        // Starting with "" means a plain file that cannot be read yields empty content instead of
        // an exception.
        String deCodeFileContent = "";
        try {
            String encrytptFileContent = FileUtils.readFileToString(clientFileDto.getFile(),"Utf-8");
            // A null or empty encrypt type means the file is stored as plain text and is returned
            // as read.
            if( clientFileDto.getEncryptType() == null || "".equals(clientFileDto.getEncryptType())){
                deCodeFileContent = encrytptFileContent;
            }else{
                deCodeFileContent = decodeFile(encrytptFileContent,clientFileDto.getEncryptType(),DecodePrkEncrypt.getFromBase64(clientFileDto.getPrkEncrypt()));
            }

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Read failures throw only for encrypted files; for plain files they are logged and ""
            // is returned.
            if(clientFileDto.getEncryptType() != null && !"".equals(clientFileDto.getEncryptType())){
                throw new OccClientConfigException("read occConfig error , file name is :" + clientFileDto.getFile().getName());
            }
        }

        return deCodeFileContent;
    }

    /**
     * 解密文件,移动到系统的temp文件夹中
     * @param client
     * @return
     */
    public static ClientFileDto getFileMoveToTempFile( ClientFileDto client ) {
        // file是文件的最终调用的路径
        String decodeFileContent = null;
        // isDecode marks content that differs from the file on disk and must therefore be written
        // to a temp file.
        boolean isDecode = false;
        if(client.getEncryptType() != null && !"".equals(client.getEncryptType())){
            isDecode = true;
            decodeFileContent = decodeFileContent(client);
        }

        if (!isDecode) {
            try {
                // A missing plain file is returned unchanged, so no temp file is created or
                // removed for it.
                if (!client.getFile().exists()) {
                    logger.warn("can not find file :" + client.getFile().getAbsolutePath());
                    return client;
                }
                decodeFileContent = FileUtils.readFileToString(client.getFile(), "Utf-8");

            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw new OccClientConfigException("read occConfig error , file name is :" + client.getFile().getName());
            }

        }
        // 替换全局变量,如果当前文件存在非当前文件的全局变量替换
        List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent,false);
        // Variable substitution also sends a plain file through the temp-file path, because its
        // content no longer matches the original.
        if(globalVarKeys.size() > 0 ){
            isDecode = true;
            decodeFileContent = decodeVarFileContent(client,decodeFileContent);
        }

        if (isDecode) {
            // The temp path depends only on the file name, so files with the same name from
            // different folders map to one temp file.
            File file = new File(System.getProperty("java.io.tmpdir"), client.getFile().getName());
            try {
                if (file.exists()) {
                    String fileToString = FileUtils.readFileToString(file, "UTF-8");
                    // Identical content means the earlier copy is reused and not rewritten; a read
                    // error falls through to rewriting it.
                    if (decodeFileContent.equals(fileToString)) {
                        client.setFile(file);
                        return client;
                    }
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            OccClientUtil.decodeFileToTmpFIle(decodeFileContent, file);
            client.setFile(file);

        }else{
            // A plain file without variables keeps its original path, and any temp copy left from
            // an earlier call is deleted.
            File file = new File(System.getProperty("java.io.tmpdir"), client.getFile().getName());
            if (file.exists()) {
                file.delete();
            }
        }
        return client;
    }

    /**
     * 解密全局变量并替换到文件内容中
     * @param clientFileDto
     * @param deCodeFileContent
     * @return
     */
    public static String decodeVarFileContent ( ClientFileDto clientFileDto ,String deCodeFileContent) {
        Map<String,String> map = new HashMap<>();
        // Each var property value must have at least three "|"-separated parts: cipher text,
        // encrypt type and a Base64 private key. For "C|T|K", the code calls decodeFile("C", "T",
        // getFromBase64("K")).
        if(clientFileDto.getVarProperties() != null && !clientFileDto.getVarProperties().isEmpty() ){
            Properties varProperties = clientFileDto.getVarProperties();
            Set<String> propertyNames = varProperties.stringPropertyNames();
            if (propertyNames != null && propertyNames.size() > 0){
                for (String key : propertyNames) {
                    if (varProperties.containsKey(key) && varProperties.getProperty(key) != null) {
                        String property = varProperties.getProperty(key);
                        String[] varContent = property.split("\\|");
                        String decodeFile = decodeFile(varContent[0],varContent[1],DecodePrkEncrypt.getFromBase64(varContent[2]));
                        map.put(key,decodeFile);
                    }
                }
            }
        }

        if(map != null && map.size() > 0){
            for(Map.Entry<String,String> entry: map.entrySet()){
                // Each ${key} occurrence is replaced literally with its decrypted value; empty
                // content is returned as is.
                if(!deCodeFileContent.equals("")){
                    deCodeFileContent = deCodeFileContent.replace("${"+ entry.getKey() + "}",entry.getValue());
                }
            }
        }
        return deCodeFileContent;
    }

    /**
     * 解密内容
     * @param content
     * @return
     */
    private static String decodeFile( String content ,String  encryptType, String prkEncrypt){
        //解密逻辑
        IEncrypt iEncrypt = GetEncryptBean.getIEncrypt(encryptType);
        // The implementation chosen for encryptType does the actual decryption with the supplied
        // key.
        return iEncrypt.decodeContent(content , prkEncrypt);
    }


    public  static void  main(String args[] ){
        ServiceLoader<IEncrypt> load = ServiceLoader.load(IEncrypt.class);
        IEncrypt iEncrypts = null;
        for (IEncrypt iEncrypt : load) {
            // Keeps the last loaded implementation whose class name contains the impl name
            // registered for type "2".
            if (iEncrypt.getClass().getName().contains(EncryptType.getImpl("2").getImplName())){
                iEncrypts = iEncrypt;
            }
        }

        System.out.println(iEncrypts.decodeContent("",""));
    }
}
