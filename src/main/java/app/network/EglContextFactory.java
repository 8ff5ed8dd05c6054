/*
 * Creates the GLSurfaceView's main OpenGL ES context plus extra contexts that share its objects,
 * so that other threads can do GL work. createContext makes the main context and one persistent
 * shared context and saves egl and the config, which acquireSharedContext depends on. Each calling
 * thread gets one entry in sharedContexts, keyed by thread id and counted by refCount, with its
 * own 1x1 pbuffer. releaseSharedContext tears the entry down when the count reaches 0. Acquire,
 * release and destroy are synchronized on the factory, so they all see one consistent list.
 */
package app.network;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory
{
    public EGL10 egl = null;
    public EGLContext mainContext = null;
    public EGLContext persistentSharedContext = null;
    public ArrayList sharedContexts = new ArrayList();
    public EGLConfig eglConfig = null;

    /**
     * Index 1 holds the client version and is replaced by the constructor: new
     * EglContextFactory(3) gives {EGL_CONTEXT_CLIENT_VERSION, 3, EGL_NONE}.
     */
    public final int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

    public EglContextFactory(int glVersion) {
        contextAttribs[1] = glVersion;
    }

    public synchronized boolean acquireSharedContext() {
        // This fails until createContext has run, and fails again once destroyContext has cleared
        // mainContext.
        if (egl == null || mainContext == null || eglConfig == null) {
            AMTActivity.logDebug("ContextFactory", "Fail to create shared context, because params are invalid!");
            return false;
        }

        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        long currThreadId = Thread.currentThread().getId();
        // A second acquire on the same thread only raises the count, so two acquires need two
        // releases before anything is destroyed.
        SharedContextEntry entry = findSharedContext(currThreadId);

        // Has exist context
        if (entry != null) {
            entry.refCount += 1;
            return true;
        }

        // Create new context
        final int[] pbufferAttribs = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
        // eglMakeCurrent needs a surface, so a 1x1 off-screen pbuffer is made for this thread.
        EGLSurface surface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, pbufferAttribs);
        if (surface == EGL10.EGL_NO_SURFACE) {
            AMTActivity.logDebug("ContextFactory", "Fail to create surface for shared context! EGL error is " + egl.eglGetError());
            return false;
        }

        // Create context for shared
        EGLContext sharedContext = egl.eglCreateContext(eglDisplay, eglConfig, mainContext, contextAttribs);
        if (sharedContext == EGL10.EGL_NO_CONTEXT) {
            AMTRoot.crashlyticsLogMessage("Fail to create GL shared context" + ((persistentSharedContext != null) ? "But has mPersistentSharedContext" : ""));
            AMTActivity.logDebug("ContextFactory", "Fail to create shared context for thread, error is " + egl.eglGetError() + ". Try to use persistent shared context.");

            // Try to use persistent shared context
            sharedContext = persistentSharedContext;
            if (sharedContext == null) {
                AMTActivity.logDebug("ContextFactory", "Fail to use persistent shared context, it's null.");
                egl.eglDestroySurface(eglDisplay, surface);
                return false;
            }
        }

        // Init context
        if (!egl.eglMakeCurrent(eglDisplay, surface, surface, sharedContext)) {
            AMTActivity.logDebug("ContextFactory", "Fail to make shared context current, error is " + egl.eglGetError());
            egl.eglDestroySurface(eglDisplay, surface);
            // The persistent context belongs to the factory and is never destroyed here.
            if (sharedContext != persistentSharedContext) egl.eglDestroyContext(eglDisplay, sharedContext);
            return false;
        }

        entry = new SharedContextEntry();
        entry.refCount = 1;
        entry.threadId = currThreadId;
        entry.context = sharedContext;
        entry.surface = surface;
        sharedContexts.add(entry);

        return true;
    }

    public synchronized boolean releaseSharedContext() {
        if (egl == null) return false;

        long currThreadId = Thread.currentThread().getId();
        SharedContextEntry entry = findSharedContext(currThreadId);
        if (entry == null) return false;

        // Nothing is torn down until the last matching release.
        entry.refCount -= 1;
        if (entry.refCount > 0) {
            return true;
        }

        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // The context is unbound from this thread before its surface and context are destroyed.
        // The non-short-circuit & runs every step even when an earlier one failed, and the result
        // is true only if all steps succeeded.
        boolean destroyOk = egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        if (entry.surface != null) {
            destroyOk = destroyOk & egl.eglDestroySurface(eglDisplay, entry.surface);
        }

        // Destroy context of thread; the persistent fallback stays for later threads.
        if (entry.context != null && entry.context != persistentSharedContext) {
            destroyOk = destroyOk & egl.eglDestroyContext(eglDisplay, entry.context);
        }

        // Process last
        sharedContexts.remove(entry);

        return destroyOk;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // GLSurfaceView calls this on its GL thread. A failure throws, because there is nothing to
        // render with.
        mainContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (mainContext == EGL10.EGL_NO_CONTEXT) {
            AMTActivity.logDebug("ContextFactory", "Can not create GL context for version " + contextAttribs[1]);
            throw new RuntimeException("OpenGL ES is not supported!");
        }

        persistentSharedContext = egl.eglCreateContext(eglDisplay, eglConfig, mainContext, contextAttribs);
        // Failure here is tolerated: persistentSharedContext stays null, and acquire simply has no
        // fallback.
        if (persistentSharedContext == EGL10.EGL_NO_CONTEXT) {
            persistentSharedContext = null;
        }

        // Save these shared params
        this.egl = egl;
        this.eglConfig = eglConfig;

        // Main shared context
        return mainContext;
    }

    @Override
    public synchronized void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext eglContext) {
        if (mainContext == eglContext) {
            mainContext = null;
            // The persistent context was created with the main one and goes with it.
            if (persistentSharedContext != null) destroyContext(egl, eglDisplay, persistentSharedContext);
        }

        if (persistentSharedContext == eglContext) {
            persistentSharedContext = null;
        }

        // Every entry that uses the destroyed context loses its pbuffer and is removed; i-- keeps
        // the index on the element that shifted into place.
        for (int i = 0; i < sharedContexts.size(); i++) {
            SharedContextEntry entry = (SharedContextEntry)sharedContexts.get(i);
            if (entry.context == eglContext) {
                if (entry.surface != null) {
                    this.egl.eglDestroySurface(eglDisplay, entry.surface);
                }

                sharedContexts.remove(i);
                i--;
            }
        }

        // Destroy surface must be firstly called before context!
        egl.eglDestroyContext(eglDisplay, eglContext);
    }

    /**
     * This is a linear search. Because acquire reuses an existing entry, each thread id has at
     * most one.
     */
    public SharedContextEntry findSharedContext(long threadId) {
        for (int i = 0; i < sharedContexts.size(); ++i) {
            SharedContextEntry entry = (SharedContextEntry)sharedContexts.get(i);
            if (entry.threadId == threadId) return entry;
        }

        return null;
    }

    /**
     * There is one entry per thread holding a shared context, and refCount counts its unreleased
     * acquires.
     */
    public class SharedContextEntry {
        public int refCount;
        public long threadId;
        public EGLSurface surface;
        public EGLContext context;
    }
}
