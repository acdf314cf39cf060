/*
 * Serves files from a page data directory as HTTP responses, choosing the content type from the
 * URI extension. Image-like requests return the raw bytes; text requests are decoded with a
 * charset negotiated from Accept-Charset, have placeholders substituted through UsingInfo, and are
 * re-encoded only when something changed. Requests ending in the view suffix are instead mapped to
 * a template view name. Both byte handlers share the extension table and the header builder.
 */
package jp.valneza.bastub.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valneza.bastub.BastubConsts;
import jp.valneza.bastub.data.UsingInfo;
import jp.valneza.bastub.service.PathService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 固定値（静的）リソース取得コントローラクラス. 元となるWebpageディレクトリ配下のファイルを返す.
 * ContentTypeについては軽微対応済み.<br>
 */
@Controller
public class StaticController {

    /** ロガー */
    private static final Logger logger = LoggerFactory.getLogger(StaticController.class);
    /**
     * Keys are lowercased extensions including the dot; the empty key serves URIs that contain no
     * dot at all.
     */
    static Map<String, MediaType> mediaTypeMap = new TreeMap<String, MediaType>();
    static {
        mediaTypeMap.put(".html", MediaType.TEXT_HTML);
        mediaTypeMap.put(".htm", MediaType.TEXT_HTML);
        mediaTypeMap.put(".txt", MediaType.TEXT_PLAIN);
        mediaTypeMap.put(".js", new MediaType("application", "javascript"));
        mediaTypeMap.put(".css", new MediaType("text", "css"));
        mediaTypeMap.put(".jpg", MediaType.IMAGE_JPEG);
        mediaTypeMap.put(".jpeg", MediaType.IMAGE_JPEG);
        mediaTypeMap.put(".png", MediaType.IMAGE_PNG);
        mediaTypeMap.put(".gif", MediaType.IMAGE_GIF);
        mediaTypeMap.put(".pdf", MediaType.APPLICATION_PDF);
        mediaTypeMap.put(".ico", new MediaType("image", "vnd.microsoft.icon"));
        mediaTypeMap.put("", MediaType.TEXT_HTML);
    }
    /** 処理を委譲するパスサービスクラス */
    @Autowired
    private PathService pathService;
    /** デフォルトCharset */
    @Value("${default.charset:UTF-8}")
    private String defaultCharset;

    /** 静的リソース返却処理（画像） */
    @ResponseBody
    @RequestMapping(value = { "/**/*.jpg", "/**/*.jpeg", "/**/*.png", "/**/*.gif", "/**/*.pdf", "/**/*.ico" })
    public HttpEntity<byte[]> getImageResource(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // WebPageの元データファイルを特定.
        File rootDir = pathService.getPageDir();
        File file = pathService.getPageDataFile(rootDir, req);
        // Content-Type設定
        MediaType mt = getMediaType(req,false);
        // 元ファイルからbyte配列取得.
        byte[] by = FileUtils.readFileToByteArray(file);
        HttpHeaders headers = createHeaders(mt, by);
        return new HttpEntity<byte[]>(by, headers);
    }

    /** 静的リソース返却処理（テキスト） */
    @ResponseBody
    @RequestMapping(value = { "/**/*.js", "/**/*.css", "/**/*.html", "/**/*.htm", "/**/*.txt" })
    public HttpEntity<byte[]> getTextResource(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // WebPageの元データファイルを特定.
        File rootDir = pathService.getPageDir();
        File file = pathService.getPageDataFile(rootDir, req);
        // Content-Type設定
        MediaType mt = getMediaType(req,true);
        UsingInfo ui = UsingInfo.getInitInstance(req);

        // byte配列を取得する.
        byte[] by = FileUtils.readFileToByteArray(file);
        // Http-Headerの文字コード取得してエンコード、置換.
        String org = new String(by, mt.getCharset());
        // replaceString returns the very same instance when no placeholder was found, so the
        // reference check skips re-encoding unchanged content.
        String dst = ui.replaceString(org);
        if (dst != org) {
            by = dst.getBytes(mt.getCharset());
        }
        // Content-Length is taken from the final byte array, after any re-encoding, so it matches
        // the body sent.
        HttpHeaders headers = createHeaders(mt, by);
        return new HttpEntity<byte[]>(by, headers);
    }

    /**
     * 静的リソース返却処理（Thymeleafビュー）.<br>
     * ReplaceFilterが拡張子を付加したURLについて、ページデータの同名.htmlをテンプレートとして描画する.
     */
    @RequestMapping(value = { "/**/*" + BastubConsts.VIEW_TRANS_EXT })
    public String getViewResource(HttpServletRequest req) {
        String uri = req.getRequestURI();
        // Strips the leading slash and the view suffix to form the view name, for example
        // "/a/b.$view" becomes "a/b".
        return uri.substring(1, uri.length() - BastubConsts.VIEW_TRANS_EXT.length());
    }

    /**
     * レスポンスデータのコンテントタイプを推定する.<br>
     * 暫定の処理.
     */
    private MediaType getMediaType(HttpServletRequest req, boolean isText) {
        // Typeの選定
        String id = StringUtils.substringBefore(req.getRequestURI(), ";");
        // Path parameters after a semicolon are cut off first; then only text after the last dot
        // counts and is lowercased, so "/img/Logo.PNG" looks up ".png", and with no dot the empty
        // key selects text/html.
        int n = id.lastIndexOf('.');
        String ext = n >= 0 ? id.substring(n).toLowerCase() : "";
        MediaType mt = mediaTypeMap.get(ext);
        // 必要があればCharsetを指定
        if (isText) {
            // Accept-Charsetの並びのうち、最初に使える文字コード（無ければデフォルト）
            String ac = req.getHeader("Accept-Charset");
            ac = StringUtils.isEmpty(ac) ? defaultCharset : ac;
            // The default charset is parsed first and kept when no listed name is usable.
            Charset charset = Charset.forName(defaultCharset);
            for (String name : StringUtils.split(ac, ',')) {
                try {
                    // Quality values are dropped, so "Shift_JIS;q=0.8, utf-8" picks Shift_JIS as
                    // the first name Charset accepts; "*" or unknown names throw
                    // IllegalArgumentException subtypes and are skipped.
                    charset = Charset.forName(StringUtils.substringBefore(name, ";").trim());
                    break;
                } catch (IllegalArgumentException e) {
                    // 「*」や使えない文字コードは読み飛ばす
                }
            }
            // The charset is attached to the media type so the Content-Type header carries it and
            // the text handler decodes and encodes with the same one.
            mt = new MediaType(mt,charset);
        }
        return mt;
    }

    /**
     * レスポンス用軽微Http-Headersを生成する
     * @param mt コンテントタイプ
     * @param by レスポンスデータ
     * @return Http-Headers
     */
    private HttpHeaders createHeaders(MediaType mt, byte[] by) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mt);
        headers.setContentLength(by.length);
        return headers;
    }

}
