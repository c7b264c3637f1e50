/*
 * Builds the Spring bean definition for an OccPropertyPlaceholderConfigurer from one XML element.
 * Each non-blank attribute among order, pool, searchType and appointLog4j2Conf becomes a bean
 * property, and the element's text becomes the globalPropFiles set.
 */
package com.calvatro.cc.client.xsd;

import com.calvatro.cc.client.spring.OccPropertyPlaceholderConfigurer;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class OccDefinitionParser extends AbstractSingleBeanDefinitionParser {

   
    @Override
    protected Class<OccPropertyPlaceholderConfigurer> getBeanClass(Element element) {
        return OccPropertyPlaceholderConfigurer.class;
    }

    @Override
    protected void doParse(Element element, BeanDefinitionBuilder bean) {
    	String order = element.getAttribute("order");
        if (StringUtils.hasText(order)) {
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "1a", so a
            // bad order or searchType attribute stops parsing of the whole element.
            bean.addPropertyValue("order", Integer.valueOf(order));
        }

        String pool = element.getAttribute("pool");
        if (StringUtils.hasText(pool)) {
            bean.addPropertyValue("pool", pool);
        }

        String searchType = element.getAttribute("searchType");
        if (StringUtils.hasText(searchType)) {
            bean.addPropertyValue("searchType",  Integer.valueOf(searchType));
        }
        
        String appointLog4j2Conf = element.getAttribute("appointLog4j2Conf");
        if (StringUtils.hasText(appointLog4j2Conf)) {
            bean.addPropertyValue("appointLog4j2Conf",  appointLog4j2Conf);
        }
        
        //若配置，则将标签内以空白分隔的文件列表作为 globalPropFiles，否则置空
        String urls = element.getTextContent();
        if(StringUtils.hasText(urls)) {
	        // Trimming before the split keeps leading whitespace from producing an empty first
	        // entry, so " a.properties\n  b.properties " yields exactly two names.
	        String[] urlSet = urls.trim().split("\\s+");
	    	// The LinkedHashSet drops repeated file names but keeps the order in which they were
	    	// written.
	    	Set<String> fileSets = new LinkedHashSet<String>(Arrays.asList(urlSet));
	        bean.addPropertyValue("globalPropFiles", fileSets);
        } else {
        	bean.addPropertyValue("globalPropFiles", null);
        }
    }

  
}
