/*
 * Draws a one-dimensional barcode in a custom View using zxing writers. Attributes or setters
 * supply the content, colors, format, line size and orientation, and each change that alters
 * pixels runs encode. encode asks the writer for a bit matrix, reads its first row and copies it
 * into a bitmap one pixel thick, with one pixel per matrix column. onMeasure turns the column
 * count times the line size into the long side when the parent gives an AT_MOST limit. onDraw
 * stretches the bitmap into the padded area.
 */
package ashy.earl.widget_qr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;

import java.util.Locale;

@SuppressLint("NewApi")
public class EarlOneDView extends View {
	
	/** 条形码编码类型 */
    public static final int FORMAT_CODABAR = 1;
    /**
     * The format attribute is read as one of these ints; createWriter and getFormat map each one
     * to a zxing writer and a BarcodeFormat.
     */
    public static final int FORMAT_CODE39 = 2;
    public static final int FORMAT_CODE93 = 3;
    public static final int FORMAT_CODE128 = 4;
    public static final int FORMAT_EAN8 = 5;
    public static final int FORMAT_EAN13 = 6;
    public static final int FORMAT_ITF = 7;
    public static final int FORMAT_UPCA = 8;
    public static final int FORMAT_UPCE = 9;
    
	///////////////////////////////////////////////////////////////////////////
	// private member
	///////////////////////////////////////////////////////////////////////////
	private String mContent;
	/**
	 * Null until an encode succeeds; it is one pixel thick across the bars and one pixel per
	 * matrix column along the code.
	 */
	private Bitmap mQRBitmap;
	private int mFormat = FORMAT_CODE128; // 条形码编码类型
	/**
	 * Both colors are written into the bitmap pixels, so changing either one needs a new encode.
	 */
	private int mForegroundColor = 0xFF000000, mBackgroundColor = 0XFFFFFFFF;
    /**
     * Created in initAttr, or in encode when no attributes were given; no setter changes the
     * format afterwards.
     */
    private Writer mWriter = null;
    private Paint mPaint = new Paint();
    /**
     * Screen pixels per matrix column; only onMeasure reads it, to size the long side.
     */
    private int mLineSize = 1;		// 条形码每一个独立矩形的size
    private boolean mHorizontal = true;	// 是否横向
    /**
     * Stays empty until the first successful encode, so a measure taken before then counts only
     * the padding.
     */
    private Rect mRscRect = new Rect(); // 源bitmap的Rect
    private Rect mDesRect = new Rect(); // 画到目标的Rect
    
	///////////////////////////////////////////////////////////////////////////
	// override member
	///////////////////////////////////////////////////////////////////////////
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EarlOneDView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // 优化, 关闭bitmap的双线性过滤, 条形码放大时保持清晰
        mPaint.setFilterBitmap(false);
        
        // 使用软件层绘制
        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
        
