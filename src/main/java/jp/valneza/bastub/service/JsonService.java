/*
 * Serves stub HTTP responses: getAny resolves the request path and method to an Excel workbook and
 * a JSON template under the page directory. It reads the "filter" and "data" sheets and gathers
 * request values from query parameters and a posted JSON body. It keeps only the data rows that
 * pass the filters, then fills the template's placeholders from those rows. Workbooks are cached
 * by absolute path and modification time, and their shared sheets are trimmed in place, so
 * readWorkbook and trimDataSheet are synchronized. setDataToJsonObject and getExtendJsonArray call
 * each other recursively, and each object template inside an array is repeated once per remaining
 * data row.
 */
package jp.valneza.bastub.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valneza.bastub.BastubConsts;
import jp.valneza.bastub.data.FilterParam;
import jp.valneza.bastub.data.JsonInfo;
import jp.valneza.bastub.data.KvData;
import jp.valneza.bastub.data.UsingInfo;
import jp.valneza.bastub.util.BastubUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;

/**
 * application業務処理群
 */
@Service
public class JsonService {
  protected static final Logger logger = LoggerFactory.getLogger(JsonService.class);
  /** dataシートが無い場合を表すマーカー */
  public static final List<Row> NO_FILTERING_DATA_NONE = new ArrayList<Row>();
  /**
   * readJsonFile writes this exact text when auto-creating a template, and later compares a
   * template against it exactly. A file that still holds it byte for byte is treated as
   * unconfigured and answered with 404, so any edit, even whitespace, makes it count as
   * configured.
   */
  public static final String JSON_DATA_NONE_TEXT = "{\"key\":\"auto created.\"}";
  /**
   * When true, readJsonFile writes JSON_DATA_NONE_TEXT into a missing template file; the default
   * is false.
   */
  @Value("${auto_create:false}")
  protected boolean isAutoCreate;
  @Autowired
  private PathService pathService;

