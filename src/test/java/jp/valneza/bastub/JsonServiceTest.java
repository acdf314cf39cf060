/*
 * Exercises the JSON answer path: a request for /x/y is answered from the template x/y.json. Its
 * ${column} placeholders are filled from the data sheet of x/y.xlsx, ${#key#} placeholders from
 * request values or the path, and rows are narrowed by the filter sheet. All pages are written
 * once before the tests into the shared folder. The cases cover value typing, comparison
 * operators, empty filter values, path and list filters, JSON and form bodies, array repetition,
 * error answers, and the auto_create setting in a nested class with its own context.
 */
package jp.valneza.bastub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** テンプレートJSONとExcelから応答JSONを作るジョブ (AnyRestController → JsonService.getAny) */
class JsonServiceTest extends BastubTestSupport {

    /**
     * Shared data sheet of a header and three rows; the id and price values are all digits, so
     * writeBook stores them as numeric cells.
     */
    static final String[][] ITEMS = {
        {"id", "name", "price", "cat"},
        {"1", "apple", "100", "fruit"},
        {"2", "banana", "250", "fruit"},
        {"3", "carrot", "80", "veg"},
    };
    /**
     * A template with one object per remaining row, used through expectNames.
     */
    static final String NAMES = "[{\"name\":\"${name}\"}]";

    @BeforeAll
    static void setUpPages() throws Exception {
        // ${#user#} is filled from the user parameter and ${#PATH1#} from the path; the items
        // array repeats once per data row.
        writePage("api/items.json", "{\"user\":\"${#user#}\",\"path\":\"${#PATH1#}\",\"items\":[{\"id\":${id},\"name\":\"${name}\"}]}");
        writeBook("api/items.xlsx", ITEMS, null);

        writePage("api/compare.json", NAMES);
        // Each filter row binds the price column to its own request key with a different operator,
        // so the parameter sent selects the operator under test.
        writeBook("api/compare.xlsx", ITEMS, new String[][] {
            {"price", "=", "eq"}, {"price", "==", "eqeq"}, {"price", "<", "lt"}, {"price", "<=", "le"},
            {"price", ">", "gt"}, {"price", ">=", "ge"}, {"price", "!=", "ne"}, {"price", "<>", "ne2"},
        });

        writePage("fruit/list.json", NAMES);
        // Two filters: cat against a path reference, and id against the comma-separated ids
        // parameter through the [,] type.
        writeBook("fruit/list.xlsx", ITEMS, new String[][] {{"cat", "=", "$2"}, {"id", "[,]", "ids"}});

        // ${#q.name#} reads the nested key q.name when the body is JSON.
        writePage("api/body.json", "{\"user\":\"${#user#}\",\"q\":\"${#q.name#}\",\"items\":[{\"name\":\"${name}\"}]}");
        writeBook("api/body.xlsx", ITEMS, new String[][] {{"name", "=", "name"}});

        writePage("api/nest.json", "{\"cat\":\"${cat}\",\"items\":[{\"name\":\"${name}\"}],\"cats\":[{\"c\":\"${cat}\"}]}");
        writeBook("api/nest.xlsx", ITEMS, null);
        writePage("api/nodata.json", "{\"items\":[{\"a\":\"x\"}]}");

        // The template is cut short and cannot be parsed.
        writePage("api/broken.json", "{\"a\": ");
        // Placeholders without quotes; ${nosuch} names neither a column nor a request key.
        writePage("api/bare.json", "{\"n\": ${price}, \"t\": ${name}, \"q\": ${#q#}, \"u\": ${#user#}, \"none\": ${nosuch}}");
        writeBook("api/bare.xlsx", ITEMS, null);

        writePage("api/types.json", "{\"n\":5,\"b\":true,\"z\":null,\"a\":[1,\"${#q#}\",false,null]}");
        writePage("api/rows.json", "[{\"id\":${id},\"name\":\"${name}\"}]");
        // The id 12345678901 exceeds the int range, and the empty last row has no cells. The
        // filter sheet's first row is null, so only row 1 exists.
        writeBook("api/rows.xlsx", new String[][] {{"id", "name"}, {"12345678901", "big"}, {"2", "small"}, {}},
                new String[][] {null, {"id", "=", "id"}});
    }

    @Test
    void answersTemplateFilledFromWorkbook() throws Exception {
        // The strict match (true) rejects extra fields, and the wildcard CORS header is expected
        // on the JSON answer.
        mvc.perform(get("/api/items").param("user", "taro"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "*"))
                .andExpect(content().json("{\"user\":\"taro\",\"path\":\"api\",\"items\":["
                        + "{\"id\":1,\"name\":\"apple\"},{\"id\":2,\"name\":\"banana\"},{\"id\":3,\"name\":\"carrot\"}]}", true));
    }

    @Test
    void barePlaceholderAnswersNumbersAsNumbersAndTheRestAsStrings() throws Exception {
        // Bare placeholders keep numeric values as numbers (price 100, q=1.5) and quote text. An
        // unknown placeholder comes back as its own literal text in quotes.
        mvc.perform(get("/api/bare").param("q", "1.5").param("user", "taro")).andExpect(content().json(
                "{\"n\":100,\"t\":\"apple\",\"q\":1.5,\"u\":\"taro\",\"none\":\"${nosuch}\"}", true));
    }

    @Test
    void templateNumbersBooleansAndNullsKeepTheirTypes() throws Exception {
        mvc.perform(get("/api/types").param("q", "x")).andExpect(content().json(
                "{\"n\":5,\"b\":true,\"z\":null,\"a\":[1,\"x\",false,null]}", true));
    }

