/*
 * Checks that the application answers a JSON page both when started by Spring Boot through MockMvc
 * and when deployed into an embedded Tomcat the way a WAR would be. One template, some/path.json,
 * is written before the tests; its ${#PATH1#} value is expected to become the first path segment.
 * Both tests therefore request /some/path and expect "some". The Tomcat test passes the shared
 * page folder as a context parameter and starts Spring through SpringServletContainerInitializer
 * with ServletInitializer as the only initializer class.
 */
package jp.valneza.bastub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.SpringServletContainerInitializer;

/** アプリケーションの起動: Spring Bootでの起動と、サーブレットコンテナ(WAR)での起動 */
class BastubApplicationTest extends BastubTestSupport {

    @BeforeAll
    static void setUpPage() throws Exception {
        writePage("some/path.json", "{\"first\":\"${#PATH1#}\"}");
    }

    @Test
    void startsAndAnswers() throws Exception {
        mvc.perform(get("/some/path"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"first\":\"some\"}"));
    }

    @Test
    void servletContainerRunsServletInitializer() throws Exception {
        File base = Files.createTempDirectory("bastub-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        // Port 0 lets the operating system pick a free port; the real one is read back from the
        // connector after start.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", base.getAbsolutePath());
        context.addParameter("pagedata.root", PAGE_DIR.getAbsolutePath());
        context.addServletContainerInitializer(new SpringServletContainerInitializer(), Set.of(ServletInitializer.class));
        // getConnector creates the default connector; without it the started server would have no
        // HTTP listener to call.
        tomcat.getConnector();
        tomcat.start();
        try {
            URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/some/path");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            assertThat(con.getResponseCode()).isEqualTo(200);
            String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The expected text has a space after the colon, matching the formatting of the body
            // served through the container.
            assertThat(body).contains("\"first\": \"some\"");
        } finally {
            // Stop and destroy run in finally, so the server and its port are released even when
            // an assertion fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
