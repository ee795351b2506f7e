// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Walks a tree depth first, parents before children. The walk can leave out whole subtrees
 * ({@link #forceIgnore}), keep to a text range ({@link #onRange}) and filter what it yields.
 */
public class SyntaxTraverser<T> extends JBIterable<T> {
  private final Api<T> myApi;
  private final List<T> myRoots;
  private final Condition<? super T> myFilter;
  private final Condition<? super T> myIgnore;
  private final TextRange myRange;

  private SyntaxTraverser(@NotNull Api<T> api, @NotNull List<T> roots, @NotNull Condition<? super T> filter,
                          @NotNull Condition<? super T> ignore, @Nullable TextRange range) {
    myApi = api;
    myRoots = roots;
    myFilter = filter;
    myIgnore = ignore;
    myRange = range;
  }

  @NotNull
  public static ApiEx<PsiElement> psiApi() {
    return PsiApi.INSTANCE;
  }

  @NotNull
  public static SyntaxTraverser<PsiElement> psiTraverser() {
    return new SyntaxTraverser<>(PsiApi.INSTANCE, Collections.emptyList(), e -> true, e -> false, null);
  }

  @NotNull
  public static SyntaxTraverser<PsiElement> psiTraverser(@Nullable PsiElement root) {
    return new SyntaxTraverser<>(PsiApi.INSTANCE, root == null ? Collections.emptyList() : Collections.singletonList(root),
                                 e -> true, e -> false, null);
  }

  /** Keeps only the elements that the condition accepts; the walk itself goes on below the others. */
  @Override
  @NotNull
  public SyntaxTraverser<T> filter(@NotNull Condition<? super T> condition) {
    Condition<? super T> previous = myFilter;
    return new SyntaxTraverser<>(myApi, myRoots, e -> previous.value(e) && condition.value(e), myIgnore, myRange);
  }

  /** Keeps only the elements whose type the condition accepts. */
  @NotNull
  public SyntaxTraverser<T> filterTypes(@NotNull Condition<? super IElementType> condition) {
    return filter(e -> condition.value(myApi.typeOf(e)));
  }

  /** Leaves out the elements that the condition accepts, with everything below them (never the roots). */
  @NotNull
  public SyntaxTraverser<T> forceIgnore(@NotNull Condition<? super T> condition) {
    Condition<? super T> previous = myIgnore;
    return new SyntaxTraverser<>(myApi, myRoots, myFilter, e -> previous.value(e) || condition.value(e), myRange);
  }

  /** Keeps to the elements whose text range intersects the range. */
  @NotNull
  public SyntaxTraverser<T> onRange(@NotNull TextRange range) {
    return new SyntaxTraverser<>(myApi, myRoots, myFilter, myIgnore, range);
  }

  /** The children of the node, unfiltered. */
  @NotNull
  public JBIterable<T> children(@Nullable T node) {
    return node == null ? JBIterable.empty() : JBIterable.from(myApi.children(node));
  }

  @NotNull
  public JBIterable<T> traverse() {
    return this;
  }

  /** The same elements, children before their parents. */
  @NotNull
  public JBIterable<T> postOrderDfsTraversal() {
    // Builds the whole list each time iteration starts; the real traverser walks lazily.
    SyntaxTraverser<T> traverser = this;
    return new JBIterable<T>() {
      @NotNull
      @Override
      public Iterator<T> iterator() {
        List<T> result = new ArrayList<>();
        for (T root : myRoots) traverser.collectPostOrder(root, true, result);
        return result.iterator();
      }
    };
  }

  private void collectPostOrder(@NotNull T node, boolean isRoot, @NotNull List<T> result) {
    if (!isRoot && myIgnore.value(node) || !inRange(node)) return;
    for (T child : myApi.children(node)) collectPostOrder(child, false, result);
    if (myFilter.value(node)) result.add(node);
  }

  private boolean inRange(@NotNull T node) {
    if (myRange == null) return true;
    TextRange range = myApi.rangeOf(node);
    return range != null && range.intersects(myRange);
  }

  @NotNull
  @Override
  public Iterator<T> iterator() {
    Deque<T> stack = new ArrayDeque<>();
    for (int i = myRoots.size() - 1; i >= 0; i--) {
      if (inRange(myRoots.get(i))) stack.push(myRoots.get(i));
    }
    return new Iterator<T>() {
      private T myNext;

      @Override
      public boolean hasNext() {
        while (myNext == null && !stack.isEmpty()) {
          T node = stack.pop();
          List<T> children = new ArrayList<>();
          for (T child : myApi.children(node)) {
            if (!myIgnore.value(child) && inRange(child)) children.add(child);
          }
          for (int i = children.size() - 1; i >= 0; i--) stack.push(children.get(i));
          if (myFilter.value(node)) myNext = node;
        }
        return myNext != null;
      }

      @Override
      public T next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        T result = myNext;
        myNext = null;
        return result;
      }
    };
  }

  /** How to walk a kind of tree. */
  public abstract static class Api<T> {
    @NotNull
    public abstract Iterable<T> children(@NotNull T node);

    @Nullable
    public abstract IElementType typeOf(@NotNull T node);

    @Nullable
    public abstract TextRange rangeOf(@NotNull T node);
  }

  /** A tree walk that can also go up. */
  public abstract static class ApiEx<T> extends Api<T> {
    @Nullable
    public abstract T parent(@NotNull T node);

    /** The node itself, then its parents up to the root. */
    @NotNull
    public JBIterable<T> parents(@Nullable T node) {
      // Collects all parents at once, not lazily as the real API does.
      List<T> result = new ArrayList<>();
      for (T e = node; e != null; e = parent(e)) result.add(e);
      return JBIterable.from(result);
    }
  }

  private static final class PsiApi extends ApiEx<PsiElement> {
    static final PsiApi INSTANCE = new PsiApi();

    @Override
    @NotNull
    public Iterable<PsiElement> children(@NotNull PsiElement node) {
      List<PsiElement> result = new ArrayList<>();
      for (PsiElement child = node.getFirstChild(); child != null; child = child.getNextSibling()) result.add(child);
      return result;
    }

    @Override
    @Nullable
    public IElementType typeOf(@NotNull PsiElement node) {
      ASTNode astNode = node.getNode();
      return astNode == null ? null : astNode.getElementType();
    }

    @Override
    @Nullable
    public TextRange rangeOf(@NotNull PsiElement node) {
      return node.getTextRange();
    }

    @Override
    @Nullable
    public PsiElement parent(@NotNull PsiElement node) {
      return node instanceof PsiFile ? null : node.getParent();
    }
  }
}
