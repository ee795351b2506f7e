package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The build files of one build tool the user works with in a project, in the order they were added, with the
 * tasks last listed for each of them.
 */
public abstract class JsbtFileManager {
  private static final Logger LOG = Logger.getInstance(JsbtFileManager.class);

  private final Project myProject;
  private final JsbtService myService;
  private final Object myLock = new Object();
  /**
   * Keeps the order in which build files were added, which is the order of the tree. It is only
   * read or written while holding myLock.
   */
  private final Map<VirtualFile, JsbtFileStructure> myStructures = new LinkedHashMap<>();
  /**
   * Copy-on-write, so fireChanged can iterate while listeners are added or removed from other
   * threads.
   */
  private final List<Runnable> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();
  private volatile boolean myDetectionDone;
  private volatile JsbtSortingMode mySortingMode = JsbtSortingMode.DEFINITION_ORDER;

  protected JsbtFileManager(@NotNull Project project, @NotNull JsbtService service) {
    myProject = project;
    myService = service;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public JsbtService getService() {
    return myService;
  }

  @NotNull
  public List<VirtualFile> getBuildfiles() {
    synchronized (myLock) {
      return new ArrayList<>(myStructures.keySet());
    }
  }

  public boolean hasBuildfiles() {
    synchronized (myLock) {
      return !myStructures.isEmpty();
    }
  }

  public boolean containsBuildfile(@NotNull VirtualFile buildfile) {
    synchronized (myLock) {
      return myStructures.containsKey(buildfile);
    }
  }

  /**
   * @return the tasks last listed for the build file, or null if it is not a build file of this manager
   */
  @Nullable
  public JsbtFileStructure getCachedStructure(@NotNull VirtualFile buildfile) {
    synchronized (myLock) {
      return myStructures.get(buildfile);
    }
  }

  /**
   * Adds a build file without tasks; they are listed by {@link #fetchStructure}.
   */
  public void addBuildfile(@NotNull VirtualFile buildfile) {
    synchronized (myLock) {
      // Adding a file that is already here changes nothing and fires no event.
      if (myStructures.containsKey(buildfile)) {
        return;
      }
      myStructures.put(buildfile, myService.createEmptyFileStructure(buildfile));
    }
    // Fired outside the lock; the listeners run later on the UI thread.
    fireChanged();
  }

  public void removeBuildfile(@NotNull VirtualFile buildfile) {
    boolean removed;
    synchronized (myLock) {
      removed = myStructures.remove(buildfile) != null;
    }
    if (removed) {
      fireChanged();
    }
  }

  /**
   * Replaces a build file that has been renamed or moved (or whose tasks are to be listed again) in its place.
   */
  public void changeBuildfile(@NotNull VirtualFile oldBuildfile, @NotNull VirtualFile newBuildfile) {
    synchronized (myLock) {
      // An unknown old file is ignored and no event is fired.
      if (!myStructures.containsKey(oldBuildfile)) {
        return;
      }
      // The map is rebuilt so the new file takes the old file's place, with no tasks until they
      // are listed again. An entry for the new file elsewhere is dropped so it is not listed
      // twice. Example: [a, b, c] with change(a, c) gives [c, b]; change(a, a) keeps [a, b, c] and
      // empties a.
      Map<VirtualFile, JsbtFileStructure> copy = new LinkedHashMap<>(myStructures);
      myStructures.clear();
      for (Map.Entry<VirtualFile, JsbtFileStructure> entry : copy.entrySet()) {
        if (entry.getKey().equals(oldBuildfile)) {
          myStructures.put(newBuildfile, myService.createEmptyFileStructure(newBuildfile));
        }
        else if (!entry.getKey().equals(newBuildfile)) {
          myStructures.put(entry.getKey(), entry.getValue());
        }
      }
    }
    fireChanged();
  }

  /**
   * Fires no change event; the caller updates views itself.
   */
  protected void clearAllBuildfiles() {
    synchronized (myLock) {
      myStructures.clear();
    }
  }

  protected void addBuildfileStructure(@NotNull JsbtFileStructure structure) {
    synchronized (myLock) {
      // A file that is already present keeps its position and gets the new structure; a new file
      // goes last. No event is fired.
      myStructures.put(structure.getBuildfile(), structure);
    }
  }

  /**
   * Lists the tasks of the build file in the background, keeps them, and gives them (or why they cannot be listed)
   * to the consumer on the UI thread.
   */
  public void fetchStructure(@NotNull VirtualFile buildfile, @NotNull CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException> consumer) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // This runs the build tool off the UI thread and outside the lock, since it can take long.
        JsbtFileStructure structure = myService.fetchBuildfileStructure(myProject, buildfile);
        boolean keep;
        synchronized (myLock) {
          // The file may have been removed or replaced while its tasks were listed. Then the
          // result is not kept, but it is still given to the consumer.
          keep = myStructures.containsKey(buildfile);
          if (keep) {
            myStructures.put(buildfile, structure);
          }
        }
        // The consumer is not called once the project is disposed.
        ApplicationManager.getApplication().invokeLater(() -> consumer.consume(structure), myProject.getDisposed());
      }
      catch (JsbtTaskFetchException e) {
        // Logged at info level because a build file that cannot be read, such as one with a syntax
        // error, is a normal case.
        LOG.info("Cannot list " + myService.getName() + " tasks of " + buildfile.getPath() + ": " + e.getMessage());
        ApplicationManager.getApplication().invokeLater(() -> consumer.consume(e), myProject.getDisposed());
      }
    });
  }

  public boolean isDetectionDone() {
    return myDetectionDone;
  }

  public void setDetectionDone() {
    myDetectionDone = true;
  }

  @NotNull
  public JsbtSortingMode getSortingMode() {
    return mySortingMode;
  }

  public void setSortingMode(@NotNull JsbtSortingMode sortingMode) {
    mySortingMode = sortingMode;
  }

  /**
   * @param listener is called on the UI thread when build files are added, removed or replaced
   */
  public void addChangeListener(@NotNull Runnable listener, @NotNull Disposable parentDisposable) {
    myListeners.add(listener);
    // The listener is dropped when the parent is disposed, so it cannot outlive its view.
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  private void fireChanged() {
    ApplicationManager.getApplication().invokeLater(() -> {
      for (Runnable listener : myListeners) {
        listener.run();
      }
    }, myProject.getDisposed());
  }
}