        // init attr
        initAttr(context, attrs);
    }
	
	/* begin: 构造函数 */
	public EarlOneDView(Context context) {
        // Null attributes mean initAttr only sets the background, and nothing is encoded until
        // setEncodeContent is called.
        this(context, null);
    }
	public EarlOneDView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	/* end: 构造函数 */

	///////////////////////////////////////////////////////////////////////////
	// private method
	///////////////////////////////////////////////////////////////////////////
	private void initAttr(Context context, AttributeSet attrs){
		// With no attributes nothing is read: content stays null, the colors and mLineSize keep
		// the defaults of the attributes.
		if ( attrs == null ){
			// The base setter is called directly because the override returns early when the color
			// equals the field, and the field already holds this default.
			super.setBackgroundColor(mBackgroundColor);
			return ;
		}
		
		// The TypedArray must be recycled, hence the finally block around all the reads.
		TypedArray tArray = context.obtainStyledAttributes(attrs, R$styleable.EarlOneDView);
		try {
			// content
			mContent = tArray.getString(R$styleable.EarlOneDView_onedview_content);
			if ( mContent == null ){
				mContent = "test";
			}
			
			// color
			mForegroundColor = tArray.getColor(R$styleable.EarlOneDView_onedview_foreground_color, 0xFF000000 );
			mBackgroundColor = tArray.getColor(R$styleable.EarlOneDView_onedview_background_color, 0XFFFFFFFF);
			
			// An unknown value still gets a Code128 writer from createWriter, but getFormat
			// returns null for it.
			mFormat = tArray.getInt(R$styleable.EarlOneDView_onedview_format, FORMAT_CODE128);
			mWriter = createWriter(mFormat);
			
			mLineSize = tArray.getDimensionPixelSize(R$styleable.EarlOneDView_onedview_line_size, 1);
			
			// 默认横向
			mHorizontal = tArray.getBoolean(R$styleable.EarlOneDView_onedview_horizontal, true);
			
			// init background color
			super.setBackgroundColor(mBackgroundColor);
        }finally {  
        	tArray.recycle();  
        }  
		
		// Encoding runs only once every field it reads has been set; content is never null here,
		// so this check skips only empty text.
		if (!TextUtils.isEmpty(mContent)) {
			encode();
		}
	}
	
	private Writer createWriter(int format) {
        switch (format) {
            case FORMAT_CODABAR: {
                return new CodaBarWriter();
            }

            case FORMAT_CODE39: {
                return new Code39Writer();
            }

            case FORMAT_CODE93: {
                return new Code93Writer();
            }

            case FORMAT_CODE128: {
                return new Code128Writer();
            }

            case FORMAT_EAN8: {
                return new EAN8Writer();
            }

            case FORMAT_EAN13: {
                return new EAN13Writer();
            }

            case FORMAT_ITF: {
                return new ITFWriter();
            }

            case FORMAT_UPCA: {
                return new UPCAWriter();
            }

            case FORMAT_UPCE: {
                return new UPCEWriter();
            }

            default: {
                return new Code128Writer();
            }
        }
    }
	
	/**
	 * Gives the format that encode passes along with the writer; unlike createWriter, it maps
	 * unknown values to null.
	 */
	private BarcodeFormat getFormat(int format) {
        switch (format) {
            case FORMAT_CODABAR: {
                return BarcodeFormat.CODABAR;
            }

            case FORMAT_CODE39: {
                return BarcodeFormat.CODE_39;
            }

            case FORMAT_CODE93: {
                return BarcodeFormat.CODE_93;
            }

            case FORMAT_CODE128: {
                return BarcodeFormat.CODE_128;
            }

            case FORMAT_EAN8: {
                return BarcodeFormat.EAN_8;
            }

            case FORMAT_EAN13: {
                return BarcodeFormat.EAN_13;
            }

            case FORMAT_ITF: {
                return BarcodeFormat.ITF;
            }

            case FORMAT_UPCA: {
                return BarcodeFormat.UPC_A;
            }

            case FORMAT_UPCE: {
                return BarcodeFormat.UPC_E;
            }

            default: {
                return null;
            }
        }
    }
	
	///////////////////////////////////////////////////////////////////////////
	// public method
	///////////////////////////////////////////////////////////////////////////
	public void setEncodeContent(String content) {
        // Null or unchanged content is ignored, so repeated calls with the same text do no work.
        if (content == null || content.equals(mContent)) {
            return;
        }

        mContent = content;
        encode();
        // The column count depends on the text, so the measured length may change.
        requestLayout();
    }
	
	/** 设置背景色 */
	@Override
	public void setBackgroundColor(int backgroundColor){
		// Both the view's fill and the background pixels of the bitmap take this color, so the
		// gaps between bars match the padding.
		if ( mBackgroundColor == backgroundColor ){
			return ;
		}
		super.setBackgroundColor(backgroundColor);
        mBackgroundColor = backgroundColor;
        encode();
	}
	
	/** 设置前景色 */
	public void setForegroundColor(int foregroundColor){
		if ( mForegroundColor == foregroundColor ){
			return ;
		}
		mForegroundColor = foregroundColor;
        // Only the pixel colors change, not the bitmap size, so no new layout is requested.
        encode();
	}
	
	/** 设置每一根条形码的宽度 */
	public void setLineSize(int lineSize){
		if ( mLineSize == lineSize ){
			return ;
		}
		mLineSize = lineSize;
        // encode does not read the line size; requestLayout is what applies it through onMeasure.
        encode();
        requestLayout();
	}
	
	/** 设置是否横向, 默认是横向 */
	public void setHorizontal(boolean horizontal){
		if ( mHorizontal == horizontal ){
			return ;
		}
		mHorizontal = horizontal;
        // Orientation decides whether the bitmap is one row or one column, so both the bitmap and
        // the layout are rebuilt.
        encode();
        requestLayout();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// override method
	///////////////////////////////////////////////////////////////////////////
	/**
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		long tmst = System.currentTimeMillis();
		if ( mQRBitmap != null ){
			// With filtering off, each source pixel becomes a hard-edged bar when the bitmap is
			// scaled into the padded area.
			canvas.drawBitmap(mQRBitmap, mRscRect, mDesRect, mPaint);
			System.out.println("draw qr use time:"+(System.currentTimeMillis()-tmst)
					+", mRscRect:"+mRscRect
					+", mDesRect:"+mDesRect);
		}
	}
	
	/**
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        // The long side is computed only under an AT_MOST limit; the other side keeps the size
        // from its spec.
        if( mHorizontal ){
        	if ( widthMode == MeasureSpec.AT_MOST ){
            	int tWidth = getPaddingLeft()+getPaddingRight();
            	// Example: a 100-pixel strip, line size 3 and padding 10 on each side give 20 +
            	// 300 = 320, capped to 300 when that is the limit.
            	tWidth += mRscRect.width()*mLineSize;
            	tWidth = Math.min(tWidth, width);
            	setMeasuredDimension(tWidth, height);
            	// The destination is the capped size minus padding, so a cap squeezes the bars
            	// rather than cropping them.
            	mDesRect.set( getPaddingLeft(), getPaddingTop(), tWidth - getPaddingRight(), height - getPaddingBottom() );
            	return ;
            }
        }else{
        	if ( heightMode == MeasureSpec.AT_MOST ){
            	int tHeight = getPaddingTop()+getPaddingBottom();
            	tHeight += mRscRect.height()*mLineSize;
            	tHeight = Math.min(tHeight, height);
            	setMeasuredDimension(width,tHeight);
            	mDesRect.set( getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), tHeight - getPaddingBottom() );
            	return ;
            }
        }
        
        // For any other mode the destination comes from the spec sizes, and the default measuring
        // decides the view size.
        mDesRect.set( getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom() );
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void encode() {
        if (TextUtils.isEmpty(mContent)) {
            return;
        }
        if (mWriter == null) {
            // This is needed when no attributes were given, because initAttr then never creates
            // the writer.
            mWriter = createWriter(mFormat);
        }
        try {
        	String content = mContent;
            BitMatrix result = mWriter.encode(content, getFormat(mFormat), 1, 1);
            // h holds the matrix width (the column count) and w holds its height; both loops run
            // over h, and only row 0 is read.
            int w = result.getHeight();
            int h = result.getWidth();
            
            if ( mHorizontal ){
            	mQRBitmap = Bitmap.createBitmap(h, 1, Config.ARGB_8888);
                for(int i = 0; i < h; i++) {
                    boolean black = result.get(i, 0);
                    mQRBitmap.setPixel(i, 0, black?mForegroundColor:mBackgroundColor);
                }
            }else{
            	// Vertical mode lays the same row down a single column, so the bars run across the
            	// view.
            	mQRBitmap = Bitmap.createBitmap(1, h, Config.ARGB_8888);
                for(int i = 0; i < h; i++) {
                    boolean black = result.get(i, 0);
                    mQRBitmap.setPixel(0, i, black?mForegroundColor:mBackgroundColor);
                }
            }
            Log.d("QR", String.format(Locale.CHINA, "encode, content:%s, width:%d, height:%d", mContent, h, w));
        } catch (WriterException e) {
            // Only WriterException is caught; when it is thrown, the previous bitmap and source
            // rect stay as they were.
            e.printStackTrace();
            return;
        }
        // The source rect is refreshed after each successful encode, so onMeasure and onDraw use
        // the new strip length.
        mRscRect.set(0, 0, mQRBitmap.getWidth(), mQRBitmap.getHeight());
        invalidate();
    }

}
