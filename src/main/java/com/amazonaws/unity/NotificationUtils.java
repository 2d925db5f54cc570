/*
 * Builds and posts one notification: its PendingIntent opens the given intent, title and text are
 * set when non-empty, icons come from resource names with the app icon as fallback, and from
 * Android O it is attached to a channel named after the app. notify uses notificationId, so
 * posting again with the same id replaces the notification shown.
 */
package com.amazonaws.unity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * 通知作成
 */
public class NotificationUtils {

    /**
     * One fixed channel id; creating a channel with an id that already exists does not add a
     * second one, so each call may create it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "star_channel_id";

    public static void SetNotification(Context ctx, Intent editIntent, int notificationId,
                                 String title, String message, String small_icon, String large_icon) {
        int resID;
        String packageName;
        //  通知マネージャ取得
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // リソース取得
        Resources res = ctx.getResources();
        // 通知インテント作成
        PendingIntent pending = PendingIntent.getActivity(ctx, notificationId, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 通知ビルダーを作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setContentIntent(pending);         // 通知をタップするとアプリが起動するように
        if (null != title && title.length() > 0) {
            // 通知のタイトル
            builder.setContentTitle(title);
        }
        if (null != message && message.length() > 0) {
            builder.setTicker(message);        // 通知が発生したとき通知ステータスラインに表示される文字列

            builder.setContentText(message);       // 詳細文
        }
        builder.setWhen(System.currentTimeMillis());// 通知発生時間
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);// 通知音/バイブ等の設定
        builder.setAutoCancel(true);// タップすると消える

        // From API 12 the named drawable is the small icon; an empty name, or one that
        // getIdentifier does not find (0), falls back to the app icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // APIレベル 12以上の場合の処理
            // 通知のアイコン
            resID = 0;
            if (null != small_icon && small_icon.length() > 0) {
                packageName = ctx.getPackageName();
                // 小さいアイコンのリソースID
                resID = res.getIdentifier(small_icon, "drawable", packageName);
            }
            builder.setSmallIcon(resID != 0 ? resID : generateAppIcon(ctx));
            // large_icon is only tested for being non-empty; its text is not looked up, and the
            // bitmap is decoded from the app icon.
            if (null != large_icon && large_icon.length() > 0) {
                // 大きいアイコンのリソースID
                final int appIconResId = generateAppIcon(ctx);
                // 大きいアイコン
                final Bitmap largeBitmap = BitmapFactory.decodeResource(
                        ctx.getResources(), appIconResId);
                builder.setLargeIcon(largeBitmap);
            }
        } else {
            // Below API 12 the app icon is the small icon, and small_icon and large_icon are
            // ignored.
            final int appIconResId = generateAppIcon(ctx);
            // アプリアイコンを小さいアイコンに使用
            builder.setSmallIcon(appIconResId);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's user-visible name is the app_name string, and its importance is the
            // default.
            int appNameId = ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName());
            // アプリの名前をチャンネル名に使用
            String name = ctx.getString(appNameId);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            manager.createNotificationChannel(channel);

            //channel_idの登録
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        //通知オブジェクト生成
        Notification notification = builder.build();
        // 通知発行
        manager.notify(notificationId, notification);

    }

    /**
     * 通知に使うアプリアイコンをResourcesから取得
     *
     * @param context コンテキスト
     */
    private static final int generateAppIcon(final Context context) {
        // Reads the icon resource id from the app's ApplicationInfo; 0 comes back when the package
        // lookup fails or no icon is declared.
        final PackageManager pkgMgr = context.getPackageManager();
        final ApplicationInfo appInfo;
        try {
            appInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        final int appIconResId = appInfo.icon;
        Log.d("Unity Native", "appIconResId"+appIconResId);
        return appIconResId;
    }
}
