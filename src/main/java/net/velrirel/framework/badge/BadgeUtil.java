package net.velrirel.framework.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The unread count on the launcher icon, sent as the badge broadcast that launchers with badges
 * listen for. A launcher without badges ignores it.
 */
public class BadgeUtil {

    public static void setBadge(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null || launcher.getComponent() == null)
            return;
        ComponentName component = launcher.getComponent();

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
