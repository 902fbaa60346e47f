/*
 * A single static call passes the context and count on to ShortcutBadger.applyCount.
 */
package com.brivario.libs;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Sets the number on the launcher icon through ShortcutBadger.
 */
public class BadgeAdapter {
    public static void setBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
