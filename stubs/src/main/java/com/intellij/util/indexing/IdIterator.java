// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

public interface IdIterator {
  IdIterator EMPTY = new IdIterator() {
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public int next() {
      throw new java.util.NoSuchElementException();
    }

    @Override
    public int size() {
      return 0;
    }
  };

  boolean hasNext();

  int next();

  int size();
}
