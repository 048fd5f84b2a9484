/*
 * Stand-in for the native emulator core, which is a host program and is not rebuilt here. It only
 * keeps what the app hands it (the booted image and the last pad state) and draws that as plain
 * text, so the app's own code can run and be seen.
 */
package com.syrivik.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.util.Arrays;

final class EmulatorCore extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    File image;
    int buttons;
    final byte[] analog8 = new byte[8];
    short stickX;
    short stickY;

    EmulatorCore(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(16, 24, 40));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(28f);
    }

    void boot(File image) {
        this.image = image;
        invalidate();
    }

    void setPadState(int buttons, byte[] analog8, short stickX, short stickY) {
        this.buttons = buttons;
        System.arraycopy(analog8, 0, this.analog8, 0, this.analog8.length);
        this.stickX = stickX;
        this.stickY = stickY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() * 0.3f;
        float y = getHeight() * 0.4f;
        canvas.drawText("image: " + (image == null ? "none" : image.getName()), x, y, textPaint);
        canvas.drawText("buttons: " + buttons, x, y + 40f, textPaint);
        canvas.drawText("analog: " + Arrays.toString(analog8), x, y + 80f, textPaint);
        canvas.drawText("stick: " + stickX + ", " + stickY, x, y + 120f, textPaint);
    }
}
