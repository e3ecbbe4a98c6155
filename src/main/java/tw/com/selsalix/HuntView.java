/*
 * An ImageView that pans its picture by whole drags: it stores where a touch goes down and, when
 * the finger lifts, scrolls by the distance moved. The scroll is clamped to stay between zero and
 * the image size minus the view size. Moves between down and up are not followed, so the picture
 * jumps once per gesture.
 */
package tw.com.selsalix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class HuntView extends ImageView
{
	int iPreX = 0;
	int iPreY = 0;

	public HuntView(Context context) {
        super(context);
    }

    public HuntView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// With no drawable there is nothing to pan, so the normal ImageView handling is used.
		if(this.getDrawable() == null)
		{
			return super.onTouchEvent(ev);
		}

	   if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			iPreX = (int)ev.getX();
			iPreY = (int)ev.getY();
		}
		if(ev.getAction() == MotionEvent.ACTION_UP)
		{
			int iCurX = (int)ev.getX();
			int iCurY = (int)ev.getY();
			// Dragging left gives a positive iX; passing it to scrollBy shows more of the image's
			// right side.
			int iX = iPreX - iCurX;
			int iY = iPreY - iCurY;
			
			int iImageWidth  = this.getDrawable().getBounds().width();
			int iImageHeight = this.getDrawable().getBounds().height();
			int iViewWidth   = this.getWidth();
			int iViewHeight  = this.getHeight();
			
			int iScrollX = this.getScrollX();
			int iScrollY = this.getScrollY();
			
			// Example: image 800 wide, view 300, scrollX 450, drag iX 100; 500 < 550, so iX
			// becomes 50 and the scroll stops at 500.
			if(iImageWidth - iViewWidth < iScrollX + iX)
			{
				iX = (iImageWidth - iViewWidth) - iScrollX;
			}
			if(iScrollX + iX < 0)
			{
				iX = 0 - iScrollX;
			}
			if(iImageHeight - iViewHeight < iScrollY + iY)
			{
				iY = (iImageHeight - iViewHeight) - iScrollY;
			}
			if(iScrollY + iY < 0)
			{
				iY = 0 - iScrollY;
			}
			
			scrollBy(iX, iY);
			
         invalidate();
		}
		return true;
		
	}

}
