/*
 * Finds, by a memoised search over element positions, every end a grammar node can reach from a
 * start. matchRepeated applies a node's occurrence bounds and comma separation and caches, per
 * node and start, one Node for each end it reaches. matchOnce sends each kind of node on: groups
 * go to matchGroup, references are looked up and matched, a null value takes any run, and
 * everything else goes to matchSingle, which asks the validator about one element. Group matching
 * recurses through sequence and unordered, which share skipSeparator. The memo and the furthest
 * failure live for the whole mapper, so mapValue reports the failure left by all matching done so
 * far.
 */
package com.intellij.psi.css.impl.descriptor.value;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssElementDescriptorProvider;
import com.intellij.psi.css.CssTerm;
import com.intellij.psi.css.CssTermList;
import com.intellij.psi.css.descriptor.value.CssAnyValue;
import com.intellij.psi.css.descriptor.value.CssNullValue;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueMatchData;
import com.intellij.psi.css.descriptor.value.CssValueValidator;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorFactory2;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Matches the terms of a value against a grammar. The value is read as a sequence of elements -
 * its terms and its ',' and '/' separators - and every way the grammar can take a prefix of that
 * sequence is followed, so the longest match wins.
 * <p>
 * Subclasses hear of the nodes tried along the way: a node tried after the last element could come
 * next, a node tried on an element could stand there (completion uses both).
 */
public class CssValueDescriptorMapper {
  /**
   * Cap on distinct end positions per round in matchRepeated and per group in sequence and
   * unordered; once it is reached, no further paths are explored, which bounds the work on long
   * ambiguous values.
   */
  private static final int MAX_RESULTS_PER_NODE = 64;

  @NotNull private final List<PsiElement> myElements;
  @NotNull private final CssValueValidator myValidator;
  /**
   * Node -> start -> end -> one way to reach that end. Keys are compared by identity because
   * CssValueDescriptorBase.equals compares only data, so distinct grammar nodes could otherwise
   * share entries.
   */
  private final Map<CssValueDescriptor, Map<Integer, Map<Integer, Node>>> myMemo = new IdentityHashMap<>();
  /**
   * Furthest element index at which any node failed, or -1 before the first failure.
   */
  private int myFailurePosition = -1;
  @Nullable private CssValueDescriptor myFailedDescriptor;

  public CssValueDescriptorMapper(@Nullable CssTermList termList) {
    myElements = termList != null ? collectElements(termList) : Collections.emptyList();
    CssElementDescriptorProvider provider = termList != null ? CssDescriptorsUtil.findDescriptorProvider(termList) : null;
    // Without a provider, the fallback validator matches keywords by their text alone.
    myValidator = provider != null ? provider.getValueValidator() : new CssValueValidatorImpl(null);
  }

