/*
 * A VideoView that measures itself normally in ORIGINAL mode. In FULL_SCREEN mode it takes the
 * offered space and shrinks one side so the box keeps the width-to-height ratio of the screen
 * captured at construction.
 */
package m.client.library.addon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
    private int mFullScreenWidth;
    private int mFullScreenHeight;
    private DisplayMode displayMode = DisplayMode.ORIGINAL;

    public CustomVideoView( Context context ) {
        this( context, null );
    }

    public CustomVideoView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * Screen size is captured by this constructor, to which the other constructors delegate.
     * If it were 0, full-screen mode would skip the aspect correction.
     */
    public CustomVideoView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        DisplayMetrics metrics = new DisplayMetrics();
        ( (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay().getMetrics( metrics );
        mFullScreenWidth = metrics.widthPixels;
        mFullScreenHeight = metrics.heightPixels;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

        if( displayMode == DisplayMode.ORIGINAL ) {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        } else if( displayMode == DisplayMode.FULL_SCREEN ) {
            // The screen size is the wanted size, and getDefaultSize replaces it with the parent's
            // size whenever the spec is not UNSPECIFIED.
            int width = getDefaultSize( mFullScreenWidth, widthMeasureSpec );
            int height  = getDefaultSize( mFullScreenHeight, heightMeasureSpec );
            if( mFullScreenWidth > 0 && mFullScreenHeight > 0 ) {
                // Cross-multiplying compares the two ratios without division. For a 1080x1920
                // screen offered 1080x1500, 1080*1500 < 1920*1080, so width becomes 1080*1500/1920
                // = 843 by integer division.
                if ( mFullScreenWidth * height > mFullScreenHeight * width ) {
                    height = mFullScreenHeight * width / mFullScreenWidth;
                } else if ( mFullScreenWidth * height < mFullScreenHeight * width ) {
                    width = mFullScreenWidth * height / mFullScreenHeight;
                }
            }
            setMeasuredDimension( width, height );
        }
    }

    public void changeVideoSize(int width, int height) {
        // Resizes the surface buffer and requests a new layout and redraw.
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    public void setDisplayMode( DisplayMode displayMode ) {
        // Setting the current mode does nothing. A real change fixes the surface buffer to screen
        // size in either mode and requests a layout so onMeasure applies the new mode.
        if( !this.displayMode.equals( displayMode ) ) {
            this.displayMode = displayMode;
            getHolder().setFixedSize(mFullScreenWidth, mFullScreenHeight);
            requestLayout();
            invalidate();
        }
    }

    public enum DisplayMode {
        ORIGINAL,
        FULL_SCREEN
    }
}
