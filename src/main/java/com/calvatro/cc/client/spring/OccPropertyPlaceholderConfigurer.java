/*
 * Downloads config files from each comma-separated pool when the bean is initialised. Each
 * existing properties file is decrypted and has its global variables filled in, and all files are
 * merged into one Properties set. That set becomes this configurer's placeholder source and is
 * stored in OccPropertiesLoaderUtils, which getObject returns. It is also appended once, across
 * all instances, to the Spring Environment. start relies on the environment and bean name that
 * Spring's Aware callbacks set beforehand.
 */
package com.calvatro.cc.client.spring;

import com.calvatro.cc.client.constant.OccClientConstant;
import com.calvatro.cc.client.http.OccDownloadService;
import com.calvatro.cc.client.util.EncryptUtils;
import com.calvatro.cc.client.util.OccClientUtil;
import com.calvatro.cc.model.dto.ClientFileDto;
import com.calvatro.cc.model.util.FileExtensionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class OccPropertyPlaceholderConfigurer  extends PropertyPlaceholderConfigurer 
		implements InitializingBean, FactoryBean<Properties>, EnvironmentAware {

	private static final Logger logger = LoggerFactory.getLogger(OccPropertyPlaceholderConfigurer.class);

	private static final String _PREFIX = "[Occ Client AutoSpring] - ";

	/** 优先级,随实例递增 */
	private static volatile int _ORDER = 0;
	
	// 允许请求多个occ服务
	private String pool;
	
	// 全局文件
	private Set<String> globalPropFiles ;
	
	private Environment environment;
	
	private String beanName;
	
	private String appointLog4j2Conf;
	
	/**
	 * Passed unchanged to OccDownloadService for every pool; it defaults to the OR search type.
	 */
	private int searchType = OccClientConstant.SEARCH_TYPE_OR;
	
	public void setPool(String pool) {
		this.pool = pool;
	}

	public void setGlobalPropFiles(Set<String> globalPropFiles) {
		this.globalPropFiles = globalPropFiles;
	}

	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}

	public void setAppointLog4j2Conf(String appointLog4j2Conf) {
		this.appointLog4j2Conf = appointLog4j2Conf;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// checkConfig must run first: it rejects a null pool, which start would otherwise fail on
		// when splitting.
		checkConfig();
		if(!StringUtils.isEmpty(appointLog4j2Conf))
			OccPropertiesLoaderUtils.appointLog4j2Conf(appointLog4j2Conf);
		start();
	}
	
	private void checkConfig() {
		Assert.notNull(pool,"pool is required!");
		// An unset order is Integer.MAX_VALUE, so the first such instance gets order 1 and the
		// next gets 2. An explicit order of 5 instead resets the shared counter to 5, so the next
		// default instance gets 6.
		if (super.getOrder() == Integer.MAX_VALUE) {
			// getOrder()默认值为Integer.MAX_VALUE，先设置order的初始值
			super.setOrder(++_ORDER);
		} else {
			_ORDER = super.getOrder();
		}
		// 替换失败是否抛出异常，true允许失败
		setIgnoreUnresolvablePlaceholders(true);
	}

	public void start() {
		Set<ClientFileDto> fileSet = new LinkedHashSet<>();
		// For "a,b", each pool is downloaded in turn. The LinkedHashSet keeps first-seen order and
		// drops files that ClientFileDto's equals treats as duplicates.
		String[] pools = pool.split(",");
		for (String iPool : pools) {
			Set<ClientFileDto> poolFiles = OccDownloadService.getInstance().init(iPool,searchType,globalPropFiles,OccClientConstant.CallMode.XML);
			if(logger.isInfoEnabled())
				logger.info("Load pool '{}' files count:{}",iPool,poolFiles.size());
			fileSet.addAll(poolFiles);
		}
		// With no files, no properties are set and the Environment is left untouched.
		if(fileSet.isEmpty()) {
			logger.info("{}Occ configuration did not check any configuration items...",_PREFIX);
			return;
		}
		Properties globalPropertiesSet = new Properties();

		for (ClientFileDto proFile : fileSet) {
			if(logger.isInfoEnabled())
				logger.info("{}Loading {}",_PREFIX,proFile.getFile().getAbsolutePath());
			if (!proFile.getFile().exists()) {
				logger.error("{}{} is not exists,may not be successful,ignore!",_PREFIX,proFile.getFile().getAbsoluteFile());
				continue;
			}
			if(!FileExtensionUtil.isPropFile(proFile.getFile().getName())) {
				if(logger.isInfoEnabled())
					logger.info("{}{} is not a properties file,ignore!",_PREFIX,proFile.getFile().getAbsolutePath());
				continue;
			}
			
			Properties p = new Properties();
			try {
				// An unreadable unencrypted file decodes to "", so it adds no keys; an unreadable
				// encrypted file throws and aborts startup.
				String decodeFileContent = EncryptUtils.decodeFileContent(proFile);
				// 替换全局变量,如果当前文件存在非当前文件的全局变量替换
				List<String> globalVarKeys = OccClientUtil.getGlobalVarKeys(decodeFileContent, false);
				// Variable substitution runs only when the content references global variable
				// keys.
				if(globalVarKeys.size() > 0 ) {
					decodeFileContent = EncryptUtils.decodeVarFileContent(proFile,decodeFileContent);
				}
				p.load(new StringReader(decodeFileContent));
				// A key defined in several files takes the value from the last file in pool order.
				globalPropertiesSet.putAll(p);
			} catch (IOException e) {
				// Only IOException from loading is caught; the file is skipped and the remaining
				// files still load.
				logger.error("{}Load failed,cause by {}",_PREFIX,e.getMessage());
				logger.error(e.getMessage(),e);
			}
		}
		// Gives the merged set to PropertyPlaceholderConfigurer as its local properties for
		// resolving ${...} in bean definitions.
		this.setProperties(globalPropertiesSet);
		OccPropertiesLoaderUtils.putAll(globalPropertiesSet);
        if(logger.isInfoEnabled())
        	logger.info("{}Occ configuration has been loaded to complete.",_PREFIX);
        // This unlocked check avoids the synchronized call after the first instance has
        // registered; processsEnvironment checks the flag again under the lock.
        if(!_INIT_ADD_LAST)
        	processsEnvironment(globalPropertiesSet);
	}
	/** 配置是否已加入Environment */
	private static volatile boolean _INIT_ADD_LAST;
	
    private synchronized void processsEnvironment(Properties globalPropertiesSet) {
        // Only a ConfigurableEnvironment exposes mutable sources; otherwise the flag stays false
        // and a later instance may register instead.
        if (!_INIT_ADD_LAST && environment instanceof ConfigurableEnvironment) {
            ConfigurableEnvironment env = (ConfigurableEnvironment) environment;
            MutablePropertySources propertySources = env.getPropertySources();
            PropertiesPropertySource propertyConfigurer = new PropertiesPropertySource(beanName, globalPropertiesSet);
            // addLast gives these properties the lowest precedence, so existing sources such as
            // system properties win on the same key.
            propertySources.addLast(propertyConfigurer);
            _INIT_ADD_LAST = true;
        }
    }
    

	@Override
	public Properties getObject() throws Exception {
		// Returns the shared store that start filled, which can hold properties from every
		// instance rather than only this one's.
		return OccPropertiesLoaderUtils.getAll();
	}

	@Override
	public Class<Properties> getObjectType() {
		return Properties.class;
	}

	@Override
	public final boolean isSingleton() {
		return true;
	}

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }


    @Override
   	public void setBeanName(String beanName) {
   		// Forwarding to super keeps the placeholder configurer's own bean-name handling; the
   		// stored copy names the Environment property source.
   		super.setBeanName(beanName);
   		this.beanName = beanName;
   	}

}
