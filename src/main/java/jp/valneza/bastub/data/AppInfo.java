/*
 * Gives each call a numbered thread name built from a base-36 launch stamp and a shared counter,
 * serialised by locking on the stamp string.
 */
package jp.valneza.bastub.data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 自身アプリ用メタ情報クラス
 * 呼び出し毎の処理Noを管理する
 *
 */
@Component
public class AppInfo {

    /** ロガー */
    private static final Logger logger = LoggerFactory.getLogger(AppInfo.class);
    /** ローンチ毎の集計用の番号 起動時の秒(36進数)*/
    private static String APP_SNO = Long.toString(System.currentTimeMillis() / 1000l,36).toUpperCase();
    /** 処理通し番号 */
    private static long reqNo = 0;
    
    /** 呼び出し毎の処理番号を発行しカレントスレッド名として設定する */
    public long setCurrentThreadName() {
        // The name uses the counter before incrementing, so the first call gets suffix _0 and
        // returns 1.
        synchronized (APP_SNO) {
            Thread.currentThread().setName(APP_SNO + "_" + reqNo);
            reqNo++;
            return reqNo;
        }
    }
}
