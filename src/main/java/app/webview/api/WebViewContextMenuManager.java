/*
 * Controls the text-selection menu: it wraps the platform ActionMode, filters selected text
 * through TextFilter, and copies, shares or selects all.
 */
package app.webview.api;

import android.view.ActionMode;

/**
 * 描述: 处理文本选中事件
 */
public interface WebViewContextMenuManager {

    void setTextFilter(TextFilter filter);

    ActionMode wrapActionMode(ActionMode mode);

    void dismiss();

    void share(String text);

    void copy();

    void selectAll();

    void setSelectedText(String text);

    interface TextFilter {

        boolean accept(String text);
    }
}
