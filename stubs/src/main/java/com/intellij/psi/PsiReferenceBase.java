// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from a range of one element.
 */
public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private TextRange myRangeInElement;
  protected boolean mySoft;

  public PsiReferenceBase(@NotNull T element, TextRange rangeInElement, boolean soft) {
    myElement = element;
    myRangeInElement = rangeInElement;
    mySoft = soft;
  }

  public PsiReferenceBase(@NotNull T element, TextRange rangeInElement) {
    this(element, rangeInElement, false);
  }

  public PsiReferenceBase(@NotNull T element, boolean soft) {
    this(element, null, soft);
  }

  public PsiReferenceBase(@NotNull T element) {
    this(element, null, false);
  }

  public void setRangeInElement(TextRange rangeInElement) {
    myRangeInElement = rangeInElement;
  }

  @NotNull
  public String getValue() {
    String text = myElement.getText();
    TextRange range = getRangeInElement();
    if (range.getEndOffset() > text.length()) return text;
    return range.substring(text);
  }

  @Override
  @NotNull
  public T getElement() {
    return myElement;
  }

  @Override
  @NotNull
  public TextRange getRangeInElement() {
    if (myRangeInElement == null) {
      myRangeInElement = calculateDefaultRangeInElement();
    }
    return myRangeInElement;
  }

  @NotNull
  protected TextRange calculateDefaultRangeInElement() {
    return ElementManipulators.getValueTextRange(myElement);
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    return getValue();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    ElementManipulator<T> manipulator = ElementManipulators.getManipulator(myElement);
    // Here the reference's element must have a manipulator; if it has none, the rename throws
    // IncorrectOperationException.
    if (manipulator == null) throw new IncorrectOperationException("Cannot rename " + myElement);
    return manipulator.handleContentChange(myElement, getRangeInElement(), newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException("Rebind cannot be performed for " + getClass());
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // This stub checks identity, then isEquivalentTo on the resolved element only. The IDE's class
    // asks the PsiManager whether the two are equivalent, and that also tries the check the other
    // way round.
    PsiElement resolved = resolve();
    return resolved != null && (resolved == element || resolved.isEquivalentTo(element));
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myElement + ", " + myRangeInElement + ")";
  }

  /**
   * A reference that resolves to an element known in advance.
   */
  public static class Immediate<T extends PsiElement> extends PsiReferenceBase<T> {
    private final PsiElement myResolveTo;

    public Immediate(@NotNull T element, TextRange range, boolean soft, PsiElement resolveTo) {
      super(element, range, soft);
      myResolveTo = resolveTo;
    }

    public Immediate(@NotNull T element, TextRange range, PsiElement resolveTo) {
      this(element, range, false, resolveTo);
    }

    public Immediate(@NotNull T element, boolean soft, PsiElement resolveTo) {
      this(element, null, soft, resolveTo);
    }

    public Immediate(@NotNull T element, PsiElement resolveTo) {
      this(element, null, false, resolveTo);
    }

    @Override
    @Nullable
    public PsiElement resolve() {
      return myResolveTo;
    }
  }
}
