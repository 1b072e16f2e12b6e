// Stand-in for the device's native EGL driver (renderer: no EGL or GL on the host).
// It comes ahead of the framework's own class on the class path, so EGLContext.getEGL() returns it.
// Every EGL call succeeds on one display, config, surface and context; the context's GL draws
// nothing, and glGenTextures hands out fresh texture names.
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EGLImpl implements EGL10 {
    private static final AtomicInteger textureNames = new AtomicInteger();
    private static final Object gl = Proxy.newProxyInstance(EGLImpl.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = textureNames.incrementAndGet();
                    }
                }
                Class<?> type = method.getReturnType();
                // Every GL call but glGenTextures draws nothing and returns false, 0 or null, so
                // glGetError reports no error and glGetString gives null, where the driver draws
                // and returns its strings.
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                if (type == void.class || !type.isPrimitive()) return null;
                return 0;
            });
    private static final EGLDisplay display = new EGLDisplay() {};
    private static final EGLConfig config = new EGLConfig() {};
    private static final EGLSurface surface = new EGLSurface() {};
    private static final EGLContext context = new EGLContext() {
        @Override
        public javax.microedition.khronos.opengles.GL getGL() {
            return (javax.microedition.khronos.opengles.GL) gl;
        }
    };

    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        // Offers the one config whatever the attributes ask for, where the driver lists only the
        // configs that match them.
        if (configs != null && size > 0) configs[0] = config;
        if (count != null) count[0] = 1;
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object target) { return true; }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) { return context; }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return surface; }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return surface; }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) { return surface; }

    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }

    /**
     * value is left unwritten, where the driver stores the attribute there; eglQueryContext and
     * eglQuerySurface below leave it unwritten too.
     */
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { return true; }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(d, null, configs, size, count);
    }

    public EGLContext eglGetCurrentContext() { return context; }

    public EGLDisplay eglGetCurrentDisplay() { return display; }

    public EGLSurface eglGetCurrentSurface(int readdraw) { return surface; }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }

    public int eglGetError() { return EGL_SUCCESS; }

    public boolean eglInitialize(EGLDisplay d, int[] version) { return true; }

    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return true; }

    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return true; }

    public String eglQueryString(EGLDisplay d, int name) { return ""; }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return true; }

    public boolean eglReleaseThread() { return true; }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }

    public boolean eglTerminate(EGLDisplay d) { return true; }

    public boolean eglWaitGL() { return true; }

    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
