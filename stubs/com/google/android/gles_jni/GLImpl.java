// Stand-in for the device's native GL driver class (renderer: no GL on the host).
// EGL10's constant contexts create one; the game draws through EGLImpl's GL proxy instead.
package com.google.android.gles_jni;

/**
 * Has no methods, unlike the driver's class, which implements GL10 and the later GL interfaces.
 */
public class GLImpl {
}
