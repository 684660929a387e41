/*
 * Callback interface for gesture events: drag offsets, fling velocities with start point, and
 * pinch scale with focus point.
 */
package com.zalvazo.smartwatch.mobile.listener;

public  interface OnGestureListener{
        public void onDrag(float dx, float dy);

        public void onFling(float velocityX, float velocityY, float startX, float startY);

        public void onScale(float scale, float focusX, float focusY);
}
