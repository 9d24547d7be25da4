/*
 * Turns touch events on the GL view into controller calls keyed by pointer id, and installs the
 * renderer, which starts GL rendering.
 */
package com.talrivel.swapit;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class TouchGLSurfaceView extends GLSurfaceView {
    private GameController controller;

    public TouchGLSurfaceView(GameController controller, GameRenderer renderer) {
        super(controller.context);

        this.controller = controller;

        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex, pointerId;
        // Down and up events carry the changed pointer at the action index, while a move event
        // holds every active pointer, so each one is forwarded.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                controller.onTouchDown(pointerId, event.getX(pointerIndex), event.getY(pointerIndex));
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    controller.onTouchMove(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                controller.onTouchUp(pointerId, event.getX(pointerIndex), event.getY(pointerIndex));
                break;
        }

        // Returning true claims the gesture, so the later move and up events keep arriving.
        return true;
    }
}
