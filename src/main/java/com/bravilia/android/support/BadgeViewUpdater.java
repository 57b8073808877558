package com.bravilia.android.support;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Badge View 更新器
 */
public class BadgeViewUpdater {

    /**
     * 更新徽章显示
     *
     * @param badageView1 徽章数字显示View
     * @param titleView 标题TextView
     * @param badagePlusView 徽章附加显示View
     * @param badageView2 徽章计数显示View
     * @param badageLayout 徽章布局容器
     * @param unreadBageText 徽章数字文本
     * @param badageTitle 标题文本
     * @param countPrefix 计数文本前缀
     * @param unreadCount 未读数量
     * @param unreadBageType 显示类型
     */
    public void update(TextView badageView1,
                            TextView titleView,
                            TextView badagePlusView,
                            TextView badageView2,
                            RelativeLayout badageLayout,
                            String unreadBageText,
                            String badageTitle,
                            String countPrefix,
                            int unreadCount,
                            String unreadBageType) {
        // A zero count hides the whole layout and returns before any child view or text is
        // touched.
        if (unreadCount == 0) {
            badageLayout.setVisibility(View.GONE);
            return;
        }

        // unreadBageType must not be null, or equals throws.
        if (unreadBageType.equals("1")) {
            // 类型 "1"：显示徽章数字
            badageView1.setVisibility(View.VISIBLE);
            // In type "1" the first two items are counted apart from the rest, so badageView2
            // shows countPrefix plus the remainder, e.g. 5 unread gives prefix + 3.
            if (unreadCount > 2) {
                badageView2.setText(countPrefix + (unreadCount - 2));
            } else {
                // With exactly one unread, the number text is shown with commas removed and the
                // title is hidden; the title text is still set further down.
                if (unreadCount == 1) {
                    badageView1.setText(unreadBageText.replaceAll(",", ""));
                    titleView.setVisibility(View.GONE);
                }
                // Counts of 1 or 2 (and negative counts) hide the plus and count views, since
                // there is no remainder to show.
                badagePlusView.setVisibility(View.GONE);
                badageView2.setVisibility(View.GONE);
            }
        } else {
            // 其他类型：隐藏徽章数字
            badageView1.setVisibility(View.GONE);
            // Other types subtract only one, e.g. 5 unread gives prefix + 4.
            if (unreadCount > 1) {
                badageView2.setText(countPrefix + (unreadCount - 1));
            } else {
                badagePlusView.setVisibility(View.GONE);
                badageView2.setVisibility(View.GONE);
            }
        }

        // Views hidden above are never set VISIBLE again here, except badageView1 and the layout.
        titleView.setText(badageTitle);
        badageLayout.setVisibility(View.VISIBLE);
    }
}
