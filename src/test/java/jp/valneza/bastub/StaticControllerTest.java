/*
 * Checks how files in the page folder are returned when requested with their extension. Text files
 * have their ${#...#} placeholders filled and are read and written in the charset chosen from
 * Accept-Charset, or UTF-8 without it. The Content-Type reports the type and that charset. A
 * binary file must come back byte for byte, with any placeholder-like text left alone.
 */
package jp.valneza.bastub;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** ページフォルダのファイル返却 (StaticController) */
class StaticControllerTest extends BastubTestSupport {

    @Test
    void textFileHasValuesFilledInWithRequestedCharset() throws Exception {
        String text = "<p>${#PATH1#} ${#q#} ${#URL#} 日本語</p>";
        writePage("dir/a.html", text, "UTF-8");
        writePage("dir/sjis.txt", text, "Shift_JIS");
        // %s takes the file name; ${#URL#} is expected to become the full request URL as MockMvc
        // reports it, with host localhost.
        String expected = "<p>dir hello http://localhost/dir/%s 日本語</p>";

        mvc.perform(get("/dir/a.html").param("q", "hello"))
                .andExpect(header().string("Content-Type", "text/html;charset=UTF-8"))
                .andExpect(content().bytes(String.format(expected, "a.html").getBytes("UTF-8")));
        // The file is stored in Shift_JIS and Shift_JIS is requested, so both the header and the
        // bytes must use that charset.
        mvc.perform(get("/dir/sjis.txt").param("q", "hello").header("Accept-Charset", "Shift_JIS"))
                .andExpect(header().string("Content-Type", "text/plain;charset=Shift_JIS"))
                .andExpect(content().bytes(String.format(expected, "sjis.txt").getBytes(Charset.forName("Shift_JIS"))));
    }

    @Test
    void acceptCharsetListTakesFirstUsableCharset() throws Exception {
        writePage("dir/list.txt", "日本語", "Shift_JIS");
        // x-unknown cannot be used and * names no charset, so Shift_JIS, the next entry, is chosen
        // despite its lowest q: entries are taken in listed order, not by weight.
        mvc.perform(get("/dir/list.txt").header("Accept-Charset", "x-unknown, *;q=0.5, Shift_JIS;q=0.3"))
                .andExpect(header().string("Content-Type", "text/plain;charset=Shift_JIS"))
                .andExpect(content().bytes("日本語".getBytes(Charset.forName("Shift_JIS"))));
        // With only *, the answer falls back to UTF-8.
        mvc.perform(get("/dir/list.txt").header("Accept-Charset", "*"))
                .andExpect(header().string("Content-Type", "text/plain;charset=UTF-8"));
    }

    @Test
    void binaryFileIsAnsweredUnchanged() throws Exception {
        // The array mixes bytes outside ASCII with a literal ${#q#}; an exact match shows that
        // neither placeholder filling nor charset conversion touches binary files.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, '$', '{', '#', 'q', '#', '}', (byte) 0xff};
        FileUtils.writeByteArrayToFile(new File(PAGE_DIR, "dir/b.png"), image);

        // image/png is expected from the .png extension.
        mvc.perform(get("/dir/b.png").param("q", "x"))
                .andExpect(header().string("Content-Type", "image/png"))
                .andExpect(content().bytes(image));
    }
}
