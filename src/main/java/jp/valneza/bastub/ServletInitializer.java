/*
 * Lets a servlet container boot the same Spring application by registering BastubApplication as
 * the configuration source.
 */
package jp.valneza.bastub;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * サーブレットコンテナ上で起動する場合の初期化クラスです。<br>
 *
 */
public class ServletInitializer extends SpringBootServletInitializer{


	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(BastubApplication.class);
	}
}
