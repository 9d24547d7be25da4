/*
 * Forwards each GLSurfaceView renderer callback to the controller, so all GL work runs on the
 * view's render thread.
 */
package com.talrivel.swapit;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    private GameController controller;

    public GameRenderer(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        controller.renderFrame(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // GLSurfaceView calls this after creation and on each size change, so the viewport and
        // touch mapping follow the current size.
        controller.setupViewport(gl, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        controller.onSurfaceCreated(gl, eglConfig);
    }
}