  /**
   * The terms and separators of the list, in order; a term that holds a nested list counts as one.
   */
  @NotNull
  private static List<PsiElement> collectElements(@NotNull CssTermList termList) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = termList.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof CssTerm) {
        result.add(child);
      }
      else if (child.getNode() != null) {
        IElementType type = child.getNode().getElementType();
        if (type == CssElementTypes.CSS_COMMA || type == CssElementTypes.CSS_SLASH) {
          result.add(child);
        }
      }
    }
    return result;
  }

  /**
   * The children of a group that must occur.
   */
  @NotNull
  public static Collection<CssValueDescriptor> getAllRequired(@NotNull Collection<CssValueDescriptor> children) {
    return ContainerUtil.filter(children, child -> child.getMinOccur() > 0);
  }

  /**
   * A successful match when the grammar takes at least a prefix of the value (the longest one is
   * kept); otherwise a failed match that tells which node failed.
   */
  @NotNull
  public CssValueMatchData mapValue(@NotNull CssValueDescriptor descriptor) {
    // Matching always begins at element 0, so the value must fit from its first element.
    Map<Integer, Node> results = matchRepeated(descriptor, 0);
    Node best = null;
    for (Map.Entry<Integer, Node> entry : results.entrySet()) {
      // The largest end wins: with ends {0, 1, 3} over three elements, the node ending at 3 is
      // returned. End 0, an empty match, still counts as success.
      if (best == null || entry.getKey() > best.end) {
        best = entry.getValue();
      }
    }
    if (best != null) {
      return best.toMatchData();
    }
    // On failure, the elements before the furthest failure position count as taken; at position 0,
    // or with no failure noted, none do.
    List<PsiElement> taken = myFailurePosition > 0 ? myElements.subList(0, myFailurePosition) : Collections.emptyList();
    List<CssValueMatchData> children = new ArrayList<>();
    // The failed node becomes a child only when it is not the root itself.
    if (myFailedDescriptor != null && myFailedDescriptor != descriptor) {
      children.add(CssValueMatchData.notMatched(myFailedDescriptor, Collections.emptyList()));
    }
    return new CssValueMatchData(descriptor, false, new ArrayList<>(taken), children);
  }

  /**
   * Called for every single-element node tried after the last element of the value.
   */
  protected void addDescriptorForCompletion(@NotNull CssValueDescriptor descriptor) {
  }

  /**
   * Called for every single-element node tried on a term of the value.
   */
  protected void addTermForCompletion(@NotNull CssValueDescriptor descriptor, @NotNull PsiElement element) {
  }

  /**
   * A way for a node to take elements start..end-1, with what its children took.
   */
  private static final class Node {
    final CssValueDescriptor descriptor;
    final int start;
    final int end;
    final List<Node> children;
    /**
     * Elements this node took itself: the one element of a single match, a null value's run, or a
     * separator prefixed by withSeparator.
     */
    final List<PsiElement> own;

    Node(CssValueDescriptor descriptor, int start, int end, List<Node> children, List<PsiElement> own) {
      this.descriptor = descriptor;
      this.start = start;
      this.end = end;
      this.children = children;
      this.own = own;
    }

    CssValueMatchData toMatchData() {
      List<PsiElement> elements = new ArrayList<>();
      collect(elements);
      List<CssValueMatchData> childData = new ArrayList<>();
      for (Node child : children) {
        // A child with the same descriptor is one occurrence inside matchRepeated's wrapper;
        // lifting its children makes repeated occurrences report as one flat list instead of one
        // level per occurrence.
        if (child.descriptor == descriptor) {
          childData.addAll(child.toMatchData().getChildren());
        }
        else {
          childData.add(child.toMatchData());
        }
      }
      return new CssValueMatchData(descriptor, true, elements, childData);
    }

    private void collect(List<PsiElement> result) {
      result.addAll(own);
      for (Node child : children) {
        child.collect(result);
      }
      // Own elements, such as a prefixed separator, are added before the children's elements, so
      // sorting by text offset restores source order.
      result.sort((e1, e2) -> Integer.compare(e1.getTextRange().getStartOffset(), e2.getTextRange().getStartOffset()));
    }
  }

  /**
   * Every end position the node reaches from start, with all of its occurrences; results are
   * remembered per node and start.
   */
  @NotNull
  private Map<Integer, Node> matchRepeated(@NotNull CssValueDescriptor descriptor, int start) {
    Map<Integer, Map<Integer, Node>> byStart = myMemo.computeIfAbsent(descriptor, d -> new HashMap<>());
    Map<Integer, Node> cached = byStart.get(start);
    // A hit may be the empty placeholder set below while this node and start are still being
    // computed, so a self-referring path finds no matches.
    if (cached != null) return cached;
    // guards against grammars that refer to themselves
    byStart.put(start, Collections.emptyMap());
    ProgressManager.checkCanceled();

    // A negative minimum counts as 0 and a maximum below 1 means no limit, so minOccur 1 with
    // maxOccur 0 means one or more.
    int min = Math.max(descriptor.getMinOccur(), 0);
    int max = descriptor.getMaxOccur() < 1 ? Integer.MAX_VALUE : descriptor.getMaxOccur();

    Map<Integer, Node> result = new LinkedHashMap<>();
    // occurrences reached so far: end position -> chain of occurrences
    Map<Integer, List<Node>> frontier = new LinkedHashMap<>();
    frontier.put(start, Collections.emptyList());
    if (min == 0) {
      result.put(start, new Node(descriptor, start, start, Collections.emptyList(), Collections.emptyList()));
    }
    for (int count = 1; count <= max && !frontier.isEmpty(); count++) {
      Map<Integer, List<Node>> next = new LinkedHashMap<>();
      for (Map.Entry<Integer, List<Node>> entry : frontier.entrySet()) {
        int position = entry.getKey();
        List<PsiElement> separator = Collections.emptyList();
        // Between occurrences of a comma-separated node, a ',' must sit at the current position.
        // Trace for [a, ',', b]: round 1 reaches 1, round 2 takes the comma and reaches 3, and
        // round 3 finds no comma at 3, notes a failure and stops with ends {1, 3}.
        if (count > 1 && descriptor.isCommaSeparated()) {
          if (!isSeparator(position, ",")) {
            noteFailure(position, descriptor);
            continue;
          }
          separator = Collections.singletonList(myElements.get(position));
          position++;
        }
        for (Node occurrence : matchOnce(descriptor, position).values()) {
          // An occurrence ending where its chain stood is dropped, so ends rise every round and
          // even an unbounded node stops. The first chain to reach an end keeps it.
          if (occurrence.end == entry.getKey() || next.containsKey(occurrence.end) || next.size() >= MAX_RESULTS_PER_NODE) continue;
          List<Node> chain = new ArrayList<>(entry.getValue());
          // The comma is folded in by rebuilding the occurrence one element earlier, with the
          // comma first among its own elements.
          chain.add(separator.isEmpty() ? occurrence
                                        : new Node(occurrence.descriptor, occurrence.start - 1, occurrence.end, occurrence.children,
                                                   concat(separator, occurrence.own)));
          next.put(occurrence.end, chain);
        }
      }
      // Ends count as results only from the minimum count on; putIfAbsent keeps, for each end, the
      // node with the fewest occurrences.
      if (count >= min) {
        for (Map.Entry<Integer, List<Node>> entry : next.entrySet()) {
          result.putIfAbsent(entry.getKey(), new Node(descriptor, start, entry.getKey(), entry.getValue(), Collections.emptyList()));
        }
      }
      frontier = next;
    }
    byStart.put(start, result);
    return result;
  }

  @NotNull
  private static List<PsiElement> concat(@NotNull List<PsiElement> first, @NotNull List<PsiElement> second) {
    List<PsiElement> result = new ArrayList<>(first);
    result.addAll(second);
    return result;
  }

  /**
   * The end positions of one occurrence of the node from start.
   */
  @NotNull
  private Map<Integer, Node> matchOnce(@NotNull CssValueDescriptor descriptor, int start) {
    if (descriptor instanceof CssGroupValue) {
      return matchGroup((CssGroupValue)descriptor, start);
    }
    if (descriptor instanceof CssPropertyReferenceValue || descriptor instanceof CssInlineValue) {
      CssValueDescriptor referenced = findReferencedValue(descriptor);
      if (referenced == null) return matchSingle(descriptor, start);
      Map<Integer, Node> result = new LinkedHashMap<>();
      for (Node node : matchRepeated(referenced, start).values()) {
        // Empty matches of the referenced grammar are dropped, so a resolved reference always
        // takes at least one element.
        if (node.end > start) {
          result.put(node.end, new Node(descriptor, start, node.end, Collections.singletonList(node), Collections.emptyList()));
        }
      }
      return result;
    }
    if (descriptor instanceof CssNullValue) {
      Map<Integer, Node> result = new LinkedHashMap<>();
      // Ends run from the last element down, longest first: with 3 elements and start 1, they are
      // 3, 2, 1.
      for (int end = myElements.size(); end >= start; end--) {
        result.put(end, new Node(descriptor, start, end, Collections.emptyList(), new ArrayList<>(myElements.subList(start, end))));
      }
      return result;
    }
    return matchSingle(descriptor, start);
  }

  @Nullable
  private static CssValueDescriptor findReferencedValue(@NotNull CssValueDescriptor descriptor) {
    String id = descriptor instanceof CssInlineValue ? ((CssInlineValue)descriptor).getRefId() : descriptor.getId();
    return CssElementDescriptorFactory2.getInstance().findReferencedValue(id);
  }

  @NotNull
  private Map<Integer, Node> matchSingle(@NotNull CssValueDescriptor descriptor, int start) {
    // Past the last element, the node is what could come next: it is offered to completion and
    // noted as a failure at the end.
    if (start >= myElements.size()) {
      addDescriptorForCompletion(descriptor);
      noteFailure(start, descriptor);
      return Collections.emptyMap();
    }
    PsiElement element = myElements.get(start);
    if (element instanceof CssTerm) {
      addTermForCompletion(descriptor, element);
    }
    // An any-value takes any term but never a separator.
    if (descriptor instanceof CssAnyValue ? element instanceof CssTerm : myValidator.isValid(element, descriptor)) {
      return Collections.singletonMap(start + 1, new Node(descriptor, start, start + 1, Collections.emptyList(),
                                                          Collections.singletonList(element)));
    }
    noteFailure(start, descriptor);
    return Collections.emptyMap();
  }

  private void noteFailure(int position, @NotNull CssValueDescriptor descriptor) {
    // The furthest position wins, and at a tie the first node noted stays: failures X@2, Y@2, Z@3
    // leave Z.
    if (position > myFailurePosition || position == myFailurePosition && myFailedDescriptor == null) {
      myFailurePosition = position;
      myFailedDescriptor = descriptor;
    }
  }

  /**
   * Only a non-term element can count as a separator, and never one past the end.
   */
  private boolean isSeparator(int position, @NotNull String text) {
    if (position >= myElements.size()) return false;
    PsiElement element = myElements.get(position);
    return !(element instanceof CssTerm) && text.equals(element.getText());
  }

  @NotNull
  private Map<Integer, Node> matchGroup(@NotNull CssGroupValue group, int start) {
    List<CssValueDescriptor> children = new ArrayList<>(group.getChildren());
    CssValueDescriptor separator = group.getValuesSeparator();
    Map<Integer, Node> result = new LinkedHashMap<>();
    switch (group.getType()) {
      // Children are tried in order, so for an end several children reach, the first child's match
      // is kept.
      case OR:
        for (CssValueDescriptor child : children) {
          for (Node node : matchRepeated(child, start).values()) {
            result.putIfAbsent(node.end, new Node(group, start, node.end, Collections.singletonList(node), Collections.emptyList()));
          }
        }
        break;
      case ALL:
        sequence(group, children, 0, start, new ArrayList<>(), separator, result);
        break;
      case AND:
      case ANY:
        // AND needs every required child, ANY needs at least one; both take each child at most
        // once, in any order.
        unordered(group, children, new boolean[children.size()], start, start, new ArrayList<>(), separator,
                  group.getType() == CssGroupValue.Type.AND, result);
        break;
    }
    return result;
  }

  private void sequence(@NotNull CssGroupValue group, @NotNull List<CssValueDescriptor> children, int index, int position,
                        @NotNull List<Node> taken, @Nullable CssValueDescriptor separator, @NotNull Map<Integer, Node> result) {
    if (result.size() >= MAX_RESULTS_PER_NODE) return;
    if (index == children.size()) {
      // The start is the first taken child's start, or the current position when every child
      // matched empty.
      result.putIfAbsent(position, new Node(group, taken.isEmpty() ? position : taken.get(0).start, position, new ArrayList<>(taken),
                                            Collections.emptyList()));
      return;
    }
    int childStart = position;
    // A separator is needed only after some earlier child took elements. Trace for "a / b" with
    // children <a>, <b> and separator '/': <a> takes 0..1, the '/' at 1 is skipped, <b> takes 2..3
    // with the '/' folded in, and the group ends at 3.
    Pair<Integer, PsiElement> separated = skipSeparator(separator, position, index > 0 && !taken.isEmpty());
    if (separated == null) {
      // an optional child may still be skipped without its separator
      if (children.get(index).getMinOccur() <= 0) {
        sequence(group, children, index + 1, position, taken, separator, result);
      }
      // A required child whose separator is missing ends this path; skipSeparator has already
      // noted the failure.
      return;
    }
    childStart = separated.first;
    for (Node node : matchRepeated(children.get(index), childStart).values()) {
      // a skipped optional child takes no separator
      boolean empty = node.end == childStart;
      List<Node> next = new ArrayList<>(taken);
      if (!empty) {
        next.add(separated.second != null ? withSeparator(node, separated.second) : node);
      }
      // An empty match resumes before the separator, leaving it for the next child.
      sequence(group, children, index + 1, empty ? position : node.end, next, separator, result);
    }
  }

  private void unordered(@NotNull CssGroupValue group, @NotNull List<CssValueDescriptor> children, @NotNull boolean[] used,
                         int start, int position, @NotNull List<Node> taken, @Nullable CssValueDescriptor separator,
                         boolean all, @NotNull Map<Integer, Node> result) {
    if (result.size() >= MAX_RESULTS_PER_NODE) return;
    // A result needs at least one child taken; AND also needs every child with minOccur above 0
    // used.
    boolean complete = !taken.isEmpty();
    if (all) {
      for (int i = 0; i < children.size(); i++) {
        if (!used[i] && children.get(i).getMinOccur() > 0) {
          complete = false;
          break;
        }
      }
    }
    if (complete) {
      result.putIfAbsent(position, new Node(group, start, position, new ArrayList<>(taken), Collections.emptyList()));
    }
    Pair<Integer, PsiElement> separated = skipSeparator(separator, position, !taken.isEmpty());
    if (separated == null) return;
    for (int i = 0; i < children.size(); i++) {
      if (used[i]) continue;
      for (Node node : matchRepeated(children.get(i), separated.first).values()) {
        if (node.end == separated.first) continue;
        // One used array serves the whole search: it is set before recursing and cleared after, so
        // sibling branches see it unchanged.
        used[i] = true;
        List<Node> next = new ArrayList<>(taken);
        next.add(separated.second != null ? withSeparator(node, separated.second) : node);
        unordered(group, children, used, start, node.end, next, separator, all, result);
        used[i] = false;
      }
    }
  }

  /**
   * Where the next child starts: after the group's separator when one is required there. Null when
   * the separator is missing.
   */
  @Nullable
  private Pair<Integer, PsiElement> skipSeparator(@Nullable CssValueDescriptor separator, int position, boolean needed) {
    if (separator == null || !needed) return Pair.create(position, null);
    // The separator is checked like any node, so for a ',' or '/' only a CssNameValue with the
    // same text takes it.
    if (position < myElements.size() && myValidator.isValid(myElements.get(position), separator)) {
      return Pair.create(position + 1, myElements.get(position));
    }
    noteFailure(position, separator);
    return null;
  }

  @NotNull
  private static Node withSeparator(@NotNull Node node, @NotNull PsiElement separator) {
    return new Node(node.descriptor, node.start - 1, node.end, node.children, concat(Collections.singletonList(separator), node.own));
  }
}
