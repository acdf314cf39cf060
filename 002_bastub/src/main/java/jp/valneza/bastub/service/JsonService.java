package jp.valneza.bastub.service;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.valneza.bastub.data.JsonInfo;
import jp.valneza.bastub.util.BastubUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Jsonサービス
 */
@Service
public class JsonService {
	/** ログ */
	protected static final Logger logger = LoggerFactory.getLogger(JsonService.class);
	/** 自動生成用テキスト */
	public static final String JSON_DATA_NONE_TEXT = "{\"key\":\"auto created.\"}";
	/** JSON自動生成フラグ */
	@Value("${auto_create:false}")
	protected boolean isAutoCreate;

	/**
	 * Jsonファイルを読み取る
	 * @param file		Jsonファイル
	 * @return			読み取り結果
	 */
	public JsonInfo readJsonFile(File file) {
		// A missing file returns an info with only the error message set and no JSON object,
		// whether or not a placeholder gets written.
		JsonInfo jsonInfo = new JsonInfo();
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			jsonInfo.setErrorMessage("JSONファイルが未設定です");
			try {
				if (this.isAutoCreate) {
					FileUtils.writeByteArrayToFile(file, JSON_DATA_NONE_TEXT.getBytes());
					// An mtime of 0 marks the file as generated and not yet edited; a failed write
					// is only logged.
					file.setLastModified(0L);
				}
			} catch (Exception e) {
				logger.info("応答JSON - 自動生成 [失敗]: path=[{}]", file.getAbsolutePath());
			}
			return jsonInfo;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] buff = new byte[(int)file.length()];
			IOUtils.readFully(fis, buff);
			String text = new String(buff, "UTF-8");
			// An exact, untrimmed match to the placeholder text counts as unset, so any edit to
			// the file makes it be parsed.
			if (text.equals(JSON_DATA_NONE_TEXT)) {
				jsonInfo.setErrorMessage("JSONファイルが未設定です");
				return jsonInfo;
			}
			// Quoting bare ${...} number tokens first keeps them from breaking the JSON parse.
			String reptext = adjustReplaceNumberValue(text);