  /**
   * Returns the response body as text. Every failure is turned into a message string instead of an
   * exception. The steps must run in this order: the sheets are taken from the workbook, filters
   * are bound to request values, the filters pick the rows, and only then is the template filled
   * from those rows.
   */
  public String getAny(List<String> pathList, Map body, ModelMap model, HttpServletRequest req, HttpServletResponse res) {
    try{
      // A missing page directory returns the message without changing the response status.
      File pageDir = pathService.getPageDir();
      if (pageDir.exists() == false) {
        String errormsg = "Bastubの設定フォルダ["+ pageDir.getAbsolutePath() +"]が見つかりません。application.propertiesのpagedata.rootを見直してください。";
        logger.info(errormsg);
        return errormsg;
      }

      // The UsingInfo built from the path, request and body is handed down through every recursive
      // fill call as the shared context for placeholder lookup.
      UsingInfo ui = UsingInfo.getInitInstance(pathList, req, body);
      String path = StringUtils.join(pathList, "/");
      // Both files are resolved from the same joined path and HTTP method; the data file may carry
      // either spreadsheet extension.
      File dataFile = BastubUtils.getPagedataPath(pageDir, path, req.getMethod(), ".xlsx,.xls");
      File jsonFile = BastubUtils.getPagedataPath(pageDir, path, req.getMethod(), ".json");
      // Rejects any resolved file that normalizes to a place outside pageDir. For example, with
      // pageDir /stub and path "../etc", the file lands under /etc, the check fails, and the
      // response is 404 with "no_file - ../etc".
      if (isInsideDir(pageDir, dataFile) == false || isInsideDir(pageDir, jsonFile) == false) {
        res.setStatus(404);
        logger.warn("## ◆ 設定フォルダ外のパス指定: パス=[{}]", path);
        return "no_file - " + path;
      }

      // 以下、応答データの生成に必要なWorkbook内のシート群
      // (1) filter定義シート
      Sheet paramSheet = null;
      // (2) data定義シート
      Sheet dataSheet = null;
      // Excel本体を読み込み
      Workbook wb = readWorkbook(dataFile);
      // Without a workbook both sheets stay null: no filters apply and the template is filled with
      // no data rows.
      if (wb == null) {
        logger.warn("Excelファイル無しのためJSONを固定で応答 (ExcelFile=[{}])", dataFile.getAbsolutePath());
      } else {
        paramSheet = wb.getSheet("filter");
        dataSheet = wb.getSheet("data");
        wb.close();
        if (paramSheet == null) logger.debug("定義ファイル[{}]に[filter]シートが見つかりません", dataFile.getAbsolutePath());
        if (dataSheet == null) logger.debug("定義ファイル[{}]に[data]シートが見つかりません", dataFile.getAbsolutePath());
      }
      // dataシートの余分な空行列を削除
      trimDataSheet(dataSheet);

      // Httpリクエストパラメタを集計
      List<KvData> requestData = getRequestData(req.getParameterMap(), body);

      // 有効対象のフィルタリングを抽出
      List<FilterParam> allFilter = getFilterParamList(paramSheet);
      // validFilter stays null when there is no filter sheet or no usable filter row, and
      // pickupSheetData then keeps every row.
      List<FilterParam> validFilter = null;
      if (allFilter != null) {
        validFilter = getValidFilter(allFilter, requestData, pathList);
      }

      // フィルタリングで得られたdataのみ抽出 (未フィルタリング時 = dataのすべてが応答対象)
      List<Row> resultTarget = pickupSheetData(dataSheet, validFilter);

      // 応答テンプレートJSONを読み込み
      JsonInfo jsonInfo = readJsonFile(jsonFile);
      // A null object covers a missing template, an untouched auto-created one, an unreadable file
      // and a parse failure; all of them become 404.
      if (jsonInfo.getJsonObject() == null) {
        res.setStatus(404);
        String jsonPath = jsonFile.getAbsolutePath();
        logger.warn("## ◆ 応答JSON異常: 理由=[{}] パス=[{}]", jsonInfo.getErrorMessage(), jsonPath);
        return "no_file - " + jsonPath.replaceAll("\\\\", "/") + "]";
      }

      // 応答JSONテンプレートに合わせて逐次的にExcelデータを設定
      setDataToJsonObject(null, jsonInfo.getJsonObject(), resultTarget, ui);

      // Pretty-printed with an indent of 4.
      String jsonText = jsonInfo.getJsonObject().toString(4);
      // A top-level array was parsed as {"dummy": [...]}. The dummy key is the only key and
      // contains no colon, so the text after the first colon and before the last closing brace is
      // exactly the array.
      if (jsonInfo.isTopArray() == true) {
        // トップが配列の場合は、読み込み時に付加したダミーKeyを外す
        int colonIndex = jsonText.indexOf(":");
        int closeIndex = jsonText.lastIndexOf("}");
        jsonText = jsonText.substring(colonIndex + 1, closeIndex);
      }
      // Lets a browser page from any origin read the stub response.
      res.addHeader("Access-Control-Allow-Origin", "*");
      return jsonText;
    } catch(Throwable th) {
      logger.info("処理異常: {}", th);
      return th.toString();
    }
  }

  /**
   * @param baseDir 基準フォルダ
   * @param file 対象ファイル
   * @return 対象ファイルが基準フォルダ配下にあればtrue
   */
  private boolean isInsideDir(File baseDir, File file) {
    // A null file counts as inside, so it never causes the 404.
    if (file == null) return true;
    // normalize collapses "." and ".." before the check. Path.startsWith compares whole name
    // elements, so /data/pages2 is not inside /data/pages.
    return file.getAbsoluteFile().toPath().normalize()
        .startsWith(baseDir.getAbsoluteFile().toPath().normalize());
  }

  /** Excelファイルのキャッシュ (パス -> {更新日時, Workbook}) */
  private Map<String, Object[]> workbookCache = new TreeMap<String, Object[]>();
  /**
   * The cache key is the absolute path. A cached workbook is reused only while the file's
   * lastModified equals the stored time; otherwise the file is opened read-only and the entry is
   * replaced. Synchronization guards the TreeMap, which is not thread-safe. A missing file returns
   * null and is not cached.
   */
  synchronized protected Workbook readWorkbook(File file) throws IOException {
    // Excelファイルが存在しない時はnullを応答
    if (file.exists() == false) return null;

    String key = file.getAbsolutePath();
    Object[] cache = workbookCache.get(key);
    if (cache != null) {
      Long filetime = (Long)cache[0];
      // The stored Long is unboxed here, so the times are compared by value.
      if (filetime == file.lastModified()) return (Workbook)cache[1];
    }
    Workbook wb = WorkbookFactory.create(file, null, true);
    workbookCache.put(key, new Object[]{file.lastModified(), wb});
    return wb;
  }

