import com.calvatro.cc.client.spring.OccPropertiesLoaderUtils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The library in its host: a Spring context with <occ:configure>, then the same key through the static API.
 */
public class OccExample {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("occ-example.xml");
        System.out.println("placeholder ${demo.greeting} = " + context.getBean("greeting"));
        System.out.println("getStringValue(demo.greeting) = " + OccPropertiesLoaderUtils.getStringValue("demo.greeting"));
        context.close();
    }
}
