/*
 * A ListView whose rows can be dragged by a drag button or removed through a remove button. On
 * ACTION_DOWN it picks the mode. Dragging copies the row's drawing cache into an ImageView added
 * as a separate window, and that window follows the finger. On release the drop row is computed
 * from that window's on-screen position and reported to ReorderListener. Removal is reported only
 * if the release is still on the same row's remove button. The dragging and removing flags last
 * across the events of one gesture, and while either is set every event is consumed before
 * ListView's own handling.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    ReorderListener dropListener;
    RemoveListener removeListener;
    int dragButtonId;
    int removeButtonId;
    ImageView floatView;
    /**
     * Amount subtracted from a list-local y to get the floating window's y. It combines the
     * touch's offset inside the row with the gap between raw and local coordinates.
     */
    int dragOffsetY;
    int dropPosition;
    int touchPosition;
    int removePosition;
    ViewActionListener dragCallback;
    boolean dragging;
    boolean removing;
    
    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragButtonId = -1;
        removeButtonId = -1;
        // Attributes are read without a namespace, and a missing one keeps the id at -1.
        dragButtonId = attrs.getAttributeResourceValue(null, "dragndrop_button", dragButtonId);
        removeButtonId = attrs.getAttributeResourceValue(null, "remove_button", removeButtonId);
    }
    
    private void updateFloatViewPosition(int touchY) {
        if (floatView == null) {
            return;
        }
        
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView.getLayoutParams();
        params.x = 0;
        // The window is kept flush left and moved only vertically, keeping the same offset from
        // the finger it had on ACTION_DOWN.
        params.y = touchY - dragOffsetY;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(floatView, params);
        return;
    }

    /**
     * getHitRect is in the row's parent coordinates, so the list-local touch point is shifted by
     * the row's left and top before the test. A missing or non-visible button gives false.
     */
    private static boolean isTouchOnButton(View v, int id, int x, int y) {
        boolean ret = false;
        View button = v.findViewById(id);
        if (button != null && button.getVisibility() == View.VISIBLE) {
            Rect hitRect = new Rect();
            button.getHitRect(hitRect);
            ret = hitRect.contains(x - v.getLeft(), y - v.getTop());
        }
        return ret;
    }

    /**
     * hideItem is a child index, not an adapter position. -1 skips the onViewHidden callback.
     * Calling this with no floating view does nothing.
     */
    private void removeFloatView(int hideItem) {
        if (floatView == null) {
            return;
        }
        if (dragCallback != null && hideItem != -1) {
            dragCallback.onViewHidden(getChildAt(hideItem));
        }
        floatView.setVisibility(ImageView.GONE);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(floatView);
        floatView.setImageDrawable(null);
        floatView = null;
        return;
    }
    
    final void cancelDrag() {
        removeFloatView(-1);
    }
    
    public final void setDragCallback(ViewActionListener l) {
        dragCallback = l;
    }
    
    public final void setDropListener(ReorderListener l) {
        dropListener = l;
    }

    public final void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled;
        final int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            touchPosition = pointToPosition(x, y);
            if (touchPosition != ListView.INVALID_POSITION) {
                View touchedView;
                // pointToPosition returns an adapter position, and child views are indexed from
                // the first visible one.
                int offsetToChild = touchPosition - getFirstVisiblePosition();
                touchedView = getChildAt(offsetToChild);
                if (touchedView != null) {
                    if (isTouchOnButton(touchedView, dragButtonId, x, y)) {
                        dragging = true;
                    } else if (isTouchOnButton(touchedView, removeButtonId, x, y)) {
                        removing = true;
                        removePosition = touchPosition;
                    }
                }
                if (dragging) {
                    dragOffsetY = y - getChildAt(offsetToChild).getTop();
                    // Example: row top 120, touch y 150 and raw y 400 give 30 - 250 = -220, so the
                    // window y is 150 + 220 = 370, the raw y minus the 30 px the finger sits
                    // inside the row.
                    dragOffsetY -= (int) ev.getRawY() - y;
            
                    // Drops any floating view left from an earlier drag before creating a new one.
                    removeFloatView(offsetToChild);
            
                    View listItem = getChildAt(offsetToChild);
                    if (listItem != null) {
                        // The drawing cache must be enabled for getDrawingCache to return a bitmap
                        // of the row; onViewShown runs before the snapshot is taken.
                        listItem.setDrawingCacheEnabled(true);
                        if (dragCallback != null) {
                            dragCallback.onViewShown(listItem);
                        }
                        Bitmap b = Bitmap.createBitmap(listItem.getDrawingCache());
            
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.gravity = Gravity.TOP;
                        params.x = 0;
                        params.y = y - dragOffsetY;
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        // The window takes no focus and no touches, so the gesture keeps reaching
                        // this list. The layout flags let it be placed in screen coordinates, even
                        // past the screen edges.
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        params.format = PixelFormat.TRANSLUCENT;
                        params.windowAnimations = 0;
                        Context context = getContext();
                        ImageView v = new ImageView(context);
                        v.setImageBitmap(b);
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        wm.addView(v, params);
                        floatView = v;
                    }
                    updateFloatViewPosition(y);
                }
            }
        }
        
        if (dragging || removing) {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                updateFloatViewPosition(y);
                break;
            // Handles ACTION_UP, ACTION_CANCEL and any other action except down and move, and ends
            // whichever mode is active.
            default:
                if (removing) {
                    removing = false;
                    touchPosition = pointToPosition(x, y);
                    // The removal counts only if the release lands on the same row where it
                    // started and again on that row's remove button.
                    if (removePosition == touchPosition) {
                        View touchedView;
                        int offsetToChild = touchPosition - getFirstVisiblePosition();
                        touchedView = getChildAt(offsetToChild);
                        if (touchedView != null
                                    && isTouchOnButton(touchedView, removeButtonId, x, y)) {
                            if (removeListener != null) {
                                removeListener.onRemoveRequested(removePosition);
                            }
                        }
                    }
                }
                if (dragging) {
                    dragging = false;
                    if (floatView != null) {
                        int[] listPos = new int[2];
                        floatView.getLocationOnScreen(listPos);
                        
                        int[] viewPos = new int[2];
                        getLocationOnScreen(viewPos);
                        
                        // Top of the floating window relative to the top of the list.
                        int floatViewY = listPos[1] - viewPos[1];
                        
                        // Finds the row under the window's top edge at x = 0. Below the last row
                        // this returns INVALID_POSITION, and the last visible position is used
                        // instead if the window top is at or below that row's bottom.
                        dropPosition = pointToPosition(0, floatViewY);
                        if (dropPosition == ListView.INVALID_POSITION) {
                            int lastVisiblePos = getLastVisiblePosition();
                            // child views are indexed relative to the first visible position
                            View view = getChildAt(lastVisiblePos - getFirstVisiblePosition());
                            if (view != null) {
                                int viewBottom = view.getBottom();
                                if (floatViewY >= viewBottom) {
                                    dropPosition = lastVisiblePos;
                                }
                            }
                        }
                        // touchPosition still holds the ACTION_DOWN row here, so the callback
                        // hides that row's child.
                        removeFloatView(touchPosition - getFirstVisiblePosition());
                        if (dropListener != null && touchPosition != ListView.INVALID_POSITION 
                                && dropPosition != ListView.INVALID_POSITION) {
                            // The listener receives the drop row plus one, so a window whose top
                            // lies over row 3 reports target 4.
                            dropListener.onItemMoved(touchPosition, dropPosition + 1);
                        }
                    }
                }
                break;
            }
            // Events are consumed while dragging or removing, so the list does not scroll during
            // the gesture.
            handled = true;
        } else {
            handled = super.onTouchEvent(ev);
        }
        return handled;
    }
}
