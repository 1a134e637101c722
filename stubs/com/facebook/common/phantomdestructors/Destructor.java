// Stand-in for phantomdestructors' Destructor (the library isn't served here): the clean-up a
// DestructorReference runs once its target has been collected.
package com.facebook.common.phantomdestructors;

public interface Destructor {
    void destruct();
}
