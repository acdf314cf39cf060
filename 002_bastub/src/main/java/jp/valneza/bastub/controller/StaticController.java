package jp.valneza.bastub.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valneza.bastub.service.PageDataService;
import jp.valneza.bastub.service.UsingInfo;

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
 * 静的ファイルを返すコントローラです。
 *
 */
@Controller
public class StaticController {

	/** ロガー */
	private static final Logger logger = LoggerFactory.getLogger(AnyRestController.class);

	/** MediaType定義先 */
	static Map<String, MediaType> mediaTypeMap = new TreeMap<>();

	static{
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
		// The empty extension stands for URIs with no '.', which are served as HTML.
		mediaTypeMap.put("", MediaType.TEXT_HTML);
	}

	/** ページデータサービス */
	@Autowired
	private PageDataService pgService;

	/**
	 * 画像などのバイナリファイルを読み込みます。
	 *
	 * @param req サーブレットリクエスト
	 * @param res サーブレットレスポンス
	 * @return REST応答
	 * @throws IOException 入出力例外
	 */
	@ResponseBody
	@RequestMapping(value = { "/**/*.jpg", "/**/*.jpeg", "/**/*.png", "/**/*.gif", "/**/*.pdf", "/**/*.ico" })
	public HttpEntity<byte[]> getImageResource(HttpServletRequest req, HttpServletResponse res) throws IOException {
		var rootDir = pgService.getPageDir();
		// Throws IOException when the file is missing, because FileUtils.readFileToByteArray fails
		// on a nonexistent file.
		var file = pgService.getPageDataFile(rootDir, req);
		var mt = getMediaType(req, false);
		byte[] by = FileUtils.readFileToByteArray(file);
		HttpHeaders headers = createHeaders(mt, by);
		return new HttpEntity<byte[]>(by, headers);
	}

	/** 既定の文字コード */
	@Value("${default.charset:UTF-8}")
	private String defaultCharset;

	/**
	 * テキスト系のHTML,CSS,JS,TXT系リソースをpageDataより取得して返します。<br>
	 * フォルダはpageData配下。<br>
	 * 拡張子は.js .css .html .htm .txt <br>
	 *
	 * 文字コードはリクエストヘッダのAccept-Charset項目。無い場合は既定の文字コード。<br>
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 * @return リソースのバイナリ
	 * @throws IOException 入出力例外
	 */
	@ResponseBody
	@RequestMapping(value = { "/**/*.js", "/**/*.css", "/**/*.html", "/**/*.htm", "/**/*.txt" })
	public HttpEntity<byte[]> getTextResource(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// ▼ 引数
		var rootDir = pgService.getPageDir();
		var file = pgService.getPageDataFile(rootDir, req);

		// mediatypeの取得
		var mt = getMediaType(req, true);

		var ui = UsingInfo.getInitInstance(req);

		// Fileのロード
		var by = FileUtils.readFileToByteArray(file);

		// 置換処理を行い、内容が変わった場合のみバイト列を作り直します。
		var org1 = new String(by, mt.getCharset());
		// The text is decoded in the response charset, and placeholders are replaced through
		// UsingInfo.
		var dst = ui.replaceSring(org1);

		// Compares references on purpose: new bytes are built only when replaceSring returned a
		// different object.
		if (dst != org1) { by = dst.getBytes(mt.getCharset()); }

		HttpHeaders headers = createHeaders(mt, by);

		return new HttpEntity<byte[]>(by, headers);
	}

	/**
	 * 対象ファイルのMediaTypeを拡張子から取得します。<br>
	 * 拡張子が無い場合は「text/html」として扱います。<br>
	 *
	 * @param req HTTPリクエスト
	 * @param isText テキストファイルか
	 * @return MediaType
	 */
	private MediaType getMediaType(HttpServletRequest req, boolean isText) {
		String id = req.getRequestURI();
		int n = id.lastIndexOf('.');
		// The extension includes the dot and is lowercased, e.g. ".PNG" becomes ".png".
		String ext = (n >= 0) ? id.substring(n).toLowerCase() : "";
		MediaType mt = mediaTypeMap.get(ext);
		if (isText) {
			String ac = req.getHeader("Accept-Charset");
			ac = (StringUtils.isEmpty(ac)) ? defaultCharset : ac;
			// The whole Accept-Charset header is used as one charset name. A list or weighted
			// value throws an exception here.
			var charset = Charset.forName(ac);
			mt = new MediaType(mt, charset);
		}
		return mt;
	} //getMediaType

	private HttpHeaders createHeaders(MediaType mt, byte[] by) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(mt);
		// Set from the final byte array, after any re-encoding.
		headers.setContentLength(by.length);
		return headers;
	}
}
