/*
 * Creates the main GLSurfaceView context, plus a second context that shares its objects and serves
 * as a fallback. It also gives other threads their own shared contexts on demand. createContext
 * must run first, because it sets mEGL, mConfig and mSharedContext, which createSharedContext
 * requires. Each thread gets one reference-counted record that holds a 1x1 pbuffer surface and its
 * context. releaseSharedContext tears the record down once the count reaches zero. destroyContext
 * drops every record tied to a context being destroyed, and destroying the main context takes the
 * fallback with it.
 */
package app.ads;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglContextFactory implements GLSurfaceView.EGLContextFactory
{
    public EGL10 mEGL = null;

    public EGLContext mSharedContext = null;
    public EGLContext mPersistentSharedContext = null;

    /**
     * At most one record per thread id, because createSharedContext reuses an existing record
     * instead of adding another.
     */
    public ArrayList<ContextRecord> mContexts = new ArrayList<>();

    public class ContextRecord
    {
        public int refCount;
        public long threadId;
        public EGLContext context;
        public EGLSurface surface;
    }

    public EGLConfig mConfig = null;

    /**
     * Index 1 is the version slot that the constructor overwrites, so passing 3 gives
     * {CLIENT_VERSION, 3, NONE}.
     */
    public final int[] mAttribList = new int[]
    {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL10.EGL_NONE
    };

    public EglContextFactory(int contextVersion)
    {
        mAttribList[1] = contextVersion;
    }

    /**
     * Linear search without its own lock; both callers here are synchronized.
     */
    public ContextRecord findRecord(long threadId)
    {
        for (ContextRecord searchRecord : mContexts)
        {
            if (searchRecord.threadId == threadId)
            {
                return searchRecord;
            }
        }

        return null;
    }

    public synchronized boolean createSharedContext()
    {
        if (mEGL == null || mSharedContext == null || mConfig == null)
        {
            AMTActivity.logDebug("ContextFactory", "Fail to create shared context, because params are invalid!");
            return false;
        }

        EGLDisplay eglDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGLContext eglContext = null;

        long threadId = Thread.currentThread().getId();

        // A repeat call on the same thread only counts up. For example, create, create, release
        // leaves refCount at 1 and the context still current.
        ContextRecord existingRecord = findRecord(threadId);
        if (existingRecord != null)
        {
            existingRecord.refCount++;
            return true;
        }

        // The 1x1 pbuffer gives the context a surface to be current on without drawing anywhere
        // visible.
        final int[] surfaceAttribList = new int[] {
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL10.EGL_NONE
        };
        EGLSurface surface = mEGL.eglCreatePbufferSurface(eglDisplay, mConfig, surfaceAttribList);
        if (surface == EGL10.EGL_NO_SURFACE)
        {
            AMTActivity.logDebug("ContextFactory", "Fail to create surface for shared context! EGL error is " + mEGL.eglGetError());
            return false;
        }

        // Passing mSharedContext as the share context lets this thread use objects created on the
        // main context.
        eglContext = mEGL.eglCreateContext(eglDisplay, mConfig, mSharedContext, mAttribList);
        if (eglContext == EGL10.EGL_NO_CONTEXT)
        {
            AMTRoot.crashlyticsLogMessage("Fail to create GL shared context" + ((mPersistentSharedContext != null) ? "But has mPersistentSharedContext" : ""));

            AMTActivity.logDebug("ContextFactory", "Fail to create shared context for thread, error is " + mEGL.eglGetError() + ". Try to use persistent shared context.");

            // Fallback when a per-thread context cannot be created. The record then holds the
            // persistent context itself, which releasing that record leaves alive.
            eglContext = mPersistentSharedContext;
            if (eglContext == null)
            {
                AMTActivity.logDebug("ContextFactory", "Fail to use persistent shared context, it's null.");
                mEGL.eglDestroySurface(eglDisplay, surface);
                return false;
            }
        }

        if (!mEGL.eglMakeCurrent(eglDisplay, surface, surface, eglContext))
        {
            AMTActivity.logDebug("ContextFactory", "Fail to make shared context current, error is " + mEGL.eglGetError());

            mEGL.eglDestroySurface(eglDisplay, surface);
            // The persistent context is kept alive here, because other code still owns it.
            if (eglContext != mPersistentSharedContext)
                mEGL.eglDestroyContext(eglDisplay, eglContext);
            return false;
        }

        ContextRecord newRecord = new ContextRecord();
        newRecord.refCount = 1;
        newRecord.threadId = threadId;
        newRecord.context = eglContext;
        newRecord.surface = surface;
        mContexts.add(newRecord);
        return true;
    }

    /**
     * Works only for the calling thread's record and returns false if that thread has none. Once
     * the count reaches zero, it unbinds the context, then destroys the surface and the context,
     * and drops the record.
     */
    public synchronized boolean releaseSharedContext()
    {
        if (mEGL == null)
        {
            return false;
        }

        long threadId = Thread.currentThread().getId();

        ContextRecord record = findRecord(threadId);
        if (record == null)
        {
            return false;
        }
        record.refCount--;
        if (record.refCount > 0)
        {
            return true;
        }

        EGLDisplay eglDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        boolean result = mEGL.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        if (record.surface != null)
        {
            // The &= operator always evaluates its right side, so every cleanup step runs. Any
            // single failure makes the overall result false.
            result &= mEGL.eglDestroySurface(eglDisplay, record.surface);
        }

        if (record.context != null && record.context != mPersistentSharedContext)
        {
            result &= mEGL.eglDestroyContext(eglDisplay, record.context);
        }

        // The record is removed even when an EGL call above failed.
        mContexts.remove(record);

        return result;
    }

    /**
     * Throws if the requested client version cannot be created at all.
     */
    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
        mSharedContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, mAttribList);
        if (mSharedContext == EGL10.EGL_NO_CONTEXT)
        {
            AMTActivity.logDebug("ContextFactory", "Can not create GL context for version " + mAttribList[1]);
            throw new RuntimeException("OpenGL ES is not supported!");
        }

        // Fallback context shared with the main one, used when a per-thread context can not be created
        mPersistentSharedContext = egl.eglCreateContext(display, eglConfig, mSharedContext, mAttribList);
        if (mPersistentSharedContext == EGL10.EGL_NO_CONTEXT)
        {
            // Null means no fallback is available, and createSharedContext then fails when its own
            // context creation fails.
            mPersistentSharedContext = null;
        }

        // Stored only after both contexts exist, so createSharedContext never sees a partial
        // setup.
        mEGL = egl;
        mConfig = eglConfig;

        return mSharedContext;
    }

    /**
     * When the main context is destroyed, the call recurses once for the persistent context. That
     * inner call clears mPersistentSharedContext, drops its records and destroys it. The outer
     * call then does the same for the main context.
     */
    @Override
    public synchronized void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        if (mSharedContext == context)
        {
            mSharedContext = null;
            // The persistent context was created with the main one and goes with it.
            if (mPersistentSharedContext != null)
                destroyContext(egl, display, mPersistentSharedContext);
        }

        if (mPersistentSharedContext == context)
        {
            mPersistentSharedContext = null;
        }

        for (int i = 0; i < mContexts.size(); i++)
        {
            ContextRecord record = mContexts.get(i);
            if (record.context == context)
            {
                if (record.surface != null)
                {
                    mEGL.eglDestroySurface(display, record.surface);
                }

                mContexts.remove(i);
                // Steps back so the element that shifted into slot i is checked too.
                i--;
            }
        }

        egl.eglDestroyContext(display, context);
    }
}
