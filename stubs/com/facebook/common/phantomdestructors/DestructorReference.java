// Stand-in for phantomdestructors' DestructorReference (the library isn't served here): a PhantomReference
// to the target that runs its Destructor when targetDestructed() is called after it was enqueued.
package com.facebook.common.phantomdestructors;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

public class DestructorReference<T> extends PhantomReference<T> {
    private final Destructor mDestructor;

    public DestructorReference(T referent, Destructor destructor, ReferenceQueue<? super T> queue) {
        super(referent, queue);
        mDestructor = destructor;
    }

    public void targetDestructed() {
        mDestructor.destruct();
    }
}
