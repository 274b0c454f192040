/*
 * Slide-to-call control: once progress reaches 75 during a user drag, the registered listener is
 * asked to place an emergency call. Each drag fires at most once, because the trigger flag is
 * cleared only when a new touch starts. Releasing the thumb snaps progress back to 0. While the
 * thumb is not being dragged, an upper-cased label is drawn at the right end of the track.
 */
package ch.calrerix.notfall.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import ch.calrerix.notfall.android.R;

import java.util.Locale;

public class EmergencyCallSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Compared against SeekBar progress, whose maximum is 100 unless set otherwise.
     */
    private static final int TRIGGER_AT_PROGRESS = 75;
    private OnEmergencyCallSliderChangeListener onEmergencyCallSliderChangeListener;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String labelText;
    private boolean isTracking;
    private boolean hasTriggered;

    public EmergencyCallSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint.setColor(Color.RED);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.medium_text_size));
        textPaint.setTypeface(FontUtil.getDefaultTypeface(context.getAssets()));
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // Recycled in finally so the TypedArray returns to the pool even if reading the attribute
        // fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EmergencyCallSlider, 0, 0);
        try {
            labelText = typedArray.getString(R.styleable.EmergencyCallSlider_labelText);
            if (labelText != null) {
                labelText = labelText.toUpperCase(Locale.GERMAN);
            }
        } finally {
            typedArray.recycle();
        }
        isTracking = false;

        // The slider listens to itself; a different listener passed to setOnSeekBarChangeListener
        // would replace this one and stop the trigger and the reset.
        setOnSeekBarChangeListener(this);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The label is hidden while dragging; x is the right edge minus padding because textPaint
        // is right-aligned.
        if (!isTracking && labelText != null) {
            canvas.save();
            canvas.drawText(labelText,
                    getWidth() - getResources().getDimensionPixelSize(R.dimen.default_padding),
                    getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.default_text_size) / 2,
                    textPaint);
            canvas.restore();
        }
    }

    public void setOnEmergencyCallSliderChangeListener(OnEmergencyCallSliderChangeListener onEmergencyCallSliderChangeListener) {
        this.onEmergencyCallSliderChangeListener = onEmergencyCallSliderChangeListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser excludes programmatic changes such as the reset to 0 in onStopTrackingTouch.
        // While the listener is null, hasTriggered stays false, so a listener set mid-drag can
        // still fire.
        if (!hasTriggered && progress >= TRIGGER_AT_PROGRESS && fromUser && onEmergencyCallSliderChangeListener != null) {
            hasTriggered = true;
            onEmergencyCallSliderChangeListener.onEmergencyCallRequested(this);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTracking = true;
        hasTriggered = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTracking = false;
        setProgress(0);
    }

    /**
     * Unlike the XML attribute, labelText must not be null here.
     */
    public void setLabelText(String labelText) {
        this.labelText = labelText.toUpperCase(Locale.GERMAN);
        invalidate();
    }

    public void setPrimaryColor(int color) {
        textPaint.setColor(color);
        Drawable thumb = getResources().getDrawable(R.drawable.slider_arrow_thumb);
        thumb.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // setThumb recomputes the thumb offset, so the custom offset has to be applied after it.
        setThumb(thumb);
        setThumbOffset(getResources().getDimensionPixelSize(R.dimen.slider_thumb_offset));
    }

    public interface OnEmergencyCallSliderChangeListener {
        public void onEmergencyCallRequested(EmergencyCallSlider slider);
    }
}
