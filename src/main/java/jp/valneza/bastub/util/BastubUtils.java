/*
 * Static helpers for a stub server that reads spreadsheet rows, JSON bodies and request URLs. They
 * pick a response data file by request method and extension, turn spreadsheet rows into string
 * lists, and swap "$n" placeholders for URL path segments. They also compare key lists and look
 * for placeholders, array values and colons inside JSON text. The methods share no state apart
 * from the logger, so they can be called in any order.
 */
package jp.valneza.bastub.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valneza.bastub.BastubConsts;
import jp.valneza.bastub.data.KvData;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BastubUtils {
    private static final Logger logger=LoggerFactory.getLogger(BastubUtils.class);

    /**
     * Each extension in order tries "name_METHOD+ext", then "name+ext". For "users", "GET" and
     * ".json,.xml" that gives users_GET.json, users.json, users_GET.xml, users.xml. If none
     * exists, the result is users.json, a file that does not exist. The limit of -1 keeps empty
     * entries, so an empty exttext still tries the bare "name_METHOD" and "name".
     */
    public static File getPagedataPath(final File dir, final String filename, final String method, final String exttext){
        final String[] extarray=exttext.split(",", -1);
        File nofile=null;
        for(final String ext:extarray){
            final File fileByMethod=new File(dir, filename+"_"+method+ext);
            if( fileByMethod.exists()) return fileByMethod;
            final File fileAll=new File(dir, filename+ext);
            if( fileAll.exists()) return fileAll;
            if(nofile==null) nofile=fileAll;
        }
        return nofile;
    }

    /**
     * Rewrites valueList in place through set, so the list must be mutable; pathList is only read.
     */
    public static void replacePathValue(final List<String> valueList, final List<String> pathList) {
        for(int i=0; i<valueList.size(); i++){
            final String val=valueList.get(i);
            if( val.startsWith(BastubConsts.PATH_REPLACE_HEAD)){
                // "$2" selects the second path element; an index out of range ("$0" or past the end)
                // leaves the value as it is. A non-numeric suffix throws NumberFormatException.
                final int index=Integer.parseInt(val.substring(1))-1;
                if( 0<=index && index<pathList.size() ) valueList.set(i, pathList.get(index));
            }
        }
    }

    /**
     * The last element becomes the value and all earlier ones become the key. With ["a","b","x"]
     * the key is ["a","b"] and the value is "x". An empty list throws. The key is a subList view
     * that still depends on valueList.
     */
    public static KvData toKvData(final List<String> valueList) {

        final int n=valueList.size();
        final List<String> k=valueList.subList(0, n-1);
        final String v=valueList.get(n-1);
        return new KvData(k,v);
    }

    /**
     * Null lists are handled, but the elements of v1 must be non-null because equals is called on
     * them.
     */
    public static boolean equalsKey(final List<String> v1, final List<String> v2) {
        if( v1==null && v2==null ) return true;
        if( v1==null || v2==null ) return false;
        if( v1.size()!=v2.size()) return false;
        for(int i=0; i<v1.size(); i++){
            if( !v1.get(i).equals(v2.get(i))) return false;
        }
        return true;
    }

    /**
     * Takes everything from the last dot, dot included, in lower case, so "Data.JSON" gives
     * ".json". The dot can sit anywhere in the string, not only in the final name.
     */
    public static String getExtText(final String s) {
        final int n=s.lastIndexOf(".");
        if( n>=0 ){
            return s.substring(n).toLowerCase();
        }else{
            return "";
        }
    }

    public static String getUrlDomain(final String url) {
        final int n=url.indexOf("//");
        if( n>=0 ){
            final int m=url.indexOf("/",n+2);
            if( m>=0 ){
                return url.substring(0, m);
            }
        }
        return url;
    }

    public static String getUriPath(final String url) {
        // getUrlDomainで得たドメイン部分を除いた残りがパス
        return url.substring(getUrlDomain(url).length());
    }

    /**
     * POI's getLastCellNum is one past the last cell and an empty row has -1 bounds, so the loop
     * reads each existing column once. A first cell starting with "#" marks a comment row, which
     * gives an empty list. Unless blankOk is set, blank or missing cells are dropped and later
     * values shift left.
     */
    public static List<String> getRowValueList(final Row row, final boolean blankOk) {
        final List<String> keyList=new ArrayList<>();
        final int coltop=row.getFirstCellNum();
        final int colend=row.getLastCellNum();
        for(int i=coltop; i<colend; i++){
            final Cell cell=row.getCell(i);
            final String s=getCellText(cell);
            if( i==coltop && StringUtils.startsWith(s, "#")){
                break;
            }
            if( !StringUtils.isBlank(s) || blankOk ){
                keyList.add(s);
            }
        }
        return keyList;
    }

    /**
     * Cell types not handled here give null, and any exception from POI is logged and also gives
     * null.
     */
    public static String getCellText(final Cell cell) {
        if( cell==null) return null;
        try{
            if( cell.getCellType()==CellType.STRING ){
                return cell.getStringCellValue();
            }else if( cell.getCellType()==CellType.NUMERIC){
                // Numeric cells are truncated to a whole number (long, so long IDs stay whole), so 3.7
                // becomes "3"; formula results below keep the decimal form, such as "3.7".
                return String.valueOf((long)cell.getNumericCellValue());
            }else if( cell.getCellType()==CellType.FORMULA ){
                final CellType formulaType=cell.getCachedFormulaResultType();
                if( formulaType==CellType.NUMERIC ){
                    // String.valueOf(double) keeps the fraction, so a formula result of 3 becomes
                    // "3.0".
                    return String.valueOf(cell.getNumericCellValue());
                }else{
                    return String.valueOf(cell.getStringCellValue());
                }
            }else if(cell.getCellType()==CellType._NONE){
                return cell.getStringCellValue();
            }else{
                return null;
            }
        }catch(final Exception e){
            logger.warn("変換異常", e);
            return null;
        }
    }

    public static boolean isBlankRow(final Row row) {
        final int coltop=row.getFirstCellNum();
        final int colend=row.getLastCellNum();
        // A row with no cells has -1 for both bounds, so nothing is read and it counts as blank.
        for(int i=coltop; i<colend; i++){
            final Cell cell=row.getCell(i);
            final String s=getCellText(cell);
            if( StringUtils.isNotBlank(s)) return false;
        }
        return true;
    }

    /**
     * Walks the JSON depth-first and builds paths such as "a.b[0].c" for nested objects and for
     * object elements of arrays. Scalar values and scalar array elements are not visited. Nothing
     * is returned.
     */
    public static void printJsonTree(final String path, final JSONObject json) throws JSONException {
        final Iterator<String> it = json.keys();
        while(it.hasNext()){
            final String key = it.next();
            final String here= StringUtils.isEmpty(path) ? key : path + "." + key;
            if(json.optJSONArray(key) != null){
                final JSONArray jsarray = json.getJSONArray(key);
                for(int i = 0; i < jsarray.length(); i++){
                    if(jsarray.optJSONObject(i)!= null) {
                        printJsonTree(here + "[" + i + "]" , jsarray.getJSONObject(i));
                    }
                }
            }else if(json.optJSONObject(key) != null){
                printJsonTree(here, json.getJSONObject(key));
            }
        }
    }

    /**
     * Returns the column index whose header matches the "${name}" placeholder,
     * -1 if no such column is found, or -2 if the value is not a placeholder.
     */
    public static int getColumnNoForReplace(String v, final List<Row> rowList, final String defaultColumnName) {
        if( v.startsWith("${") && v.endsWith("}")){
            // A header row alone, or an empty list, gives -1 because data rows must follow row 0.
            if( rowList.size()<=1 ) return -1;
            String matchName=v.substring(2, v.length()-1);
            // An empty "${}" uses defaultColumnName when one is given. For "${id}" with header
            // cells "name","id", the loop returns 1.
            if( matchName.equals("") && StringUtils.isNoneEmpty(defaultColumnName)){
                matchName=defaultColumnName;
            }
            final Row row=rowList.get(0);
            final int coltop=row.getFirstCellNum();
            final int colend=row.getLastCellNum();
            // Inclusive upper bound; the extra index yields a null cell and never matches.
            for(int i=coltop; i<=colend; i++){
                final String cellv=getCellText(row.getCell(i));
                if( cellv!=null && cellv.equals(matchName)){
                    return i;
                }
            }
            return -1;
        }
        return -2;
    }

    /**
     * Returns the index just after the next "}" from n, provided the nearest
     * non-whitespace character before n is ':'; otherwise -1.
     */
    public static int getNumberLast(final String s, final int n) {
        final int last=s.indexOf("}", n);
        if( last<0) return -1;
        // Scans back from n over whitespace. For {"a": 12} with n=6 (the '1'), it passes the
        // space, finds ':' at 4 and returns 9, just after '}'. With n=0 nothing is scanned, so the
        // result is -1.
        for(int i=n-1; i>=0; i--){
            final char c=s.charAt(i);
            if( Character.isWhitespace(c) ) continue;
            if( c==':') return last+1;
            break;
        }
        return -1;
    }

    /**
     * Any array counts at once. Nested objects are searched depth-first, but arrays are not
     * searched.
     */
    public static boolean isArrayExists(final JSONObject json) throws JSONException {
        final Iterator<String> it = json.keys();
        while(it.hasNext()){
            final String key = it.next();
            if(json.optJSONArray(key) != null) {
                return true;
            }else if(json.optJSONObject(key) != null){
                if( isArrayExists(json.getJSONObject(key)) ) return true;
            }
        }
        return false;
    }

    /**
     * True only when the key, after trimming, is wrapped in [] or {} and the value is missing,
     * empty or starts with a blank element. For example, key "{\"a\":1}" with value [""] matches.
     */
    public static boolean isJsonEntry(final Map.Entry<String, String[]> ent) {
        final String key=ent.getKey().trim();
        final String[] val=ent.getValue();
        if( val==null || val.length==0 || val[0].trim().length()==0 ){
            if( key.startsWith("[") && key.endsWith("]") ) return true;
            if( key.startsWith("{") && key.endsWith("}") ) return true;
        }
        return false;
    }

    /**
     * Both lists must be non-null, but StringUtils.equals lets matching positions both hold null.
     */
    public static boolean equals(final List<String> list1, final List<String> list2) {
        if( list1.size()!=list2.size()) return false;
        for(int i=0; i<list1.size(); i++){
            if( !StringUtils.equals(list1.get(i), list2.get(i))) return false;
        }
        return true;
    }

    /**
     * Compares only the last min(size) elements, so ["a","b","c"] and ["b","c"] are equal, and an
     * empty list equals any list.
     */
    public static boolean equalsTail(List<String> list1, List<String> list2) {
        final int size1=list1.size();
        final int size2=list2.size();
        if( size1<size2 ){
            list2=list2.subList(size2-size1, size2);
        }else if( size1>size2){
            list1=list1.subList(size1-size2, size1);
        }
        return BastubUtils.equals(list1, list2);
    }

    /**
     * Uses up the iterator and returns its items in natural String order, where upper case sorts
     * before lower case.
     */
    public static List<String> sortIterator(final Iterator<String> it) {
        final List<String> keyList=new ArrayList<>();
        while(it.hasNext()){
            keyList.add(it.next());
        }
        Collections.sort(keyList);
        return keyList;
    }

}
