/*
 * Gathers the values sent under one request key into a single entry whose key is a list of names;
 * the constructor seeds the value list with the first value, and addValue appends repeats in
 * arrival order.
 */
package jp.valneza.bastub.data;

import java.util.ArrayList;
import java.util.List;

/**
 * リクエストパラメタのKeyValue項目クラス.
 * 同じキーで繰り返し指定された値は、1つのKvDataに集約する.
 */
public class KvData {

    /** キー (JSONの場合は親層からのキーの連なり) */
    private List<String> key;
    /** 値リスト */
    private List<String> values = new ArrayList<String>();

    /** コンストラクタ */
    public KvData(List<String> key, String value) {
        this.key = key;
        this.values.add(value);
    }

    /** キーを取得する */
    public List<String> getKey() {
        return key;
    }

    /** 値リストを取得する */
    public List<String> getValues() {
        return values;
    }

    /** 値を追加する */
    public void addValue(String value) {
        values.add(value);
    }

    /** 単一の値（先頭の値）を取得する */
    public String getValueAsOne() {
        // Index 0 exists because the constructor always adds one value, unless a caller empties
        // the list obtained from getValues.
        return values.get(0);
    }
}
