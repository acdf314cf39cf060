/*
 * Checks URL rewriting driven by replace.properties on the test classpath, and page rendering
 * through Thymeleaf. The first test appends a rule to that file and sets its modification time,
 * then expects the next request to follow the changed rule. The second replaces the file with a
 * folder and calls ReplaceFilter directly, expecting the URI to pass through unchanged. Each test
 * restores the file in finally because the other tests read it too. The last test requests a page
 * without an extension and checks the Thymeleaf output and its context-prefixed links.
 */
package jp.valneza.bastub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import jp.valneza.bastub.filter.ReplaceFilter;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** URL置換 (ReplaceFilter) と、Thymeleafビューでのページ描画 (BastubLinkBuilder) */
class ReplaceFilterTest extends BastubTestSupport {

    @Test
    void rewritesUrlFromReplacePropertiesAndRereadsChanges() throws Exception {
        writePage("new/x.json", "{\"at\":\"new\"}");
        writePage("newer/x.json", "{\"at\":\"newer\"}");
        File file = new File(getClass().getResource("/replace.properties").getFile());
        String original = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            // The appended rule replaces /old/ with /new/, so /old/x is answered from new/x.json.
            FileUtils.writeStringToFile(file, original + "/old/ /new/\n", StandardCharsets.UTF_8);
            // Distinct, increasing modification times, the second one second later, let the
            // changed content be noticed even when both writes fall in the same clock tick.
            file.setLastModified(1_000_000_000_000L);
            mvc.perform(get("/old/x")).andExpect(content().json("{\"at\":\"new\"}"));

            FileUtils.writeStringToFile(file, original + "/old/ /newer/\n", StandardCharsets.UTF_8);
            file.setLastModified(1_000_000_001_000L);
            mvc.perform(get("/old/x")).andExpect(content().json("{\"at\":\"newer\"}"));
        } finally {
            FileUtils.writeStringToFile(file, original, StandardCharsets.UTF_8);
        }
    }

    @Test
    void unreadableDefinitionFileLeavesUrlsUnchanged() throws Exception {
        File file = new File(getClass().getResource("/replace.properties").getFile());
        File saved = new File(file.getPath() + ".saved");
        assertThat(file.renameTo(saved)).isTrue();
        try {
            // A folder under the same name cannot be read as a properties file.
            assertThat(file.mkdir()).isTrue();
            MockFilterChain chain = new MockFilterChain();
            // The filter is built directly and run against a mock chain, outside the Spring
            // context.
            new ReplaceFilter().doFilter(new MockHttpServletRequest("GET", "/some/x"), new MockHttpServletResponse(), chain);
            // The request handed on to the chain still reports the original URI.
            assertThat(((HttpServletRequest) chain.getRequest()).getRequestURI()).isEqualTo("/some/x");
        } finally {
            // The empty folder must be deleted before the saved file can be renamed back.
            file.delete();
            saved.renameTo(file);
        }
    }

    @Test
    void pageWithoutExtensionRendersThroughThymeleafWithContextLinks() throws Exception {
        writePage("app1/page.html", "<html xmlns:th=\"http://www.thymeleaf.org\"><body>"
                + "<p th:text=\"${param.q}\">q</p><a th:href=\"@{/css/a.css}\">css</a></body></html>");

        // The URL has no extension but app1/page.html exists; param.q fills the paragraph, and
        // @{/css/a.css} is expected to gain the /app1 prefix.
        mvc.perform(get("/app1/page").param("q", "hello"))
                .andExpect(content().string(allOf(
                        containsString("<p>hello</p>"),
                        containsString("href=\"/app1/css/a.css\""))));
    }
}
