/*
 * Rewrites each incoming request URL before it reaches the rest of the servlet chain. The first
 * matching source-to-destination rule from replace.properties on the classpath is applied, and the
 * view extension is then appended when a matching .html page exists under the page directory. The
 * rules are parsed lazily and reparsed whenever the file's modification time changes. The wrapped
 * request carries the final URL to the next filter or servlet.
 */
package jp.valneza.bastub.filter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jp.valneza.bastub.BastubConsts;
import jp.valneza.bastub.service.PathService;
import jp.valneza.bastub.util.BastubUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReplaceFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(ReplaceFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		System.out.println("init!!");

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		System.out.println("doFilter...");

		// The wrapper lets the rewritten URL be set with setUrl and seen downstream, while the
		// original request stays untouched.
		BastubHttpRequest req = new BastubHttpRequest((HttpServletRequest) request);

		String orgurl = req.getRequestURL().toString();
		String url = orgurl;

		// 置換定義から変換する
		List<String[]> pathList = getReplacePathList();
		// A null result means no rule matched, so url keeps the original request URL.
		String repurl = replacePath(pathList, orgurl);
		if ( repurl != null ) {
			logger.debug("replace1: [{}]-->[{}]", url, repurl);
			url = repurl;
		}

		// pageDir 配下に対応する .html ファイルがあった場合、$view拡張子をつける
		String uri = BastubUtils.getUriPath(url);
		// For example, a uri of "/foo" checks for pageDir/foo.html.
		File file = new File(PathService.pageDir, uri + ".html");
		if ( file.exists() ) {
			url = url + BastubConsts.VIEW_TRANS_EXT;
			logger.debug("replace2: -->[{}]", url);
		}

		req.setUrl(url);
		chain.doFilter(req, response);
	}

	public String replacePath(List<String[]> pathList, String src) {
		logger.debug("置き換え定義数: [{}]", pathList.size());
		for ( String[] path : pathList ) {
			logger.debug("src=[{}]: path=[{}][{}]", src, path[0], path[1]);
			if ( src.indexOf(path[0]) >= 0 ) {
				return src.replace(path[0], path[1]);
			}
		}
		return null;
	}


	// 置き換え定義ファイルの読み込み =========================

	private File replaceFile = null;

	private long lastUpdated = 0;

	private volatile List<String[]> replaceList;

	public List<String[]> getReplacePathList() {
		// The file location is resolved only once and then cached for later calls.
		if ( replaceFile == null ) {
			URL replaceFileUrl = this.getClass().getResource("/replace.properties");
			// The URL's path is percent-encoded (a space is %20), so it is decoded into a file path.
			replaceFile = new File(URI.create(replaceFileUrl.getFile()).getPath());
		}
		// The rules are reparsed on first use and whenever the file's timestamp differs from the
		// one recorded at the last successful parse.
		if ( replaceList == null || lastUpdated != replaceFile.lastModified() ) {
			try {
				long modified = replaceFile.lastModified();
				List<String> lines = FileUtils.readLines(replaceFile);
				Map<String, String> sdMap = new TreeMap<>();
				for ( String s : lines ) {
					if ( s.startsWith("#") ) {
						 continue;
					}
					// normalizeSpace trims the line and collapses whitespace runs. The part before
					// the first space becomes the source and the rest becomes the destination.
					// Blank lines and lines without a space are dropped.
					s = StringUtils.normalizeSpace(s);
					int n = s.indexOf(" ");
					if ( n >= 0 ) {
						String src = s.substring(0,n);
						String dst = s.substring(n).trim();
						// If a source appears on several lines, the later line overwrites the
						// earlier one.
						sdMap.put( src, dst );
					}

				}

				// The new list is filled before it is published, so requests running at the same
				// time keep using the previous one.
				List<String[]> newList = new ArrayList<>();
				for ( Iterator<String> it = sdMap.keySet().iterator(); it.hasNext(); ) {
					String srcPath = it.next();
					String dstPath = sdMap.get(srcPath);
					// The TreeMap iterates keys in ascending order, and inserting at index 0
					// reverses that to descending. As a result "/a/b" precedes "/a" and is tried
					// first in replacePath.
					newList.add(0, new String[]{srcPath, dstPath});
					logger.info("[{}] src=[{}] dst=[{}]", newList.size(), srcPath, dstPath);
				}
				replaceList = newList;
				// Set only after a full parse; on an IOException the previous list stays in use
				// (an empty one if none was read yet) and the next request retries.
				lastUpdated = modified;
			} catch ( IOException e ) {
				logger.warn("read_error:{}", replaceFile.getAbsolutePath());
				if ( replaceList == null ) replaceList = new ArrayList<>();
			}
		}
		return replaceList;
	}

}
