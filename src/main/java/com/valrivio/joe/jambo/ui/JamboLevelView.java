/*
 * Custom view that draws a player's level: the level's name in large text across the top, and
 * below it a row of colored dots, one per level, with the lowest and highest level names at the
 * two ends and a ring around the dot of the current level. onMeasure splits the measured height
 * into a text band and a scale band and caches the sizes that onDraw later reads. Both drawing
 * passes share one Paint and one Rect, so each pass sets the color, style and size it needs before
 * drawing.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.valrivio.joe.jambo.R;
import com.valrivio.joe.jambo.model.JamboLevel;

public class JamboLevelView extends View {
    /**
     * Each dot's radius is this fraction of the one to its right; computeDotsSpacing uses the same
     * ratio to predict the total dot width.
     */
    private final float DOTS_SCALE_DOWN_RATIO = 0.75f;
    private final int DOTS_NUMBER = JamboLevel.values().length;
    /**
     * These spacing, gap and stroke constants are added straight to canvas coordinates, so they
     * are raw pixels.
     */
    private final int SCALE_TO_LEVEL_SPACING = 20;
    private final int SCALE_INNER_SPACING = 8;
    private final int RADIUS_SELECTOR_GAP = 10;
    private final int LEVEL_SELECTOR_STROKE_WIDTH = 6;
    private int mJamboLevel;
    /**
     * Colors are indexed by level number; mJamboLevel and every ci in the dot loop index into this
     * array, so the current level and the level count must fit its eight entries.
     */
    private final int[] mLabelLevelsColor;
    private final Paint mPaint;
    private final Rect mBoundRect;
    private int mWidth;
    private int mScaleHeight;
    private int mLevelSize;

    public JamboLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabelLevelsColor = new int[]{
                getResources().getColor(R.color.jambo_level0_color),
                getResources().getColor(R.color.jambo_level1_color),
                getResources().getColor(R.color.jambo_level2_color),
                getResources().getColor(R.color.jambo_level3_color),
                getResources().getColor(R.color.jambo_level4_color),
                getResources().getColor(R.color.jambo_level5_color),
                getResources().getColor(R.color.jambo_level6_color),
                getResources().getColor(R.color.jambo_level7_color)
        };
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoundRect = new Rect();
        mPaint.setTypeface(Typeface.DEFAULT);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        final TypedArray appearance = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.JamboLevelView,
                0, 0);

        // The level comes from the jamboLevel XML attribute and defaults to 0; recycle must follow
        // the read because it releases the TypedArray.
        mJamboLevel = appearance.getInteger(R.styleable.JamboLevelView_jamboLevel, 0);
        appearance.recycle();
    }

    public void setJamboLevel(int jamboLevel) {
        mJamboLevel = jamboLevel;
        // Jambo has been updated. Update UI.
        invalidate();
        // invalidate redraws with the new level, and requestLayout also makes onMeasure run again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The top band holds the level text; with a 400-pixel height it is (400 - 20) / 3.8 = 100,
        // leaving mScaleHeight = 300 for the labels and dots.
        mLevelSize = (int) ((getMeasuredHeight() - SCALE_TO_LEVEL_SPACING) / 3.8f);
        mScaleHeight = getMeasuredHeight() - mLevelSize;
        mWidth = getMeasuredWidth();

        setMeasuredDimension(
                getMeasuredWidth(),
                getMeasuredHeight()
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawDots(canvas);
        drawLevel(canvas);
    }

    private void drawDots(Canvas canvas) {
        // Draw scale.
        float dotAreaHeight = mScaleHeight - SCALE_INNER_SPACING - LEVEL_SELECTOR_STROKE_WIDTH * 2;
        // Continuing the 300 example: dotAreaHeight = 300 - 8 - 12 = 280, dotMaxRadius is about
        // 186.7, the label text size is about 93.3 and curRadius starts at about 93.3.
        float dotMaxRadius = dotAreaHeight / 1.5f;
        float dotSpacing;
        float curRadius = dotMaxRadius / 2f;
        float centerY;
        float centerX;
        int textWidth, rtlTextWidth;

        mPaint.setTextSize(dotAreaHeight - dotMaxRadius);
        mPaint.setStyle(Paint.Style.FILL);
        // This typeface stays set on the shared Paint, so drawLevel, which runs next, also draws
        // in bold italic.
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));

        // Draw lowest level label.
        String lowestLevelString = JamboLevel.getLowestLevelString();
        mPaint.getTextBounds(lowestLevelString, 0, lowestLevelString.length(), mBoundRect);
        textWidth = mBoundRect.width();
        mPaint.setColor(mLabelLevelsColor[0]);
        canvas.drawText(lowestLevelString, 0, mLevelSize + mBoundRect.height() + SCALE_TO_LEVEL_SPACING, mPaint);

        // Draw highest level label.
        String highestLevelString = JamboLevel.getHighestLevelString();
        mPaint.getTextBounds(highestLevelString, 0, highestLevelString.length(), mBoundRect);
        // mBoundRect now holds the highest label's bounds, and its height is what places the dot
        // row below the labels.
        rtlTextWidth = mBoundRect.width();
        mPaint.setColor(mLabelLevelsColor[DOTS_NUMBER-1]);
        canvas.drawText(highestLevelString, mWidth - mBoundRect.width(),
                mLevelSize + mBoundRect.height() + SCALE_TO_LEVEL_SPACING, mPaint);

        // Draw scale.
        dotSpacing = computeDotsSpacing(dotMaxRadius, mWidth - textWidth - rtlTextWidth);
        centerX = (mWidth - rtlTextWidth) - curRadius;
        // The first center is placed with the radius before this cut; the radius then shrinks by
        // the ring's gap and stroke so the ring fits inside that space.
        curRadius -=LEVEL_SELECTOR_STROKE_WIDTH + RADIUS_SELECTOR_GAP;
        centerY = mLevelSize + mBoundRect.height() + SCALE_TO_LEVEL_SPACING + SCALE_INNER_SPACING +
                DotPlusSelectorRadius(curRadius);

        // Draw scale dots.
        mPaint.setStrokeWidth(LEVEL_SELECTOR_STROKE_WIDTH);
        // Dots are laid out right to left: i counts drawn dots while ci counts levels down from
        // the highest, so the highest level sits next to the right-hand label.
        for (int i = 0, ci = DOTS_NUMBER - i - 1; i < DOTS_NUMBER; ++i, --ci) {
            mPaint.setColor(mLabelLevelsColor[ci]);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, curRadius, mPaint);
            if (ci == mJamboLevel) {
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, curRadius + RADIUS_SELECTOR_GAP, mPaint);
            }

            // Next dot in RTL layout.
            centerX -= (DotPlusSelectorRadius(curRadius) + dotSpacing);
            curRadius *= DOTS_SCALE_DOWN_RATIO;
            centerX -= DotPlusSelectorRadius(curRadius);
        }
    }

    private void drawLevel(Canvas canvas) {
        String text = JamboLevel.getJamboLevelString(mJamboLevel);
        // Actually draw the text, using the level color.
        mPaint.setColor(mLabelLevelsColor[mJamboLevel]);
        mPaint.setTextSize(mLevelSize);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.getTextBounds(text, 0, text.length(), mBoundRect);
        // Subtracting bounds.left removes the glyphs' side bearing so the text is centered
        // horizontally; the baseline sits at mLevelSize, the bottom of the top band.
        canvas.drawText(text, (mWidth - mBoundRect.width()) / 2f - mBoundRect.left,
                mLevelSize, mPaint);
    }

    /**
     * Sums the relative dot sizes (1 + 0.75 + 0.75² and so on, about 3.6 for eight dots), scales
     * them by the first radius and divides what remains of the width into DOTS_NUMBER + 2 parts.
     */
    private float computeDotsSpacing(float firstDotRadius, int allDotsWidth) {
        float firstDotWidth = 1f;
        float dotsWidthRatio = firstDotWidth;

        for (int i = 1; i < DOTS_NUMBER; ++i) {
            dotsWidthRatio = (float) (dotsWidthRatio + Math.pow(DOTS_SCALE_DOWN_RATIO, i));
        }
        return (allDotsWidth - (firstDotRadius * dotsWidthRatio)) / (DOTS_NUMBER + 2f);
    }

    /**
     * Outer extent of a dot, including its selector gap and ring stroke.
     */
    private float DotPlusSelectorRadius(float dotRadius) {
        return dotRadius + RADIUS_SELECTOR_GAP + LEVEL_SELECTOR_STROKE_WIDTH;
    }
}
