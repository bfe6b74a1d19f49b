package com.caldelia.wisenewsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops a local image to a rectangle the user drags over it, writes the result to the cache
 * directory and returns its path ("imageUrl") with the row "position".
 */
public class CropImageActivity extends Activity {

    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        cropView = (CropView) findViewById(R.id.crop_view);
        String path = getIntent().getStringExtra("imageUrl");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Large photos are decoded at a power-of-two scale no wider or taller than 2048.
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        cropView.setBitmap(BitmapFactory.decodeFile(path, options));
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                save();
            }
        });
    }

    private void save() {

        Bitmap bitmap = cropView.getCroppedBitmap();
        if (bitmap == null) {
            finish();
            return;
        }
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream mFileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, mFileOutputStream);
            mFileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("position", getIntent().getIntExtra("position", 0));
        intent.putExtra("imageUrl", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Draws the image fitted to the view and a crop rectangle: dragging near a corner resizes it,
     * dragging elsewhere moves it.
     */
    public static class CropView extends View {

        private Bitmap bitmap;
        private RectF image = new RectF();
        private RectF crop = null;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int corner = -1;
        private float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {

            super(context, attrs);
        }

        public void setBitmap(Bitmap bitmap) {

            this.bitmap = bitmap;
            fit();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);
            fit();
        }

        private void fit() {

            crop = null;
            if (bitmap != null && getWidth() > 0) {
                float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
                float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
                image.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
                crop = new RectF(image);
                crop.inset(w / 8, h / 8);
            }
            invalidate();
        }

        public Bitmap getCroppedBitmap() {

            if (bitmap == null || crop == null) {
                return null;
            }
            float scale = bitmap.getWidth() / image.width();
            int left = Math.max(0, (int) ((crop.left - image.left) * scale));
            int top = Math.max(0, (int) ((crop.top - image.top) * scale));
            int width = Math.max(1, Math.min(bitmap.getWidth() - left, (int) (crop.width() * scale)));
            int height = Math.max(1, Math.min(bitmap.getHeight() - top, (int) (crop.height() * scale)));
            return Bitmap.createBitmap(bitmap, left, top, width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            if (crop == null) {
                return;
            }
            canvas.drawBitmap(bitmap, null, image, null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawRect(image.left, image.top, image.right, crop.top, paint);
            canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, paint);
            canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, paint);
            canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            canvas.drawRect(crop, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            if (crop == null) {
                return false;
            }
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Corners are numbered 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
                    float touch = 48 * getResources().getDisplayMetrics().density;
                    corner = -1;
                    float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.left, crop.bottom}, {crop.right, crop.bottom}};
                    for (int i = 0; i < 4; i++) {
                        if (Math.abs(x - corners[i][0]) < touch && Math.abs(y - corners[i][1]) < touch) {
                            corner = i;
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - lastX, dy = y - lastY;
                    float min = 48;
                    if (corner == -1) {
                        dx = Math.max(image.left - crop.left, Math.min(image.right - crop.right, dx));
                        dy = Math.max(image.top - crop.top, Math.min(image.bottom - crop.bottom, dy));
                        crop.offset(dx, dy);
                    } else {
                        if (corner % 2 == 0) crop.left = Math.max(image.left, Math.min(crop.right - min, crop.left + dx));
                        else crop.right = Math.min(image.right, Math.max(crop.left + min, crop.right + dx));
                        if (corner < 2) crop.top = Math.max(image.top, Math.min(crop.bottom - min, crop.top + dy));
                        else crop.bottom = Math.min(image.bottom, Math.max(crop.top + min, crop.bottom + dy));
                    }
                    invalidate();
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
