/*
 * Holds one view together with its position and size, applies that frame to the view, and adds the
 * view to or removes it from a FrameLayout. After RemoveView, mView is null, so later layout calls
 * only store numbers and AddView does nothing until a new view is assigned.
 */
package jp.jalrito.ubimemo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// 作成した View を管理するためのクラス

public class ViewData {

    public View mView;
    // テキストViewか、View
    public boolean text_view;
    public int id;
    public int x;
    public int y;

    public int width;
    public int height;


    /**
     * The frame is stored even with no view. Example: (10, 20, 100, 50) lays the view out at left
     * 10, top 20, right 110 and bottom 70.
     */
    public void SetLayout(int _x, int _y, int _w, int _h)
    {
        x = _x;
        y = _y;
        width = _w;
        height = _h;

        if(mView!=null)
        {
            mView.layout(x, y, x+width, y+height);
        }
    }

    public void AddView(Activity _activity, FrameLayout _layout)
    {
        if(this.mView!=null)
        {
            if(_layout!=null)
            {
                _layout.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void RemoveView(Activity _activity, FrameLayout _layout)
    {
        if(this.mView!=null)
        {
            if(_layout!=null)
            {
                _layout.removeView(mView);
                // Clearing mView means a second RemoveView does nothing; with a null layout, the
                // view stays attached and is kept.
                mView = null;
            }
        }
    }
}
