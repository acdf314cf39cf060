/*
 * Resolves request paths to files under the page-data root folder. The root comes from the
 * pagedata.root property and is kept in a static field, so every instance and any static reader
 * see the value from the last call to the setter.
 */
package jp.valneza.bastub.service;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * ページデータ(設定フォルダ)のパス解決サービス.
 */
@Service
public class PathService {

    /** ページデータのルートフォルダ (application.propertiesのpagedata.root) */
    public static File pageDir;

    /** 設定値からルートフォルダを設定する */
    @Value("${pagedata.root}")
    public void setPageDataRoot(String pageDataRoot) {
        // No existence check is made here; a missing folder only shows up when files under it are
        // read.
        pageDir = new File(pageDataRoot);
    }

    /** ルートフォルダを取得する */
    public File getPageDir() {
        return pageDir;
    }

    /** リクエストのパスに当たる、ルートフォルダ配下のファイルを取得する */
    public File getPageDataFile(File rootDir, HttpServletRequest req) {
        // 「;jsessionid=...」などのパスパラメタはファイル名に含めない
        return new File(rootDir, StringUtils.substringBefore(req.getRequestURI(), ";"));
    }
}
