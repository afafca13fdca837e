package nordevo.doctruyen.progress;

import android.graphics.Bitmap;

import java.util.HashMap;

public class Flake {
    int width;
    int height;

    float x;
    float y;
    float speed;
    float rotation;
    float rotationSpeed;

    Bitmap bitmap;

    private HashMap<Integer, Bitmap> bitmapMap = new HashMap<>();

    /**
     * Width is 5 to 54 pixels, and height keeps the source aspect ratio. For example, a 100x200
     * source at width 20 gives height 40.
     */
    public Flake(float areaWidth, Bitmap source) {
        // Pick the flake size
        width = (int) (5 + ((float) Math.random() * 50));
        height = (int) ((float) source.getHeight() / source.getWidth() * width);

        // Pick the coordinates
        x = (float) Math.random() * (areaWidth - width);
        // Starts one to two heights above the top edge, so it enters from off screen.
        y = 0 - (height + ((float) Math.random() * height));

        // Pick the speed and rotation
        speed = 50 + ((float) Math.random() * 150);
        rotation = -90 + ((float) Math.random() * 180);
        rotationSpeed = -45 + ((float) Math.random() * 90);

        // Reuse a cached bitmap of this size if there is one
        bitmap = bitmapMap.get(width);
        // Otherwise scale it and add it to the cache
        if (bitmap == null) {
            bitmap = Bitmap.createScaledBitmap(source, width, height, true);
            bitmapMap.put(width, bitmap);
        }
    }
}
