/*
 * Holds one row of the filter sheet: the data-sheet column to test, the comparison type, and the
 * request key names that supply the comparison values. The constructor fixes the column and key
 * names, while the values start as an empty list and are filled later through setValues or
 * setOneValue. The compare type can still be replaced after construction.
 */
package jp.valneza.bastub.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * filterシート1行分の抽出条件クラス.
 * [列名 | 比較タイプ | リクエストKey名...] と、リクエストから得た比較値を保持する.
 */
public class FilterParam {

    /** dataシート上の列名 */
    private String columnName;
    /** 比較タイプ */
    private String compareType;
    /** 比較値を取得するリクエストKey名 */
    private List<String> requestKeys;
    /** 比較値 */
    private List<String> values = new ArrayList<String>();

    /** コンストラクタ */
    public FilterParam(String columnName, String compareType, List<String> requestKeys) {
        this.columnName = columnName;
        this.compareType = compareType;
        // The key list is stored as passed, not copied, so later changes by the caller show
        // through getRequestKeys.
        this.requestKeys = requestKeys;
    }

    /** 列名を取得する */
    public String getColumnName() {
        return columnName;
    }

    /** 比較タイプを取得する */
    public String getCompareType() {
        return compareType;
    }

    /** 比較タイプを設定する */
    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /** リクエストKey名を取得する */
    public List<String> getRequestKeys() {
        return requestKeys;
    }

    /** 比較値を取得する */
    public List<String> getValues() {
        return values;
    }

    /** 比較値を設定する */
    public void setValues(List<String> values) {
        this.values = values;
    }

    /** 比較値を1つだけ設定する */
    public void setOneValue(String value) {
        // Arrays.asList gives a fixed-size list of one element, so adding to the list returned by
        // getValues afterwards throws UnsupportedOperationException; replace it through setValues
        // instead.
        this.values = Arrays.asList(value);
    }
}
