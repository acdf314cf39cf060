/*
 * Gives every test class a Spring Boot context with MockMvc whose pagedata.root points at one
 * temporary folder, plus helpers that write text pages and Excel workbooks into it. The folder is
 * created once when the class is loaded and registered as a dynamic property before the context
 * starts. All subclasses therefore share the folder and every file written into it, so tests in
 * different classes must pick distinct paths. writeBook builds an XSSF workbook whose optional
 * data and filter sheets are filled by writeSheet.
 */
package jp.valneza.bastub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** テスト共通: 一時フォルダのページデータを設定したアプリケーションと、その作成ヘルパー */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class BastubTestSupport {

    /** 全テストで共有するページデータのフォルダ */
    protected static final File PAGE_DIR = createPageDir();

    @Autowired
    protected MockMvc mvc;

    /**
     * The checked IOException is wrapped because a static field initialiser cannot throw it.
     */
    private static File createPageDir() {
        try {
            return Files.createTempDirectory("bastub-pages").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void pageDataRoot(DynamicPropertyRegistry registry) {
        // A method reference is used, so the path is read when the context resolves the property.
        registry.add("pagedata.root", PAGE_DIR::getAbsolutePath);
    }

    /** ページデータのフォルダにテキストファイルを書く */
    protected static void writePage(String path, String text, String charset) throws IOException {
        // FileUtils.writeStringToFile creates missing parent folders, so nested paths such as
        // api/items.json need no mkdirs.
        FileUtils.writeStringToFile(new File(PAGE_DIR, path), text, Charset.forName(charset));
    }

    /** ページデータのフォルダにUTF-8のテキストファイルを書く */
    protected static void writePage(String path, String text) throws IOException {
        writePage(path, text, "UTF-8");
    }

    /**
     * ページデータのフォルダにExcelファイルを書く.
     * dataがnullならdataシートなし、filterがnullならfilterシートなし. 数字だけの値は数値セルにする.
     * nullの行は作らず、空の行はセルの無い行にする.
     */
    protected static void writeBook(String path, String[][] data, String[][] filter) throws IOException {
        File file = new File(PAGE_DIR, path);
        // FileOutputStream does not create folders, so the parents must exist before the stream
        // opens.
        file.getParentFile().mkdirs();
        // Both resources are closed in reverse order after the workbook is written.
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            writeSheet(wb, "data", data);
            writeSheet(wb, "filter", filter);
            wb.write(out);
        }
    }

    private static void writeSheet(Workbook wb, String name, String[][] values) {
        // A null array means the sheet is not created at all, which the application sees as an
        // absent sheet.
        if (values == null) return;
        Sheet sheet = wb.createSheet(name);
        for (int r = 0; r < values.length; r++) {
            // A null row is skipped but r still advances, so later rows keep their index; for
            // example {null, {...}} puts the second entry on row 1 and leaves row 0 absent.
            if (values[r] == null) continue;
            Row row = sheet.createRow(r);
            for (int c = 0; c < values[r].length; c++) {
                String v = values[r][c];
                // Row 0 is the header and always stays text; in later rows a value made only of
                // digits becomes a numeric cell, so "100" is stored as 100.0, while "" or "1.5"
                // stay strings.
                if (r > 0 && v.matches("[0-9]+")) {
                    row.createCell(c).setCellValue(Double.parseDouble(v));
                } else {
                    row.createCell(c).setCellValue(v);
                }
            }
        }
    }
}
