/*
 * Turns downloaded client files into Properties. Each file's content is decoded first, and if the
 * decoded text still contains ${...} references, a second decoding pass substitutes the variables
 * before Properties.load parses it. convertFiles2Properties applies this to a whole set, keeps its
 * iteration order and skips entries whose file is absent. getGlobalVarKeys both triggers that
 * second pass and extracts variable names in general. The other helpers pick out the client's own
 * directories and write decoded text to disk as UTF-8.
 */
package com.calvatro.cc.client.util;

import com.calvatro.cc.client.constant.OccClientConstant;
import com.calvatro.cc.client.exception.OccClientConfigException;
import com.calvatro.cc.model.dto.ClientFileDto;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class OccClientUtil {

    /** 客户端自身目录,兼容模式下遍历时忽略 */
    private static final List<String> IGNORE_DIRECTORIES = Arrays.asList(OccClientConstant.LOCAL_DIR, OccClientConstant.SNAPSHOT_DIR, OccClientConstant.TEMP_DIR, "rollback");

    /**
     * Captures the text between "${" and the first "}". An empty "${}" yields an empty name, and
     * braces do not nest: "${a${b}}" yields "a${b".
     */
    private static final Pattern GLOBAL_VAR = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * 解密文件并替换全局变量后转成Properties
     */
    public static Properties convertFile2Properties(ClientFileDto clientFileDto) {
        String content = EncryptUtils.decodeFileContent(clientFileDto);
        // The variable pass runs only when the decoded text holds at least one ${...}.
        // distinct=false is enough here because only the count matters.
        if(getGlobalVarKeys(content, false).size() > 0) {
            content = EncryptUtils.decodeVarFileContent(clientFileDto, content);
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            throw new OccClientConfigException("read occConfig error , file name is :" + clientFileDto.getFile().getName(), e);
        }
        return properties;
    }

    public static Set<Properties> convertFiles2Properties(Set<ClientFileDto> files) {
        // LinkedHashSet keeps the files' iteration order, so a caller that merges the results in
        // order lets later files override earlier ones. Two Properties with equal entries collapse
        // into one element, because Hashtable equality compares contents.
        Set<Properties> sets = new LinkedHashSet<>();
        // A null set gives an empty result rather than an exception, and a DTO whose file is null
        // or missing is skipped without notice.
        if(files != null) {
            for(ClientFileDto clientFileDto : files) {
                if(clientFileDto.getFile() != null && clientFileDto.getFile().exists()) {
                    sets.add(convertFile2Properties(clientFileDto));
                }
            }
        }
        return sets;
    }

    public static boolean isIgnoreDirectory(File file) {
        // Compares the bare name only, so a directory called, for example, "rollback" is ignored
        // at any depth, not just at the top.
        return IGNORE_DIRECTORIES.contains(file.getName());
    }

    /**
     * 取出内容中${...}内的变量名,按出现顺序;distinct时每个名字只取一次
     */
    public static List<String> getGlobalVarKeys(String content, boolean distinct) {
        List<String> keys = new ArrayList<>();
        if(content == null) {
            return keys;
        }
        Matcher matcher = GLOBAL_VAR.matcher(content);
        while(matcher.find()) {
            String key = matcher.group(1);
            // With distinct, keys.contains is a linear search. "${a}${b}${a}" gives [a, b] with
            // distinct and [a, b, a] without it.
            if(!distinct || !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * 解密后的内容写入文件(UTF-8)
     */
    public static void decodeFileToTmpFIle(String content, File file) {
        try {
            // Overwrites an existing file. Commons IO creates missing parent directories first.
            FileUtils.writeStringToFile(file, content, "UTF-8");
        } catch (IOException e) {
            throw new OccClientConfigException("write decode file error , file name is :" + file.getAbsolutePath(), e);
        }
    }
}