  /**
   * data定義シートの右端の列、および、data項値の余分な空行列を削除
   * @param sheet data項シート
   */
  synchronized protected void trimDataSheet(Sheet sheet) {
    // Does nothing on a missing sheet or one whose only row is row 0. The sheet is shared through the
    // workbook cache, so trimming is serialized; a sheet already trimmed is left unchanged.
    if (sheet == null || sheet.getLastRowNum() == 0) return;
    // 余分な空列を削除 - タイトル行の右端
    Row topRow = sheet.getRow(0);
    // getLastCellNum is one past the last cell index. The loop walks left past blank header cells,
    // so lastColNum ends on the rightmost non-blank header, or -1 if every header is blank.
    // Example: headers "id","name","","" give 4, start at 3 and stop at 1.
    int lastColNum = topRow.getLastCellNum() - 1;
    for (; lastColNum >= 0; lastColNum--) {
      Cell cell = topRow.getCell(lastColNum);
      String s = BastubUtils.getCellText(cell);
      if (StringUtils.isNotBlank(s)) break;
    }
    // 余分な空行を削除 - シートの下、すべて空の行
    for (int rowNum = sheet.getLastRowNum(); 0 <= rowNum; rowNum--) {
      Row row = sheet.getRow(rowNum);
      if (row == null) continue;
      if (BastubUtils.isBlankRow(row)) {
        sheet.removeRow(row);
      } else {
        for (int i = row.getLastCellNum() - 1; i > lastColNum; i--) {
          Cell cell = row.getCell(i);
          if (cell != null) row.removeCell(cell);
        }
      }
    }
  }

  /**
   * Get、PostのQueryStringのパラメタを取得します
   * @param paramMap Spring提供のパラメタマップ
   * @param body postJsonでQueryStringではなくJSONが指定された場合
   * @return KeyValue項目
   */
  public List<KvData> getRequestData(Map<String, String[]> paramMap, Map body){
    // Query parameters come first, then body values, and appendKvParam merges both into one entry
    // per distinct key path.
    List<KvData> paramList = new ArrayList<KvData>();

    // クエリパラメタを抽出
    if (paramMap != null) {
      for (Map.Entry<String,String[]> ent: paramMap.entrySet()) {
        // "{"で始まっているデータはjsonデータなので、Json処理で対応（JsonPで呼び出された可能性）
        if (BastubUtils.isJsonEntry(ent)) continue;

        // A query key is always a one-element path, so "a.b" stays one name; body keys instead
        // gain one element per nesting level.
        List<String> key = Arrays.asList(ent.getKey());
        for (String val: ent.getValue()) {
          appendKvParam(new KvData(key, val), paramList);
        }
      }
    }

    if (body != null) {
      // POSTされたJSONから値を抽出
      appendEntryToParamList(body.entrySet(), null, paramList);
      return paramList;
    } else {
      return paramList;
    }
  }

  /**
   * クエリおよびJsonパラメタをKeyValue対形式で重複なく追加します
   * @param src 元項目
   * @param dstList パラメタリスト
   */
  private KvData appendKvParam(KvData src, List<KvData> dstList) {
    // Linear search for an entry whose key path BastubUtils.equals matches. A match receives src's
    // single value; otherwise src itself is appended. Example: ?id=1&id=2 yields one entry with
    // key [id] holding both values, at the position of its first appearance.
    KvData nowval = null;
    for (int i = 0; i < dstList.size(); i++) {
      if (BastubUtils.equals(dstList.get(i).getKey(), src.getKey())) {
        nowval = dstList.get(i);
        break;
      }
    }
    if (nowval == null) {
      dstList.add(src);
      nowval = src;
    } else {
      nowval.addValue(src.getValueAsOne());
    }
    return nowval;
  }
  /**
   * @param set JSON
   * @param parentKeys 親層のJSON-Key連なり
   * @param paramList 抽出先のパラメータリスト
   */
  private void appendEntryToParamList(Set<Map.Entry<String, Object>> set, List<String> parentKeys, List<KvData> paramList) {
    // Each entry extends a fresh copy of the parent path, so sibling keys never share a list. A
    // null value becomes "". Example: {"a":{"b":1}} gives key [a, b] with value "1".
    for (Map.Entry<String, Object>ent : set) {
      String key = ent.getKey();
      Object val = ent.getValue() == null ? "" : ent.getValue();
      List<String> thisKeys = new ArrayList<String>();
      if (parentKeys != null) thisKeys.addAll(parentKeys);
      thisKeys.add(key);

      if (val instanceof Map) {
        // mapは再帰して展開
        Map<String, Object> vmap = (Map<String, Object>)val;
        appendEntryToParamList(vmap.entrySet(), thisKeys, paramList);
      } else if (val instanceof List) {
        // listは要素ごとに展開
        List<Object> vlist = (List<Object>)val;
        // List elements add no index to the path, so {"ids":[1,2]} gives key [ids] with values "1"
        // and "2".
        appendListToParamList(vlist, thisKeys, paramList);
      } else {
        // map、list以外はすべて抽出
        appendToParamList(val, thisKeys, paramList);
      }
    }
  }

