/*
 * Renders a QR code for a text string as an Android view. encode turns the content into a bitmap
 * with one pixel per module, in the current colors, whenever the content or a color changes, and
 * resets the source rect to that bitmap's size. onMeasure fixes a square destination rect inside
 * the padding, and onDraw scales the bitmap into it with bitmap filtering off. The bitmap, the two
 * rects and the colors are the state these three steps share, so a code of any module count fills
 * the same destination rect.
 */
package ashy.earl.widget_qr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * 使用 zxing 的 Encoder 进行编码。
 */
@SuppressLint("NewApi")
public class EarlQRView extends View {
    /**
     * Text to encode; while it is null or empty, encode returns at once and leaves the current
     * bitmap as it is.
     */
    private String mContent;
    private int mQRSize;
    private int mForegroundColor = 0xff000000;
    private int mBackgroundColor = 0xffffffff;
    /**
     * Shared by the software layer and drawBitmap; with filtering off, scaling repeats whole
     * pixels so module edges stay sharp.
     */
    private Paint mPaint = new Paint();
    /**
     * Source rect covering the whole bitmap, set by encode, e.g. (0,0,21,21) for a 21-module code.
     */
    private Rect mRscRect = new Rect();
    /**
     * Destination rect relative to the padded content area. Only onMeasure computes it.
     */
    private Rect mDesRect = new Rect();

    /**
     * One pixel per QR module; null until an encode succeeds and again after an encode fails.
     */
    private Bitmap mQRBitmap;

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
        // Renders this view through a software layer that is drawn with mPaint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
        initAttr(context, attrs);
    }

    private void initAttr(Context context, AttributeSet attrs) {
        // A view built in code has no attrs. Content then stays null, and the colors keep the
        // defaults of the attributes.
        if (attrs == null) {
            super.setBackgroundColor(mBackgroundColor);
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R$styleable.EarlQRView);
        try {
            mContent = typedArray.getString(R$styleable.EarlQRView_qrview_content);
            // An inflated view with no content attribute still shows a code, built from its
            // runtime class name.
            if (mContent == null) {
                mContent = this.getClass().getName();
            }
            mForegroundColor = typedArray.getColor(R$styleable.EarlQRView_qrview_foreground_color, 0xff000000);
            mBackgroundColor = typedArray.getColor(R$styleable.EarlQRView_qrview_background_color, 0xffffffff);
            // Calls super to skip the override, which would return early because the field already
            // holds this color and so would never set the background.
            super.setBackgroundColor(mBackgroundColor);
        } finally {
            // A TypedArray must be recycled after use, and finally does this even if reading
            // throws.
            typedArray.recycle();
        }
        // Encoding runs only after both colors are read, so the first bitmap uses them.
        if (!TextUtils.isEmpty(mContent)) {
            encode();
        }
    }

    public void setEncodeContent(String content) {
        // Null or unchanged content is ignored, so repeated calls with the same text do not
        // re-encode.
        if (content == null || content.equals(mContent)) {
            return;
        }
        mContent = content;
        encode();
    }

    @Override
    public void setBackgroundColor(int color) {
        if (mBackgroundColor == color)
            return;
        super.setBackgroundColor(color);
        mBackgroundColor = color;
        // The bitmap bakes in both colors, so any color change re-encodes the whole matrix.
        encode();
    }

    public void setForegroundColor(int color) {
        if (mForegroundColor == color)
            return;
        mForegroundColor = color;
        encode();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long s = System.currentTimeMillis();
        if(mQRBitmap != null) {
            // Padding shifts the origin because mDesRect starts at (0,0).
            canvas.translate(getPaddingLeft(), getPaddingTop());

            // Example: a 21x21 bitmap drawn into a 280x280 rect gives about 13.3 screen pixels per
            // module.
            canvas.drawBitmap(mQRBitmap, mRscRect, mDesRect, mPaint);
            long e = System.currentTimeMillis();
            System.out.println("draw qr use time:" + (e - s) + ", mRscRect:" + mRscRect + ", mDesRect:"
                    + mDesRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
        int defaultMode = MeasureSpec.getMode(widthMeasureSpec);
        int defaultHeight = MeasureSpec.getSize(heightMeasureSpec);
        int defaultHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Wide box with a flexible width: the height becomes the side. E.g. AT_MOST 800 by 600
        // gives a 600x600 view and, with 20 px padding on every side, a 560x560 destination. Only
        // the width mode is tested in this branch.
        if (defaultWidth > defaultHeight && defaultMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(defaultHeight, defaultHeight);
            mQRSize = defaultHeight;
            mDesRect.set(0, 0, defaultHeight - this.getPaddingLeft() - this.getPaddingRight(),
                    defaultHeight - this.getPaddingTop() - this.getPaddingBottom());
        } else if (defaultWidth < defaultHeight && defaultHeightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(defaultWidth, defaultWidth);
            mQRSize = defaultWidth;
            mDesRect.set(0, 0, defaultWidth - this.getPaddingLeft() - this.getPaddingRight(),
                    defaultWidth - this.getPaddingTop() - this.getPaddingBottom());
        } else {
            // Otherwise keep the default measurement, which may not be square, and fit the code to
            // its shorter side; e.g. an exact 400x300 gives a 300 side.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            mQRSize = size;
            mDesRect.set(0, 0, size - this.getPaddingLeft() - this.getPaddingRight(),
                    size - this.getPaddingTop() - this.getPaddingBottom());
        }
    }

    /* 进行二维码编码 */
    private void encode() {
        if (TextUtils.isEmpty(mContent))
            return;

        try {
            // Low error correction gives the smallest matrix for a given text; null hints leave
            // the character set and version choice to the encoder.
            QRCode qrCode = Encoder.encode(mContent, ErrorCorrectionLevel.L, null);
            final ByteMatrix matrix = qrCode.getMatrix();

            final int height = matrix.getHeight();
            final int width = matrix.getWidth();
            mQRBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // A zero cell is a light module; any other value is painted in the foreground
                    // color.
                    int color = matrix.get(x, y) == 0 ? mBackgroundColor : mForegroundColor;
                    mQRBitmap.setPixel(x, y, color);
                }
            }
            System.out.println(String.format("encode, content:%s, width:%d, height:%d", mContent, width, height));
        } catch (WriterException e) {
            e.printStackTrace();
            // With the bitmap cleared, onDraw draws nothing over the background.
            mQRBitmap = null;
            this.invalidate();
        }
        // mQRBitmap is null if the last encode failed or none has run.
        if (mQRBitmap == null)
            return;
        mRscRect.set(0, 0, mQRBitmap.getWidth(), mQRBitmap.getHeight());
        this.invalidate();
    }
}
