package jp.valneza.bastub.data;

import org.json.JSONObject;

/**
 * Jsonファイルデータ保持用
 */
public class JsonInfo {
	/** JSONテキスト */
	private JSONObject jsonObject;
	/** トップ要素が配列か */
	private boolean isTopArray;
	/** 設定エラーメッセージ */
	private String errorMessage;
	/**
	 * @return jsonObject
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	/**
	 * @param jsonObject セットする jsonObject
	 */
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	/**
	 * @return isTopArray
	 */
	public boolean isTopArray() {
		return isTopArray;
	}
	/**
	 * @param isTopArray セットする isTopArray
	 */
	public void setTopArray(boolean isTopArray) {
		this.isTopArray = isTopArray;
	}
	/**
	 * @return errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * @param errorMessage セットする errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
