// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the PSI tree through the elements' parents, contexts, children and siblings.
 */
public class PsiTreeUtil {
  private static final Class<?>[] WS = {PsiWhiteSpace.class};
  private static final Class<?>[] WS_COMMENTS = {PsiWhiteSpace.class, PsiComment.class};

  public static boolean instanceOf(@Nullable Object object, @NotNull Class<?>... classes) {
    if (object == null) return false;
    for (Class<?> c : classes) {
      if (c.isInstance(object)) return true;
    }
    return false;
  }

  // ---- ancestors

  public static boolean isAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
    if (ancestor == null) return false;
    for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
      if (e.equals(ancestor)) return true;
      if (e instanceof PsiFile) return false;
    }
    return false;
  }

  public static boolean isContextAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
    if (ancestor == null) return false;
    for (PsiElement e = strict ? element.getContext() : element; e != null; e = e.getContext()) {
      if (e.equals(ancestor)) return true;
      if (e instanceof PsiDirectory) return false;
    }
    return false;
  }

  @Nullable
  public static PsiElement findCommonParent(@NotNull PsiElement... elements) {
    if (elements.length == 0) return null;
    PsiElement common = elements[0];
    for (int i = 1; i < elements.length && common != null; i++) {
      common = findCommonParent(common, elements[i]);
    }
    return common;
  }

  @Nullable
  public static PsiElement findCommonParent(@NotNull PsiElement element1, @NotNull PsiElement element2) {
    if (element1 == element2) return element1;
    Set<PsiElement> parents = new HashSet<>();
    for (PsiElement e = element1; e != null; e = e instanceof PsiFile ? null : e.getParent()) {
      parents.add(e);
    }
    for (PsiElement e = element2; e != null; e = e instanceof PsiFile ? null : e.getParent()) {
      if (parents.contains(e)) return e;
    }
    return null;
  }

  @Nullable
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getParentOfType(element, aClass, true);
  }

  @Nullable
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    if (element == null) return null;
    if (strict) {
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    while (element != null && !aClass.isInstance(element)) {
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    //noinspection unchecked
    return (T)element;
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element,
                                                         @NotNull Class<T> aClass,
                                                         boolean strict,
                                                         @NotNull Class<? extends PsiElement>... stopAt) {
    if (element == null) return null;
    if (strict) {
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    while (element != null && !aClass.isInstance(element)) {
      if (instanceOf(element, stopAt) || element instanceof PsiFile) return null;
      element = element.getParent();
    }
    //noinspection unchecked
    return (T)element;
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    if (element == null || element instanceof PsiFile) return null;
    return getNonStrictParentOfType(element.getParent(), classes);
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getNonStrictParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (instanceOf(e, classes)) {
        //noinspection unchecked
        return (T)e;
      }
      if (e instanceof PsiFile) return null;
    }
    return null;
  }

  @Nullable
  public static <T extends PsiElement> T getTopmostParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    T answer = getParentOfType(element, aClass);
    while (answer != null) {
      T next = getParentOfType(answer, aClass);
      if (next == null) break;
      answer = next;
    }
    return answer;
  }

  @Nullable
  public static <T extends PsiElement> T getStubOrPsiParentOfType(@Nullable PsiElement element, @NotNull Class<T> parentClass) {
    if (element instanceof StubBasedPsiElement) {
      StubElement stub = ((StubBasedPsiElement<?>)element).getStub();
      if (stub != null) {
        for (StubElement parent = stub.getParentStub(); parent != null; parent = parent.getParentStub()) {
          Object psi = parent.getPsi();
          if (parentClass.isInstance(psi)) {
            //noinspection unchecked
            return (T)psi;
          }
        }
        return null;
      }
    }
    return getParentOfType(element, parentClass);
  }

  @SafeVarargs
  @Nullable
  public static PsiElement skipParentsOfType(@Nullable PsiElement element, @NotNull Class<? extends PsiElement>... parentClasses) {
    if (element == null) return null;
    for (PsiElement e = element.getParent(); e != null; e = e.getParent()) {
      if (!instanceOf(e, parentClasses)) return e;
      if (e instanceof PsiFile) return null;
    }
    return null;
  }

  @Nullable
  public static PsiElement findFirstParent(@Nullable PsiElement element, Condition<? super PsiElement> condition) {
    return findFirstParent(element, false, condition);
  }

  @Nullable
  public static PsiElement findFirstParent(@Nullable PsiElement element, boolean strict, Condition<? super PsiElement> condition) {
    if (element != null && strict) element = element.getParent();
    while (element != null) {
      if (condition.value(element)) return element;
      if (element instanceof PsiFile) return null;
      element = element.getParent();
    }
    return null;
  }

  @Nullable
  public static PsiElement findFirstContext(@Nullable PsiElement element, boolean strict, Condition<? super PsiElement> condition) {
    if (element != null && strict) element = element.getContext();
    while (element != null) {
      if (condition.value(element)) return element;
      if (element instanceof PsiDirectory) return null;
      element = element.getContext();
    }
    return null;
  }

  // ---- contexts

  @Nullable
  public static <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return getContextOfType(element, aClass, true);
  }

  @Nullable
  public static <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    if (element == null) return null;
    if (strict) element = element.getContext();
    while (element != null && !aClass.isInstance(element)) {
      if (element instanceof PsiDirectory) return null;
      element = element.getContext();
    }
    //noinspection unchecked
    return (T)element;
  }

  /**
   * The nearest context of the class, or null when one of the stop classes comes first.
   */
  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getContextOfType(@Nullable PsiElement element,
                                                          @NotNull Class<T> aClass,
                                                          boolean strict,
                                                          @NotNull Class<? extends PsiElement>... stopAt) {
    if (element == null) return null;
    if (strict) element = element.getContext();
    while (element != null && !aClass.isInstance(element)) {
      if (instanceOf(element, stopAt) || element instanceof PsiDirectory) return null;
      element = element.getContext();
    }
    //noinspection unchecked
    return (T)element;
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    return getContextOfType(element, true, classes);
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getContextOfType(@Nullable PsiElement element, boolean strict, @NotNull Class<? extends T>... classes) {
    if (element == null) return null;
    if (strict) element = element.getContext();
    while (element != null && !instanceOf(element, classes)) {
      if (element instanceof PsiDirectory) return null;
      element = element.getContext();
    }
    //noinspection unchecked
    return (T)element;
  }

  // ---- children

  @Nullable
  public static <T extends PsiElement> T getChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) {
        //noinspection unchecked
        return (T)child;
      }
    }
    return null;
  }

  @SafeVarargs
  @Nullable
  public static <T extends PsiElement> T getChildOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    if (element == null) return null;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (instanceOf(child, classes)) {
        //noinspection unchecked
        return (T)child;
      }
    }
    return null;
  }

  /**
   * The children of the given class, or null when there are none.
   */
  @Nullable
  public static <T extends PsiElement> T[] getChildrenOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element == null) return null;
    List<T> result = getChildrenOfTypeAsList(element, aClass);
    if (result.isEmpty()) return null;
    //noinspection unchecked
    return result.toArray((T[])Array.newInstance(aClass, result.size()));
  }

  @NotNull
  public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) {
        //noinspection unchecked
        result.add((T)child);
      }
    }
    return result;
  }

  @SafeVarargs
  @NotNull
  public static <T extends PsiElement> List<T> getChildrenOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (instanceOf(child, classes)) {
        //noinspection unchecked
        result.add((T)child);
      }
    }
    return result;
  }

  /**
   * The first child of the given class, read from the element's stub when it has one.
   */
  @Nullable
  public static <T extends PsiElement> T getStubChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    List<T> children = getStubChildrenOfTypeAsList(element, aClass);
    return children.isEmpty() ? null : children.get(0);
  }

  @NotNull
  public static <T extends PsiElement> List<T> getStubChildrenOfTypeAsList(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    if (element instanceof StubBasedPsiElement) {
      StubElement<?> stub = ((StubBasedPsiElement<?>)element).getStub();
      if (stub != null) {
        List<T> result = new ArrayList<>();
        for (StubElement child : stub.getChildrenStubs()) {
          Object psi = child.getPsi();
          if (aClass.isInstance(psi)) {
            //noinspection unchecked
            result.add((T)psi);
          }
        }
        return result;
      }
    }
    return getChildrenOfTypeAsList(element, aClass);
  }

  // ---- descendants

  @Nullable
  public static <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return findChildOfType(element, aClass, true);
  }

  /**
   * The first descendant of the given class in document order.
   */
  @Nullable
  public static <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    if (element == null) return null;
    List<T> found = new ArrayList<>(1);
    processElements(element, e -> {
      if ((!strict || e != element) && aClass.isInstance(e)) {
        found.add(aClass.cast(e));
        return false;
      }
      return true;
    });
    return found.isEmpty() ? null : found.get(0);
  }

  @NotNull
  public static <T extends PsiElement> Collection<T> findChildrenOfType(@Nullable PsiElement element, @NotNull Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    processElements(element, e -> {
      if (e != element && aClass.isInstance(e)) {
        //noinspection unchecked
        result.add((T)e);
      }
      return true;
    });
    return result;
  }

  public static boolean hasErrorElements(@NotNull PsiElement element) {
    return !processElements(element, e -> !(e instanceof PsiErrorElement));
  }

  /**
   * Gives the element and all of its descendants, in document order, to the processor until it
   * returns false; returns false when it did.
   */
  public static boolean processElements(@Nullable PsiElement element, @NotNull PsiElementProcessor<? super PsiElement> processor) {
    if (element == null) return true;
    if (!processor.execute(element)) return false;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  @NotNull
  public static PsiElement getDeepestFirst(@NotNull PsiElement element) {
    PsiElement result = element;
    for (PsiElement child = result.getFirstChild(); child != null; child = child.getFirstChild()) {
      result = child;
    }
    return result;
  }

  @NotNull
  public static PsiElement getDeepestLast(@NotNull PsiElement element) {
    PsiElement result = element;
    for (PsiElement child = result.getLastChild(); child != null; child = child.getLastChild()) {
      result = child;
    }
    return result;
  }

  @NotNull
  public static PsiElement firstChild(@NotNull PsiElement element) {
    return getDeepestFirst(element);
  }

  @NotNull
  public static PsiElement lastChild(@NotNull PsiElement element) {
    return getDeepestLast(element);
  }

  // ---- offsets

  @Nullable
  public static <T extends PsiElement> T findElementOfClassAtOffset(@NotNull PsiFile file, int offset, @NotNull Class<T> aClass, boolean strictStart) {
    PsiElement leaf = file.findElementAt(offset);
    T result = getParentOfType(leaf, aClass, false);
    if (result != null && strictStart && result.getTextRange().getStartOffset() != offset) return null;
    return result;
  }

  /**
   * The largest element of the given class that starts at startOffset and ends no later than
   * endOffset.
   */
  @Nullable
  public static <T extends PsiElement> T findElementOfClassAtRange(@NotNull PsiFile file, int startOffset, int endOffset, @NotNull Class<T> aClass) {
    T result = null;
    for (PsiElement e = file.findElementAt(startOffset); e != null && !(e instanceof PsiFile); e = e.getParent()) {
      TextRange range = e.getTextRange();
      if (range.getStartOffset() != startOffset || range.getEndOffset() > endOffset) break;
      if (aClass.isInstance(e)) result = aClass.cast(e);
    }
    return result;
  }

  // ---- siblings

  @Nullable
  public static <T extends PsiElement> T getNextSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement e = sibling.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  @Nullable
  public static <T extends PsiElement> T getPrevSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    if (sibling == null) return null;
    for (PsiElement e = sibling.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }

  /**
   * The next sibling whose node has the given type; the consumer is given each sibling passed over.
   */
  @Nullable
  public static PsiElement findSiblingForward(@NotNull PsiElement element, @NotNull IElementType elementType, @Nullable Consumer<? super PsiElement> consumer) {
    for (PsiElement e = element.getNextSibling(); e != null; e = e.getNextSibling()) {
      ASTNode node = e.getNode();
      if (node != null && node.getElementType() == elementType) return e;
      if (consumer != null) consumer.consume(e);
    }
    return null;
  }

  @SafeVarargs
  @Nullable
  public static PsiElement skipSiblingsForward(@Nullable PsiElement element, @NotNull Class<? extends PsiElement>... elementClasses) {
    if (element == null) return null;
    for (PsiElement e = element.getNextSibling(); e != null; e = e.getNextSibling()) {
      if (!instanceOf(e, elementClasses)) return e;
    }
    return null;
  }

  @SafeVarargs
  @Nullable
  public static PsiElement skipSiblingsBackward(@Nullable PsiElement element, @NotNull Class<? extends PsiElement>... elementClasses) {
    if (element == null) return null;
    for (PsiElement e = element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (!instanceOf(e, elementClasses)) return e;
    }
    return null;
  }

  @Nullable
  public static PsiElement skipWhitespacesForward(@Nullable PsiElement element) {
    //noinspection unchecked
    return skipSiblingsForward(element, (Class<? extends PsiElement>[])WS);
  }

  @Nullable
  public static PsiElement skipWhitespacesBackward(@Nullable PsiElement element) {
    //noinspection unchecked
    return skipSiblingsBackward(element, (Class<? extends PsiElement>[])WS);
  }

  @Nullable
  public static PsiElement skipWhitespacesAndCommentsForward(@Nullable PsiElement element) {
    //noinspection unchecked
    return skipSiblingsForward(element, (Class<? extends PsiElement>[])WS_COMMENTS);
  }

  @Nullable
  public static PsiElement skipWhitespacesAndCommentsBackward(@Nullable PsiElement element) {
    //noinspection unchecked
    return skipSiblingsBackward(element, (Class<? extends PsiElement>[])WS_COMMENTS);
  }

  // ---- leaves

  @Nullable
  public static PsiElement nextLeaf(@NotNull PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      PsiElement next = e.getNextSibling();
      if (next != null) return getDeepestFirst(next);
    }
    return null;
  }

  @Nullable
  public static PsiElement prevLeaf(@NotNull PsiElement element) {
    for (PsiElement e = element; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      PsiElement prev = e.getPrevSibling();
      if (prev != null) return getDeepestLast(prev);
    }
    return null;
  }

  /**
   * The next leaf that is neither white space nor empty.
   */
  @Nullable
  public static PsiElement nextVisibleLeaf(@NotNull PsiElement element) {
    PsiElement leaf = nextLeaf(element);
    // Only leaves that are PsiWhiteSpace or of zero length are skipped here, so a leaf of another
    // type whose text is all blanks is returned. The IDE's version skips every leaf whose text is
    // empty or blank, whatever its type.
    while (leaf != null && (leaf instanceof PsiWhiteSpace || leaf.getTextLength() == 0)) {
      leaf = nextLeaf(leaf);
    }
    return leaf;
  }

  /**
   * The previous leaf that is neither white space nor empty.
   */
  @Nullable
  public static PsiElement prevVisibleLeaf(@NotNull PsiElement element) {
    PsiElement leaf = prevLeaf(element);
    // As in nextVisibleLeaf, this stub skips only PsiWhiteSpace or empty leaves, while the IDE
    // skips any leaf whose text is empty or blank.
    while (leaf != null && (leaf instanceof PsiWhiteSpace || leaf.getTextLength() == 0)) {
      leaf = prevLeaf(leaf);
    }
    return leaf;
  }
}
