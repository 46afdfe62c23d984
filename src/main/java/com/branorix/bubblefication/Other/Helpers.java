package com.branorix.bubblefication.Other;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branorix.bubblefication.App;

import java.util.ArrayList;
import java.util.List;

public class Helpers {

    /**
     * NotificationListenerService exists from API 18 on; below it the accessibility service is
     * the source.
     */
    public static boolean NotificationServiceSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * The non-empty texts of the notification's content view, in the order they are laid out.
     */
    public static List<String> getText(Notification notification) {
        List<String> texts = new ArrayList<>();
        if (notification.contentView != null) {
            Context context = App.getAppContext();
            View view = notification.contentView.apply(context, new FrameLayout(context));
            collectTexts(view, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text))
                texts.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /**
     * Decodes the resource scaled down by a power of two to about the requested size, or returns
     * null when the id gives no bitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight)
                options.inSampleSize *= 2;

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static String getAppName(Context context, String packageName, String fallback) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return fallback;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static float getDistance(float x1, float x2, float y1, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }
}
