/*
 * Builds and holds the replacement data for one HTTP request: getInitInstance fills a map of
 * ${#...#} constants (time, thread, session, URL and path segments), and the two-argument
 * constructor pairs that shared map with spreadsheet rows whose first row is a header.
 * getDirectValue resolves a value from the next unread data row of a matching column, or from the
 * constant map, and counts reads per column in usedRow. getLoweredData then uses those counts to
 * pass the header and matching rows on to a lower level, while replaceString substitutes constants
 * inside text.
 */
package jp.valneza.bastub.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.valneza.bastub.util.BastubUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 置換用参照情報
 */
public class UsingInfo {
	/** ログ */
	protected static final Logger logger = LoggerFactory.getLogger(UsingInfo.class);
	/** エクセル行リスト */
	private List<Row> dataList;
	/** 置換定数マップ */
	private Map<String, String> replaceConst =  new HashMap<String, String>();
	/** 日付フォーマット構成 */
	private static final DateTimeFormatter DF_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	/** データ利用済行リスト */
	private int[] usedRow;
	/**
	 * 初期化データ取得
	 * @param req			HTTPリクエスト
	 * @return				参照情報
	 */
	public static UsingInfo getInitInstance(HttpServletRequest req) {
 		// The leading slash makes the first element empty, so "/app/x" gives ["", "app", "x"] and
 		// ${#PATH1#} holds "app".
 		String[] pathArray = req.getRequestURI().split("/");
		List<String> pathList = Arrays.asList(pathArray);
		return getInitInstance(pathList, req);
	}
	/**
	 * 初期化データ取得
	 * @param pathList			パスリスト
	 * @param req				HTTPリクエスト
	 * @return					参照情報
	 */
	public static UsingInfo getInitInstance(List<String> pathList, HttpServletRequest req) {
		UsingInfo ui = new UsingInfo();
		Map<String, String> map = ui.replaceConst;
		// One timestamp feeds SYSDATE, SYS_YMDHMS, SYS_YMD and SYS_HM, so these four always agree.
		String ymdhms = DF_DATE.format(LocalDateTime.now());
		req.getSession(true);
		map.put("${#SYSDATE#}", ymdhms);
		map.put("${#SYS_YMDHMS#}", ymdhms);
		// This relies on the yyyy/MM/dd HH:mm:ss layout: 0-10 is the date and 11-16 is the hour and minute.
		map.put("${#SYS_YMD#}", ymdhms.substring(0, 10));
		map.put("${#SYS_HM#}", ymdhms.substring(11, 16));
		// Each of these two reads the clock separately, so they may differ slightly from ymdhms.
		map.put("${#SYS_MSEC#}", String.valueOf(System.currentTimeMillis()));
		map.put("${#SYS_SEC#}", String.valueOf(System.currentTimeMillis()/1000L));
		map.put("${#THREAD_ID#}", String.valueOf(Thread.currentThread().getId()));
		map.put("${#THREAD_NAME#}", Thread.currentThread().getName());
		map.put("${#SESSION_ID#}", req.getSession(true).getId());
		for (int i=0; i<pathList.size(); i++) {
			map.put("${#PATH"+i+"#}", pathList.get(i));
		}
		String url = req.getRequestURL().toString();
		map.put("${#URL#}", url);
		map.put("${#URL_#}", req.getContextPath());
		map.put("${#DOMAIN#}", BastubUtils.getUrlDomain(url));
		return ui;
	}
	/**
	 * 新規参照情報作成
	 */
	private UsingInfo() {
	}
	/**
	 * 新規参照情報作成
	 * @param dataList			行データ
	 * @param ui			参照情報
	 */
	public UsingInfo(List<Row> dataList, UsingInfo ui) {
		this.dataList = dataList;
		// getLastCellNum of the header row is one past its last cell index and sizes the
		// per-column counters; an empty row list gives a zero-length array.
		int colMax = dataList.size()>0?dataList.get(0).getLastCellNum():0;
		this.usedRow = new int[colMax];
		// With null, the instance keeps its own new empty constant map instead of sharing one.
		if (ui != null) {
			// 定数セットは引き継いで参照
			this.replaceConst = ui.getReplaceConst();
		}
	}
	/**
	 * 再生成用：置換定数マップ
	 * @return		replaceConst
	 */
	public Map<String, String> getReplaceConst() {
		return replaceConst;
	}
	/**
	 * 項目に対応する値データの指定
	 * @param keyList		項目名リスト
	 * @param key			項目名
	 * @param orgval		元文字列
	 * @return				変換後文字列
	 */
	public String getDirectValue(List<String> keyList, String key, String orgval) {
		if (orgval == null) {
			return "";
		}
		String dstval = orgval;
		// A negative index means orgval is not bound to a data column, so the constant map is
		// tried instead.
		int colIndex = BastubUtils.getColumnNoForReplace(orgval, dataList, key);
		if (colIndex >= 0) {
			// 行値指定
			if (dataList.size() > 1) {
				// Row 0 is the header, so the first read of a column is row 1. With a header and
				// two data rows, calls return row 1, then row 2, and the third call returns "" and
				// logs a warning. With only a header row, orgval is returned unchanged.
				int dataRow = usedRow[colIndex] + 1;
				if (dataRow < dataList.size()) {
					dstval = BastubUtils.getCellText(dataList.get(dataRow).getCell(colIndex));
					usedRow[colIndex]++;
				} else {
					dstval = "";
					logger.warn("[{}]: JSON内でキー {\"{}\" が重複登録されている可能性あり", keyList, key);
				}
			}
		} else {
			// The constant applies only when orgval equals the whole key; substrings are handled
			// by replaceString.
			String rep = replaceConst.get(orgval);
			if (rep != null) {
				dstval = rep;
			}
		}
		return dstval;
	}
	/**
	 * 下位階層用の行データを取得する
	 * @return			行リスト
	 */
	public List<Row> getLoweredData() {
		if (dataList.size() < 2) {
			return dataList;
		}
		List<Row> loweredList = new ArrayList<Row>();
		// An empty map means no column was read, so all rows pass down unchanged.
		Map<Integer, List<String>> usedDataMap = getUsedDataMap();
		if (usedDataMap.size() == 0) {
			return dataList;
		}
		// Row 0 is kept so the lower level still has its header.
		for (int r=0; r<dataList.size(); r++) {
			Row rowVal = dataList.get(r);
			// 先頭行と利用済データに一致する行を残す
			if (r == 0 || isUsedData(usedDataMap, rowVal)) {
				loweredList.add(rowVal);
			}
		}
		return loweredList;
	}
	/**
	 * 利用済項目データ取得
	 * @return					利用済項目マップ
	 */
	Map<Integer, List<String>> getUsedDataMap() {
		Map<Integer, List<String>> usedDataMap = new LinkedHashMap<Integer, List<String>>();
		for (int c=0; c<usedRow.length; c++) {
			if (usedRow[c] > 0) {
				List<String> usedList = new ArrayList<String>(); 
				// Rows 1 through usedRow[c] are exactly the rows already read for column c.
				for (int r=1; r<=usedRow[c]; r++) {
					Cell cell = dataList.get(r).getCell(c);
					usedList.add(BastubUtils.getCellText(cell));
				}
				usedDataMap.put(c, usedList);
			}
		}
		return usedDataMap;
	}
	/**
	 * 指定データと利用済データの行が一致するか
	 * @param usedMap			利用済データ
	 * @param rowVal			行データ
	 * @return					有効ならtrue
	 */
	public boolean isUsedData(Map<Integer, List<String>> usedMap, Row rowVal) {
		Iterator<Integer> it = usedMap.keySet().iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			String v = BastubUtils.getCellText(rowVal.getCell(key));
			// A row must match in every read column, but it may match any of the values read from
			// that column.
			if (!usedMap.get(key).contains(v)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * {#ABC#}形式の制御文字列を置換する
	 * @param s		置換元文字列
	 * @return		置換後文字列
	 */
	public String replaceString(String s) {
		// Constants are applied in HashMap iteration order, which is not fixed.
		for (Map.Entry<String, String> ent: replaceConst.entrySet()) {
			String key = ent.getKey();
			while (s.contains(key)) {
				s = s.replace(key, ent.getValue());
			}
		}
		return s;
	}

}
