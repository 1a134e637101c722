/*
 * Runs destructors for registered objects once their DestructorReference appears on the shared
 * ReferenceQueue. register records the reference in mReferences and starts a background thread if
 * none is running. That thread takes references off the queue, calls targetDestructed and drops
 * them from the set. It exits after an idle timeout once the set is empty. mThreadRunning, guarded
 * by this object's monitor, ties thread start, thread exit and waitForThreadExit together.
 */
package com.facebook.common.phantomdestructors;

import androidx.core.util.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

import javax.annotation.Nullable;

class DestructorManagerImpl {
    private boolean mThreadRunning;
    private final int mIdleTimeoutMs;
    private final ReferenceQueue<?> mReferenceQueue;
    private final HashSet<DestructorReference<?>> mReferences = new HashSet();

    public DestructorManagerImpl(ReferenceQueue<?> referenceQueue, int idleTimeoutMs) {
        this.mReferenceQueue = referenceQueue;
        this.mIdleTimeoutMs = idleTimeoutMs;
    }

    private void addNewReferenceCreateThread(DestructorReference<?> destructorReference) {
        synchronized (this) {
            // Fails if the same reference is already registered; the flag is tested and set under
            // the lock so concurrent registers start only one thread.
            Preconditions.checkState(this.mReferences.add(destructorReference));
            if (this.mThreadRunning) {
                return;
            }
            this.mThreadRunning = true;
        }
        createThread();
    }

    private void createThread() {
        new Thread("PhantomDestructor") {
            public void run() {
                DestructorManagerImpl.this.runThread();
            }
        }.start();
    }

    private synchronized boolean removeReferenceIsEmpty(DestructorReference destructorReference) {
        Preconditions.checkState(this.mReferences.remove(destructorReference));
        return this.mReferences.isEmpty();
    }

    private void runThread() {
        // No references left, so wait only up to the idle timeout before checking for exit.
        boolean noReferencesLeft = false;
        // Example: handling the last reference sets noReferencesLeft, so the next wait times out
        // after mIdleTimeoutMs. If nothing was registered meanwhile the thread exits; otherwise
        // the flag resets and waits block without a timeout.
        while (true) {
            DestructorReference reference = waitForReference(noReferencesLeft);
            if (reference != null) {
                reference.targetDestructed();
                noReferencesLeft = removeReferenceIsEmpty(reference);
            } else if (shouldExitThread()) {
                return;
            } else {
                noReferencesLeft = false;
            }
        }
    }

    /**
     * Clearing the flag under the same lock that register checks means a later register starts a
     * new thread; notifyAll wakes waitForThreadExit.
     */
    private synchronized boolean shouldExitThread() {
        if (!this.mReferences.isEmpty()) {
            return false;
        }
        this.mThreadRunning = false;
        notifyAll();
        return true;
    }

    @Nullable
    private DestructorReference waitForReference(boolean noReferencesLeft) {
        while (true) {
            try {
                if (noReferencesLeft) {
                    // A timed remove returns null on expiry, which runThread treats as an idle
                    // check.
                    return (DestructorReference) this.mReferenceQueue.remove(this.mIdleTimeoutMs);
                }
                return (DestructorReference) this.mReferenceQueue.remove();
            } catch (InterruptedException e) {
                // Interrupts are ignored; keep waiting.
            }
        }
    }

    public <T> DestructorReference<T> register(T target, Destructor destructor) {
        DestructorReference destructorReference = new DestructorReference(target, destructor, this.mReferenceQueue);
        addNewReferenceCreateThread(destructorReference);
        return destructorReference;
    }

    void waitForThreadExit() throws InterruptedException {
        while (true) {
            synchronized (this) {
                if (this.mThreadRunning) {
                    // The flag is rechecked after every wakeup, since wait can return spuriously.
                    wait();
                } else {
                    return;
                }
            }
        }
    }
}
