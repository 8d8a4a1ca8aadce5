/*
 * Returns the same constant article URL on every call.
 */
package app.web.config;

public class ArticleUrl {
    public static String getArticleUrl() {
        // 目标页面（沉浸式全屏）
        String targetUrl = "https://web.studyapp.example/op/articles/bsdvbz?solvilix_immersive_mode=true";
        return targetUrl;
    }

}