  /**
   * listの要素を展開して抽出
   */
  private void appendListToParamList(List<Object> list, List<String> parentKeys, List<KvData> paramList) {
    // Nested lists flatten under the same path, and maps inside a list continue from the list's
    // key: {"s":[{"c":"x"}]} gives [s, c].
    for (Object o : list) {
      if (o instanceof Map) {
        Map<String, Object> map = (Map<String, Object>)o;
        appendEntryToParamList(map.entrySet(), parentKeys, paramList);
      } else if (o instanceof List) {
        List<Object> vlist = (List<Object>)o;
        appendListToParamList(vlist, parentKeys, paramList);
      } else {
        appendToParamList(o, parentKeys, paramList);
      }
    }
  }

  /**
   * 値を文字列としてパラメタリストに追加
   */
  private void appendToParamList(Object obj, List<String> parentKeys, List<KvData> paramList) {
    // Every scalar is stored as its toString text, so a Boolean true becomes "true".
    String valstr = obj.toString();
    KvData kv = new KvData(parentKeys, valstr);
    appendKvParam(kv, paramList);
  }

  /**
   * @param sheet filter定義シート
   * @return フィルタリング情報
   */
  private List<FilterParam> getFilterParamList(Sheet sheet) {
    // Returns null, not an empty list, when the sheet is missing or no row has at least three
    // values; getAny depends on that null to skip getValidFilter.
    List<FilterParam> filterList = null;
    if (sheet == null) return filterList;

    for (int i = 0; i <= sheet.getLastRowNum(); i++) {
      Row row = sheet.getRow(i);
      if (row == null) continue;
      List<String> cellList = BastubUtils.getRowValueList(row, false);
      if (cellList.size() >= 3) {
        if (filterList == null) filterList = new ArrayList<FilterParam>();
        // 列名
        String cellName = cellList.get(0);
        // 少なくとも3つ項目があるとする
        // [0]:フィールド名
        // [1]:比較タイプ
        // [2〜]:パラメタKey名  ※　配列の場合あり
        String compType = cellList.get(1);
        // The columns from the third onward form the key path matched against request keys.
        // Example: a row "code", "=", "station", "code" gives column "code", type "=" and keys
        // [station, code].
        List<String> paramKey = cellList.subList(2, cellList.size());
        FilterParam fp = new FilterParam(cellName, compType, paramKey);
        filterList.add(fp);
      }
    }
    return filterList;
  }

  /**
   * 応答対象を拾い上げるための検索条件のうち、有効なもののみを抽出
   * @param filterParamList 元の定義
   * @param requestData クエリパラメタ
   * @param pathList URIパス
   * @return 適定義済の有効項目
   */
  public List<FilterParam> getValidFilter(List<FilterParam> filterParamList, List<KvData> requestData, List<String> pathList) {
    // Mutates the FilterParam objects it is given, setting their values and sometimes their
    // compare type. Path-bound filters are added once. A request-bound filter is added once per
    // matching request entry, so it can appear several times.
    List<FilterParam> validList = new ArrayList<FilterParam>();

    for (FilterParam fp : filterParamList) {
      if (0 < fp.getRequestKeys().size()) {
        String key0 = fp.getRequestKeys().get(0);
        if (key0.startsWith(BastubConsts.PATH_REPLACE_HEAD)) {
          // "$n" はURIパスのn番目を指定
          int pathNumber = NumberUtils.toInt(key0.substring(1));
          if (0 < pathNumber && pathNumber <= pathList.size()) {
            fp.setOneValue(pathList.get(pathNumber -1));
            validList.add(fp);
            continue;
          }
        }
      }

      // リクエストをチェック
      List<String> reqKey = fp.getRequestKeys();
      boolean isFound = false;
      // 配列参照指定があるか
      String delimText = getDelimText(fp.getCompareType());
      for (KvData kv: requestData) {
        // When several request entries match, each call to setValues overwrites the previous one.
        // Every copy of fp in validList is the same object, so all copies end up holding the last
        // match's values.
        if (BastubUtils.equalsTail(kv.getKey(), reqKey)) {
          List<String> fpValues = toFilterValue(delimText, kv.getValues());
          fp.setValues(fpValues);
          validList.add(fp);
          isFound = true;
        }
      }
      // An unmatched filter is only logged. It never enters validList, so it does not restrict
      // rows.
      if (isFound == false) {
        logger.warn("HTTPリクエスト内に、項目値[{}]が見つかりません。", reqKey);
      }
      // This runs whether or not a match was found. The object already in validList is the same
      // one, so it sees "=" too.
      if (delimText != null) {
        // 配列を採用して判定するのは"＝"のみ
        fp.setCompareType("=");
      }
    }
    return validList;
  }

