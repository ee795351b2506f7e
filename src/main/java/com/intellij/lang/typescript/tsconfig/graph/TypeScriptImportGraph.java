/*
 * Keeps a directed graph from each file to the files it imports, stored as integer ids in a
 * forward map, a reverse map and an id-to-file map, all guarded by one read-write lock. Most
 * public queries first call initialize, which under the write lock asks the searcher for the root
 * files and walks their imports transitively. recalculateEdges later replaces one node's outgoing
 * edges, adds files that have newly become reachable, and prunes nodes no longer reachable from
 * the roots. Queries return new sets of files built under the read lock, so callers do not hold
 * the internal lists.
 */
package com.intellij.lang.typescript.tsconfig.graph;

import com.intellij.lang.typescript.tsconfig.TypeScriptFileImports;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.util.graph.Graph;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread safe graph from files to all imported files.
 * The graph can be recalculated on the change of any node.
 */
@SuppressWarnings("UnstableApiUsage")
public final class TypeScriptImportGraph implements Graph<VirtualFile> {
  /**
   * Shared result of getOrDefault for ids with no entry; add is overridden to throw so an edge
   * cannot be appended to a list that every missing key returns.
   */
  private static final TIntArrayList EMPTY_VALUE = new TIntArrayList() {
    @Override
    public void add(int val) {
      throw new IllegalStateException("Default list must be immutable");
    }
  };
  /**
   * Ids of the root files, captured in initialize; null before initialization and after
   * resetGraph.
   */
  private int[] myRootNodes;
  @NotNull private final TIntObjectHashMap<TIntArrayList> myOutEdges;
  @NotNull private final TIntObjectHashMap<TIntArrayList> myInEdges;
  /**
   * Maps each node id to its file; presence here is what marks a file as a node and as already
   * visited during a walk.
   */
  @NotNull private final TIntObjectHashMap<VirtualFile> myIds;
  @NotNull private final TypeScriptFileImports mySearcher;
  /**
   * Atomic so initialize can take a fast path without the lock; it is set to true only while the
   * write lock is held.
   */
  private final AtomicBoolean myInitialized = new AtomicBoolean(false);
  private final ReentrantReadWriteLock myLock = new ReentrantReadWriteLock();

  public TypeScriptImportGraph(@NotNull TypeScriptFileImports searcher) {
    myInEdges = new TIntObjectHashMap<>();
    myOutEdges = new TIntObjectHashMap<>();
    mySearcher = searcher;
    myIds = new TIntObjectHashMap<>();
  }

  /**
   * Initialize graph with files, transitively imported from root files
   *
   * @return The graph itself
   */
  public TypeScriptImportGraph initialize() {
    initialize(false);
    return this;
  }

  /**
   * Initialize graph with files, transitively imported from root files
   *
   * @return if graph was initialized
   * @param tryOnly - if we should avoid blocking on the lock
   */
  public boolean initialize(boolean tryOnly) {
    // Unlocked fast path; the same check is repeated after the lock is taken because another
    // thread may have finished building in the meantime.
    if (myInitialized.get()) return true;
    Lock writeLock = myLock.writeLock();
    if (tryOnly) {
      // A write tryLock fails while any other thread holds the read or write lock, so tryOnly
      // callers get false instead of waiting.
      if (!writeLock.tryLock()) {
        return false;
      }
    } else {
      writeLock.lock();
    }

    try {
      if (myInitialized.get()) return true;
      logStartGraphBuilding(mySearcher);
      Set<VirtualFile> files = mySearcher.getRootFiles();
      // Root ids are recorded before the walk because getAvailableFromRoots starts from them when
      // pruning later.
      myRootNodes = extractIdsForFiles(files);
      ProgressManager.checkCanceled();
      // Passing true makes the walk check for cancellation before each file it processes.
      add(files, true);
      myInitialized.set(true);
      // Runs after the flag is set, so the getRoots and getNodes calls made while logging return
      // early from initialize; taking the read lock while holding the write lock is permitted by
      // ReentrantReadWriteLock.
      logEndGraphBuilding(this);
    }
    catch (ProcessCanceledException e) {
      // Discards the partly built maps so the next call starts over; resetGraph re-enters the
      // write lock this thread already holds.
      resetGraph();
      throw e;
    }
    finally {
      writeLock.unlock();
    }
    return true;
  }