    @Test
    void longNumbersAndRowsWithoutCellsInTheWorkbook() throws Exception {
        // The id filter must match the large numeric cell, which is printed as the whole number;
        // the row without cells must not disturb reading.
        mvc.perform(get("/api/rows").param("id", "12345678901"))
                .andExpect(content().json("[{\"id\":12345678901,\"name\":\"big\"}]", true));
    }

    /**
     * Builds the expected array in order; for example ("apple","carrot") gives
     * [{"name":"apple"},{"name":"carrot"}]. The sb.length() > 1 test puts a comma before every
     * name but the first, and the strict match makes order and count matter.
     */
    private void expectNames(String url, String... names) throws Exception {
        StringBuilder sb = new StringBuilder("[");
        for (String name : names) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"name\":\"").append(name).append("\"}");
        }
        mvc.perform(get(url)).andExpect(content().json(sb.append("]").toString(), true));
    }

    @Test
    void filterOperatorsCompareNumbersAsNumbers() throws Exception {
        // Prices are 100, 250 and 80. Comparing numbers, lt=100 keeps only carrot (80), where a
        // text comparison of "80" and "100" would not. le=100 keeps apple and carrot, = and ==
        // both match 100, and != and <> both drop it.
        expectNames("/api/compare?eq=100", "apple");
        expectNames("/api/compare?eqeq=100", "apple");
        expectNames("/api/compare?lt=100", "carrot");
        expectNames("/api/compare?le=100", "apple", "carrot");
        expectNames("/api/compare?gt=100", "banana");
        expectNames("/api/compare?ge=100", "apple", "banana");
        expectNames("/api/compare?ne=100", "banana", "carrot");
        expectNames("/api/compare?ne2=100", "banana", "carrot");
    }

    @Test
    void emptyOrAbsentValueMatchesAllRowsExceptWithDoubleEquals() throws Exception {
        // No parameter and an empty value both leave the = filter unapplied, so every row is
        // returned. With == an empty value matches no row, so the array is empty.
        expectNames("/api/compare", "apple", "banana", "carrot");
        expectNames("/api/compare?eq=", "apple", "banana", "carrot");
        expectNames("/api/compare?eqeq=");
    }

    @Test
    void pathSegmentAndDelimitedListFilters() throws Exception {
        // Without ids only the cat filter applies, keeping the two fruit rows. With ids=2,3 rows 2
        // and 3 pass, and the cat filter then drops carrot as veg, leaving banana.
        expectNames("/fruit/list", "apple", "banana");
        expectNames("/fruit/list?ids=2,3", "banana");
    }

    @Test
    void requestBodyAndFormValuesFillAndFilter() throws Exception {
        // In the JSON body, the top-level user fills ${#user#}, the nested q.name fills
        // ${#q.name#}, and the name filter keeps only banana.
        mvc.perform(post("/api/body").contentType(MediaType.APPLICATION_JSON)
                .content("{\"user\":\"hanako\",\"q\":{\"name\":\"banana\"}}"))
                .andExpect(content().json("{\"user\":\"hanako\",\"q\":\"banana\",\"items\":[{\"name\":\"banana\"}]}", true));
        // The match is not strict because q is absent from the form, so the q field is left out of
        // the expected JSON.
        mvc.perform(post("/api/body").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .content("name=apple&user=jiro"))
                .andExpect(content().json("{\"user\":\"jiro\",\"items\":[{\"name\":\"apple\"}]}"));
    }

    @Test
    void arraysRepeatPerRowCollapseAndFollowTheRowsAbove() throws Exception {
        // Expected: the top-level cat takes fruit from the first row, items then hold only rows
        // with that cat, and cats yields one element rather than one per row.
        mvc.perform(get("/api/nest")).andExpect(content().json(
                "{\"cat\":\"fruit\",\"items\":[{\"name\":\"apple\"},{\"name\":\"banana\"}],\"cats\":[{\"c\":\"fruit\"}]}", true));
        // dataシートが無い場合は要素を1つだけ生成
        mvc.perform(get("/api/nodata")).andExpect(content().json("{\"items\":[{\"a\":\"x\"}]}", true));
    }

    @Test
    void errorPaths() throws Exception {
        // A missing template answers 404 with a body beginning "no_file - ".
        mvc.perform(get("/api/missing"))
                .andExpect(status().isNotFound())
                .andExpect(content().string(startsWith("no_file - ")));
        mvc.perform(get("/api/broken")).andExpect(status().isNotFound());

        // Moving the shared page folder away stands for a missing root, and the answer is expected
        // to name the pagedata.root property. The rename back in finally matters because every
        // test class uses this folder.
        File moved = new File(PAGE_DIR.getPath() + ".moved");
        assertThat(PAGE_DIR.renameTo(moved)).isTrue();
        try {
            mvc.perform(get("/api/items"))
                    .andExpect(content().string(containsString("pagedata.root")));
        } finally {
            assertThat(moved.renameTo(PAGE_DIR)).isTrue();
        }
    }

    /**
     * A separate context with auto_create=true and its own MockMvc.
     */
    @Nested
    @TestPropertySource(properties = "auto_create=true")
    class AutoCreate {
        @Autowired
        MockMvc autoCreateMvc;

        @Test
        void writesPlaceholderThatStillAnswersNotFound() throws Exception {
            // The first request writes auto/new.json and still answers 404; the second answers 404
            // as well, now with the file present.
            autoCreateMvc.perform(get("/auto/new")).andExpect(status().isNotFound());
            assertThat(new File(PAGE_DIR, "auto/new.json")).exists();
            autoCreateMvc.perform(get("/auto/new")).andExpect(status().isNotFound());
        }
    }
}
