/*
 * Answers any URL under the GET, POST, PUT and DELETE methods as a JSON stub. Each request is
 * logged, its path split into segments, and the segments with the body or form map are passed to
 * JsonService.getAny. The class's own getAny holds a pipeline. It locates an Excel file and a JSON
 * template for the path and method, and trims the "data" sheet. It keeps the data rows that pass
 * conditions from the "filter" sheet matched against request values, then fills the template with
 * those rows. Workbooks are cached per file and shared across requests, so the reading and
 * trimming steps are synchronized on the controller instance.
 */
package jp.valneza.bastub.controller;

import java.io.File;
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
import jp.valneza.bastub.data.AppInfo;
import jp.valneza.bastub.data.FilterParam;
import jp.valneza.bastub.data.JsonInfo;
import jp.valneza.bastub.data.KvData;
import jp.valneza.bastub.data.UsingInfo;
import jp.valneza.bastub.service.JsonService;
import jp.valneza.bastub.service.PathService;
import jp.valneza.bastub.util.BastubUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 何でもURLを受けるコントローラーです。<br>
 *
 */
@RestController
public class AnyRestController {

	/** ロガー */
	private static final Logger logger = LoggerFactory.getLogger(AnyRestController.class);

	/** 要求ログ記録用 */
	private static final Logger reqlog = LoggerFactory.getLogger("REQLOG");

	@Autowired
    private JsonService jsonService;


