/*
 * Drives a GLSurfaceView frame loop that hands most of the work to native code, with each frame
 * bracketed by Norratia.beginDraw and endDraw. The first onDrawFrame runs Init, which prepares the
 * font objects and passes the stored surface size and an expansion-file path to mainInit. Every
 * frame then calls mainRend and sleeps to hold the frame rate that mainRend returns. GetFontInfo
 * and RendFont share one Paint, one char buffer and one 32x32 bitmap created by Init, so they work
 * only after the first frame and their calls must not overlap.
 */
package jp.jalrito.ubimemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
    private static final String EXP_PATH = "/Android/obb/";
    private static final int mainVersion = 1;    // メインバージョン
    private static final int patchVersion = -1;  // パッチバージョン

	private Context mContext;
	/**
	 * Set after the first Init, so Init runs once, on the GL thread, after onSurfaceChanged has
	 * stored the size.
	 */
	private boolean mIsInit = false;
	private int mWidth,mHeight;
    
    
    //フォント情報取得用　メンバー変数
    private ByteBuffer 			FontBuf;
    private Bitmap 				bitmap;
    private Canvas 				canvas;
    private char[] 				text;
    private Paint 	        	paint;
    private Typeface 			font1;
    private Typeface 			font2;
    private int[]               FontSizeTemp = new int[1];
    
    /**
     * サーフェス生成時（処理なし）
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	
    }
    
    /**
     * 描画サイズを保持する
     * @param gl
     * @param w
     * @param h
     */
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	mWidth = w;
    	mHeight = h;
    }
 
    /**
     * 初期化する
     */
    public void Init() {
		String packageName = mContext.getPackageName();
		String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
		// For package jp.jalrito.ubimemo this gives <external
		// storage>/Android/obb/jp.jalrito.ubimemo/main.1.jp.jalrito.ubimemo.obb.
		String mainZipPath = ROOT_PATH + EXP_PATH + packageName + "/" + "main." + mainVersion + "." + packageName + ".obb";
		
		DebugLog.d("Java", "main " + mainZipPath);
    	    	
    	//フォント用
        bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);
        text   = new char[1];
       	paint  = new Paint();
        // 1024 bytes is exactly the 32x32 ALPHA_8 bitmap at one byte per pixel.
        FontBuf = ByteBuffer.allocate(1024);
         
        String FONT_FOLDER = "fonts/";
        String FONT_NAME_EN = "c4_uv_dsp_e.ttf";
           
        font1 = Typeface.createFromAsset(mContext.getAssets(), FONT_FOLDER + FONT_NAME_EN);          // 通常フォント
        // Both faces load the same asset file, so index 0 and index 1 render the same glyphs.
        font2 = Typeface.createFromAsset(mContext.getAssets(), FONT_FOLDER + FONT_NAME_EN);
        
        DebugLog.d("Java", "call mainInit()");
        mainInit(mWidth, mHeight, mainZipPath);
    }
    
    public GLRenderer(Context context) {
    	mContext = context;
    }
    
    /**
     * 描画を行う
     */
    public void onDrawFrame(GL10 gl) {
    	gl.glDisable(GL10.GL_CULL_FACE);
    	gl.glEnable(GL10.GL_DEPTH_TEST);	
     	
    	Norratia.beginDraw();
    	
    	// Timing starts before Init, so on the first frame the init time counts against the sleep.
    	long startTime = System.nanoTime();
    	
    	if(!mIsInit) {
    		Init();
    		mIsInit = true;
    	}
    	
    	float fps = mainRend();
    	
    	long endTime = System.nanoTime();
   	
    	//fpsを維持する
    	float targetTime = (1000000 / fps);
    	// Times are in microseconds. At 30 fps the target is 33333 us and 90% of it is 30000 us.
    	// With 10000 us spent, 20000 us remain, and multiplying by 1000 gives a sleep of
    	// 20,000,000 ns.
    	float elapseTime = ((endTime - startTime) / 1000.0f);
    	float sleepTime = ((targetTime * 0.9f) - elapseTime) * 1000;
    	if (sleepTime > 0) {
	    	try {
		        TimeUnit.NANOSECONDS.sleep((long)sleepTime);
	    	} catch(Exception e) {}
    	}
    	
        Norratia.endDraw();
    }
    
    /**
     * ＃＃＃ Texture Font ＃＃＃
     * 文字幅を算出する
     * @param nIndex
     * @param size
     * @param c
     */
    public int[] GetFontInfo(int nIndex, int size, char c) {

        // Returns the advance width in pixels of c at the given text size; index 0 selects font1
        // and any other index selects font2. The same one-element array is returned on every call,
        // so the caller must read it before the next call.
        switch(nIndex){
        case 0:
            paint.setTypeface(font1);
            paint.setTextSize(size);
            break;

        case 1:
            paint.setTypeface(font2);
            paint.setTextSize(size);
            break;

        default:
            paint.setTypeface(font2);
            paint.setTextSize(size);
            break;

        }
        
        paint.setAntiAlias(true);

        text[0]   = c;															// キャラを代入
        
        FontSizeTemp[0] = (int)paint.measureText(text, 0, 1);
        
        return FontSizeTemp;
    }

    /**
     * ＃＃＃ Texture Font ＃＃＃
     * 画像を生成し配列として返す
     * @param nIndex
     * @param size
     * @param c
     */
    public byte[] RendFont(int nIndex, int size, char c){

        // Clears the bitmap, draws c in white, and returns FontBuf's backing array of 1024
        // coverage bytes, row by row. The next call reuses and overwrites that array. Any part of
        // a glyph beyond 32 pixels is clipped.
        switch(nIndex){
        case 0:
            paint.setTypeface(font1);
            paint.setTextSize(size);
            break;

        case 1:
            paint.setTypeface(font2);
            paint.setTextSize(size);
            break;

        default:
            paint.setTypeface(font2);
            paint.setTextSize(size);
            break;

        }
        
        paint.setAntiAlias(true);
        
        Paint.FontMetrics fm = paint.getFontMetrics();
        
        float posx = 0;
        // Moving the baseline down by the ascent puts the top of the tallest glyphs at row 0.
        float posy = -fm.ascent;
        
        text[0]   = c;															// キャラを代入
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, 0, 1, posx, posy, paint);							// 描画（1文字）。x,yはcanvas座標
        
        // Without the rewind, the copy would start where the last one ended, find no room left and
        // overflow.
        FontBuf.rewind();														// バッファのポインタをリセット
        bitmap.copyPixelsToBuffer(FontBuf);										// bitmapピクセルデータを指定バッファにコピー
        
        return FontBuf.array();
    }
    
    /**
     * libmainの初期化処理
     * @param width
     * @param height
     * @param zipPath
     */
    private native void mainInit(int width, int height, String zipPath);
    
    /**
     * libmainの描画処理
     * @return
     */
    private native float mainRend();
}
