/*
 * Hosts several child activities inside one ActivityGroup window and passes touch and back-key
 * events to native methods. onCreate starts each child through the LocalActivityManager under a
 * fixed string id. The decor views of the main, sub view, sound and outline activities are stacked
 * in one FrameLayout in that order, so later ones draw on top. The HTTP, purchase, post and
 * utility purchase activities run without a view. SetActivityJavaObject is called only after all
 * children have started, and the static m_Instance exposes the live group.
 */
package jp.jalrito.ubimemo;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.jalrito.ubimemo.network.HTTPConnectActivity;
import jp.jalrito.ubimemo.purchase.PurchaseActivity;
import jp.jalrito.ubimemo.purchase.UtilPurchaseActivity;
import jp.jalrito.ubimemo.sound.SoundActivity;

public class ActivityGroupActivity extends ActivityGroup {


	    /**
	     * Set in onCreate and reset to null in onDestroy and appFinish, so null means no group is
	     * alive.
	     */
	    public static ActivityGroupActivity m_Instance = null;

	    protected static View m_SubView = null;

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Hide the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFormat(PixelFormat.TRANSPARENT);

            // Sets DebugLog.isDebug from the package's debuggable flag before any child activity
            // is started.
            DebugLog.LogInit(this);

	        m_Instance = this;
            LocalActivityManager localActivityManager = getLocalActivityManager();
	        FrameLayout fl = new FrameLayout( this );
	        // FILL_PARENT in both directions, so each child view added later covers the whole
	        // window.
	        addContentView( fl, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );

            // Main

            final String MainActivityName = "TOS_MainActivity";

	        Intent iMain = new Intent( this, MainActivity.class );
	        // startActivity returns the child's Window, and its decor view is what goes into the
	        // frame.
	        Window wMain = localActivityManager.startActivity(MainActivityName, iMain);
	        View vMain = wMain.getDecorView();
            fl.addView( vMain );

            // SubView

            final String SubViewActivityName = "TOS_SubViewActivity";
            Intent iSubView = new Intent( this, SubViewActivity.class );
            Window wSubView = localActivityManager.startActivity(SubViewActivityName, iSubView);
            View vSubView = wSubView.getDecorView();
            fl.addView(vSubView);


            // Http Connection
            final String HttpConnectName = "TOS_HTTPConnectActivity";

            Intent iHttpCon = new Intent(this, HTTPConnectActivity.class);
                // Started without adding its window to the layout.
                localActivityManager.startActivity(HttpConnectName, iHttpCon);

            // Sound Activity

            final String SoundActivityName = "TOS_SoundActivity";

            Intent iSound = new Intent(this, SoundActivity.class);
                Window wSound = localActivityManager.startActivity(SoundActivityName, iSound);
                View vSound = wSound.getDecorView();
                fl.addView(vSound);

            // Purchase Activity

            final String PurchaseActivityName = "TOS_PurchaseActivity";
            Intent iPurchase = new Intent(this, PurchaseActivity.class);
            localActivityManager.startActivity(PurchaseActivityName, iPurchase);


            // PostActivity Load
            final String PostActivityName = "TOS_PostActivity";

            Intent iPost = new Intent(this, PostActivity.class);
            localActivityManager.startActivity(PostActivityName, iPost);

            // OutLineActivity Load
            final String OutLineActivityName = "TOS_OutLineActivity";
            Intent iOutLine = new Intent(this, OutlineViewActivity.class);
            Window wOutLine = localActivityManager.startActivity(OutLineActivityName, iOutLine);
            View vOutline = wOutLine.getDecorView();
            fl.addView(vOutline);

            // UtilPurchaseActivity Load

            final String UtilPurchaseActivityName = "TOS_UtilPurchaseActivity";
            Intent iPutPurchase = new Intent(this, UtilPurchaseActivity.class);
            localActivityManager.startActivity(UtilPurchaseActivityName, iPutPurchase);


            // Native linkage

	        SetActivityJavaObject();

	    }

	    @Override
	    protected void onDestroy() {
	            super.onDestroy( );
	            m_Instance = null;
	    }

	    @Override
	    public boolean onTouchEvent( final MotionEvent event ) {
	        int action = event.getAction();
	        int pointerCount = event.getPointerCount();

	        // setTouch codes come from bit tests on the raw action. ACTION_DOWN (0) gives 2 and
	        // ACTION_MOVE (2) gives 1, both with the first pointer's coordinates. ACTION_UP (1),
	        // ACTION_CANCEL (3) and ACTION_POINTER_DOWN (5) fail this test and, having the low bit
	        // set, give 3. ACTION_POINTER_UP (6) gives 0.
	        if( pointerCount > 0 && ( action & MotionEvent.ACTION_POINTER_DOWN ) == 0 ){
	            int touch = 1;
	            if( action == MotionEvent.ACTION_DOWN ) { touch = 2; }
	            setTouch( touch ,(int)event.getX(0),(int)event.getY(0) );
	        }
	        else if( ( action & MotionEvent.ACTION_UP ) != 0 ){
	            setTouch(3, -1, -1);
	        }
	        else{
	            setTouch(0, -1, -1);
	        }

            // Each first-finger touch also calls SubViewActivity.OutAreaTouch, after setTouch has
            // run.
            if( action == MotionEvent.ACTION_DOWN ) {
                SubViewActivity.OutAreaTouch();

            }


	        return super.onTouchEvent( event );

	    }

	    @Override
	    protected void onResume()
	    {
	        super.onResume();
	        // Children are resumed and paused through static methods of MainActivity and
	        // SoundActivity, after the group's own super call.
	        MainActivity.resume();

	        SoundActivity.resume();
	    }


	    @Override
	    protected void onPause()
	    {
	        super.onPause(); // 必ず呼ぶこと
	        MainActivity.pause();

	        SoundActivity.pause();

	    }

	    @Override
	    public boolean dispatchKeyEvent( final KeyEvent event )
	    {
	        DebugLog.v("KeyEvent +=","event");
	        boolean ret = false;

	        // Back is consumed on both down and up, so it never reaches the default handling. Only
	        // the key up calls SetMainTouchOn, and every other key goes through normal dispatch.
	        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
	        {
	            String Value = "";

	            switch( event.getAction() )
	            {
	                case KeyEvent.ACTION_DOWN:
	                    Value = "Key Down";
	                    break;
	                case KeyEvent.ACTION_UP:
	                    Value = "Key Up";
	                    SetMainTouchOn();
	                    break;
	                default:
	            }
	            DebugLog.v("KeyEvent", Value + ": KeyCode=" + event.getKeyCode());
	            ret = true; // 処理済み
	        }
	        else
	        {
	            ret = super.dispatchKeyEvent( event );
	        }

	        return ret;

	    }



	    /**
	     * 強制終了による終了要求.
	     */
	    public void appFinish()
	    {
	        m_Instance = null;

	        finish( );
	        // killProcess ends the process right after finish is requested, so m_Instance is
	        // cleared here rather than left to onDestroy.
	        android.os.Process.killProcess(android.os.Process.myPid());
	    }

	    // native関数 ////////////////////////////////////////////////////////
	    private native void SetActivityJavaObject();
	    /**
	     * Receives a code from 0 to 3 and pixel coordinates, or -1, -1 when no position is sent.
	     */
	    private native void setTouch(int touch,int x,int y);
	    private native void SetMainTouchOn();
}
