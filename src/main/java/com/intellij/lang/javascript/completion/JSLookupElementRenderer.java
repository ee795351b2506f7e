/*
 * Renders JavaScript completion items: item text, icon, strikeout for deprecated elements, faded
 * styling for partial or Object members, and type and tail text. The constructor stores
 * NOT_COMPUTED as the element's TYPE_AND_TAIL user data, then submits a background task that
 * computes the type and tail texts and writes them back to that same key. renderElement reads the
 * key, may wait once through the completion service, and shows "[incomplete]" if the value is
 * still the sentinel. Copies made by copyWithIcon and copyWithPartial pass a null element, so they
 * start no computation and read only what is already stored.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLookupElementRenderer extends LookupElementRenderer<LookupElement> {
  private final String myName;
  private final JSLookupPriority myPriority;
  private final boolean myPartial;
  private final Icon myIcon;
  private final String myTailPostfix;
  private final @Nullable JSTypeSubstitutor myTypeSubstitutor;
  private final boolean myParamsOnly;

  /**
   * Short form with no icon, no tail postfix, and the item text shown normally.
   */
  public JSLookupElementRenderer(String name, @Nullable PsiElement element, @Nullable JSLookupPriority priority, boolean isPartial, final @Nullable JSTypeSubstitutor typeSubstitutor) {
    this(name, element, priority, isPartial, null, null, typeSubstitutor, false);
  }

  public JSLookupElementRenderer(String name, @Nullable PsiElement element, @Nullable JSLookupPriority priority, boolean isPartial,
                                 @Nullable Icon icon, @Nullable String tailPostfix, final @Nullable JSTypeSubstitutor typeSubstitutor,
                                 boolean paramsOnly) {
    myName = name;
    myPriority = priority;
    myPartial = isPartial;
    myIcon = icon;
    myTailPostfix = tailPostfix;
    myTypeSubstitutor = typeSubstitutor;
    myParamsOnly = paramsOnly;
    if (element != null) {
      // Stored before the task is submitted, so a render that runs first sees NOT_COMPUTED rather
      // than null; null is kept for invalid elements, for which no type or tail is shown.
      element.putUserData(TYPE_AND_TAIL, NOT_COMPUTED);
      JSCompletionService.getInstance(element.getProject()).submitBackgroundActivity(() -> {
        AtomicReference<JSLookupUtilImpl.TypeAndTail> result = new AtomicReference<>(NOT_COMPUTED);
        // On the dispatch thread the value is computed directly; elsewhere it runs in a read
        // action that yields to write actions, and if that run is cancelled the result keeps
        // NOT_COMPUTED and that is what gets stored.
        if (ApplicationManager.getApplication().isDispatchThread()) {
          result.set(computeTypeAndTail(element, typeSubstitutor));
        }
        else {
          ProgressIndicatorUtils
            .runInReadActionWithWriteActionPriority(() -> result.set(computeTypeAndTail(element, typeSubstitutor)));
        }
        element.putUserData(TYPE_AND_TAIL, result.get());
      });
    }
  }

  @Nullable
  private static JSLookupUtilImpl.TypeAndTail computeTypeAndTail(@NotNull PsiElement element, JSTypeSubstitutor typeSubstitutor) {
    // Lets a cancelled background task stop before doing any work.
    ProgressManager.checkCanceled();
    return element.isValid() ? JSLookupUtilImpl.getTypeAndTailTexts(element, typeSubstitutor) : null;
  }

  private static final String KEY = "JSLookupElementRenderer.TYPE_AND_TAIL";
  private static final Key<JSLookupUtilImpl.TypeAndTail> TYPE_AND_TAIL = new Key<>(KEY);
  /**
   * Sentinel compared by identity in renderElement, so its placeholder texts are never displayed.
   */
  private static final JSLookupUtilImpl.TypeAndTail NOT_COMPUTED = new JSLookupUtilImpl.TypeAndTail("$NA$", "$NA$", "");

  @Override
  public void renderElement(LookupElement element, LookupElementPresentation presentation) {
    // Bold-checking presentations return here with nothing set on them.
    if (presentation instanceof JSLookupUtilImpl.BoldCheckingLookupElementPresentation) return;
    // Null when the lookup element has no PSI element or it is no longer valid; every later step
    // treats null as having no element.
    final PsiElement value = getValidElement(element);
    if (!myParamsOnly) {
      // Private sharp items get a "#" prefix, e.g. name "count" is shown as "#count".
      presentation.setItemText(JSUtils.isPrivateSharpItem(value) ? "#" + myName : myName);
    }
    boolean real = presentation.isReal();
    // An explicit icon wins; otherwise only real presentations compute the element icon, and
    // others get the empty icon.
    final Icon icon = myIcon != null ? myIcon : real ? JSLookupUtilImpl.getLookupElementIcon(value) : JSLookupUtilImpl.getEmptyIcon();
    presentation.setIcon(icon);
    JSCompletionService service = value == null ? null : JSCompletionService.getInstance(value.getProject());

    // && binds tighter than ||, so decoration runs when the priority is at least MAX_PRIORITY, or
    // the presentation is real, or only parameters are shown; compareTo follows enum declaration
    // order.
    if (myPriority != null && myPriority.compareTo(JSLookupPriority.MAX_PRIORITY) >= 0 || real || myParamsOnly) {
      if (real) {
        presentation.setStrikeout(JSDocumentationUtils.isDeprecated(value));
      }
      boolean isPartialLike = isPartialOrObjectMember(value);
      // In unit tests boldness stands in for the faded colour, bold meaning not partial-like.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        presentation.setItemTextBold(!isPartialLike);
      }
      else if (isPartialLike && icon != null && real) {
        // Alpha 150 of 255 fades the existing foreground rather than replacing its colour.
        Color color = UIUtil.toAlpha(presentation.getItemTextForeground(), 150);
        presentation.setItemTextForeground(color);
        presentation.setIcon(service != null ? service.getPartialIcon(icon) : icon);
      }
      if (value != null) {
        JSLookupUtilImpl.TypeAndTail data = value.getUserData(TYPE_AND_TAIL);
        // service is non-null here because value is non-null; the key is read again only if the
        // wait reports success.
        if (data == NOT_COMPUTED && service.awaitWithTimeout()) {
          data = value.getUserData(TYPE_AND_TAIL);
        }
        if (data == NOT_COMPUTED) {
          presentation.setTailText("[incomplete]", true);
        }
        else if (data != null) {
          renderTypeAndTail(presentation, data, value, isPartialLike);
        }
      }
      else {
        // With no element only the postfix is shown, which may be null.
        presentation.setTailText(myTailPostfix, false);
      }
    }
  }

  /**
   * True when this renderer is flagged partial, or the element's namespace has the qualified name
   * exactly "Object".
   */
  private boolean isPartialOrObjectMember(@Nullable PsiElement value) {
    if (myPartial) {
      return true;
    }
    if (!(value instanceof JSElementBase)) {
      return false;
    }
    JSQualifiedName namespace = ((JSElementBase)value).getNamespace();
    String name = namespace == null ? null : namespace.getQualifiedName();
    return "Object".equals(name);
  }

  private void renderTypeAndTail(@NotNull LookupElementPresentation presentation,
                                 @NotNull JSLookupUtilImpl.TypeAndTail data,
                                 @Nullable PsiElement element,
                                 boolean isPartialLike) {
    presentation.setTypeText(data.typeText);
    // Partial-like items always get the location, even an empty one; others only when the location
    // is allowed and non-empty, e.g. tail "(a, b)" with location "x.js" becomes "(a, b) x.js".
    String location = isPartialLike || (shouldShowLocation(element) && !StringUtil.isEmpty(data.location)) ? " " + data.location : "";
    String tail = StringUtil.notNullize(data.tailText) + StringUtil.notNullize(myTailPostfix) + location;
    if (myParamsOnly) {
      // The tail becomes the item text with one leading "(" and one trailing ")" removed, e.g.
      // "(a, b)" becomes "a, b".
      presentation.setItemText(StringUtil.trimEnd(StringUtil.trimStart(tail, "("), ")"));
    } else {
      presentation.setTailText(tail, false);
    }
  }

  private boolean shouldShowLocation(@Nullable PsiElement element) {
    // Hides the location for local variables, local parameters and elements whose parent found by
    // JSResolveUtil.findParent is a class.
    return !JSItemPresentation.isLocalVariable(element) && !JSItemPresentation.isLocalParameter(element) &&
           (element == null || !(JSResolveUtil.findParent(element) instanceof JSClass));
  }

  private static @Nullable PsiElement getValidElement(@NotNull LookupElement element) {
    PsiElement value = element.getPsiElement();
    if (value != null && value.isValid()) {
      return value;
    }
    return null;
  }

  @Override
  public LookupElementRenderer<LookupElement> copyWithIcon(@NotNull Icon icon) {
    // A null element here means no new background computation; the copy reuses the data already on
    // the PSI element.
    return new JSLookupElementRenderer(myName, null, myPriority, myPartial, icon, myTailPostfix, myTypeSubstitutor, myParamsOnly);
  }

  @Override
  public @NotNull LookupElementRenderer<LookupElement> copyWithPartial(boolean isPartial) {
    return new JSLookupElementRenderer(myName, null, myPriority, isPartial, myIcon, myTailPostfix, myTypeSubstitutor, myParamsOnly);
  }
}
