/*
 * Wraps a servlet request so that, once setUrl is called, getRequestURL returns that URL and
 * getRequestURI returns its path part through BastubUtils.getUriPath; until then both fall through
 * to the wrapped request.
 */
package jp.valneza.bastub.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jp.valneza.bastub.util.BastubUtils;

/**
 * URLを置き換えるリクエストラッパー.
 * setUrlで設定したURLを、コントローラ以降が参照するURLとする.
 */
public class BastubHttpRequest extends HttpServletRequestWrapper {

    /** 置き換え後のURL (未設定時は元のリクエストのURL) */
    private String url;

    /** コンストラクタ */
    public BastubHttpRequest(HttpServletRequest request) {
        super(request);
    }

    /** 置き換え後のURLを設定する */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public StringBuffer getRequestURL() {
        // A new StringBuffer is built on each call, so a caller appending to it does not change
        // the stored URL.
        return url == null ? super.getRequestURL() : new StringBuffer(url);
    }

    @Override
    public String getRequestURI() {
        return url == null ? super.getRequestURI() : BastubUtils.getUriPath(url);
    }
}
