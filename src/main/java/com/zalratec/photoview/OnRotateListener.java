package com.zalratec.photoview;

/**
 * Package-private, so only classes in com.zalratec.photoview can implement or use it.
 */
interface OnRotateListener {

    /**
     * Callback when the degrees of the view's Rotation rotated.
     *
     * @param degrees  Rotation degrees
     * @param focusX   X coordinate of the focus currently in the middle
     * @param focusY   Y coordinate of the focus currently in the middle
     */
    void onRotate(float degrees, float focusX, float focusY);
}
