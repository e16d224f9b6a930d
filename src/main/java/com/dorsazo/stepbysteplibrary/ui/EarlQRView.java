/*
 * Renders a string as a QR code. Content and colours come from XML attributes or the setters. Each
 * change re-encodes with ZXing at error-correction level L into a bitmap holding one pixel per
 * module and invalidates. onDraw scales that bitmap from mRscRect into the padded view area from
 * onMeasure. Bitmap filtering is off, so enlarged modules keep hard edges.
 */
package com.dorsazo.stepbysteplibrary.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.dorsazo.stepbysteplibrary.R;

@SuppressLint("NewApi")
public class EarlQRView extends View {

    /**
     * Encoded text; empty or null means no bitmap is built.
     */
    private String   mContent;
    private int      mForegroundColor = Color.BLACK;
    private int      mBackgroundColor = Color.WHITE;

    /**
     * One pixel per QR module, e.g. 21x21 for the smallest code; null after an encoding failure,
     * so nothing is drawn.
     */
    private Bitmap   mQRBitmap;
    private int      mQRSize;
    private Paint    mPaint     = new Paint();
    private Rect     mRscRect   = new Rect();
    private Rect     mDesRect   = new Rect();

    public EarlQRView(Context context) {
        this(context, null);
    }

    public EarlQRView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EarlQRView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setFilterBitmap(false);

        // Uses a software layer with mPaint, whose unfiltered setting applies to the whole layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint); // Disable hardware acceleration for this view.

         initAttr(context, attrs);
    }

    /**
     * Without attributes the view stays empty until setEncodeContent is called.
     */
    private void initAttr(Context context, AttributeSet attrs) {
        if (attrs == null) return;

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.EarlQRView);
        try {

            this.mContent  = ta.getString(R.styleable.EarlQRView_qrview_content);
            // A missing content attribute falls back to the class name, so an XML-declared view
            // always shows some code.
            if (this.mContent == null) this.mContent = this.getClass().getName();
            this.mForegroundColor  = ta.getColor(R.styleable.EarlQRView_qrview_foreground_color, Color.BLACK);
            this.mBackgroundColor  = ta.getColor(R.styleable.EarlQRView_qrview_background_color, Color.WHITE);

            // Calls super directly: mBackgroundColor already holds the new value, so the override
            // would return early without applying it.
            super.setBackgroundColor(mBackgroundColor);

        } finally {
            ta.recycle();
        }

        if (!TextUtils.isEmpty(this.mContent)) encode();
    }

    public void setEncodeContent(String content) {
        // Null and unchanged content are ignored to avoid a needless re-encode.
        if (content == null || content.equals(this.mContent)) return;
        this.mContent = content;
        encode();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Unchanged colours return early; otherwise the bitmap is rebuilt because colours are
        // baked into its pixels.
        if (this.mBackgroundColor == backgroundColor) return;
        super.setBackgroundColor(backgroundColor);
        this.mBackgroundColor = backgroundColor;
        encode();
    }

    public void setForegroundColor(int foregroundColor) {
        if (this.mForegroundColor == foregroundColor) return;
        this.mForegroundColor = foregroundColor;
        encode();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long startTime = System.currentTimeMillis();

        if (mQRBitmap != null) {
            // Scales the module bitmap to the destination: a 21-pixel bitmap in a 420 px square
            // area gives 20 px per module.
            canvas.drawBitmap(mQRBitmap, mRscRect, mDesRect, mPaint);
            System.out.println("draw qr use time:" + (System.currentTimeMillis() - startTime) +", mRscRect:"+mRscRect+", mDesRect:"+mDesRect);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Keeps the smaller side in mQRSize: 600x400 gives 400.
        if (width < height) {
            mQRSize = width;
        }
        if (width >= height) {
            mQRSize = height;
        }
        setMeasuredDimension(width, height);

        // Destination is the full area inside padding, so a non-square view stretches the code.
        mDesRect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void encode() {
        if (TextUtils.isEmpty(mContent)) return;

        try {
            QRCode qrCode = Encoder.encode(this.mContent, ErrorCorrectionLevel.L, null);
            ByteMatrix mQRMatrix = qrCode.getMatrix();

            int height = mQRMatrix.getHeight();
            int width = mQRMatrix.getWidth();
            mQRBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Matrix value 0 becomes the background colour, any other value the foreground
                    // colour.
                    int color = mQRMatrix.get(x, y);
                    if (color == 0) {
                        color = this.mBackgroundColor;
                    }
                    else {
                        color = this.mForegroundColor;
                    }

                    mQRBitmap.setPixel(x, y, color);
                }
            }

            System.out.println(String.format("encode, content:%s, width:%d, height:%d", this.mContent, width, height));
        } catch (WriterException e) {
            e.printStackTrace();
            mQRBitmap = null;
            invalidate();
            return;
        }

        // Source rect covers the whole bitmap so drawBitmap scales all modules.
        mRscRect.set(0, 0, mQRBitmap.getWidth(), mQRBitmap.getHeight());

        invalidate();
    }
}