			String trimText = reptext.trim();
			// The org.json object parser rejects a top-level array, so the array is wrapped under
			// "dummy" and the flag lets callers unwrap it. An empty or all-blank file throws here
			// and only logs a warning, leaving no object and no message.
			if (trimText.substring(0, 1).equals("[")) {
				reptext = "{\"dummy\":" + reptext + "}";
				jsonInfo.setTopArray(true);
			}
			try {
				JSONObject jsonObject = new JSONObject(reptext);
				jsonInfo.setJsonObject(jsonObject);
			} catch (Throwable e) {
				jsonInfo.setErrorMessage("JSON解析に失敗しました。書式が正しくない可能性があります。");
			}
		} catch (Throwable e) {
			logger.warn("応答ファイル読み込み失敗: path=[{}]", file.getAbsolutePath(), e);
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return jsonInfo;
	}
	/**
	 * ${NUM}のパターンに対して文字列指定を付与する
	 * @param org			元文字列
	 * @return				変換後文字列
	 */
	private String adjustReplaceNumberValue(String org) {
		int pos = 0;
		String dst = org;
		while (pos < dst.length()) {
			int top = dst.indexOf("${", pos);
			if (top < 0) {
				break;
			}
			// On a match the token is rewritten as "${...#N}" in quotes, so the scan resumes past
			// the end of the original token. Otherwise it advances one character at a time.
			int last = BastubUtils.getNumberLast(dst, top);
			if (last >= 0) {
				String v = dst.substring(top, last) + "#N";
				dst = dst.substring(0, top) + "\"" + v + "\"" + dst.substring(last);
				pos = last+1;
			} else {
				pos++;
			}
		}
		return dst;
	}
	/**
	 * JSONのデータを置換する
	 * @param keyList		項目名リスト
	 * @param jsonObj		JSONオブジェクト
	 * @param dataList		データ行リスト
	 * @param ui			参照情報
	 */
	public void setDataToJsonObject(List<String> keyList, JSONObject jsonObj, List<Row> dataList, UsingInfo ui) {
		if (keyList == null) {
			keyList = new ArrayList<String>();
		}
		if (dataList == null) {
			dataList = new ArrayList<Row>();
		}
		// 参照情報作成
		UsingInfo ud = new UsingInfo(dataList, ui);

		// 値次列のデフォルト値を設定する
		List<String> allkeys = BastubUtils.sortIterator(jsonObj.keys());
		for (String key: allkeys) {
			// 孫のJSONデータは入れない
			if (key == null || jsonObj.optJSONArray(key) != null || jsonObj.optJSONObject(key) != null) {
				continue;
			}
			// Only scalar values are replaced in this first pass, so row counters for this level
			// are used up before lower levels are filtered.
			String orgval = jsonObj.optString(key);
			if (orgval != null) {
				try {
					String dstval = ud.getDirectValue(keyList, key, orgval);
					jsonObj.put(key, dstval);
				} catch(Exception e) {
					logger.warn("置換異常", e);
				}
			}
		}

		// Child objects and arrays get only the header row plus the rows that match the values
		// used at this level.
		List<Row> nextLayerTarget = ud.getLoweredData();
		if (nextLayerTarget == null) {
			return;
		}
		for (String key: allkeys) {
			if (key == null) {
				continue;
			}
			List<String> nextKeyList = new ArrayList<String>(keyList);
			nextKeyList.add(key);
			// 配列
			if (jsonObj.optJSONArray(key) != null) {
				JSONArray jsonAry = jsonObj.optJSONArray(key);
				JSONArray extendAry = getExtendJsonArray(nextKeyList, jsonAry, nextLayerTarget, ui);
				try {
					jsonObj.put(key, extendAry);
				} catch(Throwable th) {
					logger.warn("配列データ設定異常", th);
				}
			} else if (jsonObj.optJSONObject(key) != null) {
				// 子要素
				JSONObject nextJson = jsonObj.optJSONObject(key);
				setDataToJsonObject(nextKeyList, nextJson, nextLayerTarget, ui);
			}
		}
	}
	/**
	 * Jsonの配列を展開する
	 * @param keyList			項目名リスト
	 * @param jsonAry			JSON配列
	 * @param dataList			データ行リスト
	 * @param ui				参照情報
	 * @return					変換後JSON配列
	 */
	public JSONArray getExtendJsonArray(List<String> keyList, JSONArray jsonAry, List<Row> dataList, UsingInfo ui) {
		JSONArray extendAry = new JSONArray();
		// 参照情報作成
		UsingInfo ud = new UsingInfo(dataList, ui);
		for (int i=0; i<jsonAry.length(); i++) {
			try {
				if (jsonAry.optJSONObject(i) != null) {
					String baseText = jsonAry.getJSONObject(i).toString();
					List<String> extendedList = new ArrayList<String>();
					// Row 0 is the header. Each data row r clones the template with rows {0, r},
					// so 3 data rows give up to 3 elements.
					for (int r=1; r<dataList.size(); r++) {
						// 先頭行と対象行で下位データを作成
						List<Row> lowerDataList = new ArrayList<Row>();
						lowerDataList.add(dataList.get(0));
						lowerDataList.add(dataList.get(r));
						JSONObject extendJson = new JSONObject(baseText);
						setDataToJsonObject(keyList, extendJson, lowerDataList, ui);
						String extendText = extendJson.toString();
						// Rows that render the same element are dropped, so the array length
						// equals the number of distinct results.
						if (!extendedList.contains(extendText)) {
							extendedList.add(extendText);
							extendAry.put(extendAry.length(), extendJson);
						}
					}
				} else if(jsonAry.optJSONArray(i) != null) {
					JSONArray thisAry = jsonAry.getJSONArray(i);
					JSONArray childAry = getExtendJsonArray(keyList, thisAry, dataList, ui);
					extendAry.put(extendAry.length(), childAry);
				} else {
					String orgval = jsonAry.getString(i);
					if (orgval != null) {
						try {
							// Scalar array items use an empty key and one shared UsingInfo, so
							// repeated column references take successive rows.
							String dstval = ud.getDirectValue(keyList, "", orgval);
							extendAry.put(extendAry.length(), dstval);
						} catch(Exception e) {
							logger.warn("置換異常", e);
						}
					}
				}
			} catch(Throwable th) {
				logger.warn("応答データ生成異常", th);
			}
		}
		return extendAry;
	}
}
