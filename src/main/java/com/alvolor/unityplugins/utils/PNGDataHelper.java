/*
 * Decodes base64 image data into a bitmap and shows it in the given image view.
 */
package com.alvolor.unityplugins.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

public class PNGDataHelper {
    public static void setImageFromBase64(String base64, ImageView imageView) {
        // Text before the first comma, such as a data-URI header, is dropped.
        if (base64.contains(",")) {
            base64 = base64.split(",")[1];
        }

        byte[] pngData = Base64.decode(base64, Base64.DEFAULT);

        Bitmap bitmap = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);

        imageView.setImageBitmap(bitmap);
    }
}
