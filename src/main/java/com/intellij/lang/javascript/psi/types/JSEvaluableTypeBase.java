/*
 * Models a type tied to a text range in a source file, whose real type is produced only on demand
 * by calling substitute(). Serialization writes the superclass data and then the range, and the
 * stream constructor reads them back in that order. In SIMPLE format the type prints as the range
 * itself; any other format expands the substituted type and prints that. Hashing and equivalence
 * depend on the class, the containing file and the range offsets, not on the evaluated type.
 * Subclasses provide the text prefix and postfix and decide which PSI element found at the range
 * counts as a match.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSEvaluableTypeBase extends JSSimpleTypeBaseImpl implements JSCodeBasedType {
  /**
   * Start and end offsets inside the source's scope file; this range is what identifies the type.
   */
  @NotNull
  protected final Segment myRange;

  protected JSEvaluableTypeBase(@NotNull JSTypeSource source, @NotNull Segment range) {
    super(source);
    myRange = range;
  }

  protected JSEvaluableTypeBase(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads the range written by serialize, so it must stay in step with the write order there.
    myRange = JSTypeSerializer.readSegment(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeSegment(myRange, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    if (format == TypeTextFormat.SIMPLE) {
      Segment range = getSegment();
      // For a range 10..25 this prints getPrefix() + "(10,25)" + getPostfix() without evaluating
      // anything.
      builder.append(getPrefix() + "(" + range.getStartOffset() + "," + range.getEndOffset() + ")" + getPostfix());
    }
    else {
      final JSType type = evaluateTypeRecursive();
      type.buildTypeText(format, builder);
    }
  }

  @NotNull
  private JSType evaluateTypeRecursive() {
    // Substitutes first, then expands the whole resulting hierarchy with
    // JSRecursiveExpandTransformer before its text is built.
    return substitute().transformTypeHierarchy(new JSRecursiveExpandTransformer());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull ProcessingContext processingContext) {
    final JSType type = substitute();
    return type.isDirectlyAssignableType(elementType, processingContext);
  }

  @Nullable
  protected PsiElement findElementToProcess(@Nullable Segment range) {
    JSTypeSource source = getSource();
    PsiElement sourceElement = source.getSourceElement();

    // A missing or invalidated source element means there is no tree to search, so the lookup
    // gives up.
    if (sourceElement == null || !sourceElement.isValid()) return null;

    final PsiFile scope = source.getScope();
    if (scope == null) return null;
    // A null range yields no start leaf, so the loop below never runs and the method returns null.
    final PsiElement elementAt = range != null
                                 ? AstLoadingFilter.forceAllowTreeLoading(scope, () -> scope.findElementAt(range.getStartOffset()))
                                 : null;
    // Climbs from the leaf at the range start through ancestors that begin at the same offset and
    // do not pass the range end, and returns the innermost one that ends exactly at the range end
    // and is acceptable. For example, with range 10..25, a leaf at 10..13 is skipped, a parent at
    // 10..25 is tested, and a grandparent at 8..30 ends the climb.
    PsiElement nextParent = elementAt;
    while (nextParent != null &&
           !(nextParent instanceof PsiFile) &&
           nextParent.getTextRange().getStartOffset() == range.getStartOffset() &&
           nextParent.getTextRange().getEndOffset() <= range.getEndOffset()) {
      if (nextParent.getTextRange().getEndOffset() == range.getEndOffset()) {
        if (isElementAcceptable(nextParent)) {
          return nextParent;
        }
      }

      nextParent = nextParent.getParent();
    }
    return null;
  }

  /**
   * Decides whether an element that exactly covers the range is the one this type stands for.
   */
  protected abstract boolean isElementAcceptable(@NotNull PsiElement element);

  @Override
  protected int resolvedHashCodeImpl() {
    int scopeHashCode;

    JSTypeSource source = getSource();
    PsiElement sourceElement = source.getSourceElement();
    VirtualFile file = (sourceElement != null && sourceElement.isValid()) ? PsiUtilCore.getVirtualFile(sourceElement) : null;

    // With no valid file to hash, this object's own hashCode() is used as the scope part instead.
    if (file == null) scopeHashCode = hashCode();
    else {
      scopeHashCode = file.hashCode();
    }
    return Objects.hash(getClass(), scopeHashCode, myRange.getStartOffset(), myRange.getEndOffset());
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // The cast requires the argument to be a JSEvaluableTypeBase.
    JSEvaluableTypeBase otherType = (JSEvaluableTypeBase)type;

    Segment segment = getSegment();
    Segment otherTypeSegment = otherType.getSegment();
    if (!segment.equals(otherTypeSegment)) return false;

    final PsiFile lScope = getScope();

    // Both scopes must be present and valid, and the PSI manager then decides whether they are the
    // same file.
    if (lScope == null || !lScope.isValid()) return false;

    PsiFile rScope = type.getSource().getScope();
    if (rScope == null || !rScope.isValid()) return false;

    return lScope.getManager().areElementsEquivalent(lScope, rScope);
  }

  /**
   * Used only in SIMPLE type text, before the "(start,end)" part.
   */
  protected abstract String getPrefix();

  protected abstract String getPostfix();

  @NotNull
  public Segment getSegment() {
    return myRange;
  }
}
