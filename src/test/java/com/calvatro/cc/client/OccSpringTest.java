/*
 * Loads pools through Spring XML and checks three routes to the values: ${...} placeholders in
 * beans, the context's Environment, and the Properties bean named by the element's id. It then
 * checks the static OccPropertiesLoaderUtils lookups over what was loaded. Later tests cover
 * searchType 1, the required pool attribute, and the order of sources in
 * OccPreferencesPlaceholderConfigurer.
 */
package com.calvatro.cc.client;

import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;

import static com.calvatro.cc.client.OccFixture.context;
import static com.calvatro.cc.client.OccFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Spring XML: <occ:configure>, OccPreferencesPlaceholderConfigurer, and the lookups over what they loaded. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // only the first configurer adds its properties to the Environment
public class OccSpringTest {

    private static OccFixture fixture;

    @BeforeClass
    public static void setUp() throws Exception {
        fixture = new OccFixture("spring-ns", "dev");
        fixture.serve(1, "a/one.properties", "a.name=alpha\na.count=3\na.on=true\n");
        fixture.serve(1, "a/extra.properties", "a.extra=x\n");
        fixture.serve(1, "a/notes.txt", "skipped.key=1\n");
        fixture.serve(1, "b/two.properties", "b.name=beta\n");
    }

    @Test
    public void a_configureLoadsPoolsIntoPlaceholdersEnvironmentAndLookups() {
        // pool takes a comma-separated list, so keys from both a and b resolve in one placeholder
        // string.
        try (GenericXmlApplicationContext context = context("<occ:configure id=\"occ\" pool=\"a,b\"/>" + value("${a.name}-${b.name}|${a.extra}"))) {
            assertEquals("alpha-beta|x", context.getBean("value"));
            assertEquals("beta", context.getEnvironment().getProperty("b.name"));
            assertEquals("alpha", context.getBean("occ", Properties.class).getProperty("a.name"));
        }
        // These static lookups run after the context is closed, so the loaded values outlive it.
        assertFalse("a non-.properties file is skipped", OccPropertiesLoaderUtils.containsKey("skipped.key"));
        assertTrue(OccPropertiesLoaderUtils.containsKey("a.name"));
        assertEquals("alpha", OccPropertiesLoaderUtils.getValue("a.name"));
        assertEquals("beta", OccPropertiesLoaderUtils.getStringValue("b.name"));
        // The stored text "3" and "true" is converted by the typed getters.
        assertEquals(Integer.valueOf(3), OccPropertiesLoaderUtils.getIntValue("a.count"));
        assertEquals(Boolean.TRUE, OccPropertiesLoaderUtils.getBooleanValue("a.on"));
    }

    @Test
    public void b_searchTypeOneLoadsOnlyTheListedFiles() {
        // With searchType 1, only the listed file is loaded, even with whitespace around it in the
        // body. a.extra from the same pool and everything from b stay unresolved.
        try (GenericXmlApplicationContext context = context("<occ:configure id=\"only\" pool=\"a\" searchType=\"1\">\n a/one.properties\n</occ:configure>"
                + value("${a.name}-${b.name}|${a.extra}"))) {
            assertEquals("alpha-${b.name}|${a.extra}", context.getBean("value"));
        }
    }

    @Test
    public void c_poolIsRequired() {
        try (GenericXmlApplicationContext context = context("<occ:configure id=\"nopool\"/>")) {
            fail("loaded without a pool");
        } catch (BeanCreationException e) {
            // getMostSpecificCause unwraps Spring's exception chain to reach the parser's own
            // message.
            assertEquals("pool is required!", e.getMostSpecificCause().getMessage());
        }
    }

    @Test
    public void d_preferencesConfigurerTakesLocalThenSnapshotThenServerThenHome() throws Exception {
        // Each of l, s and t is served, but l and s also have local/ and snapshot/ copies that
        // must win. h is not served and exists only in the home.
        for (String name : new String[] {"l", "s", "t"}) {
            fixture.serve(1, "g/" + name + ".properties", "g." + name + "=served\n");
        }
        OccFixture.write(fixture.home, "local/g/l.properties", "g.l=local\n");
        OccFixture.write(fixture.home, "snapshot/g/s.properties", "g.s=snapshot\n");
        OccFixture.write(fixture.home, "g/h.properties", "g.h=home\n");
        String files = "<set><value>g/l.properties</value><value>g/s.properties</value><value>g/t.properties</value><value>g/h.properties</value></set>";
        try (GenericXmlApplicationContext context = context("<bean class=\"com.calvatro.cc.client.extend.OccPreferencesPlaceholderConfigurer\">"
                + "<property name=\"globalPropFiles\">" + files + "</property></bean>"
                + value("${g.l} ${g.s} ${g.t} ${g.h}"))) {
            assertEquals("local snapshot served home", context.getBean("value"));
        }
        // t came from the server, and the configurer keeps its copy under temp/.
        assertTrue(new File(fixture.home, "temp/g/t.properties").exists());
    }
}
