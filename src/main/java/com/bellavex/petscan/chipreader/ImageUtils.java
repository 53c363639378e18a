/*
 * Two bitmap helpers: one masks a bitmap to a circle; the other looks up an image's id and
 * orientation through the content resolver and returns its MediaStore mini thumbnail turned
 * upright.
 */
package com.bellavex.petscan.chipreader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public abstract class ImageUtils
{
    /**
     * Returns a new ARGB_8888 bitmap of the same size, with pixels outside the circle left
     * transparent. The center and radius use integer halves: a 101×60 bitmap gets center (50, 30)
     * and radius 30.
     */
    static Bitmap cropToCircle(Bitmap original) {

        int width = original.getWidth();
        int height = original.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Path path = new Path();
        path.addCircle((float) (width / 2), (float) (height / 2), (float) Math.min(width / 2, height / 2), Path.Direction.CCW);

        Canvas canvas = new Canvas(result);

        canvas.clipPath(path);
        canvas.drawBitmap(original, 0, 0, null);

        return result;
    }

    /**
     * Returns null when the query gives no cursor or no row, and the cursor is closed before the
     * thumbnail is fetched. A rotation of 0 returns the thumbnail as it is; any other value
     * returns a rotated copy, where 90 degrees swaps width and height.
     */
    static Bitmap loadRotatedThumbnail(Context context, Uri contentUri) {
        String[] projection = new String[] { BaseColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION };

        Cursor cursor = context.getContentResolver().query( contentUri, projection, null, null, null );

        if ( cursor == null ) {
            return null;
        }

        long imgId;
        int imgRotation;
        try {
            int idColumn = cursor.getColumnIndexOrThrow( BaseColumns._ID );
            int orientationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
            // No row: the image is gone.
            if ( !cursor.moveToFirst() ) return null;

            imgId = cursor.getLong( idColumn );
            imgRotation = cursor.getInt( orientationColumn );
        }
        finally {
            cursor.close();
        }

        Matrix matrix = new Matrix();
        // The ORIENTATION column is used as degrees.
        matrix.postRotate(imgRotation);

        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail( context.getContentResolver(), imgId, MediaStore.Images.Thumbnails.MINI_KIND, null);

        if (imgRotation == 0) return thumbnail;
        else return Bitmap.createBitmap( thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
    }
}
