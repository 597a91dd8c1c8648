/*
 * Puts one MusicView in a floating window over the activity and moves it by touch. addMusicView
 * only records the view, activity and pixel rect; startFloatWindow then adds the view to the
 * activity's content and installs the drag handling, so it must come after. updateMusicView
 * reapplies the rect and style to the window that is open. A tap that never moves past the touch
 * slop goes to the action listener as a window click; a drag moves the view and, when isSide,
 * snaps it to the nearer edge on release.
 */
package ox.player.manager;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import ox.player.play.MusicView;

/**
 * The floating window: one MusicView over the activity's content, placed in pixels, that can be
 * dragged and, when isSide, snaps to the nearer side when let go.
 */
public class PIPManager {
    private static final PIPManager sInstance = new PIPManager();
    private MusicView mView;
    private Activity mActivity;
    /**
     * In pixels; setRightSide also reads mWidth to put the window flush with the right edge.
     */
    private int mX, mY, mWidth, mHeight;
    private boolean mIsSide;
    private OnActionListener mOnActionListener;

    public interface OnActionListener {
        void onClick(JSONObject dic);
    }

    public static PIPManager getInstance() {
        return sInstance;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public MusicView getMusicView() {
        return mView;
    }

    public void addMusicView(MusicView view, Activity activity, int x, int y, int w, int h, int radius, boolean isSide) {
        mView = view;
        mActivity = activity;
        mX = x;
        mY = y;
        mWidth = w;
        mHeight = h;
        mIsSide = isSide;
    }

    public void startFloatWindow() {
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        content.addView(mView, new FrameLayout.LayoutParams(mWidth, mHeight));
        mView.setX(mX);
        mView.setY(mY);
        final int slop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
        mView.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX, mDownY, mStartX, mStartY;
            private boolean mDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_DOWN these come from the previous gesture's down point and are
                // ignored.
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mStartX = v.getX();
                        mStartY = v.getY();
                        mDragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Once past the slop on either axis, the gesture stays a drag even if the
                        // finger comes back; with a slop of 8, a move of dx 5, dy 9 starts it.
                        mDragging = mDragging || Math.abs(dx) > slop || Math.abs(dy) > slop;
                        if (mDragging) {
                            v.setX(mStartX + dx);
                            v.setY(mStartY + dy);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!mDragging) {
                            if (mOnActionListener != null) {
                                mOnActionListener.onClick(MusicView.clickEvent("window"));
                            }
                        } else if (mIsSide) {
                            int parentWidth = ((View) v.getParent()).getWidth();
                            // Compares the view's center with the parent's: with a parent of 1080,
                            // a view of 200 at x 500 has its center at 600, past 540, so x becomes
                            // 880.
                            v.setX(v.getX() + v.getWidth() / 2f < parentWidth / 2f ? 0 : parentWidth - v.getWidth());
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Moves, resizes and restyles the open window.
     */
    public void updateMusicView(int x, int y, int w, int h, int radius, boolean isSide, JSONArray components, String backgroundColor) {
        if (mView == null) {
            return;
        }
        // Keeps the stored rect in step, since setRightSide reads the width from it.
        addMusicView(mView, mActivity, x, y, w, h, radius, isSide);
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        params.width = w;
        params.height = h;
        mView.setLayoutParams(params);
        mView.setX(x);
        mView.setY(y);
        mView.updateMusicView(components, backgroundColor, radius);
    }

    public void setRightSide() {
        if (mView != null) {
            mView.setX(((View) mView.getParent()).getWidth() - mWidth);
        }
    }

    public void showFloatWindow() {
        if (mView != null) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloatWindow() {
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
    }

    public void stopFloatWindow() {
        if (mView != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
            // Cleared so that show, hide and update do nothing until a view is added again.
            mView = null;
        }
    }

    public void clear() {
        stopFloatWindow();
        mOnActionListener = null;
    }
}
