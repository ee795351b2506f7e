// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An immutable completion item: each "with" method returns a changed copy.
 */
public final class LookupElementBuilder extends LookupElement {
  private final String myLookupString;
  private final Object myObject;
  private final SmartPsiElementPointer<?> myPsiElementPointer;
  private final Set<String> myAllLookupStrings;
  private final InsertHandler<LookupElement> myInsertHandler;
  private final LookupElementRenderer<LookupElement> myRenderer;
  private final String myPresentableText;
  private final String myTailText;
  private final boolean myTailGrayed;
  private final String myTypeText;
  private final boolean myTypeGrayed;
  private final Icon myTypeIcon;
  private final boolean myTypeIconRightAligned;
  private final Icon myIcon;
  private final boolean myBold;

  private LookupElementBuilder(@NotNull String lookupString,
                               @NotNull Object object,
                               @Nullable SmartPsiElementPointer<?> psiElementPointer,
                               @NotNull Set<String> allLookupStrings,
                               @Nullable InsertHandler<LookupElement> insertHandler,
                               @Nullable LookupElementRenderer<LookupElement> renderer,
                               @Nullable String presentableText,
                               @Nullable String tailText,
                               boolean tailGrayed,
                               @Nullable String typeText,
                               boolean typeGrayed,
                               @Nullable Icon typeIcon,
                               boolean typeIconRightAligned,
                               @Nullable Icon icon,
                               boolean bold) {
    myLookupString = lookupString;
    myObject = object;
    myPsiElementPointer = psiElementPointer;
    myAllLookupStrings = allLookupStrings;
    myInsertHandler = insertHandler;
    myRenderer = renderer;
    myPresentableText = presentableText;
    myTailText = tailText;
    myTailGrayed = tailGrayed;
    myTypeText = typeText;
    myTypeGrayed = typeGrayed;
    myTypeIcon = typeIcon;
    myTypeIconRightAligned = typeIconRightAligned;
    myIcon = icon;
    myBold = bold;
  }

  private LookupElementBuilder(@NotNull String lookupString, @NotNull Object object, @Nullable SmartPsiElementPointer<?> pointer) {
    this(lookupString, object, pointer, Collections.singleton(lookupString), null, null, null, null, false, null, false, null,
         false, null, false);
  }

