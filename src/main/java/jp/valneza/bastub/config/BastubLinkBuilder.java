/*
 * Makes Thymeleaf prefix root-relative link bases with the first segment of the current request
 * path, treating that segment as the context root. Once injected it registers itself as the
 * engine's link builder, and each link then passes through buildLink, which rewrites the base when
 * needed and leaves the actual build to a standard builder.
 */
package jp.valneza.bastub.config;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.IExpressionContext;
import org.thymeleaf.context.WebEngineContext;
import org.thymeleaf.linkbuilder.AbstractLinkBuilder;
import org.thymeleaf.linkbuilder.StandardLinkBuilder;

/** UrlTemplateのベース文字列(URL文字列)にコンテキストルートを付加するための独自LinkBuilder */
@Component
public class BastubLinkBuilder extends AbstractLinkBuilder {

    protected static final Logger logger = LoggerFactory.getLogger(BastubLinkBuilder.class);
    /** 実処理委譲クラス */
    private final StandardLinkBuilder standardLinkBuilder = new StandardLinkBuilder();

    /** テンプレートエンジンのLinkBuilderとして自身を設定する */
    @Autowired
    public void setTemplateEngine(TemplateEngine templateEngine) {
        templateEngine.setLinkBuilder(this);
    }

    /**
     * 委譲処理. baseが「/」で始まる場合のみ、コンテキスト名付加処理追加.
     */
    public String buildLink(final IExpressionContext context, final String base, final Map<String, Object> parameters) {
        String repbase = base;
        // Only bases starting with a slash in a web context are rewritten; relative or absolute
        // URLs go to the standard builder unchanged.
        if (base.startsWith("/") && context instanceof WebEngineContext) {
            WebEngineContext webcon = (WebEngineContext)context;
            // コンテキストルート配下か判定しコンテキストルート部分を付加.
            repbase = getContextRootBase(base, webcon.getRequest().getRequestURI());
        }
        return standardLinkBuilder.buildLink(context, repbase, parameters);
    }

    /** リクエストURIの先頭パスをコンテキストルートとみなし、baseの頭に付加する */
    private String getContextRootBase(String base, String uri) {
        // Example: base "/css/a.css" with request URI "/app/page" gives "/app/css/a.css"; a
        // one-segment URI such as "/app" has no second slash, so n is -1 and base is returned as
        // is.
        int n = uri.indexOf("/",1);
        if (n > 0) {
            base = uri.substring(0,n) + base;
        }
        return base;
    }
}
