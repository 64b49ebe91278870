/*
 * Two custom views. RoundCornerView paints each enabled screen corner by drawing one top-left
 * shape and rotating the canvas into the other corners; its setters only change state and
 * invalidate. RippleView remembers the touch point, grows a translucent circle from it over 200 ms
 * on each click, and calls its listener when the animation ends.
 */
package rounded.corners.roundcorner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** The app's own views. */
public final class Views
{
    /**
     * Covers the screen's corners: for each corner whose flag is on, the area outside a quarter
     * circle of the radius, in the corner colour, or the style's bitmap scaled to the radius.
     */
    public static final class RoundCornerView extends View
    {
        // Corner order of the flags: top left, top right, bottom left, bottom right, each drawn as
        // the top-left corner turned by its angle.
        private static final int[] ANGLES = {0, 90, 270, 180};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();
        private final RectF bitmapBounds = new RectF();
        /**
         * Replaced by reference, not copied; onDraw also copes with an array shorter than four.
         */
        private boolean[] sides = {true, true, true, true};
        private Bitmap bitmap;
        private float radius;

        public RoundCornerView(Context context)
        {
            super(context);
        }

        public void setCornerColor(int color)
        {
            paint.setColor(color);
            invalidate();
        }

        /** The radius in dp. */
        public void setCornerRadius(int radiusDp)
        {
            // dp to pixels: 20 dp at density 2 gives 40.
            radius = radiusDp * getResources().getDisplayMetrics().density;
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(radius, 0);
            // With r = 40, the path runs from (0,0) to (40,0), follows the oval's arc
            // counter-clockwise from its top point to its left point (0,40), then closes to (0,0),
            // leaving the sliver between the corner and the quarter circle.
            path.arcTo(new RectF(0, 0, 2 * radius, 2 * radius), 270, -90);
            path.close();
            // A bitmap, when set, is scaled into this r by r square at the corner instead.
            bitmapBounds.set(0, 0, radius, radius);
            invalidate();
        }

        public void setCornerBitmap(Bitmap cornerBitmap)
        {
            bitmap = cornerBitmap;
            invalidate();
        }

        public void setCornerSides(boolean[] cornerSides)
        {
            sides = cornerSides;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            int width = getWidth(), height = getHeight();
            for (int i = 0; i < ANGLES.length && i < sides.length; i++) {
                if (!sides[i]) continue;
                canvas.save();
                // Even indices sit on the left edge and odd ones on the right; 0 and 1 are at the
                // top, 2 and 3 at the bottom.
                canvas.translate(i % 2 == 0 ? 0 : width, i < 2 ? 0 : height);
                // At the top-right corner, turning by 90 maps the shape's (r,0) to (0,r), so the
                // shape lands inside the screen; 270 and 180 do the same for the bottom corners.
                canvas.rotate(ANGLES[i]);
                if (bitmap != null) canvas.drawBitmap(bitmap, null, bitmapBounds, paint);
                else canvas.drawPath(path, paint);
                canvas.restore();
            }
        }
    }

    /**
     * A row that draws a ripple from the touch point when clicked and tells its listener once the
     * ripple has spread.
     */
    public static final class RippleView extends FrameLayout
    {
        public interface OnRippleListener
        {
            void onRipple();
        }

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private OnRippleListener listener;
        private float x, y, rippleRadius;

        public RippleView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            paint.setColor(0x33000000);
            setWillNotDraw(false);
            setClickable(true);
        }

        public void setOnRippleListener(OnRippleListener rippleListener)
        {
            listener = rippleListener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Only the down point is kept; it becomes the ripple centre for the click that
            // follows.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x = event.getX();
                y = event.getY();
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick()
        {
            boolean handled = super.performClick();
            // No point inside the view is farther from the touch point than the diagonal, so the
            // final circle covers the whole row.
            ValueAnimator animator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    rippleRadius = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Reset to 0 so that dispatchDraw stops drawing the circle; the listener then
                    // runs once the ripple has finished.
                    rippleRadius = 0;
                    invalidate();
                    if (listener != null) listener.onRipple();
                }
            });
            animator.start();
            return handled;
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            // Drawn after the children, so the circle lies over them.
            super.dispatchDraw(canvas);
            if (rippleRadius > 0) canvas.drawCircle(x, y, rippleRadius, paint);
        }
    }
}
