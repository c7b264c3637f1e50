/*
 * A Spring placeholder configurer whose property locations come from client-file uris instead of
 * plain resources. afterPropertiesSet resolves each uri through
 * OccPropertiesLoaderUtils.readClientFile to a local file and registers those files as
 * FileSystemResources. Only then does it let the superclass initialise, so the locations are in
 * place before placeholders are resolved.
 */
package com.calvatro.cc.client.extend;

import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.cc.model.dto.ClientFileDto;

import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PreferencesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class OccPreferencesPlaceholderConfigurer extends PreferencesPlaceholderConfigurer implements InitializingBean {

    private Set<String> globalPropFiles;

    public void setGlobalPropFiles(Set<String> globalPropFiles) {
        this.globalPropFiles = globalPropFiles;
    }

    @Override
    public void afterPropertiesSet() {
        // Throws IllegalArgumentException when the setter was never called. An empty set gives no
        // locations.
        Assert.notNull(globalPropFiles);

        Resource[] ps = new Resource[globalPropFiles.size()];
        int i = 0;
        for(String fileUri : globalPropFiles){
            ClientFileDto clientFileDto = OccPropertiesLoaderUtils.readClientFile(fileUri);
            // The array follows the set's iteration order, which decides whose value is used when
            // keys repeat across files.
            ps[i++] = new FileSystemResource(clientFileDto.getFile().getAbsolutePath());
        }
        setLocations(ps);

        super.afterPropertiesSet();
    }



}
