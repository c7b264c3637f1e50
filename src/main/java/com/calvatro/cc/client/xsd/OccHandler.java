/*
 * Maps the namespace's configure element to OccDefinitionParser, so each such element yields one
 * configurer bean.
 */
package com.calvatro.cc.client.xsd;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class OccHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("configure", new OccDefinitionParser());
    }
}