  private static int[] extractIdsForFiles(@NotNull Collection<VirtualFile> files) {
    return StreamEx.of(files).mapToInt(el -> getFileId(el)).toArray();
  }

  @NotNull
  public Collection<VirtualFile> getRoots() {
    // initialize is called before the read lock is taken because a thread holding the read lock
    // would block forever trying to acquire the write lock.
    initialize();

    Lock lock = myLock.readLock();
    lock.lock();
    try {
      return copyAsFiles(myRootNodes);
    }
    finally {
      lock.unlock();
    }
  }

  @NotNull
  private Set<VirtualFile> copyAsFiles(@NotNull int[] elements) {
    // Each id is resolved through myIds, and duplicate ids collapse into one file in the resulting
    // set.
    return IntStream.of(elements).mapToObj(this::getNode).collect(Collectors.toSet());
  }

  @Override
  @NotNull
  public Set<VirtualFile> getNodes() {
    initialize();

    Lock lock = myLock.readLock();
    lock.lock();
    try {
      return copyAsFiles(myIds.keys());
    }
    finally {
      lock.unlock();
    }
  }

  public boolean isInitialized() {
    return myInitialized.get();
  }

  public boolean containsFile(@NotNull VirtualFile file) {
    return containsId(getFileId(file));
  }

  public boolean containsId(int fileId) {
    initialize();
    Lock lock = myLock.readLock();
    lock.lock();
    try {
      return myIds.contains(fileId);
    }
    finally {
      lock.unlock();
    }
  }

  /**
   * The new imports are fetched from the searcher before any write lock is taken; validate throws
   * IllegalStateException if the file is not already a node.
   */
  public void recalculateEdges(@NotNull VirtualFile file) {
    logStartGraphUpdating(this, file);
    initialize();
    validate(file);

    Set<VirtualFile> newFiles = mySearcher.getOutFiles(file);
    recalculateEdges(file, newFiles);
    logEndGraphUpdating(this);
  }

  @Override
  @NotNull
  public Iterator<VirtualFile> getIn(@NotNull VirtualFile file) {
    initialize();
    return getValueUnderLock(file, myInEdges).iterator();
  }

  @Override
  @NotNull
  public Iterator<VirtualFile> getOut(@NotNull VirtualFile file) {
    initialize();
    return getValueUnderLock(file, myOutEdges).iterator();
  }

  @NotNull
  public final TypeScriptFileImports getFileImports() {
    return mySearcher;
  }

  @NotNull
  private Set<VirtualFile> getValueUnderLock(@NotNull VirtualFile file, TIntObjectHashMap<TIntArrayList> mapFrom) {
    Lock lock = myLock.readLock();
    lock.lock();
    try {
      // An id with no entry yields EMPTY_VALUE, so the caller gets an empty set rather than null.
      TIntArrayList linkedIds = getOrDefault(mapFrom, getFileId(file));
      return copyAsFiles(linkedIds.toNativeArray());

    }
    finally {
      lock.unlock();
    }
  }

  public boolean includesInPattern(@NotNull VirtualFile file) {
    return mySearcher.includesInPattern(file);
  }

  /**
   * Equal sizes plus containsAll mean the two sets are identical, e.g. old {a, b} and new {b, a}
   * return early, while new {a, c} rebuilds the edges.
   */
  private void recalculateEdges(@NotNull VirtualFile file, @NotNull Set<VirtualFile> newOutFiles) {
    int fileId = getFileId(file);
    // The old edges are read under the read lock before the write lock is taken, since the read
    // lock cannot be upgraded.
    Set<VirtualFile> oldOutFiles = getValueUnderLock(file, myOutEdges);
    if (oldOutFiles.size() == newOutFiles.size() && newOutFiles.containsAll(oldOutFiles)) {
      return;
    }
    Lock lock = myLock.writeLock();
    lock.lock();
    try {
      // Order matters: the old forward and reverse entries go first, then the new edges are added
      // and new files walked, and only then are nodes that became unreachable pruned.
      removeOutNodesRecursive(fileId);
      add(file, newOutFiles);
      removeNotAvailableFromRoots();
      assert myIds.size() >= myRootNodes.length;
    }
    finally {
      lock.unlock();
    }
  }

