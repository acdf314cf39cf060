/*
 * Holds the placeholder map and spreadsheet rows used to fill response templates for a request. A
 * static factory fills the map from the clock, thread, session, path segments, URL and flattened
 * request parameters and body; the public constructor pairs a row list with that same map.
 * getDirectValue swaps values for cells from successive data rows, counting per column how many
 * rows were consumed, and getLoweredData uses those counts to keep only the header and consumed
 * rows. replaceString substitutes placeholder keys found in plain text.
 */
package jp.valneza.bastub.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.valneza.bastub.util.BastubUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * リクエストデータ用メタ情報管理クラス.
 * excel用のreq情報特化.
 */
public class UsingInfo {

    /** ロガー */
    protected static final Logger logger = LoggerFactory.getLogger(UsingInfo.class);
    /** 置き換え前のexcelデータ */
    private List<Row> dataList;
    /** 列ごとの置き換えに使用済みのexcelデータ行数 */
    private int[] usedRow;
    /** 置き換え定数値のMap */
    private Map<String, String> replaceConst = new HashMap<String, String>();
    private static final DateTimeFormatter DF_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /** リクエストから自身初期値を投入する */
    public static UsingInfo getInitInstance(HttpServletRequest req) {
        // Splitting a URI with a leading slash yields an empty first element, so "/ctx/api" gives
        // PATH0 "", PATH1 "ctx" and PATH2 "api".
        String[] pathArray = req.getRequestURI().split("/");
        List<String> pathList = Arrays.asList(pathArray);
        return getInitInstance(pathList,req,null);
    }
    
    public static UsingInfo getInitInstance(List<String> pathList,HttpServletRequest req,Map body) {
        UsingInfo ui = new UsingInfo();
        Map<String, String> map = ui.replaceConst;
        // システム日時関連
        String ymdhms = DF_DATE.format(LocalDateTime.now());
        // A session is created if absent so the session id placeholder has a value.
        HttpSession session = req.getSession(true);
        map.put("${#SYSDATE#}", ymdhms);
        map.put("${#SYS_YMDHMS#}", ymdhms);
        // Cuts the yyyy/MM/dd HH:mm:ss text: characters 0 to 9 give the date part, 11 to 15 the
        // hours and minutes.
        map.put("${#SYS_YMD#}", ymdhms.substring(0, 10));
        map.put("${#SYS_HM#}", ymdhms.substring(11, 16));
        map.put("${#SYS_MSEC#}", String.valueOf(System.currentTimeMillis()));
        map.put("${#SYS_SEC#}", String.valueOf(System.currentTimeMillis() / 1000));
        // セッション関連
        map.put("${#THREAD_ID#}", String.valueOf(Thread.currentThread().getId()));
        map.put("${#THREAD_NAME#}", Thread.currentThread().getName());
        map.put("${#SESSION_ID#}", session.getId());
        // リクエスト文字列関連
        for (int i = 0; i < pathList.size(); i++) {
            map.put("${#PATH" + i + "#}", pathList.get(i));
        }
        String url = req.getRequestURL().toString();
        map.put("${#URL#}", url);
        map.put("${#URL_#}", req.getContextPath());
        map.put("${#DOMAIN#}", BastubUtils.getUrlDomain(url));
        // パラメータ全量のネスト変数化
        ui.putReplaceMap("",req.getParameterMap(),map);
        ui.putReplaceMap("",body,map);
        // ロギング
        for (String mapkey : map.keySet()) {
            logger.info("全置き換え文字: [{}]=[{}]", mapkey, map.get(mapkey));
        }
        return ui;
    }

    
    
    /** 自身Mapから置き換え文字列を算出して、指定MapをPutReplace文字でPutする */
    public void putReplaceMap(String pkey, Map valMap,Map<String,String> replaceMap) {
        if (valMap == null) {return;}
        Set keys = valMap.keySet();
        for (Object k : keys) {
            // Nested keys join with dots, so body {"a":{"b":1}} yields placeholder ${#a.b#}.
            String key = (pkey.length() == 0 ? "" : pkey + ".")  +  k.toString();
            Object val = valMap.get(k);
            // Null values produce no placeholder.
            if (val == null) {
               continue;
            }
            if (val instanceof Map) {
                putReplaceMap(key,(Map)val,replaceMap);
            } else if (val instanceof List) {
                List list = (List)val;
                for (int i=0;i<list.size();i++) {
                    // List items get their index appended without a separator: key ids with [x, y]
                    // gives ${#ids0#} and ${#ids1#}.
                    String repkey = getReplaceKey(key + i,"#","#");
                    replaceMap.put(repkey,String.valueOf(list.get(i)));
                }
            } else if (val instanceof String[]) {
                String[] valary = (String[]) val;
                // A single-element array, the usual shape of a request parameter, keeps the bare
                // key; longer arrays are indexed like lists and an empty array adds nothing.
                if (valary.length == 1) {
                    String repkey = getReplaceKey(key,"#","#");
                    replaceMap.put(repkey,valary[0]);
                } else {
                    for (int i=0;i<valary.length;i++) {
                        String repkey = getReplaceKey(key + i,"#","#");
                        replaceMap.put(repkey,valary[i]);
                    }
                }
            } else {
                String repkey = getReplaceKey(key,"#","#");
                replaceMap.put(repkey,val.toString());
            }
        }
    }
 
    private String getReplaceKey(String inkey, String prefix,String suffix) {
        // A null suffix reuses the prefix, so both sides of the key carry a marker.
        suffix = suffix == null ? prefix : suffix;
        return "${" + prefix + inkey + suffix + "}";
    }