  /**
   * @param compareType 比較タイプ
   * @return 処理対象がリクエストの配列である場合における配列判定文字列
   */
  private String getDelimText(String compareType) {
    // Returns the text between the first "[" and the first "]". Example: "=[,]" gives ",".
    int openIndex = compareType.indexOf("[");
    int closeIndex = compareType.indexOf("]");
    if (0 <= openIndex && 0 <= closeIndex) {
      return compareType.substring(openIndex + 1, closeIndex);
    } else {
      return null;
    }
  }

  /**
   * 配列で比較する仕様の場合、比較値の配列に整形
   * @param delimText 配列要素セパレータ
   * @param org 元リスト
   * @return セパレートされた内容を吸収した項目リスト
   */
  private List<String> toFilterValue(String delimText, List<String> org) {
    if (delimText == null) {
      return org;
    }
    List<String> dst = new ArrayList<String>();
    for (String s : org) {
      // String.split treats delimText as a regular expression, and limit 0 drops trailing empty
      // strings. Example: "1,2,3" with "," gives 1, 2 and 3.
      dst.addAll(Arrays.asList(s.split(delimText, 0)));
    }
    return dst;
  }

  /**
   * 対象範囲に対して完全一致しない項目を除去
   * @param sheet シート
   * @param validFilter filter指定用シート上の抽出条件
   */
  public List<Row> pickupSheetData(Sheet sheet, List<FilterParam> validFilter) {
    // Returns the shared marker itself; getExtendJsonArray tests identity against it, so callers
    // must not fill or replace it.
    if (sheet == null) return NO_FILTERING_DATA_NONE;   // dataシート無し

    // 対象シートの全データ行を対象と設定 (idx-0は列名header)
    List<Row> sheetData = new ArrayList<Row>();
    // Index 0 of sheetData is the first existing row, which later code treats as the header. Row
    // indexes inside the sheet are not kept.
    for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++) {
      Row row = sheet.getRow(i);
      if (row == null) continue;
      sheetData.add(sheet.getRow(i));
    }

