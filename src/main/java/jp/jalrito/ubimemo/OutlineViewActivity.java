/*
 * Shows a transparent activity. When the screen's aspect ratio differs from the 640x960 base
 * layout, it overlays a scaled frame image centered on screen, and adds a logo at the frame's
 * lower right if the leftover vertical space allows. CreateOutLineView computes the positions once
 * and stores them in each view's ViewData. MyImageView applies them through layout() whenever its
 * size changes.
 */
package jp.jalrito.ubimemo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class OutlineViewActivity extends Activity {
	static protected OutlineViewActivity m_Instance;

	/**
	 * *
	 * アプリ起動時に呼び出されるメインメソッド
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a static field; CreateOutLineView creates and adds its views through this
		// reference.
		m_Instance = this;

		// ウィンドウのフォーマット設定
		//別のViewをこのActivityに重ねるために、必要なウィンドウの透明化に必要な設定
	    getWindow().setFormat(PixelFormat.TRANSPARENT);
		CreateOutLineView();
	}

	// サイズ延長する割合を取得する
	protected void CreateOutLineView() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        //ウィンドウサイズ取得
        int dw = disp.getWidth();
        int dh = disp.getHeight();
        // こっちは固定
        int w, h;
        int BASE_WIDTH = 640;
        // 現在の解像度
        float wper = (float) dw / BASE_WIDTH;
        float hper = (float) dh / 960;
        // For a 1080x1920 screen, wper is 1.6875 and hper is 2.0, so the smaller, 1.6875, becomes
        // fill_per. At an exact 2:3 ratio the two are equal and no views are added.
        if (wper != hper) {
         // 画面サイズとアセットが違うので残り黒領域を画像で塗りつぶす
        float fill_per = 1.0f;
        if (wper > hper) {
	         fill_per = hper;
        } else {
	         fill_per = wper;
        }

        outline = new MyImageView(m_Instance);
        outline.myData = new ViewData();

        outline.myData.mView = outline;
        outline.setImageResource(R.drawable.com_outside_nologo);

        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.com_outside_nologo);
        w = image.getWidth();
        h = image.getHeight();
        // The frame is first scaled to a 640-unit width. An 800x1200 image, for example, becomes
        // 640x960, then fill_per makes it 1080x1620, placed at x 0, y 150 on that screen.
        float image_per = (float) BASE_WIDTH / w;
        w = (int) (w * image_per);
        h = (int) (h * image_per);
        outline.myData.SetLayout( (int) (dw / 2 - (w / 2) * fill_per),
                	  						(int) (dh / 2 - (h / 2) * fill_per),
                                     		(int) (w * fill_per),
                                     		(int) (h * fill_per));
        m_Instance.addContentView(outline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 空きスペースを取得
        int hspace = (int) ((dh - 960.0f * fill_per) / 2.0f);
        // アウトラインにロゴを入れる
        outtitle = new MyImageView(m_Instance);
        outtitle.myData = new ViewData();
        outtitle.myData.mView = outline;
        outtitle.setImageResource(R.drawable.com_outside_logo);
        int r = (int) (dw / 2 + (w / 2) * fill_per);
        int b = (int) (dh / 2 + (h / 2) * fill_per);
        // ロゴだけ軽く解析
        Bitmap image2 = BitmapFactory.decodeResource(getResources(), R.drawable.com_outside_logo);
        w = (int) (image2.getWidth() * image_per);
        h = (int) (image2.getHeight() * image_per);
        // ちょっと右下に配置
        // ロゴが入る空きが出来た時だけロゴを入れる
        if (h * fill_per <= hspace) {
          // hspace is half the height left after scaling the 960-unit base: (1920 - 1620) / 2 =
          // 150 in that example. The logo is added only if its scaled height fits in hspace. It
          // sits flush with the frame's bottom edge b and 10 scaled units in from its right edge
          // r.
          outtitle.myData.SetLayout( (int) (r - (w + 10) * fill_per) ,
                        (int) (b - h * fill_per),
                        (int) (w * fill_per),
                        (int) (h * fill_per));
          m_Instance.addContentView(outtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        }

	}

	protected MyImageView outline;
	protected MyImageView outtitle;

	/**
	 * ImageView独自拡張クラス
	 * @note サイズ変更を適用させるため layout() を onSizeChanged で呼び出すのみ
	 *
	 */
	protected class MyImageView extends ImageView {
	      public ViewData myData;
	      public MyImageView (Context context) {
	         super(context);
	      }

	      /**
	       * Each time its size changes, forces the view to the x, y, width and height stored in
	       * myData, overriding what the LinearLayout parameters would give.
	       */
	      protected void onSizeChanged (int w, int h, int oldw, int oldh) {
	         super.onSizeChanged (w, h, oldw, oldh);
	         layout(myData.x, myData.y, myData.x+myData.width, myData.y+myData.height);
	      }
	}

}