    /** プライベートコンストラクタ */
    private UsingInfo() {
    }
    
    
    /**コンストラクタ */
    public UsingInfo(List<Row> dataList, UsingInfo ui) {
        super();
        this.dataList = dataList;
        // The column count comes from the first row, taken as the header; usedRow holds, per
        // column, how many data rows below it have been consumed.
        int colMax = dataList.size() > 0 ? dataList.get(0).getLastCellNum() : 0;
        usedRow = new int[colMax];
        if (ui != null) {
            // The placeholder map is shared with the given instance, not copied.
            this.replaceConst = ui.getReplaceConst();
        }
    }

    /** 置き換え定数値リストを取得する */
    public Map<String, String> getReplaceConst() {
        return replaceConst;
    }

    /**
     * JSONのキー -> Excel値の直接置き換え処理.
     * "#N"付きの値（テンプレート上でクォート無しの"${...}"）は"#N"を外して置き換え、結果が数値なら数値で返す.
     */
    public Object getDirectValue(List<String> keyList, String key, String orgval) {
        if (orgval == null) {
            return "";
        }
        // A trailing #N asks for a numeric result; the marker is removed before any lookup.
        boolean isToNumber = orgval.endsWith("#N");
        if (isToNumber) {
            orgval = orgval.substring(0, orgval.length() - 2);
        }
        String dstval = orgval;
        // Excelデータ上の置き換え対象列を特定する
        int colIndex = BastubUtils.getColumnNoForReplace(orgval, dataList, key);
        if (colIndex >= 0) {
            // データの該当列が２行以上ある場合（Jsonは重複キーはNG）のみ、次の行の値に置き換え.
            if (dataList.size() > 1) {
                int dataRow = usedRow[colIndex] + 1;
                if (dataRow < dataList.size()) {
                    dstval = BastubUtils.getCellText(dataList.get(dataRow).getCell(colIndex));
                    usedRow[colIndex]++;
                } else {
                    // Once the column's data rows run out the value becomes empty.
                    dstval = "";
                    logger.warn("[{}]: JSON内でキー {\"{}\" が重複登録されている可能性あり", keyList, key);
                }
            }
        } else {
            // 置き換え定数Mapに完全一致するキーがあれば置き換えする
            String rep = replaceConst.get(orgval);
            if (rep != null) {
                dstval = rep;
            }
        }
        // JSONObject.stringToValue turns numeric text into a Number; any other result falls back
        // to the string, so "12" with #N becomes 12 while "abc" stays text.
        Object number = isToNumber && dstval != null ? JSONObject.stringToValue(dstval) : null;
        return number instanceof Number ? number : dstval;
    }

    /** Json変換中に使用された行（と先頭行）のみに絞り込んだList<Row>を返す */
    public List<Row> getLoweredData() {
        // With no data rows beyond the header nothing can be filtered, so the list itself is
        // returned.
        if (dataList.size() < 2) {
            return dataList;
        }
        List<Row> loweredList = new ArrayList<Row>();
        // Json変換中に参照された値の保持. { key=列番号 値=置き換えに使われた値}
        Map<Integer, List<String>> usedDataMap = this.getUsedDataMap();
        // 念のため対応。使用された項目がなかったらフルリストを返す.
        if (usedDataMap.size() == 0) {
            return dataList;
        }
        // 絞り込み後のデータリスト作成.
        for (int r = 0; r < dataList.size(); r++) {
            Row rowVal = dataList.get(r);
            // Row 0 is the header and is kept unconditionally.
            if (r == 0 || isUsedData(usedDataMap, rowVal)) {
                loweredList.add(rowVal);
            }
        }
        return loweredList;
    }

    /** Json変換中に参照された値の保持. { key=列番号 値=置き換えに使われた値} */
    Map<Integer, List<String>> getUsedDataMap() {
        Map<Integer, List<String>> usedDataMap = new LinkedHashMap<Integer, List<String>>();
        // 使用されているListをMap化
        for (int c = 0; c < usedRow.length; c++) {
            if (usedRow[c] > 0) {
                List<String> usedList = new ArrayList<String>();
                // Rows 1 to usedRow[c] are exactly those handed out by getDirectValue for column
                // c, in order.
                for (int r = 1; r <= usedRow[c]; r++) {
                    Cell cell = dataList.get(r).getCell(c);
                    usedList.add(BastubUtils.getCellText(cell));
                }
                usedDataMap.put(c, usedList);
            }
        }
        return usedDataMap;
    }

    /** Map内に固有のKey＋値から見たとき、Excel１行が使用データかを判定. */
    public boolean isUsedData(Map<Integer, List<String>> usedMap, Row rowVal) {
        // A row counts as used only if, for every consumed column, its cell text is among that
        // column's consumed values; unconsumed rows whose values repeat consumed ones also pass.
        Iterator<Integer> it = usedMap.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            String v = BastubUtils.getCellText(rowVal.getCell(key));
            if (!usedMap.get(key).contains(v)) {
                // 使用リストに値がないキーが存在する場合は使用データではない.
                return false;
            }
        }
        return true;
    }

    /** 文字列内の置き換え定数を対応する値に置換する */
    public String replaceString(String s) {
        // Keys are tried in HashMap order and each key present is replaced at all its occurrences;
        // when none is present the same String instance is returned.
        Iterator<Map.Entry<String, String>> it = replaceConst.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> ent = it.next();
            String key = ent.getKey();
            // 全変数置き換え
            if (s.contains(key)) {
                s = s.replace(key, ent.getValue());
            }
        }
        return s;
    }

}