	// GET/POSTにかかわらない
    @RequestMapping(path="/**" , method={RequestMethod.GET,RequestMethod.POST,RequestMethod.PUT,RequestMethod.DELETE} )
    public String path1(@RequestBody(required=false) ModelMap body, ModelMap model,HttpServletRequest req,  HttpServletResponse res) {
    	logger.debug("★１；" + req.getRequestURI());
    	// Requests whose content type is application/x-www-form-urlencoded go to path1_form
    	// instead, because Spring prefers the mapping with the more specific consumes condition.
    	return path_common(body, model, req, res);
    }
	// x-www-form-urlencoded の要求を受けます
    @RequestMapping(path = "/**", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE }, consumes = "application/x-www-form-urlencoded")
	public String path1_form(@RequestParam(required=false) Map<String, String> paramMap,ModelMap model, HttpServletRequest req, HttpServletResponse res) {
		// @RequestParam on a Map<String, String> keeps only the first value of each field name;
		// that flat map takes the body's place in path_common.
		return path_common(paramMap, model, req, res);
	}

	/** 処理番号の発行元 */
	@Autowired
	private AppInfo appInfo;

	private String path_common(Map paramMap,ModelMap model, HttpServletRequest req, HttpServletResponse res) {
		// スレッド名（メッセージの先頭につくID）を設定します
		appInfo.setCurrentThreadName();

		// 受信内容をログ保存
		String method = req.getMethod();
		// The full URL, with scheme and host, is used both for the log line and for the
		// trailing-slash check below.
		String reqPath = req.getRequestURL().toString();
		String queryStr = req.getQueryString() == null ? "" : "?" + req.getQueryString();
		// A null body is logged as an empty string instead of "null".
		Object bodyData = (paramMap == null) ? "" : paramMap;
		reqlog.info("[{}] {}{} {}", method, reqPath, queryStr, bodyData);
		logger.info("== ▼ == [{}] {}", method, reqPath);

		// The content type is set before the service runs, so plain error strings returned later
		// are also sent as JSON-typed text.
		res.setContentType("application/json;charset=UTF-8");

		// String.split drops trailing empty strings and keeps a leading one, so "/api/user/" gives
		// ["", "api", "user"]; with pathLastSlashValid set to 1, the check below appends "" to
		// mark the slash.
		String[] pathArray = req.getRequestURI().split("/");
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and the add
		// below would throw UnsupportedOperationException.
		List<String> pathList = new ArrayList<>(Arrays.asList(pathArray));

		// URLの末尾の「/」を認識するかどうか
		if (pathLastSlashValid == 1 && reqPath.endsWith("/")) { pathList.add(""); }

		// メイン処理
		String result = jsonService.getAny(pathList, paramMap, model, req, res);

		logger.info("== △ ==");
		return result;
	}

	/** URL末尾の「/」をパスの一部として扱うか（1=扱う） */
	@Value("${path_last_slash_valid:1}")
	private int pathLastSlashValid;

	/** ファイルサービス */
	@Autowired
	private PathService pathService;

	/**
	 * 何でもJSONを返してくれるメインメソッドです。<br>
	 *
	 * @param pathList URLのパス部分
	 * @param body リクエストボディ
	 * @param model モデル
	 * @param req サーブレットリクエスト
	 * @param res サーブレットレスポンス
	 * @return 応答文字列
	 */
    public String getAny(List<String> pathList, Map body, ModelMap model, HttpServletRequest req, HttpServletResponse res) {
        // Every failure inside, including Errors, is caught below and returned as the response
        // text.
        try {
        	var pageDir = pathService.getPageDir();
        	if (!pageDir.exists()) {
        		// The message is returned as the body with the status left at its default, so a
        		// wrong pagedata.root is visible to the caller.
        		String errormsg = "Bastubの設定フォルダ[" + pageDir.getAbsolutePath() +"]が見つかりません。application.propertiesのpagedata.rootを見直してください。";
        		logger.info(errormsg);
        		return errormsg;
        	}

        	// 式文字列で引き渡す変数を定義する準備
        	UsingInfo ui = UsingInfo.getInitInstance(pathList, req, body);

        	// Joining keeps the leading empty segment, so ["", "api", "user"] becomes "/api/user".
        	var path = StringUtils.join(pathList, "/");
        	// The Excel and JSON lookups use the same path and method and differ only in the
        	// extension argument.
        	var dataFile = BastubUtils.getPagedataPath(pageDir, path, req.getMethod(), ".xlsx,.xls");
        	var jsonFile = BastubUtils.getPagedataPath(pageDir, path, req.getMethod(), ".json");

			Sheet paramSheet = null;
			Sheet dataSheet = null;
			// When no workbook exists both sheets stay null, and each later step copes with that:
			// trimming and filter parsing return early, and row pickup yields an empty list.
			Workbook wb = readWorkbook(dataFile);
			if (wb == null) {
				logger.warn("Excelファイル無しのためJSONを固定で応答 (ExcelFile=[{}])",dataFile.getAbsolutePath());
			} else {
				paramSheet = wb.getSheet("filter");

				dataSheet = wb.getSheet("data");

				wb.close();

				if (paramSheet == null) {
					logger.debug("定義ファイル[{}]に[filter]シートが見つかりません",dataFile.getAbsolutePath());
				}
				if (dataSheet == null) {
					logger.debug("定義ファイル[{}]に[data]シートが見つかりません",dataFile.getAbsolutePath());
				}
			} // if(wb==null)

			// ▼ シートの最適化 ＆ データ抽出
			//// 余白列と空白行を削除
			trimDataSheet(dataSheet);

			// ▼ filterシートを解析して、実際のリクエストを有効化。
			//// HTTPリクエストから引き渡されたデータをリスト化します。
			List<KvData> requestData = getRequestData(req.getParameterMap(), body);

			//// filterシートを解析して、リスト化します。
			List<FilterParam> allFilter = getFilterParamList(paramSheet);

			//// filterの中で、実際のリクエストと一致するものだけを抽出します。
			List<FilterParam> validFilter = null;
			// A null list means no filter sheet or no row with three or more cells; validFilter
			// then stays null and every data row is kept.
			if (allFilter != null) {
				validFilter = getValidFilter(allFilter, requestData, pathList);
			}

			// The first row of the result is the header row of the data sheet, followed by the
			// rows that passed every filter.
			List<Row> resultTarget = pickupSheetData(dataSheet, validFilter);

			// JSON読み込み
			JsonInfo jsonInfo = jsonService.readJsonFile(jsonFile);

			// A missing or unreadable template still gets a response, with status 404 and the
			// template path using forward slashes.
			if (jsonInfo.getJsonObject() == null) {
				// 存在しなかった時もサービスを返す
				// ただしステータスは404にする
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);

				// 応答JSON異常
				var jsonPath = jsonFile.getAbsolutePath();
				logger.warn("## ◆ 応答JSON異常: 理由=[{}] パス=[{}]", jsonInfo.getErrorMessage(), jsonPath);

				return "no_file - " + jsonPath.replaceAll("\\\\", "/") + "]";

			} // if

            // 値をJSONに設定
        	jsonService.setDataToJsonObject(null, jsonInfo.getJsonObject(), resultTarget, ui);

			// 応答文字列の生成
			String jsonText = jsonInfo.getJsonObject().toString(4);
			// Keeps the text between the first colon and the last closing brace, so a one-member
			// object such as {"k": [1, 2]} yields just the array text with its surrounding
			// whitespace.
			if (jsonInfo.isTopArray()) {
				//JSONルートが配列だったときは、加工します。
				int n1 = jsonText.indexOf(":");
				int n2 = jsonText.lastIndexOf("}");
				jsonText = jsonText.substring(n1+1, n2);
			}

        	// CORSアクセスを許可します。
			res.addHeader("Access-Control-Allow-Origin", "*");

        	return jsonText;

        } catch(Throwable th) {
        	// The exception text becomes the response body without any status change.
        	logger.info("処理異常: {}", th.toString());
        	return th.toString();
        } //try
    } //getAny

	// xlsxの高速化のため作ったキャッシュです。
	// ファイルパスをキーとして、Workbookを保持します。
	private Map<String, Object[]> workbookCache = new TreeMap<>();

	/**
	 * 指定パスのExcelファイルを読み込みます。<br>
	 * 最終更新日時が変わっていなければ、キャッシュしたWorkbookを返します。<br>
	 *
	 * @param file ファイル
	 * @return Workbook（ファイルが無い場合はnull）
	 */
	protected synchronized Workbook readWorkbook(File file) throws IOException {
		// A missing file gives null, which getAny treats as "answer from the JSON template alone".
		if (!file.exists()) { return null;}

		String key = file.getAbsolutePath();
		// Each cache entry holds the file's last-modified time at index 0 and the Workbook at
		// index 1.
		Object[] cache = workbookCache.get(key);
		if (cache != null) {
			// キャッシュヒット時
			// ファイルの最終更新日時を確認
			Long filetime = (Long)cache[0];
			// The Long is unboxed for this comparison; any change in the modification time forces
			// a fresh read that replaces the entry.
			if (filetime == file.lastModified()) {
				return (Workbook) cache[1];
			}
		}

		// The null password and the true flag open the file read-only.
		Workbook wb = WorkbookFactory.create(file, null, true);

		// キャッシュを更新
		workbookCache.put(key, new Object[] {file.lastModified(), wb});

		return wb;
	} //readWorkbook


	/**
	 * dataシートから、先頭行より右側の余白列と空白行を削除します。
	 *
	 * @param sheet dataシート
	 */
	protected synchronized void trimDataSheet(Sheet sheet) {
		// Returns early when the last row index is 0, meaning the sheet holds at most a header
		// row. The sheet is shared through the workbook cache, so trimming is serialized.
		if (sheet == null || sheet.getLastRowNum() == 0) { return; }

		// 右側の余白列を見つける
		int lastColNum;
		// The header row decides the width: lastColNum ends at the rightmost non-blank header
		// cell, e.g. headers "id", "name", "", "" leave it at 1, or at -1 if all are blank.
		var topRow = sheet.getRow(0);
		for(lastColNum = topRow.getLastCellNum() - 1; lastColNum>=0; lastColNum--) {
			Cell cell = topRow.getCell(lastColNum);
			String s = BastubUtils.getCellText(cell);
			if (StringUtils.isNotBlank(s)) { break; }
		}

		// 範囲外のを削除する
		for(int rowNum = sheet.getLastRowNum(); rowNum>=0;rowNum--) {
			// Rows are walked from the bottom up, and missing rows are skipped.
			var row = sheet.getRow(rowNum);
			if (row == null) { continue; }

			if (!BastubUtils.isBlankRow(row)) {
				//余白列のセルを削除する
				for(int i = row.getLastCellNum()-1; i > lastColNum; i--) {
					var cell = row.getCell(i);
					if (cell == null) { continue; }
					// Only cells right of the last titled column are removed, so data under
					// untitled columns is dropped from every kept row.
					row.removeCell(cell);
				}
			} else {
				// Fully blank rows are removed from the sheet itself, which is the cached copy, so
				// later requests see the trimmed sheet.
				sheet.removeRow(row);
			} //if
		}//for
	}//trimDataSheet


	/**
	 * Flattens query and form parameters, then the parsed JSON body, into one KvData list where
	 * each distinct key path appears once with all its values.
	 */
	public List<KvData> getRequestData(Map<String, String[]> paramMap, Map body) {
		List<KvData> paramList = new ArrayList<>();

		// 単項目のGET、POSTを取得します。
		if (paramMap != null) {
			for(var ent : paramMap.entrySet()) {
				// Entries for which BastubUtils.isJsonEntry holds are skipped here, so they are
				// not read as plain parameters.
				if (BastubUtils.isJsonEntry(ent)) { continue; }
				List<String> key = Arrays.asList(ent.getKey());
				for(var val : ent.getValue()) {
					// Repeated fields merge, e.g. ?a=1&a=2 gives one entry with key [a] and values
					// 1 and 2.
					appendKvParam(new KvData(key, val), paramList);
				} //for
			} //for
		} //if

		// POST:JSONも取得します。
		if (body != null) {
			appendEntryToParamList(body.entrySet(), null, paramList);

			return paramList;
		} //if

		return paramList;
	} //getRequestData



	/**
	 * KvDataをリストに追加します。
	 * 同じキーのデータがすでにあれば、そちらに値を追加します。
	 *
	 * @param src 追加したいデータ
	 * @param dstList 分析中リスト
	 * @return 追加結果
	 */
	private KvData appendKvParam(KvData src, List<KvData> dstList) {
		// 同じキーで登録済みのデータを探します。
		KvData nowval = null;
		// This is a linear search, so adding n entries costs O(n²); the first entry with an equal
		// key path receives the value.
		for(int i = 0; i< dstList.size(); i++) {
			if (BastubUtils.equals(dstList.get(i).getKey(), src.getKey())) {
				// 見つかったときは、そっちを回答として返します。
				nowval = dstList.get(i);
				break;
			}
		}
		if (nowval == null) {
			// 新規追加
			dstList.add(src); nowval = src;
		} else {
			// 現在のリスト内アイテムに値を追加します。
			nowval.addValue(src.getValueAsOne());
		} //if

		return nowval;
	} //appendKvParam


	/**
	 * Walks the body recursively, growing the key path per level, e.g.
	 * {"a":{"b":[{"c":1},{"c":2}]}} yields key [a, b, c] with values 1 and 2.
	 */
	private void appendEntryToParamList(Set<Map.Entry<String, Object>> set, List<String> parentKeys, List<KvData> paramList) {
		// Mapの中のエントリーの数だけループ
		for(Map.Entry<String, Object> ent : set) {
			String key = ent.getKey();
			// Null JSON values become "" so the toString call further down cannot fail.
			Object val = (ent.getValue() == null ? "" : ent.getValue());
			List<String> thisKeys = new ArrayList<>();
			// A fresh list per entry keeps siblings from sharing and mutating one key path.
			if (parentKeys != null) { thisKeys.addAll(parentKeys); }
			thisKeys.add(key);
			if (val instanceof Map) {
				Map<String, Object> vmap = (Map)val;
				appendEntryToParamList(vmap.entrySet(), thisKeys, paramList);
			} else if (val instanceof List) {
				// 子供がListの場合は、変にはいれ子にせず、同じ名前の項目で配列化して引き渡します。
				List<Object> vlist = (List)val;
				// List positions add nothing to the key path, so all elements collect under the
				// list's own name.
				appendListToParamList(vlist, thisKeys, paramList);
			} else {
				appendToParamList(val, thisKeys, paramList);
			}
		}//for
	} //appendEntryToParamList

	private void appendListToParamList(List<Object> list, List<String> parentKeys, List<KvData> paramList) {
		for(Object o : list) {
			if (o instanceof Map) {
				Map<String, Object> map = (Map)o;
				// A map inside a list extends the list's key path directly, with no index segment.
				appendEntryToParamList(map.entrySet(), parentKeys, paramList);
			} else if (o instanceof List) {
				List<Object> vlist = (List)o;
				appendListToParamList(vlist, parentKeys, paramList);
			} else {
				appendToParamList(o, parentKeys, paramList);
			}
		}//for
	} //appendListToParamList



	private void appendToParamList(Object obj, List<String> parentKeys, List<KvData> paramList) {
		// Scalars such as numbers and booleans are stored by their toString text, so the
		// comparisons done later work on strings.
		String valstr = obj.toString();

		// キーの関連づけ
		KvData kv = new KvData(parentKeys, valstr);
		appendKvParam(kv, paramList);
	} //appendToParamList

	/**
	 * filterシートから、処理条件を読み込みます。
	 *
	 * @param sheet filterシート
	 * @return フィルター条件一覧（条件が無い場合はnull）
	 */
	private List<FilterParam> getFilterParamList(Sheet sheet) {
		// Null rather than an empty list tells the caller that no filter condition exists.
		List<FilterParam> filterList = null;
		if (sheet == null) { return filterList; }

		// 行の数だけループ
		for(int i=0; i<=sheet.getLastRowNum(); i++) {
			var row = sheet.getRow(i);
			if (row == null) { continue; }
			List<String> cellList = BastubUtils.getRowValueList(row, false);

			// 項目が3個未満の行は、読み飛ばします。
			if(cellList.size() < 3){ continue;}

			// リストが未作成の場合のみ、ここで生成します。
			if (filterList == null) {
				filterList = new ArrayList<>();
			}

			// パラメータ行を項目ごとに解析して、1行におさめます。
			//// 項目名
			String cellName = cellList.get(0);
			//// 比較演算子
			String compType = cellList.get(1);
			//// リクエストキー一覧
			List<String> paramKey = cellList.subList(2, cellList.size());
			// For example, the row "code | = | ITEM[].CODE" gives column "code", comparison "="
			// and keys [ITEM[].CODE]; the keys list is a subList view of cellList.
			FilterParam fp = new FilterParam(cellName, compType, paramKey);

			filterList.add(fp);
		} //for

		return filterList;
	} //getFilterParamList

	/**
	 * このメソッドは、フィルターパラメータのうち、今回の実際のリクエスト内のデータで条件一致したものを選択します。
	 * 条件一致するのは、フィルターの比較キー名がリクエストキーと一致するもののみです。
	 * リクエストキー名の末尾が一致する場合に、有効と判断します。
	 * つまり、比較キーが「ITEM[].CODE」だった場合に
	 * 「AA.BB.ITEM[].CODE」「ITEM[].CODE」は有効ということです。
	 *
	 * 一致した場合、リクエスト側の値をフィルターの比較値として設定します。
	 *
	 * @param filterParamList フィルターパラメータ一覧
	 * @param requestData HTTPリクエストパラメータ
	 * @param pathList URLのパス部分
	 * @return 有効なフィルター一覧
	 */
	public List<FilterParam> getValidFilter(List<FilterParam> filterParamList, List<KvData> requestData, List<String> pathList) {
		List<FilterParam> validList = new ArrayList<>();

		// フィルターリスト内の条件値ごとにループ
		for(FilterParam fp : filterParamList) {
			// 最初のURLパラメータ指定がある場合を処理。
			// 1個目のパラメータキーが$1～の場合は、URLパスから定数値を抽出します。
			if (fp.getRequestKeys().size() > 0) {
				// The text after the first character is read as a 1-based path index; a
				// non-numeric or out-of-range index falls through to ordinary request-key
				// matching.
				String key0 = fp.getRequestKeys().get(0);
				if (key0.startsWith(BastubConsts.PATH_REPLACE_HEAD)) {
					// この場合は、URLパスをフィルターの値とします。
					// 数値の取得
					int pathNumber = NumberUtils.toInt(key0.substring(1));
					if (pathNumber > 0 && pathNumber <= pathList.size()) {
						// 実際にURLパス内に存在した場合のみ設定します。
						fp.setOneValue(pathList.get(pathNumber-1));
						validList.add(fp);
						continue;
					} //if
				} //if
			} //if

			// 設定条件のキーと、リクエストパラメータが一致したかを保持
			List<String> reqKey = fp.getRequestKeys();
			boolean isFound = false;

			// []が指定されていた場合、デリミタ文字を取得
			String delimText = getDelimText(fp.getCompareType());

			// リクエストパラメータごとにループ
			for(KvData kv : requestData) {
				// リクエストキー側とフィルターキーが末尾一致か
				if (BastubUtils.equalsTail(kv.getKey(), reqKey) ) {
					// 複数のリクエスト項目が一致した場合は、後の値で上書きされます。
					List<String> fpValues = toFilterValue(delimText, kv.getValues());
					fp.setValues(fpValues);
					validList.add(fp);

					isFound = true;
				} //if - 条件項目名一致判定
			}
			// An unmatched filter is not added, so it does not restrict the rows.
			if (!isFound) {
				logger.warn("HTTPリクエスト内に、項目値[{}]が見つかりません。",reqKey);
			}

			// デリミタ指定の項目は、比較演算子を「=」にします。
			if (delimText != null) {
				// This mutates the FilterParam after its values were split, and it also runs for
				// filters that found no match.
				fp.setCompareType("=");
			}
		}

		return validList;
	} //getValidFilter

	private String getDelimText(String compareType) {
		// For example, "[,]" gives ","; a string without both brackets gives null.
		int n1 = compareType.indexOf("[");
		int n2 = compareType.indexOf("]");
		if (n1 >= 0 && n2 >= 0) {
			return compareType.substring(n1+1, n2);
		}
		return null;
	} //getDelimText

	private List<String> toFilterValue(String delimText, List<String> org) {
		if (delimText == null) { return org; }
		List<String> dst = new ArrayList<>();
		for(String s : org) {
			// String.split reads delimText as a regular expression, and limit 0 drops trailing
			// empty parts, so "A,B," with "," gives [A, B].
			dst.addAll(Arrays.asList(s.split(delimText,0)));
		}
		return dst;
	}

	/**
	 * dataシートから、フィルター条件に一致する行を抽出します。
	 *
	 * @param sheet dataシート
	 * @param validFilter フィルター条件値
	 * @return 抽出した行（先頭は列タイトル行）
	 */
	public List<Row> pickupSheetData(Sheet sheet, List<FilterParam> validFilter) {
		//// シートが無い場合の空の結果です。
		List<Row> noDatasheet = new ArrayList<>();
		if (sheet == null) {return noDatasheet; }

		//// フィルタリング結果が入ります。最終的にJSONに直接出力されます。
		List<Row> sheetData = new ArrayList<>();
		// All existing rows, the header included, are copied first; filters then null out rejected
		// entries in place, so indexes stay stable during the loops.
		for(int i=sheet.getFirstRowNum(); i<=sheet.getLastRowNum(); i++) {
			var row = sheet.getRow(i);
			if (row != null) {
				sheetData.add(sheet.getRow(i));
			} //if
		}

		// ▼ リクエストコンテキストと一致しない行を除外します。
		// フィルタリング条件が指定されなかった場合、全データがそのまま応答されます。
		if (validFilter == null || validFilter.isEmpty()) { return sheetData; }

		// 列タイトルを取得
		String[] columnNames = getColumnNames(sheet);

		// フィルター1個ごとにループします。
		for(FilterParam fp : validFilter) {
			// Filters are matched to columns by exact header text; a filter naming no header is
			// skipped and does not restrict the rows.
			int columnIndex = ArrayUtils.indexOf(columnNames, fp.getColumnName());
			if (columnIndex < 0) {
				logger.warn("***** dataシートに、列名[{}]がありません。",fp.getColumnName());
				continue;
			}

			// 先頭行（＝列タイトル行）をスキップ
			for(int i=1; i<sheetData.size(); i++) {
				// 値を判定します。
				Row row = sheetData.get(i);
				// A row nulled by an earlier filter is skipped, so separate filters combine as
				// AND.
				if (row != null) {
					var cell = row.getCell(columnIndex);
					String v = BastubUtils.getCellText(cell);
					// Rows whose cell has no text are kept whatever the filter says.
					if (v != null) {
						// 値があるとき

						// 比較
						boolean isMatch = false;
						String ct = fp.getCompareType();
						// Any one filter value that matches keeps the row, so values within one
						// filter combine as OR.
						for(String fv : fp.getValues()) {
							int n;
							// 数字だけの値同士は、数値として比較します（桁数の多い値もそのまま比較）。
							if(StringUtils.isNumeric(v) && StringUtils.isNumeric(fv)) {
								BigInteger v1 = new BigInteger(v);
								BigInteger v2 = new BigInteger(fv);
								n = v1.compareTo(v2);
							} else{
								// 文字列比較
								n = v.compareTo(fv);
							} //if

							// An operator outside this list leaves isMatch false, which removes
							// every row that has a value in this column.
							if (ct.equals("=")) {
								isMatch = (n == 0);
							} else if (ct.equals("<")) {
								isMatch = (n < 0);
							} else if (ct.equals("<=")) {
								isMatch = (n <= 0);
							} else if (ct.equals(">")) {
								isMatch = (n > 0);
							} else if (ct.equals(">=")) {
								isMatch = (n >= 0);
							} else if (ct.equals("!=") || ct.equals("<>")) {
								isMatch = (n != 0);
							}

							if (isMatch) { break; }

						} //for(比較値)

						if (!isMatch) {
							sheetData.set(i, null);
						} //if
					} //if
				} //if
			} //for(row)
		} //for(FilterParam)

		// nullになった行をサクっと削除
		sheetData.removeAll( Collections.singleton( null ) );

		// The header row stays first, which the JSON filling step depends on.
		return sheetData;
	}//pickupSheetData

	private String[] getColumnNames(Sheet sheet) {
		// The array is indexed by cell position, so slots before the first cell, or for missing
		// cells, hold null and match no filter name.
		Row row = sheet.getRow(sheet.getFirstRowNum());
		String[] columns = new String[row.getLastCellNum()];
		for(int i=row.getFirstCellNum(); i<row.getLastCellNum(); i++) {
			columns[i] = BastubUtils.getCellText(row.getCell(i));
		}
		return columns;
	}
}
