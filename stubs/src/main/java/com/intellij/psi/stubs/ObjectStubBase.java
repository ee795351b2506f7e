// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.stubs;

/**
 * A stub with a parent and a number that orders it among the stubs of its tree.
 */
public abstract class ObjectStubBase<T extends StubElement> {
  protected final T myParent;
  int id;

  protected ObjectStubBase(T parent) {
    myParent = parent;
  }

  public T getParentStub() {
    return myParent;
  }

  public int getStubId() {
    return id;
  }
}
