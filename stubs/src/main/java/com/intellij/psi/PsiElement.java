// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.impl.SharedPsiElementImplUtil;
import com.intellij.psi.impl.source.DummyHolder;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ArrayFactory;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * An element of a file's program structure. The default bodies here work from the element's tree
 * node, so node-backed elements need only {@link #getNode()}.
 */
public interface PsiElement extends UserDataHolder, Iconable {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  ArrayFactory<PsiElement> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PsiElement[count];

  @NotNull
  default Project getProject() {
    PsiManager manager = getManager();
    if (manager == null) throw new PsiInvalidElementAccessException(this, "Element is not in a file");
    return manager.getProject();
  }

  @NotNull
  default Language getLanguage() {
    ASTNode node = getNode();
    return node != null ? node.getElementType().getLanguage() : Language.ANY;
  }

  default PsiManager getManager() {
    PsiFile file = getContainingFile();
    return file == null || file == this ? null : file.getManager();
  }

  @NotNull
  default PsiElement[] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      result.add(child);
    }
    return result.toArray(EMPTY_ARRAY);
  }

  default PsiElement getParent() {
    ASTNode node = getNode();
    ASTNode parent = node == null ? null : node.getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  default PsiElement getFirstChild() {
    ASTNode node = getNode();
    ASTNode child = node == null ? null : node.getFirstChildNode();
    return child == null ? null : child.getPsi();
  }

  default PsiElement getLastChild() {
    ASTNode node = getNode();
    ASTNode child = node == null ? null : node.getLastChildNode();
    return child == null ? null : child.getPsi();
  }

  default PsiElement getNextSibling() {
    ASTNode node = getNode();
    ASTNode sibling = node == null ? null : node.getTreeNext();
    return sibling == null ? null : sibling.getPsi();
  }

  default PsiElement getPrevSibling() {
    ASTNode node = getNode();
    ASTNode sibling = node == null ? null : node.getTreePrev();
    return sibling == null ? null : sibling.getPsi();
  }

  default PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent == null ? null : parent.getContainingFile();
  }

  default TextRange getTextRange() {
    ASTNode node = getNode();
    return node == null ? null : node.getTextRange();
  }

  default int getStartOffsetInParent() {
    ASTNode node = getNode();
    if (node == null) return -1;
    ASTNode parent = node.getTreeParent();
    return parent == null ? 0 : node.getStartOffset() - parent.getStartOffset();
  }

  default TextRange getTextRangeInParent() {
    return TextRange.from(getStartOffsetInParent(), getTextLength());
  }

  default int getTextLength() {
    ASTNode node = getNode();
    return node == null ? 0 : node.getTextLength();
  }

  @Nullable
  default PsiElement findElementAt(int offset) {
    ASTNode node = getNode();
    ASTNode leaf = node == null ? null : node.findLeafElementAt(offset);
    return leaf == null ? null : leaf.getPsi();
  }

  @Nullable
  default PsiReference findReferenceAt(int offset) {
    return SharedPsiElementImplUtil.findReferenceAt(this, offset);
  }

  default int getTextOffset() {
    TextRange range = getTextRange();
    return range == null ? 0 : range.getStartOffset();
  }

  @NonNls
  default String getText() {
    ASTNode node = getNode();
    return node == null ? null : node.getText();
  }

  @NotNull
  default char[] textToCharArray() {
    String text = getText();
    return text == null ? new char[0] : text.toCharArray();
  }

  default PsiElement getNavigationElement() {
    return this;
  }

  default PsiElement getOriginalElement() {
    return this;
  }

  default boolean textMatches(@NotNull @NonNls CharSequence text) {
    String myText = getText();
    return myText != null && myText.contentEquals(text);
  }

  default boolean textMatches(@NotNull PsiElement element) {
    String myText = getText();
    return myText != null && myText.equals(element.getText());
  }

  default boolean textContains(char c) {
    String text = getText();
    return text != null && text.indexOf(c) >= 0;
  }

  default void accept(@NotNull PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void acceptChildren(@NotNull PsiElementVisitor visitor) {
    PsiElement child = getFirstChild();
    while (child != null) {
      PsiElement next = child.getNextSibling();
      child.accept(visitor);
      child = next;
    }
  }

  /** A copy of the element, in a holder of the element's language and context (a file's copy is in none). */
  default PsiElement copy() {
    ASTNode node = getNode();
    if (node == null) return this;
    PsiManager manager = getManager();
    ASTNode copy = node.copyElement();
    if (manager != null && !(this instanceof PsiFile)) {
      new DummyHolder(manager, getLanguage(), getContext()).getNode().addChild(copy);
    }
    return copy.getPsi();
  }

  default PsiElement add(@NotNull PsiElement element) throws IncorrectOperationException {
    return addBefore(element, null);
  }

  default PsiElement addBefore(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode node = getNode();
    ASTNode toAdd = element.getNode();
    if (node == null || toAdd == null) throw new IncorrectOperationException("Cannot add " + element + " to " + this);
    ASTNode copy = toAdd.copyElement();
    node.addChild(copy, anchor == null ? null : anchor.getNode());
    return copy.getPsi();
  }

  default PsiElement addAfter(@NotNull PsiElement element, @Nullable PsiElement anchor) throws IncorrectOperationException {
    ASTNode node = getNode();
    if (node == null) throw new IncorrectOperationException("Cannot add " + element + " to " + this);
    ASTNode anchorNode = anchor == null ? node.getFirstChildNode() : anchor.getNode().getTreeNext();
    return addBefore(element, anchorNode == null ? null : anchorNode.getPsi());
  }

  /**
   * Never throws in this stub, so it cannot report an add that would fail, as the IDE's check does
   * by throwing IncorrectOperationException.
   */
  default void checkAdd(@NotNull PsiElement element) throws IncorrectOperationException {
  }

  default PsiElement addRange(PsiElement first, PsiElement last) throws IncorrectOperationException {
    return addRangeBefore(first, last, null);
  }

  default PsiElement addRangeBefore(@NotNull PsiElement first, @NotNull PsiElement last, PsiElement anchor)
    throws IncorrectOperationException {
    PsiElement result = null;
    for (PsiElement e = first; e != null; e = e.getNextSibling()) {
      PsiElement added = addBefore(e, anchor);
      if (result == null) result = added;
      if (e == last) break;
    }
    return result;
  }

  default PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor) throws IncorrectOperationException {
    PsiElement next = anchor == null ? getFirstChild() : anchor.getNextSibling();
    return addRangeBefore(first, last, next);
  }

  default void delete() throws IncorrectOperationException {
    ASTNode node = getNode();
    ASTNode parent = node == null ? null : node.getTreeParent();
    if (parent == null) throw new IncorrectOperationException("Cannot delete " + this);
    parent.removeChild(node);
  }

  /**
   * Never throws in this stub, so it cannot report a delete that would fail, as the IDE's check
   * does by throwing IncorrectOperationException.
   */
  default void checkDelete() throws IncorrectOperationException {
  }

  default void deleteChildRange(PsiElement first, PsiElement last) throws IncorrectOperationException {
    ASTNode node = getNode();
    if (node == null) throw new IncorrectOperationException("Cannot delete children of " + this);
    ASTNode lastNode = last.getNode();
    node.removeRange(first.getNode(), lastNode == null ? null : lastNode.getTreeNext());
  }

  default PsiElement replace(@NotNull PsiElement newElement) throws IncorrectOperationException {
    ASTNode node = getNode();
    ASTNode parent = node == null ? null : node.getTreeParent();
    ASTNode newNode = newElement.getNode();
    if (parent == null || newNode == null) throw new IncorrectOperationException("Cannot replace " + this);
    ASTNode copy = newNode.copyElement();
    parent.replaceChild(node, copy);
    return copy.getPsi();
  }

  default boolean isValid() {
    return getContainingFile() != null;
  }

  /**
   * Always true in this stub, whatever the containing file. In the IDE, elements answer from
   * whether their file can be written.
   */
  default boolean isWritable() {
    return true;
  }

  @Nullable
  default PsiReference getReference() {
    return null;
  }

  @NotNull
  default PsiReference[] getReferences() {
    PsiReference reference = getReference();
    return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
  }

  @Nullable
  default <T> T getCopyableUserData(Key<T> key) {
    ASTNode node = getNode();
    return node == null ? null : node.getCopyableUserData(key);
  }

  default <T> void putCopyableUserData(Key<T> key, @Nullable T value) {
    ASTNode node = getNode();
    if (node != null) node.putCopyableUserData(key, value);
  }

  default boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                      @NotNull ResolveState state,
                                      @Nullable PsiElement lastParent,
                                      @NotNull PsiElement place) {
    return true;
  }

  @Nullable
  default PsiElement getContext() {
    return getParent();
  }

  default boolean isPhysical() {
    PsiFile file = getContainingFile();
    return file != null && file != this && file.isPhysical();
  }

  @NotNull
  default GlobalSearchScope getResolveScope() {
    return com.intellij.psi.impl.ResolveScopeManager.getElementResolveScope(this);
  }

  @NotNull
  default SearchScope getUseScope() {
    return com.intellij.psi.impl.ResolveScopeManager.getElementUseScope(this);
  }

  default ASTNode getNode() {
    return null;
  }

  default boolean isEquivalentTo(PsiElement another) {
    return this == another;
  }

  @Override
  @Nullable
  default Icon getIcon(int flags) {
    return null;
  }
}
