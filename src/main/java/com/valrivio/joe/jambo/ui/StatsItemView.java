/*
 * Draws a labelled horizontal bar whose width is split between a left and a right value in
 * proportion to their sizes, each part in its own colour with its value printed in white; when
 * both values are zero, one blue bar showing 0 is drawn instead. The label text, colour and
 * position, plus both values and colours, are read from XML attributes in the constructor and can
 * be changed later through setters, each of which asks for a redraw and a new layout. onMeasure
 * splits the view's height into a label band and a bar band and records where the bar starts.
 * onDraw then paints the label into its band and the bar parts into theirs. One Paint and one Rect
 * are shared by the drawing steps, and the number size is cached from the bar height until the
 * next measure.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.valrivio.joe.jambo.R;

public class StatsItemView extends View {


    /**
     * Holds an x and y radius for each corner of one bar part; the same instance is reused for
     * every part drawn in one pass.
     */
    private class CornerRadii {

        float topLeftRadiusX;
        float topLeftRadiusY;

        float topRightRadiusX;
        float topRightRadiusY;

        float bottomRightRadiusX;
        float bottomRightRadiusY;

        float bottomLeftRadiusX;
        float bottomLeftRadiusY;

        /**
         * The order top-left, top-right, bottom-right, bottom-left, each as an x/y pair, is the
         * eight-value layout that GradientDrawable.setCornerRadii reads.
         */
        float [] toArray() {
            return new float[] {

                    topLeftRadiusX,
                    topLeftRadiusY,

                    topRightRadiusX,
                    topRightRadiusY,

                    bottomRightRadiusX,
                    bottomRightRadiusY,

                    bottomLeftRadiusX,
                    bottomLeftRadiusY,
            };
        }

        /**
         * Squares every corner so a part only gets the rounded corners its caller sets next, not
         * ones left over from the previous part.
         */
        void reset () {
            bottomRightRadiusY = 0;
            bottomRightRadiusX = 0;

            bottomLeftRadiusY = 0;
            bottomLeftRadiusX = 0;

            topRightRadiusY = 0;
            topRightRadiusX = 0;

            topLeftRadiusY = 0;
            topLeftRadiusX = 0;
        }
    }

    //Constantes
    final private int mStartX = 0;
    /**
     * Top edge of the bar in view pixels, set by onMeasure: the label band's height when the label
     * sits above, otherwise 0.
     */
    private int mStartY = 0;

    final private float mLabeltoBarMarginRatio = 0.2f;

    //Atributos
    private int mLabelPosition;

    private String mLabelText;

    private int mLabelColor;

    private int mLeftColor;
    /**
     * Only the ratio of the two values sets the split, and each is shown truncated to an int.
     */
    private float mLeftValue;

    private int mRightColor;
    private float mRightValue;

    //Variables miembros
    private int mLabelSize;

    //Inicialización
    private int mTextSize = -1;

    /**
     * Both are set in onMeasure; until the first measure they stay 0, so nothing visible is drawn.
     */
    private int mBarWidth;
    private int mBarHeight;

    /**
     * Each draw step sets the colour, size or style it needs on this shared Paint, but the bold
     * typeface from drawLabelText stays set, so the bar numbers are bold too.
     */
    private final Paint mPaint;
    private final Path mLabelDecoratorPath;

    /**
     * Filled by every getTextBounds call, so each use reads it right after its own measurement.
     */
    private final Rect mBoundRect = new Rect();

    /**
     * Two-argument constructor used when the view is inflated from XML; the attributes are read
     * once here.
     */
    public StatsItemView(Context context, AttributeSet attributeSet){

        super(context, attributeSet);

        mBarWidth = 0;
        mBarHeight = 0;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTypeface(Typeface.DEFAULT);

        mLabelDecoratorPath = new Path();

        processAttributes(context, attributeSet);

    }

    //Metodos

    private void processAttributes(Context context, AttributeSet attributeSet) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.StatsItemView, 0, 0);

        // 0 puts the label band above the bar and 1 puts it below, as used by onMeasure and
        // drawLabelText.
        mLabelPosition = typedArray.getInteger(R.styleable.StatsItemView_labelPosition, 0);

        mLabelText = typedArray.getString(R.styleable.StatsItemView_labelText);
        // Without a labelText attribute, drawing still has a string to measure.
        if (mLabelText == null){
            mLabelText = "Label";
        }

        mLabelColor = typedArray.getColor(R.styleable.StatsItemView_labelColor, Color.BLUE);

        mLeftColor = typedArray.getColor(R.styleable.StatsItemView_leftColor, Color.GREEN);
        mLeftValue = typedArray.getFloat(R.styleable.StatsItemView_leftValue, 63.0f);

        mRightColor = typedArray.getInteger(R.styleable.StatsItemView_rightColor, 0);
        mRightValue = typedArray.getFloat(R.styleable.StatsItemView_rightValue, 16.0f);
        // Every value must be read before recycle, since the array may not be used afterwards.
        typedArray.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measurement sets the measured size from the specs, which the split below
        // then reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Bounds of label size in pixels
        mLabelSize = (int) (getMeasuredHeight() / 1.95f);
        mBarWidth = getMeasuredWidth();
        // The label band takes height/1.95 and the bar gets the rest; a 195 px view gives a 100 px
        // label band and a 95 px bar.
        mBarHeight = getMeasuredHeight() - mLabelSize;
        // The bar numbers' size follows the bar height, so the next draw computes it again.
        mTextSize = -1;

        // With the label on top, the bar starts below the label band; otherwise it starts at the
        // top edge and the label goes underneath.
        if (mLabelPosition == 0){
            mStartY = mLabelSize;
        } else {
            mStartY = 0;
        }

        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The label is painted first and the bar second; the two bands don't overlap, so the order
        // only matters for the Paint state the label leaves behind.
        drawLabel(canvas);

        drawBarWithShape(canvas);

    }

    private void drawLabel(Canvas canvas) {

        // 20% of the label band is left empty above and below the text.
        float spaceRatio = 0.2f;

        //Round Rect bounds not fill the full label frame
        int labelVerticalSpace = (int) (mLabelSize * spaceRatio);

        drawLabelText(canvas, labelVerticalSpace);

    }

    private void drawLabelText(Canvas canvas, int verticalSpace) {

        // A 100 px label band gives 20 px of space on each side and 60 px text.
        int labelTextSize = mLabelSize - (verticalSpace * 2);

        mPaint.setColor(mLabelColor);
        mPaint.setTextSize(labelTextSize);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mPaint.getTextBounds(mLabelText, 0, mLabelText.length(), mBoundRect);

        float labelTextPositionX = 0.0f;

        //center label horizontally only
        labelTextPositionX += (mBarWidth - mBoundRect.width()) / 2.0f;

        // Text bounds may start to the right of the draw origin, so their left offset is taken
        // away to centre the visible glyphs.
        labelTextPositionX -= mBoundRect.left;

        float labelTextPositionY;

        // Below the bar, the baseline goes one text height plus the gap under the bar's bottom
        // edge; above it, the baseline sits the gap height over the bar's top edge.
        if (mLabelPosition == 1){
            labelTextPositionY = mStartY + mBarHeight + mBoundRect.height() + verticalSpace;
        } else {
            labelTextPositionY = mStartY - verticalSpace;
        }

        canvas.drawText(mLabelText, labelTextPositionX, labelTextPositionY, mPaint);

    }

    private void drawLabelBorder(Canvas canvas) {

        //Border
        int labelBorderSize = (int) (mLabelSize * 0.04f);

        int labelWidth = (int) (mBoundRect.width() * 0.20f); //Label margin (left and right)

        int labelTextFixHeight = (int) (mLabelSize * mLabeltoBarMarginRatio);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(labelBorderSize);

        float labelBorderBeginX = 0.0f;

        //Center in X axis
        labelBorderBeginX += (mBarWidth - mBoundRect.width() - labelWidth) / 2.0f;

        float labeld_A = labelBorderBeginX; //bottom-left corner of trapezoid

        float labeld_B = labelBorderBeginX + (labelWidth / 6.0f); //not fixed

        float labeld_C = labeld_B + mBoundRect.width() + labelWidth * 2 * 0.3333333f; //not fixed

        float labeld_D = labeld_C + (labelWidth / 6.0f); //not fixed

        float labelBorderBeginY = 0.0f;
        float labeld_B_Y = 0.0f;
        float labeld_C_Y = 0.0f;
        float labeld_D_Y = 0.0f;

        if (mLabelPosition == 0){
            labelBorderBeginY = mStartY + labelTextFixHeight;
            labeld_B_Y = mStartY - mBoundRect.height() - (2 * labelTextFixHeight);
            labeld_C_Y = labeld_B_Y;
            labeld_D_Y = mStartY + labelTextFixHeight;
        } else {
            labelBorderBeginY = mStartY + mBarHeight - labelTextFixHeight;
            labeld_B_Y = mStartY + mBarHeight + mBoundRect.height() + (2 * labelTextFixHeight);
            labeld_C_Y = labeld_B_Y;
            labeld_D_Y = mStartY - labelTextFixHeight;
        }

        mLabelDecoratorPath.moveTo(labeld_A, labelBorderBeginY); //A = bottom-left

        mLabelDecoratorPath.lineTo(labeld_B, labeld_B_Y); //B = top-left (not fixed)

        mLabelDecoratorPath.lineTo(labeld_C, labeld_C_Y); //C = top-right (not fixed)

        mLabelDecoratorPath.lineTo(labeld_D, labeld_D_Y); //D = bottom-right

        canvas.drawPath(mLabelDecoratorPath, mPaint);

    }

    /**
     * Draws the bar as rounded GradientDrawable rectangles, then the values centred on top, using
     * mTextSize that is worked out on the first draw after each measure.
     */
    private void drawBarWithShape(Canvas canvas) {

        float barCornerRadius = 60.0f;

        // Corners that meet the other part stay square so the two parts join with a straight seam.
        CornerRadii cornerRadii = new CornerRadii();

        mPaint.setStyle(Paint.Style.FILL);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        // With the default values 63 and 16 on a 400 px bar, the left part gets (int)(400 * 63 /
        // 79) = 318 px. When both are 0 the ratio is NaN and the cast gives 0, but that case takes
        // the single-bar branch below.
        float totalValue = mLeftValue + mRightValue;
        float leftPercentage = mLeftValue / totalValue;

        //Width of left bar
        int bar_1_Width = (int) (mBarWidth * leftPercentage);

        //Both values empty: draw a single full bar showing "0"
        if ((mLeftValue == 0) && (mRightValue == 0)){

            // The single bar fills the whole bar band with all four corners rounded.
            Rect rect = new Rect(0, mStartY,  mStartX + mBarWidth, mStartY + mBarHeight);

            cornerRadii.reset();

            cornerRadii.topRightRadiusY = barCornerRadius;
            cornerRadii.topRightRadiusX = barCornerRadius;

            cornerRadii.bottomRightRadiusY = barCornerRadius;
            cornerRadii.bottomRightRadiusX = barCornerRadius;

            cornerRadii.topLeftRadiusY = barCornerRadius;
            cornerRadii.topLeftRadiusX = barCornerRadius;

            cornerRadii.bottomLeftRadiusY = barCornerRadius;
            cornerRadii.bottomLeftRadiusX = barCornerRadius;

            gradientDrawable.setCornerRadii(cornerRadii.toArray());
            gradientDrawable.setColor(Color.BLUE);
            gradientDrawable.setBounds(rect);
            gradientDrawable.draw(canvas);

            // The size is computed from the bar height on the first draw after each measure. A bar
            // 95 px high gets 85 px numbers.
            if (mTextSize == -1){
                //Only calculate once per measure
                //Match max font size to match bar height
                mTextSize = mBarHeight - 10;
            }

            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(mTextSize);

            String barValue = "0";

            mPaint.getTextBounds(barValue, 0, barValue.length(), mBoundRect);

            float textPositionX;
            float textPositionY;

            textPositionX = (mBarWidth - mBoundRect.width()) / 2.0f;
            // Digits' bounds end at the baseline, so a 62 px high "0" in a 95 px bar gets its
            // baseline at 78.5 and spans 16.5 to 78.5, centred on 47.5.
            textPositionY  = (mBarHeight + mBoundRect.height()) / 2.0f;

            canvas.drawText(barValue, mStartX + textPositionX, mStartY + textPositionY, mPaint);

        } else {

            //Rectangle of left bar
            if (mLeftValue > 0.0f){

                mPaint.setColor(mLeftColor);

                // The left part runs from x 0 to the split point.
                Rect rect = new Rect(0, mStartY,  mStartX + bar_1_Width, mStartY + mBarHeight);

                cornerRadii.reset();

                cornerRadii.topLeftRadiusY = barCornerRadius;
                cornerRadii.topLeftRadiusX = barCornerRadius;

                cornerRadii.bottomLeftRadiusY = barCornerRadius;
                cornerRadii.bottomLeftRadiusX = barCornerRadius;

                // With no right value, the left part is the whole bar and needs its right corners
                // rounded as well.
                if (mRightValue == 0.0f){

                    cornerRadii.topRightRadiusY = barCornerRadius;
                    cornerRadii.topRightRadiusX = barCornerRadius;

                    cornerRadii.bottomRightRadiusY = barCornerRadius;
                    cornerRadii.bottomRightRadiusX = barCornerRadius;

                }

                gradientDrawable.setCornerRadii(cornerRadii.toArray());
                gradientDrawable.setColor(mLeftColor);
                gradientDrawable.setBounds(rect);
                gradientDrawable.draw(canvas);
            }

            //Rectangle of right bar
            if (mRightValue > 0.0f){

                mPaint.setColor(mRightColor);

                // The right part starts exactly at the split point, so the parts neither overlap
                // nor leave a gap; for the 318 px example it covers 318 to 400.
                Rect rect = new Rect(bar_1_Width, mStartY, mStartX + mBarWidth, mStartY + mBarHeight);

                // Clears the left part's corners, since the same radii object is being reused.
                cornerRadii.reset();

                cornerRadii.topRightRadiusY = barCornerRadius;
                cornerRadii.topRightRadiusX = barCornerRadius;

                cornerRadii.bottomRightRadiusY = barCornerRadius;
                cornerRadii.bottomRightRadiusX = barCornerRadius;

                // With no left value, the right part is the whole bar and needs its left corners
                // rounded as well.
                if (mLeftValue == 0.0f){

                    cornerRadii.topLeftRadiusY = barCornerRadius;
                    cornerRadii.topLeftRadiusX = barCornerRadius;

                    cornerRadii.bottomLeftRadiusY = barCornerRadius;
                    cornerRadii.bottomLeftRadiusX = barCornerRadius;

                }

                gradientDrawable.setCornerRadii(cornerRadii.toArray());
                gradientDrawable.setColor(mRightColor);
                gradientDrawable.setBounds(rect);
                gradientDrawable.draw(canvas);
            }

            // Same cached size as the zero case; requestLayout from any setter triggers onMeasure,
            // which resets it to -1.
            if (mTextSize == -1){
                //Only calculate once per measure
                //Match max font size to match bar height
                mTextSize = mBarHeight - 10;
            }

            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(mTextSize);

            float textPositionX;
            float textPositionY;

            String barValue;

            if (mLeftValue > 0.0f){

                // The value is truncated, so 63.9 is shown as 63.
                barValue = String.valueOf((int) mLeftValue);

                mPaint.getTextBounds(barValue, 0, barValue.length(), mBoundRect);

                //center label horizontally and vertically
                textPositionX = (bar_1_Width - mBoundRect.width()) / 2.0f;
                // The value is centred within the left part's width alone, not the whole bar.
                textPositionY  = (mBarHeight + mBoundRect.height()) / 2.0f;

                canvas.drawText(barValue, mStartX + textPositionX, mStartY + textPositionY, mPaint);
            }

            if (mRightValue > 0.0f){

                barValue = String.valueOf((int) mRightValue);

                mPaint.getTextBounds(barValue, 0, barValue.length(), mBoundRect);

                //center label horizontally and vertically
                textPositionX = (mBarWidth - bar_1_Width - mBoundRect.width() ) / 2.0f;
                textPositionY  = (mBarHeight + mBoundRect.height()) / 2.0f;

                // The offset moves the centred text into the right part; an 82 px part and 30 px
                // text give x = 318 + 26 = 344.
                canvas.drawText(barValue, mStartX + bar_1_Width + textPositionX, mStartY + textPositionY, mPaint);
            }

        }
    }

    public String getLabelText() {
        return mLabelText;
    }

    /**
     * Every setter calls invalidate to redraw and requestLayout to measure again, which also makes
     * the number size be worked out afresh.
     */
    public void setLabelText(String labelText) {
        this.mLabelText = labelText;
        invalidate();
        requestLayout();
    }

    public int getLabelColor() {
        return mLabelColor;
    }

    public void setLabelColor(int labelColor) {
        this.mLabelColor = labelColor;
        invalidate();
        requestLayout();
    }

    public int getLeftColor() {
        return mLeftColor;
    }

    public void setLeftColor(int leftColor) {
        this.mLeftColor = leftColor;
        invalidate();
        requestLayout();
    }

    public float getLeftValue() {
        return mLeftValue;
    }

    /**
     * A new value changes the split point and the text drawn on the next pass.
     */
    public void setLeftValue(float leftValue) {
        this.mLeftValue = leftValue;
        invalidate();
        requestLayout();
    }

    public int getRightColor() {
        return mRightColor;
    }

    public void setRightColor(int rightColor) {
        this.mRightColor = rightColor;
        invalidate();
        requestLayout();
    }

    public float getRightValue() {
        return mRightValue;
    }

    public void setRightValue(float rightValue) {
        this.mRightValue = rightValue;
        invalidate();
        requestLayout();
    }
}
