/*
 * Runs an OpenGL ES game on a SurfaceView with one background thread: the first surfaceCreated
 * starts run, which sets up EGL and the canvas, sprite, sound and camera helpers, calls onLoad
 * once and onStart, then loops through onFrameBegin, onUpdate, onRender and onFrameEnd at a fixed
 * rate before swapping buffers. Surface callbacks and public lifecycle flags, written from outside
 * the game thread, steer that loop. It frees textures and EGL when the surface is lost or play is
 * paused, and rebuilds them when play can resume. Touch events are mapped into design coordinates
 * and fed to the SpriteManager, and the flags bit set backs the tap and hold queries.
 */
package jp.co.cymevan.library;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Subclasses supply the lifecycle hooks; the view is both the surface callback and the Runnable
 * that runs the game thread.
 */
public abstract class GameSurfaceView extends SurfaceView
		implements SurfaceHolder.Callback, Runnable {
	public static boolean enableLog = false;
	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLContext eglContext;
	EGLSurface eglSurface;
	private Context context;
	public Intent launchIntent;
	private SurfaceHolder holder;
	public boolean running; // ゲームメインループの実行状態
	private int targetFps;
	public boolean pauseRequested;
	protected int designWidth;
	protected int designHeight;
	/**
	 * Forced surface size set by setScreenMode; 0 means surfaceChanged keeps the size the system
	 * reports.
	 */
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	private boolean exitRequested = false;
	private boolean restartRequested = false;
	private boolean initialized = false;
	public boolean surfaceRestored = false;
	private Class restartActivity;
	/**
	 * The loop calls onUpdate updateCount+1 times per frame and then resets this to 0, so a value
	 * of 2 gives 3 calls; updateIndex holds the current pass.
	 */
	public int updateCount = 0;
	public int updateIndex = 0;
	public boolean touchProcessed = false;
	private boolean sizeChanged;
	private int surfaceWidth;
	private int surfaceHeight;
	private boolean threadCreated = false;

	/**
	 * Button bit sets for this frame and the previous one; the query methods compare them to find
	 * new presses.
	 */
	protected int flags;
	protected int previousFlags;
	/**
	 * Per-button counters for bits 20, 17, 19, 16 and 18, read by the Tapped methods for repeat
	 * timing.
	 */
	protected int timerBit20;
	protected int timerBit17;
	protected int timerBit19;
	protected int timerBit16;
	protected int timerBit18;

	protected GlCanvas scene;
	protected SoundManager resourceManager;
	protected SpriteManager input;
	protected ScrollCamera camera;

	public Thread gameThread;

	public boolean dirty = false;
	private boolean loopStarted = false;
	public boolean rebuildPending;
	private boolean surfaceLost = false;
	public boolean ready = false;
	private boolean eglReady = false;
	public boolean stopped = false;
	public boolean suspended = false;
	public boolean paused = false;
	public boolean backgrounded = false;
	public boolean sleeping = false;
	private int lifecycleState = 0;
	/**
	 * Set once the helpers are built, so a rebuilt EGL context reuses them instead of creating new
	 * ones.
	 */
	private boolean resourcesLoaded = false;
	long frameStartTime;
	int frameDelayMs;
	private int frameCount = 0;
	private int frameTimeSum = 0;
	public int fps = 0;
	public int lastDelay = 0;

	public GameSurfaceView(Context context) {
		// The view is built on the application context, while the given context is kept for casts
		// to the hosting activity.
		super(context.getApplicationContext());

		this.context = context;

		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		targetFps = 30;
		designWidth = 960;
		designHeight = 640;
		pauseRequested = false;

		hideSystemUi();
	}

	public abstract void onLoad();

	/**
	 * Needs input, so call it only after setupGl has run; it also restarts frame timing with the
	 * new budget.
	 */
	public final void setTargetFps(int fps) {
		targetFps = fps;
		input.density = targetFps;
		resetFrameTimer();
	}

	/**
	 * onRelease runs while the helpers are still live; after that, sprites and nodes are freed and
	 * the references are dropped.
	 */
	private void destroyResources() {
		onRelease();
		input.destroySprites();
		input.freeNodes();
		input = null;
		scene = null;
		resourceManager = null;
	}

	private void pauseResources() {
		if (resourceManager != null) {
			resourceManager.pauseAll();
		}
	}

	public abstract void onStart();

	public abstract void onPause();

	/**
	 * At 30 fps the budget is 1000/30 = 33 ms; a rate of 0 or less keeps the 50 ms default.
	 */
	private void resetFrameTimer() {
		frameStartTime = System.currentTimeMillis();
		frameDelayMs = 50;
		if (targetFps > 0) {
			frameDelayMs = 1000 / targetFps;
		}
	}

	/**
	 * Returns the context only if it could be made current; on failure it clears eglReady, which
	 * callers set to true just before, so they can retry.
	 */
	private EGLContext initEgl() {
		egl = (EGL10) EGLContext.getEGL();

		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);

		int[] attribs = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_RED_SIZE, 6,
				EGL10.EGL_RED_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		egl.eglChooseConfig(eglDisplay, attribs, configs, 1, numConfigs);

		EGLConfig config = configs[0];

		eglContext = egl.eglCreateContext(eglDisplay, config,
				EGL10.EGL_NO_CONTEXT, null);

		// An exception here is dropped, leaving eglSurface as it was before the call.
		try {
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, config, holder,
					null);
		} catch (Exception e) {
		}
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			eglReady = false;
			return null;
		} else {
			return eglContext;
		}
	}

	/**
	 * Unbinds before destroying so neither object is current when freed, then terminates the
	 * display; initEgl must run again before drawing.
	 */
	private void destroyEgl() {
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(eglDisplay, eglSurface);
		egl.eglDestroyContext(eglDisplay, eglContext);
		egl.eglTerminate(eglDisplay);
	}

	/**
	 * Helpers are created only on the first successful context; later contexts just rebind the
	 * canvas and sprite manager to the new GL object. context must be an HpLib_Activity.
	 */
	private void setupGl() {
		EGLContext eglCtx = initEgl();
		if (eglCtx != null) {
			GL10 gl = (GL10) eglCtx.getGL();

			if (!resourcesLoaded) {
				scene = new GlCanvas();
				input = new SpriteManager(context, targetFps);
				resourceManager = new SoundManager(context, input);

				input.allocateNodes();

				((HpLib_Activity) context).attachGameView(this, input);
				camera = new ScrollCamera();

				resourcesLoaded = true;
			}
			scene.initialize(gl, input);

			input.setGl(gl);
		}
	}

	public abstract void onFrameBegin();

	public abstract void onUpdate();

	public abstract void onRender();

	public abstract void onFrameEnd();

	public abstract void onRelease();

	public final GlCanvas getScene() {
		return scene;
	}

	public final SpriteManager getInput() {
		return input;
	}

	public final SoundManager getResourceManager() {
		return resourceManager;
	}

	/**
	 * Mode 0 clears the forced size; modes 1, 2 and 3 derive a 16:9, 3:2 or 4:3 width from the
	 * current height, e.g. height 720 in mode 1 gives 1280x720; other values keep the present
	 * size. It is applied at the next surfaceChanged.
	 */
	public final void setScreenMode(int mode) {
		int newWidth = fixedWidth;
		int newHeight = fixedHeight;
		if (mode == 0) {
			newWidth = 0;
		}
		if (mode == 0) {
			newHeight = 0;
		}
		if (mode == 1) {
			newWidth = surfaceHeight * 16 / 9;
			newHeight = surfaceHeight;
		}
		if (mode == 2) {
			newWidth = surfaceHeight * 3 / 2;
			newHeight = surfaceHeight;
		}
		if (mode == 3) {
			newWidth = surfaceHeight * 4 / 3;
			newHeight = surfaceHeight;
		}
		fixedWidth = newWidth;
		fixedHeight = newHeight;
	}

	/**
	 * True only on the frame where bit 0x1000000 turns on.
	 */
	public final boolean isSixthPressed() {
		if (((flags & 0x1000000) != 0)
				&& ((previousFlags & 0x1000000) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * True on the press frame, and while held whenever timerBit18 is 12, 17, 22 and so on, giving
	 * a repeat after a delay; the other Tapped methods follow the same pattern with their own bit
	 * and counter.
	 */
	public final boolean isFifthTapped() {
		if (((flags & 0x40000) != 0)
				&& ((previousFlags & 0x40000) == 0)) {
			return true;
		}
		if (((flags & 0x40000) != 0)
				&& (timerBit18 >= 12 && (timerBit18 - 12) % 5 == 0)) {
			return true;
		}
		return false;
	}

	public final boolean isFifthHeld() {
		return (flags & 0x40000) != 0;
	}

	public final boolean isFourthTapped() {
		if (((flags & 0x10000) != 0)
				&& ((previousFlags & 0x10000) == 0)) {
			return true;
		}
		if (((flags & 0x10000) != 0)
				&& (timerBit16 >= 12 && (timerBit16 - 12) % 5 == 0)) {
			return true;
		}
		return false;
	}

	public final boolean isFourthHeld() {
		return (flags & 0x10000) != 0;
	}

	public final boolean isThirdTapped() {
		if (((flags & 0x80000) != 0)
				&& ((previousFlags & 0x80000) == 0)) {
			return true;
		}
		if (((flags & 0x80000) != 0)
				&& (timerBit19 >= 12 && (timerBit19 - 12) % 5 == 0)) {
			return true;
		}
		return false;
	}

	public final boolean isThirdHeld() {
		return (flags & 0x80000) != 0;
	}

	public final boolean isSecondTapped() {
		if (((flags & 0x20000) != 0)
				&& ((previousFlags & 0x20000) == 0)) {
			return true;
		}
		if (((flags & 0x20000) != 0)
				&& (timerBit17 >= 12 && (timerBit17 - 12) % 5 == 0)) {
			return true;
		}
		return false;
	}

	public final boolean isSecondHeld() {
		return (flags & 0x20000) != 0;
	}

	public final boolean isFirstTapped() {
		if (((flags & 0x100000) != 0)
				&& ((previousFlags & 0x100000) == 0)) {
			return true;
		}
		if (((flags & 0x100000) != 0)
				&& (timerBit20 >= 12 && (timerBit20 - 12) % 5 == 0)) {
			return true;
		}
		return false;
	}

	public final boolean isFirstHeld() {
		return (flags & 0x100000) != 0;
	}

	public final boolean isFirstPressed() {
		if (((flags & 0x100000) != 0)
				&& ((previousFlags & 0x100000) == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * True when any masked bit is set now and none was set last frame, so adding a second button
	 * while holding one does not count.
	 */
	public final boolean isAnyActionPressed() {
		return ((flags & 0x031f0000) != 0)
				&& ((previousFlags & 0x031f0000) == 0);
	}
	
	/**
	 * The loop ends after the current frame; run then frees resources and kills the process.
	 */
	public final void stop() {
		running = false;
		exitRequested = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Ignored until setupGl has built the helpers; the event is consumed either way.
		if (input != null && scene != null) {
			if (android.os.Build.VERSION.SDK_INT >= 5) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				int i = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				int count = event.getPointerCount();
				hideSystemUi();
				touchProcessed = false;
				int j;
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					for (j = 0; j < 5; j++) {
						// The pointer takes the first of five slots with a negative id, and it is
						// dropped if all are taken. Coordinates go to design space, e.g. x 200 at
						// scale 2 with letterboxX 40 gives 60.
						if (input.touchIds[j] < 0) {
							input.onPointerDown(j, event.getPointerId(i),
									(int) (event.getX(i) / scene.scale - scene.letterboxX),
									(int) (event.getY(i) / scene.scale - scene.letterboxY));
							
							break;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					for (j = 0; j < 5; j++) {
						// With one pointer or fewer, every slot is passed to onPointerMove, not
						// just the matching one.
						if (input.touchIds[j] == event.getPointerId(i) || count <= 1) {
							input.onPointerMove(j,
									(int) (event.getX(i) / scene.scale - scene.letterboxX),
									(int) (event.getY(i) / scene.scale - scene.letterboxY));
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Matches each reported pointer to its slot by id; i is reused here as the
					// slot index.
					for (j = 0; j < count; j++) {
						for (i = 0; i < 5; i++) {
							if (input.touchIds[i] == event.getPointerId(j)) {
								input.updatePosition(i,
										(int) (event.getX(j) / scene.scale - scene.letterboxX),
										(int) (event.getY(j) / scene.scale - scene.letterboxY));
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					for (j = 0; j < 5; j++) {
						// Uses the same slot choice as the up case.
						if (input.touchIds[j] == event.getPointerId(i) || count <= 1) {
							input.resetPointer(j);
						}
					}
					break;
				default:
					break;
				}
			} else {
				// Single-touch path: only slot 0 and pointer id 0 are used.
				int i;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					for (i = 0; i <= 0; i++) {
						if (input.touchIds[i] < 0) {
							input.onPointerDown(i, 0, (int) (event.getX()
									/ scene.scale - scene.letterboxX),
									(int) (event.getY() / scene.scale - scene.letterboxY));
							break;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					for (i = 0; i <= 0; i++) {
						input.onPointerMove(i, (int) (event.getX()
								/ scene.scale - scene.letterboxX),
								(int) (event.getY() / scene.scale - scene.letterboxY));
					}
					break;
				case MotionEvent.ACTION_MOVE:
					for (i = 0; i <= 0; i++) {
						for (int j = 0; j <= 0; j++) {
							input.updatePosition(i,
									(int) (event.getX() / scene.scale - scene.letterboxX),
									(int) (event.getY() / scene.scale - scene.letterboxY));
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					for (i = 0; i <= 0; i++) {
						input.resetPointer(i);
					}
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Immersive mode needs API 19; the listener hides the bars again when they reappear.
	 */
	private void hideSystemUi() {
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			View decorView = ((HpLib_Activity) context).getWindow().getDecorView();
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
			decorView.setOnSystemUiVisibilityChangeListener(new SystemUiHider(this, decorView));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	public void run() {
		running = true;
		pauseRequested = false;
		ready = false;
		eglReady = true;
	    setupGl();
		// Retries every 100 ms until a context is current, and returns if running is cleared
		// meanwhile.
		while (!eglReady && running) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			eglReady = true;
			setupGl();
		}
		if (!eglReady) {
			return;
		}

		// テクスチャを登録
		input.uploadPending();
		
		// onLoad runs once per view; later starts only call onStart.
		if (!initialized) {
			onLoad();
			initialized = true;
			camera.resetTouchHistory();
		}

		onStart();
		ready = true;
		resetFrameTimer();
		context.getSystemService(Context.POWER_SERVICE);
		KeyguardManager myKM = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		while (running) {
			loopStarted = false;

			// The first inactive pass calls onPause and frees textures; a lost surface also
			// destroys EGL because the window surface is gone.
			if (surfaceLost || pauseRequested || sleeping || myKM.inKeyguardRestrictedInputMode()) {
				if (ready) {
					onPause();
					pauseResources();
					input.deleteTextures();
					ready = false;
				}
				if (eglReady && surfaceLost) {
					surfaceLost = false;
					destroyEgl();
					eglReady = false;
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					continue;
				}
			}

			if (stopped || suspended) {
				try {
						Thread.sleep(100);
				} catch (Exception e) {

				}
				continue;
			}

			if (paused || backgrounded) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				continue;
			}

			// 復帰可能になったら EGL とリソースを作り直す
			if (!pauseRequested && !myKM.inKeyguardRestrictedInputMode() && !sleeping && (!eglReady || !ready)) {
				if (!eglReady) {
					eglReady = true;
					setupGl();
					if (!eglReady) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
						continue;
					}
				}
				if (!ready) {
					input.uploadPending();
					onStart();

					resourceManager.resumeBgm();

					ready = true;

					try {

						Thread.sleep(100);
					} catch (Exception ex) {

					}
				}
				continue;
			}

			if (pauseRequested || !ready || !eglReady || sleeping || myKM.inKeyguardRestrictedInputMode()) {
				try {

					Thread.sleep(500);
				} catch (Exception e) {

				}
				continue;
			}

			// The viewport is applied here because the GL context is current on this thread;
			// rebuildPending switches to the canvas defaults instead.
			if (sizeChanged) {
				if (rebuildPending) {
					sizeChanged = false;
					scene.enableDefaults();
				} else {
					scene.setupViewport(surfaceWidth, surfaceHeight,
							designWidth, designHeight);
					sizeChanged = false;
				}
			}

			if (scene != null) {
				camera.applyInertia(scene.logicalWidth, scene.logicalHeight);
			}
			input.endFrame();
			input.resetQueue();

			// Each hook is wrapped, so an exception skips only that hook and the frame still draws
			// and swaps.
			try {
				onFrameBegin();
			} catch (Exception e) {
			}

			try {
				updateIndex = 0;
				updateIndex = 0;
				for (updateIndex = 0; updateIndex <= updateCount; updateIndex++) {
					onUpdate();
				}
				updateIndex = 0;
				updateCount = 0;
			} catch (Exception e) {
			}

			try {
				onRender();
			} catch (Exception e) {
			}

			try {
				onFrameEnd();
			} catch (Exception e) {
			}

			input.drawQueue(scene);
			resourceManager.update();

			// Elapsed time is capped at the budget, and a negative value counts as a full budget;
			// with 33 ms budget and 20 ms used the thread sleeps 13 ms.
			long delay = System.currentTimeMillis() - frameStartTime;
			if (delay < 0) {
				delay = frameDelayMs;
			}
			if (delay >= frameDelayMs) {
				delay = frameDelayMs;
			}

			int idleMs = (int) (frameDelayMs - delay);
			if (idleMs > 0) {
				try {
					Thread.sleep(idleMs);
				} catch (Exception e) {
				}
			}

			lastDelay = idleMs;
			// Every 10 frames fps is averaged from the summed times, e.g. 10 frames in 340 ms
			// gives 1000*10/340 = 29.
			frameTimeSum = (int) (frameTimeSum + (System
					.currentTimeMillis() - frameStartTime));
			frameCount++;
			if (frameCount >= 10) {
				fps = 1000 * frameCount / frameTimeSum;
				frameCount = 0;
				frameTimeSum = 0;
			}

			// The timer restarts before the swap, so time spent in eglSwapBuffers counts against
			// the next frame.
			frameStartTime = System.currentTimeMillis();
			egl.eglSwapBuffers(eglDisplay, eglSurface);
		}

		if (ready) {
			onPause();
			pauseResources();
			input.deleteTextures();
			destroyEgl();
			ready = false;
		}

		// Both exit paths end the process; a restart first launches restartActivity from the
		// activity context.
		if (exitRequested) {
			destroyResources();
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (restartRequested) {
			destroyResources();

			Intent intent = new Intent(context, restartActivity);
			((Activity) context).startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only records the size; the game thread applies it on its next frame.
		synchronized (this) {
			// Use the fixed size when one is set.
			if (fixedWidth > 0) {
				width = fixedWidth;
				height = fixedHeight;
			}

			this.surfaceWidth = width;
			this.surfaceHeight = height;
			this.sizeChanged = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!stopped) {
			suspended = false;
		}
		if (!paused) {
			backgrounded = false;
		}

		// The thread starts only once; later surfaces raise surfaceRestored, and the loop rebuilds
		// EGL after surfaceLost.
		if (threadCreated) {
			surfaceRestored = true;
		} else { // 初回はスレッドを起動する
			threadCreated = true;
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
				loopStarted = true;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The game loop, not this callback, releases textures and EGL.
		surfaceLost = true;
	}
}