  // should be under lock
  private void add(@NotNull VirtualFile file, @NotNull Collection<VirtualFile> newOutFiles) {
    // Re-registers the file, appends its new forward edges and a reverse edge on each target, then
    // walks the targets; targets already in myIds are skipped, so only new files have their
    // imports fetched, without cancellation checks.
    int fileId = getFileId(file);
    myIds.put(fileId, file);
    addEdges(myOutEdges, file, newOutFiles);

    ArrayList<VirtualFile> toCheck = new ArrayList<>(newOutFiles.size());
    newOutFiles.forEach(el -> {
      toCheck.add(el);
      addEdge(myInEdges, el, fileId);
    });

    add(toCheck, false);
  }

  @NotNull
  private static TIntArrayList getOrDefault(@NotNull TIntObjectHashMap<TIntArrayList> map, int value) {
    TIntArrayList list = map.get(value);
    return list == null ? EMPTY_VALUE : list;
  }

  // should be under lock
  private void removeOutNodesRecursive(int fileId) {
    // Only direct edges are touched: the file's outgoing list and one matching entry in each
    // target's incoming list; targets left unreachable are removed later by
    // removeNotAvailableFromRoots.
    TIntArrayList oldOut = getOrDefault(myOutEdges, fileId);
    oldOut.forEach(oldDestination -> {
      TIntArrayList inForOldValue = getOrDefault(myInEdges, oldDestination);
      int index = inForOldValue.indexOf(fileId);
      // A forward edge without the matching reverse entry means the two maps disagree, so the
      // graph refuses to continue and reports both paths.
      if (index == -1) {
        VirtualFile node = getNode(oldDestination);
        assert node != null;
        VirtualFile fileNode = getNode(fileId);
        assert fileNode != null;
        throw new IllegalStateException("Inconsistent graph in: " + fileNode.getPath() + " out: " + node.getPath());
      }
      // Removes a single occurrence, so an edge listed twice in the forward list removes two
      // reverse entries over the loop.
      inForOldValue.remove(index);
      return true;
    });
    // clear empties the list but leaves it mapped, so the following add appends the new edges to
    // this same list.
    if (oldOut.size() > 0) {
      // Truncate chunk of memory
      oldOut.clear();
    }
  }

  // should be under lock
  private void removeNotAvailableFromRoots() {
    Set<VirtualFile> availableFromRoot = getAvailableFromRoots();
    // Reachable nodes are a subset of all nodes, so equal counts mean nothing to prune, e.g. 5
    // reachable of 5 nodes returns at once, while 5 of 7 removes 2.
    if (availableFromRoot.size() == myIds.size()) return;

    int[] idsBefore = myIds.keys();
    Set<VirtualFile> toRemove = new HashSet<>(copyAsFiles(idsBefore));
    toRemove.removeAll(availableFromRoot);

    // For each unreachable node its outgoing list is dropped, its id is removed from its targets'
    // incoming lists, and its own incoming list is dropped.
    toRemove.forEach(el -> {
      final int elId = getFileId(el);
      TIntArrayList removedOut = myOutEdges.remove(elId);
      if (removedOut != null) {
        removedOut.forEach(dest -> {
          TIntArrayList destIn = myInEdges.get(dest);
          if (destIn != null) {
            int index = destIn.indexOf(elId);
            if (index != -1) destIn.remove(index);
          }
          return true;
        });
      }
      myInEdges.remove(elId);
    });

    // Node ids are removed in a second pass, once every unreachable node's edges have been cleaned
    // up.
    toRemove.forEach(el -> myIds.remove(getFileId(el)));
  }

  private void validate(@NotNull VirtualFile file) throws IllegalArgumentException {
    if (!myInitialized.get()) {
      throw new IllegalStateException("The graph is not initialized");
    }
    if (!myIds.contains(getFileId(file))) {
      throw new IllegalStateException("No such node present in the graph");
    }
  }

  // under read lock
  @Nullable
  private VirtualFile getNode(int id) {
    return myIds.get(id);
  }

  @NotNull
  Set<VirtualFile> getAvailableFromRoots() {
    initialize();
    Deque<VirtualFile> toCheck = new ArrayDeque<>(copyAsFiles(myRootNodes));
    Set<VirtualFile> result = new THashSet<>();
    while (!toCheck.isEmpty()) {
      VirtualFile pop = toCheck.pop();
      // A file already in the result is skipped, which stops the walk on import cycles and shared
      // imports.
      if (!result.add(pop)) {
        continue;
      }
      TIntArrayList out = getOrDefault(myOutEdges, getFileId(pop));
      out.forEach(el -> {
        VirtualFile node = getNode(el);
        if (node == null) {
          // An outgoing edge to an id not present in myIds means a node was removed while an edge
          // to it survived.
          throw new IllegalStateException("Graph is inconsistent. Out edges are missing");
        }
        toCheck.add(node);
        return true;
      });
    }
    return result;
  }