  @NotNull
  public static LookupElementBuilder create(@NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString, null);
  }

  @NotNull
  public static LookupElementBuilder create(@NotNull Object lookupObject, @NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, lookupObject, null);
  }

  /**
   * An item for a named element, with its name as the lookup string.
   */
  @NotNull
  public static LookupElementBuilder create(@NotNull PsiNamedElement element) {
    return new LookupElementBuilder(StringUtil.notNullize(element.getName()), element, null);
  }

  /**
   * An item that keeps only a smart pointer to the element, so it outlives changes of the PSI.
   */
  @NotNull
  public static LookupElementBuilder createWithSmartPointer(@NotNull String lookupString, @NotNull PsiElement element) {
    SmartPsiElementPointer<PsiElement> pointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    return new LookupElementBuilder(lookupString, pointer, pointer);
  }

  @NotNull
  private LookupElementBuilder copy(@NotNull Set<String> allLookupStrings,
                                         @Nullable InsertHandler<LookupElement> insertHandler,
                                    @Nullable LookupElementRenderer<LookupElement> renderer,
                                    @Nullable String presentableText,
                                    @Nullable String tailText,
                                    boolean tailGrayed,
                                    @Nullable String typeText,
                                    boolean typeGrayed,
                                    @Nullable Icon typeIcon,
                                    boolean typeIconRightAligned,
                                    @Nullable Icon icon,
                                    boolean bold) {
    return new LookupElementBuilder(myLookupString, myObject, myPsiElementPointer, allLookupStrings, insertHandler, renderer,
                                    presentableText, tailText, tailGrayed, typeText, typeGrayed, typeIcon, typeIconRightAligned, icon,
                                    bold);
  }

  @NotNull
  public LookupElementBuilder withInsertHandler(@Nullable InsertHandler<LookupElement> insertHandler) {
    return copy(myAllLookupStrings, insertHandler, myRenderer, myPresentableText, myTailText, myTailGrayed, myTypeText,
                myTypeGrayed, myTypeIcon, myTypeIconRightAligned, myIcon, myBold);
  }

  @NotNull
  public LookupElementBuilder withRenderer(@Nullable LookupElementRenderer<LookupElement> renderer) {
    return copy(myAllLookupStrings, myInsertHandler, renderer, myPresentableText, myTailText, myTailGrayed, myTypeText,
                myTypeGrayed, myTypeIcon, myTypeIconRightAligned, myIcon, myBold);
  }

  @NotNull
  public LookupElementBuilder withIcon(@Nullable Icon icon) {
    return copy(myAllLookupStrings, myInsertHandler, myRenderer, myPresentableText, myTailText, myTailGrayed, myTypeText,
                myTypeGrayed, myTypeIcon, myTypeIconRightAligned, icon, myBold);
  }

  /**
   * Another string the item is also found by.
   */
  @NotNull
  public LookupElementBuilder withLookupString(@NotNull String another) {
    Set<String> strings = new LinkedHashSet<>(myAllLookupStrings);
    strings.add(another);
    return copy(Collections.unmodifiableSet(strings), myInsertHandler, myRenderer, myPresentableText, myTailText,
                myTailGrayed, myTypeText, myTypeGrayed, myTypeIcon, myTypeIconRightAligned, myIcon, myBold);
  }

  /**
   * The text shown instead of the lookup string.
   */
  @NotNull
  public LookupElementBuilder withPresentableText(@NotNull String presentableText) {
    return copy(myAllLookupStrings, myInsertHandler, myRenderer, presentableText, myTailText, myTailGrayed, myTypeText,
                myTypeGrayed, myTypeIcon, myTypeIconRightAligned, myIcon, myBold);
  }

  @NotNull
  public LookupElementBuilder withTailText(@Nullable String tailText) {
    return withTailText(tailText, false);
  }

  @NotNull
  public LookupElementBuilder withTailText(@Nullable String tailText, boolean grayed) {
    return copy(myAllLookupStrings, myInsertHandler, myRenderer, myPresentableText, tailText, grayed, myTypeText,
                myTypeGrayed, myTypeIcon, myTypeIconRightAligned, myIcon, myBold);
  }

  @NotNull
  public LookupElementBuilder withTypeText(@Nullable String typeText) {
    return withTypeText(typeText, false);
  }

  @NotNull
  public LookupElementBuilder withTypeText(@Nullable String typeText, boolean grayed) {
    return copy(myAllLookupStrings, myInsertHandler, myRenderer, myPresentableText, myTailText, myTailGrayed, typeText,
                grayed, myTypeIcon, myTypeIconRightAligned, myIcon, myBold);
  }

  @NotNull
  public LookupElementBuilder withTypeText(@Nullable String typeText, @Nullable Icon typeIcon, boolean rightAligned) {
    return copy(myAllLookupStrings, myInsertHandler, myRenderer, myPresentableText, myTailText, myTailGrayed, typeText,
                myTypeGrayed, typeIcon, rightAligned, myIcon, myBold);
  }

  @NotNull
  public LookupElementBuilder bold() {
    return withBoldness(true);
  }

  @NotNull
  public LookupElementBuilder withBoldness(boolean bold) {
    return copy(myAllLookupStrings, myInsertHandler, myRenderer, myPresentableText, myTailText, myTailGrayed, myTypeText,
                myTypeGrayed, myTypeIcon, myTypeIconRightAligned, myIcon, bold);
  }

  @Override
  @NotNull
  public String getLookupString() {
    return myLookupString;
  }

  @Override
  @NotNull
  public Set<String> getAllLookupStrings() {
    return myAllLookupStrings;
  }

  @Override
  @NotNull
  public Object getObject() {
    if (myPsiElementPointer != null) {
      PsiElement element = myPsiElementPointer.getElement();
      return element != null ? element : myPsiElementPointer;
    }
    return myObject;
  }

  @Override
  @Nullable
  public PsiElement getPsiElement() {
    if (myPsiElementPointer != null) {
      return myPsiElementPointer.getElement();
    }
    return super.getPsiElement();
  }

  @Nullable
  public InsertHandler<LookupElement> getInsertHandler() {
    return myInsertHandler;
  }

  @Nullable
  public LookupElementRenderer<LookupElement> getRenderer() {
    return myRenderer;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    if (myInsertHandler != null) {
      myInsertHandler.handleInsert(context, this);
    }
  }

  /**
   * Shows what the builder was given; a renderer, when set, has the last word.
   */
  @Override
  public void renderElement(LookupElementPresentation presentation) {
    // These builder values are always set first and the renderer then changes them; the platform
    // class instead lets a set renderer fill the presentation alone, and applies these values only
    // when no renderer is set.
    presentation.setItemText(myPresentableText != null ? myPresentableText : myLookupString);
    presentation.setIcon(myIcon);
    presentation.setTailText(myTailText, myTailGrayed);
    presentation.setTypeText(myTypeText, myTypeIcon);
    presentation.setTypeGrayed(myTypeGrayed);
    presentation.setTypeIconRightAligned(myTypeIconRightAligned);
    presentation.setItemTextBold(myBold);
    if (myRenderer != null) {
      myRenderer.renderElement(this, presentation);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LookupElementBuilder)) return false;
    LookupElementBuilder that = (LookupElementBuilder)o;
    // Only the lookup string and the object are compared, so copies that differ in insert handler,
    // renderer, texts, icons or boldness count as equal here, while the platform class compares
    // those too.
    return myLookupString.equals(that.myLookupString) && myObject.equals(that.myObject);
  }

  @Override
  public int hashCode() {
    return 31 * myLookupString.hashCode() + myObject.hashCode();
  }
}
