/*
 * Holds two shared string constants: a view suffix and a path marker.
 */
package jp.valneza.bastub;

/** 静的項目クラス */
public class BastubConsts {

    public static final String VIEW_TRANS_EXT = ".$view";
    public static final String PATH_REPLACE_HEAD = "$";
}