  // should be under write lock
  private void add(@NotNull Collection<VirtualFile> toProcess, boolean checkCanceled) {
    Deque<VirtualFile> toCheck = new ArrayDeque<>(toProcess);
    while (!toCheck.isEmpty()) {
      if (checkCanceled) {
        ProgressManager.checkCanceled();
      }
      VirtualFile file = toCheck.pop();
      int fileId = getFileId(file);
      // Files already present are skipped, so each file's imports are fetched at most once and
      // cycles terminate.
      if (myIds.contains(fileId)) continue;
      myIds.put(fileId, file);
      // The searcher is queried while the write lock is held, so readers wait for the whole walk.
      Set<VirtualFile> outFiles = mySearcher.getOutFiles(file);
      addEdges(myOutEdges, file, outFiles);
      outFiles.forEach(el -> {
        toCheck.add(el);
        addEdge(myInEdges, el, fileId);
      });
    }
  }

  private static void addEdge(@NotNull TIntObjectHashMap<TIntArrayList> map, @NotNull VirtualFile key, int valueId) {
    TIntArrayList arr = getOrInitMapFor(map, key);
    // Appends without checking for duplicates.
    arr.add(valueId);
  }

  // should be under lock
  @NotNull
  private static TIntArrayList getOrInitMapFor(@NotNull TIntObjectHashMap<TIntArrayList> map, @NotNull VirtualFile key) {
    int keyId = getFileId(key);
    TIntArrayList arr = map.get(keyId);
    if (arr == null) {
      arr = new TIntArrayList();
      map.put(keyId, arr);
    }
    return arr;
  }

  private static void addEdges(@NotNull TIntObjectHashMap<TIntArrayList> map,
                               @NotNull VirtualFile key,
                               @NotNull Collection<VirtualFile> values) {
    TIntArrayList arr = getOrInitMapFor(map, key);
    arr.add(values.stream().mapToInt(el -> getFileId(el)).toArray());
  }

  private static void logStartGraphBuilding(TypeScriptFileImports references) {
    if (!TypeScriptConfigGraphCache.LOG.isTraceEnabled()) return;
    TypeScriptConfigGraphCache.LOG.debug("Start building tsconfig graph. Refs: " + references.hashCode());
  }

  /**
   * Clears every structure and the flag under the write lock, so the next query rebuilds the whole
   * graph.
   */
  public void resetGraph() {
    Lock lock = myLock.writeLock();
    lock.lock();
    try {
      myInitialized.set(false);
      myIds.clear();
      myOutEdges.clear();
      myInEdges.clear();
      myRootNodes = null;
    }
    finally {
      lock.unlock();
    }
  }

  private static void logEndGraphBuilding(@NotNull TypeScriptImportGraph graph) {
    if (!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) return;
    TypeScriptConfigGraphCache.LOG.debug("End building tsconfig graph");
    logGraphState(graph);
  }

  static void logStartGraphUpdating(@NotNull TypeScriptImportGraph graph, @NotNull VirtualFile file) {
    if (!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) return;
    TypeScriptConfigGraphCache.LOG.debug("Start updating tsconfig graph. Source: " + file.getName() + ". Nodes: " + graph.getNodes().size());
  }

  static void logEndGraphUpdating(@NotNull TypeScriptImportGraph graph) {
    if (!TypeScriptConfigGraphCache.LOG.isDebugEnabled()) return;
    TypeScriptConfigGraphCache.LOG.debug("End updating tsconfig graph");
    logGraphState(graph);
  }

  private static void logGraphState(@NotNull TypeScriptImportGraph graph) {
    if (!TypeScriptConfigGraphCache.LOG.isTraceEnabled()) return;
    TypeScriptConfigGraphCache.LOG.trace(
      "Graph roots: " + graph.getRoots().size() + ", nodes: " + graph.getNodes().size() + ", available from roots: " +
      graph.getAvailableFromRoots().size());
  }

  public static int getFileId(@NotNull VirtualFile file) {
    if (file instanceof VirtualFileWithId) {
      return ((VirtualFileWithId)file).getId();
    }
    // Files without a persistent id are identified by the String hash of their path.
    return file.getPath().hashCode();
  }
}
