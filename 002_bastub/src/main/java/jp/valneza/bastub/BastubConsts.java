package jp.valneza.bastub;

/**
 * Holds constants shared by the controllers and services.
 */
public class BastubConsts {
	/** パス置換用の先頭文字列 */
	public final static String PATH_REPLACE_HEAD = "$";
}