    // フィルタなし --> defaultの全量を応答
    // フィルタあり --> フィルタ適合なlistに上書き
    if (validFilter == null || validFilter.isEmpty()) {
      // フィルタなし --> 全量を応答
      return sheetData;
    } else {
      // フィルタあり --> フィルタリングを通過できたsheetDataのみを残す

      // 列名一覧を取得
      String[] columnNames = getColumnNames(sheet);

      // Filters combine with AND: a row must pass each filter whose column exists. Within one
      // filter, its values combine with OR. Failing rows are set to null instead of removed, which
      // keeps indexes stable across filters until the final compaction.
      for (FilterParam fp : validFilter) {
        // フィルタ項目に対応する列番号を取得
        int columnIndex = ArrayUtils.indexOf(columnNames, fp.getColumnName());
        if (columnIndex < 0) {
          logger.warn("***** dataシートに、列名[{}]がありません。", fp.getColumnName());
          continue;
        }

        // データ行を総当り (header行を除く)
        for (int i = 1; i < sheetData.size(); i++) {
          Row row = sheetData.get(i);
          // Rows excluded by an earlier filter are skipped.
          if (row == null) continue;
          Cell cell = row.getCell(columnIndex);
          String v = BastubUtils.getCellText(cell);
          // When getCellText yields null the row is kept without any comparison.
          if (v == null) continue;

          boolean isMatch = false;

          // 列パラメータに指定された複数項目を総当り
          String ct = fp.getCompareType();
          // A filter with no values leaves isMatch false, so every row it checks is excluded.
          for (String fv : fp.getValues()) {
            // 比較値が空の時
            //  "=="以外 --> 比較結果は一致(0)とみなす
            //  "==" --> 空も通常どおり比較
            int cmp;
            // An empty filter value compares as equal unless the type is "==". So "=", "<=" and
            // ">=" keep the row, while "<", ">" and "!=" drop it.
            if (StringUtils.isEmpty(fv) && !ct.equals("==")) {
              cmp = 0;
            } else if (StringUtils.isNumeric(v) && StringUtils.isNumeric(fv)) {
              // 1 <  3 :大小関係
              //01 < 03 :大小関係
              // 両辺とも数値の場合は、文字列比較から数値比較に変換（桁数の多い値もそのまま比較）
              logger.info("数値変換[{}]: [{}]<-->[{}]", columnIndex, v, fv);
              // isNumeric accepts only digits, with no sign or decimal point. Digit-only pairs
              // compare as BigInteger, so "10" > "9" and "03" equals "3"; otherwise the strings
              // compare by text, where "10" < "9".
              BigInteger intValue1 = new BigInteger(v);
              BigInteger intValue2 = new BigInteger(fv);
              cmp = intValue1.compareTo(intValue2);
            } else {
              // その他は文字列として比較
              cmp = v.compareTo(fv);
            }
            // An unrecognized compare type leaves isMatch false, so that filter drops every row it
            // checks.
            if (ct.equals("=") || ct.equals("==")) {
              isMatch = (cmp == 0);
            } else if (ct.equals("<")) {
              isMatch = (cmp < 0);
            } else if (ct.equals("<=")) {
              isMatch = (cmp <= 0);
            } else if (ct.equals(">")) {
              isMatch = (cmp > 0);
            } else if (ct.equals(">=")) {
              isMatch = (cmp >= 0);
            } else if (ct.equals("!=") || ct.equals("<>")) {
              isMatch = (cmp != 0);
            }
            if (isMatch) {
              break;
            }
          }
          if (isMatch == false) {
            // マッチングしなかった --> 除外
            sheetData.set(i, null);
          }
        }
      }

      // 改めてnull要素をList上から完全整理
      sheetData.removeAll(Collections.singleton(null));

      return sheetData;
    }
  }

  /**
   * 検索条件で使用されている当Sheet上の列名を取得
   * @param sheet 対象シート
   * @return 列名
   */
  private String[] getColumnNames(Sheet sheet) {
    // The array is sized by getLastCellNum and indexed by cell number, so positions line up with
    // Row.getCell. Positions before getFirstCellNum stay null.
    Row row = sheet.getRow(sheet.getFirstRowNum());
    String[] columns = new String[row.getLastCellNum()];
    for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
      Cell cell = row.getCell(i);
      String columnName = BastubUtils.getCellText(cell);
      columns[i] = columnName;
    }
    return columns;
  }

  /**
   * 応答JSONファイルを読み込み
   * @param file 応答JSONファイル
   * @return JsonInfoData
   */
  public JsonInfo readJsonFile(File file) {
    // On failure the returned JsonInfo has a null object. An error message is set only for a
    // missing template, an untouched one, or a parse failure.
    JsonInfo jsonInfo = new JsonInfo();

    // A missing template also creates its parent folders, whether or not auto-create is on.
    if (file.exists() == false) {
      // jsonが無い => エラー応答
      // APIフォルダも作成
      file.getParentFile().mkdirs();
      jsonInfo.setErrorMessage("JSONファイルが未設定です");
      try{
        //Jsonテンプレートを自動生成
        if (isAutoCreate) {
          FileUtils.writeByteArrayToFile(file, JSON_DATA_NONE_TEXT.getBytes());
          file.setLastModified(0);
        }
      }catch(Exception e){
        logger.info("応答JSON - 自動生成 [失敗]: path=[{}]", file.getAbsolutePath());
      }
      return jsonInfo;
    }

    FileInputStream fis = null;
    try {
      // まず文字列として読み込み
      fis = new FileInputStream(file);
      // Reads the whole file into a buffer sized by its length and decodes it as UTF-8 before
      // comparing and parsing.
      byte[] buff = new byte[(int)file.length()];
      IOUtils.readFully(fis, buff);
      String text = new String(buff, "UTF-8");

      if (text.equals(JSON_DATA_NONE_TEXT)) {
        // 自動生成のまま未設定 => エラー応答
        jsonInfo.setErrorMessage("JSONファイルが未設定です");
        return jsonInfo;
      }

      // Placeholders are quoted before parsing, and the first character is checked on the trimmed
      // text. An empty file makes substring throw, which the outer catch only logs, so no error
      // message is set.
      String reptext = adjustReplaceNumberValue(text);
      String trimText = reptext.trim();
      if (trimText.substring(0, 1).equals("[")) {
        // 解析対象のJsonが"["で始まるものの場合、ダミーのKeyで囲む
        reptext = "{\"dummy\":"+ reptext + "}";
        jsonInfo.setTopArray(true);           // 応答生成の際に、DummyKeyを外す
      }

      try {
        JSONObject jsonObject = new JSONObject(reptext);
        jsonInfo.setJsonObject(jsonObject);
        logger.debug("reptext ==[{}]", reptext);
        logger.debug("逆変換  ==[{}]", jsonInfo.getJsonObject().toString(2));
      } catch (Throwable th) {
        jsonInfo.setErrorMessage("JSON解析に失敗しました。書式が正しくない可能性があります。");
      }
    } catch (Throwable th) {
      logger.warn("応答ファイル読み込み失敗: path=[{}]", file.getAbsolutePath(), th);
    } finally {
      IOUtils.closeQuietly(fis);
    }
    return jsonInfo;
  }

  /**
   * クォート無しの"${...}"リテラルについて、"#N"を付加してクォートで囲む（置き換え後の値が数値なら数値で応答する）
   * @param org 元文字列
   * @return クォートで囲んだあとの文字列
   */
  private String adjustReplaceNumberValue(String org) {
    // Scans for "${". When getNumberLast returns a negative end, scanning resumes one character
    // later. Otherwise the text from top to last gets "#N" appended and is wrapped in double
    // quotes, and scanning continues after that point.
    int pos = 0;
    String dst = org;

    while (pos < dst.length()) {
      int top = dst.indexOf("${", pos);
      if (top < 0) break;
      int last = BastubUtils.getNumberLast(dst, top);
      if (last < 0) {
        pos++;
        continue;
      }
      // A bare ${...} placeholder is not valid JSON, so it is quoted and tagged with "#N";
      // UsingInfo.getDirectValue strips the tag and writes a numeric value back as a number.
      String v = dst.substring(top, last) + "#N";
      dst = dst.substring(0, top) + "\"" + v + "\"" + dst.substring(last);
      pos = last + 1;
    }
    return dst;
  }

  /**
   * Excelの値をjsonObjectに転写する
   * ここでは(最下層に相当する)項目値のみ処理し、オブジェクト構造・配列データが存在する時は、次の下層に送る
   *   （例：配列構造{ "station" : [{項値マップ}, {項値マップ}] } ）
   * @param keyList JSON経路
   * @param jsonObj JSONオブジェクト
   * @param dataList Excel上の項目値
   * @param ui 使用情報
   */
  public void setDataToJsonObject(List<String> keyList, JSONObject jsonObj, List<Row> dataList, UsingInfo ui) {
    // Null arguments become empty lists, so callers at the top level can pass null.
    if (keyList == null) keyList = new ArrayList<String>();
    if (dataList == null) dataList = new ArrayList<Row>();

    // 有効リストから、現在配置されている項目にあたる項値を検索
    UsingInfo ud = new UsingInfo(dataList, ui);

    // json上の項値
    //   JSONObject、JSONArrayのいずれにも当てはまらない値 --> Key末端として、excel指定keyの値を転写
    //   JSONObject該当項目 --> 展開して再帰
    //   JSONArray該当項目 --> 展開して再帰
    List<String> allkeys = BastubUtils.sortIterator(jsonObj.keys());
    // Keys come from BastubUtils.sortIterator. A first pass replaces scalar text values at this
    // level; a second pass descends into nested arrays and objects using the rows from
    // getLoweredData.
    for (String key : allkeys) {
      if (key == null) continue;
      if (jsonObj.optJSONArray(key) != null) continue;
      if (jsonObj.optJSONObject(key) != null) continue;
      // Only text values can hold placeholders; numbers, booleans and null are kept as they are.
      String orgval = jsonObj.opt(key) instanceof String ? jsonObj.getString(key) : null;
      if (orgval == null) continue;
      try {
        // 項目をExcel上のデータに置換
        Object dstval = ud.getDirectValue(keyList, key, orgval);
        // getDirectValue may return a non-string, such as a number, which replaces the original
        // text.
        jsonObj.put(key, dstval);
      } catch(Exception e) {
        // A failed substitution is logged, and that key keeps its original text.
        logger.warn("置換異常", e);
      }
    }
    // json下層array/objectの分割
    List<Row> nextLayerTarget= ud.getLoweredData();
    // With no lowered rows, nested arrays and objects are left exactly as in the template.
    if (nextLayerTarget == null) return;
    for (String key : allkeys) {
      if (key == null) continue;

      List<String> nextKeyList = new ArrayList<String>(keyList);
      nextKeyList.add(key);

      if (jsonObj.optJSONArray(key) != null) {
        // 既存のJsonArrayは、Excelのデータ数に合わせて拡張
        JSONArray jsonAry = jsonObj.optJSONArray(key);
        // The expanded array replaces the template array; if put fails, the key keeps the template
        // array.
        JSONArray extendAry = getExtendJsonArray(nextKeyList, jsonAry, nextLayerTarget, ui);
        try {
          jsonObj.put(key, extendAry);
        } catch (Throwable th) {
          logger.warn("配列データ設定異常", th);
          continue;
        }
      } else if (jsonObj.optJSONObject(key) != null) {
        JSONObject nextJson = jsonObj.optJSONObject(key);
        setDataToJsonObject(nextKeyList, nextJson, nextLayerTarget, ui);
      } else {
        continue;
      }
    }
  }

  /**
   * @param keyList JSON経路
   * @param jsonAry 対象のJsonArray
   * @param dataList Excel上の項目値
   * @param ui 使用情報
   * @return 下層dataListに準じた項目を持つ要素で構成された同じ経路のJsonArray
   */
  public JSONArray getExtendJsonArray(List<String> keyList, JSONArray jsonAry, List<Row> dataList, UsingInfo ui) {
    // Each template element is handled independently. An object element is copied once per data
    // row after the header, and each copy is filled from a two-row list of the header plus that
    // row. Example: a header plus three rows whose copies serialize as A, A and B give two
    // elements. A dataList holding only a header, or nothing, yields no copies.
    JSONArray extendAry = new JSONArray();
    UsingInfo ud = new UsingInfo(dataList, ui);
    // 配列生成
    for (int i = 0; i < jsonAry.length(); i++) {
      try {
        if (jsonAry.optJSONObject(i) != null) {
          // 既存要素をベースに、dataListの行数に合わせてJSONオブジェクトを生成
          String baseText = jsonAry.getJSONObject(i).toString();
          List<String> extendedList = new ArrayList<String>();
          // Only the shared marker from pickupSheetData, compared by identity, produces a single
          // copy filled without data rows.
          if (NO_FILTERING_DATA_NONE == dataList) {
            // dataシートが無い場合は、ベース要素から1つだけ生成
            JSONObject extendJson = new JSONObject(baseText);
            setDataToJsonObject(keyList, extendJson, dataList, ui);
            extendAry.put(extendAry.length(), extendJson);
          } else {
            for (int r = 1; r < dataList.size(); r++) {
              // 項目生成 (header行 + 対象行)
              List<Row> lowerDataList = new ArrayList<Row>();
              lowerDataList.add(dataList.get(0));
              lowerDataList.add(dataList.get(r));

              JSONObject extendJson = new JSONObject(baseText);
              setDataToJsonObject(keyList, extendJson, lowerDataList, ui);

              // 出力済に同じ要素が無ければ追加
              String extendText = extendJson.toString();
              // The duplicate check is per template element, since extendedList is recreated for
              // each one, so equal copies made from different template elements are both kept.
              if (extendedList.contains(extendText) == false) {
                extendedList.add(extendText);
                extendAry.put(extendAry.length(), extendJson);
              }
            }
          }
        } else if (jsonAry.optJSONArray(i) != null) {
          JSONArray thisAry = jsonAry.getJSONArray(i);
          // Nested arrays recurse with the same key path and the full row list.
          JSONArray childAry = getExtendJsonArray(keyList, thisAry, dataList, ui);
          extendAry.put(extendAry.length(), childAry);
        } else {
          // 配列内の値を置換（文字列以外はそのまま）
          Object orgval = jsonAry.get(i);
          if (orgval == null) continue;
          try {
            // 配列要素にはKey名が無いので空のKeyで置換
            Object dstval = orgval instanceof String ? ud.getDirectValue(keyList, "", (String) orgval) : orgval;
            extendAry.put(extendAry.length(), dstval);
          } catch(Exception e) {
            logger.warn("置換異常", e);
          }
        }
      } catch (Throwable th) {
        // A failure skips only this element; the rest of the array is still built.
        logger.warn("応答データ生成異常", th);
      }
    }
    return extendAry;
  }
}
