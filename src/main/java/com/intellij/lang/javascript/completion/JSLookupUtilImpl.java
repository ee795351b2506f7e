/*
 * Builds and adjusts code-completion lookup elements for JavaScript, TypeScript and ActionScript
 * PSI elements. The createPrioritizedLookupItem overloads all lead to one method that decides
 * whether an item is made at all, then attaches a JSLookupElementRenderer, a
 * JSLookupElementInsertHandler and a priority. getTypeAndTailTexts works out the type text,
 * signature tail and location string that renderers show beside an item. setBold, withPartial and
 * setForceQualify unwrap a PrioritizedLookupElement to reach the inner LookupElementBuilder and
 * change it. setBold and withPartial then call wrapWithPriority, so a rebuilt item keeps its
 * priority, grouping and explicit proximity.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.hint.ShowParameterInfoHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.generation.TypeScriptImplementMembersHandler;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.PlatformIcons;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.ui.EmptyIcon;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLookupUtilImpl {
  /**
   * Threshold for willCreateLookupElement: during smart completion, only priorities that compare
   * greater than this one produce items.
   */
  private static final JSLookupPriority MY_LAST_VALUE_WITHOUT_PRIORITY = JSLookupPriority.RELEVANT_SMARTNESS_PRIORITY;
  @NotNull
  private static final InsertHandler<LookupElement> PARAM_LIST_INSERT_HANDLER = (context, item) -> {
    int startOffset = context.getTailOffset();
    int endOffset = CharArrayUtil.shiftForwardUntil(context.getDocument().getImmutableCharSequence(), startOffset, ")");
    context.getDocument().deleteString(startOffset, endOffset);
  };

  public static final Icon SEVERAL_DEFINITIONS_ICON = AllIcons.Nodes.MultipleTypeDefinitions;

  @NotNull
  public static LookupElementBuilder createMultiparamCompletionItem(PsiElement element,final String lookupString) {
    // With no element the item is a plain string; otherwise a smart pointer keeps the item tied to
    // the PSI element while the document changes.
    final LookupElementBuilder builder = element == null ?
                                         LookupElementBuilder.create(lookupString) :
                                         LookupElementBuilder.createWithSmartPointer(lookupString, element);

    return builder.
      withIcon(IconHolder.ourParamParamIcon).
      withInsertHandler(PARAM_LIST_INSERT_HANDLER);
  }

  /**
   * Holds the three presentation strings from getTypeAndTailTexts; any of them may be null.
   */
  public static class TypeAndTail {
    final String typeText;
    final String tailText;
    final String location;

    public TypeAndTail(final String _typeText, final String _tailText, final String _location) {
      typeText = _typeText;
      tailText = _tailText;
      location = _location;
    }

    @Override
    public String toString() {
      // Debug form, for example "number;(a: string)@(pkg)".
      return typeText + ";" + tailText + "@" + location;
    }

    public String getTailAndType() {
      // Puts the signature before the type, for example "(x)" and "void" give "(x):void".
      return tailText + ":" + typeText;
    }
  }

  /**
   * Named types pass unless their text ends with "Constructor" and they come from the core
   * predefined libraries. Other types pass only when non-null and free of evaluable and record
   * parts. A null type is therefore rejected.
   */
  private static boolean isTypeAcceptableForLookupElement(@Nullable JSType type) {
    if (type instanceof JSNamedType) {
      String text = type.getTypeText();
      return !text.endsWith("Constructor") ||
             !JSCorePredefinedLibrariesProvider.isLibraryElement(type.getSourceElement());
    }
    return type != null && !JSTypeUtils.hasTypes(type, JSEvaluableType.class, JSRecordType.class);
  }

  @NotNull
  public static TypeAndTail getTypeAndTailTexts(@NotNull PsiElement element, @Nullable final JSTypeSubstitutor typeSubstitutor) {
    String typeText = null;
    String tailText = null;
    String location = null;
    JSFunctionItem possibleFunction = JSPsiImplUtils.calculatePossibleFunction(element, null, false);

    // During completion the function may live in the file copy; switching to the original element
    // makes the signature come from the real file.
    if (possibleFunction != null && possibleFunction.isValid()) {
      JSFunctionItem original = (JSFunctionItem)CompletionUtil.getOriginalElement(possibleFunction);
      if (original != null) possibleFunction = original;
    }

    if (possibleFunction != null && possibleFunction.isValid()) {
      JSType type = possibleFunction.getReturnType();

      // A setter declares a void return, so its value type is taken from the set accessor instead,
      // when one can be found.
      if (type instanceof JSVoidType && possibleFunction.isSetProperty()) {
        JSType typeFromSetAccessor = JSResolveUtil.getTypeFromSetAccessor(possibleFunction);
        if (typeFromSetAccessor != null) {
          type = typeFromSetAccessor;
        }
      }

      // The substitutor turns generic parameters into the concrete types of the current context
      // before the text is rendered.
      if (isTypeAcceptableForLookupElement(type)) {
        type = JSTypeUtils.applyGenericArguments(type, typeSubstitutor);
        typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }
    else if (element instanceof JSClass || element instanceof JSNamespaceDeclaration) {
      if (DialectDetector.isActionScript(element)) {
        typeText = JSItemPresentation.getFileName(element.getContainingFile());
      }
    } else {
      JSType type = JSTypeUtils.getTypeOfElement(element);
      if (isTypeAcceptableForLookupElement(type)) {
        type = JSTypeUtils.applyGenericArguments(type, typeSubstitutor);
        typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
      }
    }

    // Tail text comes only from functions; getFunctionTailText returns null for accessors, so
    // those keep a null tail.
    if (possibleFunction != null && possibleFunction.isValid()) {
      String functionTail = getFunctionTailText(possibleFunction, typeSubstitutor);
      if (functionTail != null) tailText = functionTail;
    }

    // The location is computed in every branch, including when type and tail are null.
    location = getPackageLocationString(element);

    return new TypeAndTail(typeText, tailText, location);
  }

  @Nullable
  private static String getPackageLocationString(@NotNull PsiElement original) {
    // Elements without a qualified name fall back to the location their navigation presentation
    // gives.
    if (!(original instanceof JSQualifiedNamedElement)) return getLocationStringFromPresentation(original);

    String location;
    final JSElementBase elt = (JSElementBase)original;
    PsiElement parent = JSResolveUtil.findParent(original);
    // Top-level declarations, inside a package statement or directly in a file, and XML-backed
    // classes show their namespace in parentheses, such as "(a.b)". Nested ones, or ones without a
    // namespace, use the presentation.
    if (parent instanceof JSPackageStatement || parent instanceof JSFile || elt instanceof XmlBackedJSClass) {

      JSQualifiedName namespace = elt.getNamespace();

      if (namespace != null) {
        String namespaceName = namespace.getQualifiedName();

        location = "(" + namespaceName + ")";
      }
      else {
        location = getLocationStringFromPresentation(original);
      }
    }
    else {
      location = getLocationStringFromPresentation(original);
    }

    return location;
  }

  @Nullable
  public static Icon getLookupElementIcon(@Nullable PsiElement element) {
    Icon icon;
    // Interfaces and type aliases are JSClass instances too, so they are tested inside this branch
    // before the generic class icon is chosen.
    if (element instanceof JSClass) {
      if (element instanceof TypeScriptInterface) {
        icon = PlatformIcons.INTERFACE_ICON;
      }
      else if (element instanceof TypeScriptTypeAlias) {
        icon = JavaScriptPsiIcons.Classes.Alias;
      }
      else {
        icon = PlatformIcons.CLASS_ICON;
      }
    }
    else if (element instanceof JSElement || element instanceof CssClass || element instanceof PsiFile) {
      // Asks the element for its own icon with no extra flags.
      icon = element.getIcon(0);
    }
    else if (element instanceof XmlElement) {
      icon = JSIconProvider.HTML_TAG_ICON;
    }
    else {
      // The empty icon has the class icon's size, so items without icons keep their text aligned
      // with the others.
      icon = getEmptyIcon();
    }
    return icon;
  }

  @Nullable
  public static String getFunctionTailText(JSFunctionItem function, @Nullable JSTypeSubstitutor typeSubstitutor) {
    // Getters and setters get no tail and show as plain properties.
    if (function.isGetProperty() || function.isSetProperty()) return null;
    StringBuilder tailText = new StringBuilder();
    if (function instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] typeParameters = ((TypeScriptTypeParameterListOwner)function).getTypeParameters();
      // Type parameters are listed only when the substitutor does not cover every one of them,
      // giving tails such as "<T, U>(a: T, b: U)".
      if (typeParameters.length > 0 && !hasAllSubstitutions(typeSubstitutor, typeParameters)) {
        tailText.append('<').append(StringUtil.join(typeParameters, typeParameter -> typeParameter.getName(), ", ")).append('>');
      }
    }
    tailText.append("(");
    final JSParameterItem[] params = function.getParameters();

    for (int i = 0; i < params.length; i++) {
      final JSParameterItem param = params[i];
      if (i != 0) tailText.append(", ");
      // Each parameter is rendered by the parameter-info handler, with the same substitutor and
      // type describer.
      tailText.append(JSParameterInfoHandler.getSignatureForParameter(param, typeSubstitutor, JSParameterInfoHandler.TYPE_DESCRIBER));
    }
    tailText.append(")");
    return tailText.toString();
  }

  private static boolean hasAllSubstitutions(@Nullable JSTypeSubstitutor typeSubstitutor, TypeScriptTypeParameter[] typeParameters) {
    // No substitutor means nothing is bound, so the caller shows the type parameters. An empty
    // array would return true, but the caller passes only non-empty ones.
    if (typeSubstitutor == null) return false;
    for (TypeScriptTypeParameter p : typeParameters) {
      if (!typeSubstitutor.containsId(p.getGenericId())) return false;
    }
    return true;
  }

  @Nullable
  private static String getLocationStringFromPresentation(@Nullable PsiElement element) {
    // Returns null for non-navigable elements, but an empty string when a navigable element has no
    // presentation or no location.
    if (!(element instanceof NavigationItem)) return null;
    ItemPresentation presentation = ((NavigationItem)element).getPresentation();

    if (presentation != null) {
      String locationString =
        presentation instanceof JSItemPresentation ?
        ((JSItemPresentation)presentation).getLocationString(true) :
        presentation.getLocationString();
      if (locationString != null) {
        // Adds parentheses unless the location already starts with "(", so "lib.d.ts" becomes
        // "(lib.d.ts)".
        boolean needBraces = !locationString.startsWith("(");
        if (needBraces) locationString = "(" + locationString + ")";
        return locationString;
      }
    }
    return "";
  }

  /**
   * Items are always made outside smart completion; inside it, only priorities above the threshold
   * are made.
   */
  public static boolean willCreateLookupElement(@NotNull JSLookupPriority priority) {
    return
      priority.compareTo(MY_LAST_VALUE_WITHOUT_PRIORITY) > 0 ||
        !JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
  }

  /**
   * Examples: "a.b.C" gives "C". A generic signature found by extractGenericSignature has its
   * element type shortened recursively and is shown as "Vector.<...>". A name containing any of <
   * [ ( = { is returned unchanged, since its dots may sit inside nested type text.
   */
  public static String getShortName(String qName) {
    final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(qName);
    String textToRender;
    if (signature != null) {
      textToRender = "Vector.<"+getShortName(signature.genericType)+">";
    } else {
      if (!StringUtil.containsAnyChar(qName, "<[(={")) {
        textToRender = qName.substring(qName.lastIndexOf('.') + 1);
      } else textToRender = qName;
    }
    return textToRender;
  }
  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiNamedElement element) {
    // A null name becomes an empty lookup string.
    return createLookupElement(element, StringUtil.notNullize(element.getName()));
  }

  @NotNull
  public static LookupElementBuilder createLookupElement(@NotNull final PsiElement element, String name) {
    // Rendered at MAX_PRIORITY, not partial and without a substitutor.
    return LookupElementBuilder.createWithSmartPointer(name, element)
      .withRenderer(new JSLookupElementRenderer(name, element, JSLookupPriority.MAX_PRIORITY, false, null));
  }

  @NotNull
  public static LookupElement createPrioritizedLookupElement(@NotNull final PsiNamedElement element, @NotNull final JSLookupPriority priority) {
    return PrioritizedLookupElement.withPriority(createLookupElement(element), priority.getPriorityValue());
  }

  /**
   * Objects that are not lookup elements become plain bold items built from their toString text.
   */
  public static LookupElement toBoldLookupElement(@NotNull Object lookupElement) {
    return lookupElement instanceof LookupElement ?
           setBold((LookupElement)lookupElement, true) :
           LookupElementBuilder.create(lookupElement.toString()).bold();
  }

  @Contract("null, _ -> true; _, null -> true")
  public static boolean matchElementWithContext(@Nullable PsiElement element, @Nullable PsiElement place) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(place);
    if (holder == null) return true;

    if (element instanceof ES6DecoratorDeclaration &&
        (!holder.hasFeature(JSLanguageFeature.DECORATOR_DECLARATIONS) || !JSUtils.isDecoratorAccessContext(place))) {
      return false;
    }

    return true;
  }

  @NotNull
  public static LookupElement createLookupItemForStaticCall(@NotNull final JSElement methodElement, @NotNull final JSElement ownerElement) {
    // The lookup string is "Owner.method". On insertion, braces are added if needed and parameter
    // info is shown.
    final LookupElementBuilder builder = createLookupElement(methodElement, ownerElement.getName() + "." + methodElement.getName());
    final LookupElement element = PrioritizedLookupElement.withPriority(
      builder.withInsertHandler((c, i) -> {
        JSInsertHandler.insertBracesIfNeeded(c, 1);
        new ShowParameterInfoHandler().invoke(c.getProject(), c.getEditor(), c.getFile());
      }),
      JSLookupPriority.SMART_PRIORITY.getPriorityValue()
    );
    return element;
  }

  @NotNull
  public static LookupElement createImplementAbstractOrInterfaceLookupItem(@NotNull final PsiElement namedElement, @NotNull String className) {
    // Interfaces are offered with "implements", everything else with "extends". The class name is
    // an extra lookup string, and "Name{...}" is what the list shows.
    final String extendsWord = namedElement instanceof JSClass && ((JSClass)namedElement).isInterface() ? "implements" : "extends";
    final LookupElementBuilder builder = createLookupElement(namedElement, "class " + extendsWord + " " + className + " {}");
    final LookupElement element = PrioritizedLookupElement.withPriority(
      builder.withLookupString(className).withPresentableText(className + "{...}").withInsertHandler((c, i) -> generateMissingMembersForItem(c)),
      JSLookupPriority.SMART_PRIORITY.getPriorityValue());
    return element;
  }

  private static String elementOrNullDesc(Object element) {
    return element == null ? "(null)" : element.getClass().getName();
  }

  /**
   * Moves the caret to the item start so the implement-members handler works on the class found
   * there. If there is no enclosing class, an error is logged with both element kinds and nothing
   * is generated.
   */
  private static void generateMissingMembersForItem(@NotNull InsertionContext c) {
    final Editor editor = c.getEditor();
    final int startOffset = c.getStartOffset();
    editor.getCaretModel().moveToOffset(startOffset);
    final PsiElement element = c.getFile().findElementAt(startOffset);
    final JSClass jsClass = PsiTreeUtil.getParentOfType(element, JSClass.class);
    if (jsClass == null) {
      Logger.getInstance(JSLookupUtilImpl.class).error("Class not found, element: " + elementOrNullDesc(element) +
        "context: " + elementOrNullDesc(PsiTreeUtil.getParentOfType(element, JSExecutionScope.class)));
      return;
    }
    TypeScriptImplementMembersHandler handler = new TypeScriptImplementMembersHandler();
    // Skipping the chooser dialog makes the handler generate all missing members at once.
    handler.setSkipMemberChooserDialog(true);
    handler.invoke(c.getProject(), editor, c.getFile());
    // Afterwards the caret goes to the end offset of the class, read after the handler has run.
    editor.getCaretModel().moveToOffset(jsClass.getTextRange().getEndOffset());
  }

  public static class IconHolder {
    public static final Icon ourEmptyIcon = EmptyIcon.create(PlatformIcons.CLASS_ICON);
    public static final Icon ourParamParamIcon = PlatformIcons.PARAMETER_ICON;
  }

  public static Icon getEmptyIcon() {
    return IconHolder.ourEmptyIcon;
  }

  /**
   * Empty subclass that isBold passes to renderElement as the presentation to fill in.
   */
  public static class BoldCheckingLookupElementPresentation extends LookupElementPresentation {
  }

  public static boolean isBold(@Nullable LookupElement element) {
    // The priority wrapper is removed first. Only builders are rendered to check boldness; any
    // other element counts as not bold.
    if (element instanceof PrioritizedLookupElement) element = ((PrioritizedLookupElement)element).getDelegate();

    if (element instanceof LookupElementBuilder) {
      BoldCheckingLookupElementPresentation presentation = new BoldCheckingLookupElementPresentation();
      element.renderElement(presentation);
      return presentation.isItemTextBold();
    }
    return false;
  }

  @NotNull
  public static LookupElement withPartial(@NotNull LookupElement element, boolean partial) {
    LookupElement delegate = element;

    if (element instanceof PrioritizedLookupElement) {
      delegate = ((PrioritizedLookupElement)element).getDelegate();
    }

    if (delegate instanceof LookupElementBuilder) {
      final LookupElementRenderer<LookupElement> renderer = ((LookupElementBuilder)delegate).getRenderer();

      if (renderer instanceof JSLookupElementRenderer) {
        final JSLookupElementRenderer jsLookupElementRenderer = (JSLookupElementRenderer)renderer;
        final LookupElementRenderer<LookupElement> copy = jsLookupElementRenderer.copyWithPartial(partial);
        if (copy != jsLookupElementRenderer) {
          LookupElementBuilder newElement = ((LookupElementBuilder)delegate).withRenderer(copy);
          return wrapWithPriority(element, newElement);
        }
        return element;
      }
    }

    return element;

  }
  @Nullable
  @Contract("null,_ -> null; !null,_ -> !null")
  public static LookupElement setBold(@Nullable LookupElement lookupElement,  boolean withBoldness) {
    // Returns early when boldness already matches. A null element is not bold, so asking for false
    // returns null at once, and asking for true falls through to return null as well.
    if (isBold(lookupElement) == withBoldness) return lookupElement;
    LookupElement actualElement = lookupElement;

    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement)lookupElement).getDelegate();
    }

    if (lookupElement instanceof LookupElementBuilder) {
      final LookupElementBuilder newElement = ((LookupElementBuilder)lookupElement).withBoldness(withBoldness);
      return wrapWithPriority(actualElement, newElement);
    }
    return actualElement;
  }

  /**
   * Rebuilds the wrapper chain around the new builder, so a rebuilt item keeps the old sort order
   * and grouping. Elements that were never prioritized are returned bare.
   */
  public static LookupElement  wrapWithPriority(@NotNull LookupElement oldActualElement, @NotNull LookupElementBuilder newElement) {
    if (oldActualElement instanceof PrioritizedLookupElement) {
      return PrioritizedLookupElement.withExplicitProximity(
        PrioritizedLookupElement
          .withGrouping(
            PrioritizedLookupElement.withPriority(newElement, ((PrioritizedLookupElement)oldActualElement).getPriority()),
            ((PrioritizedLookupElement)oldActualElement).getGrouping()
          ),
        ((PrioritizedLookupElement)oldActualElement).getExplicitProximity());
    } else {
      return newElement;
    }
  }

  /**
   * Changes the existing insert handler in place instead of creating a new element; nothing
   * happens unless the handler is a JSLookupElementInsertHandler.
   */
  public static void setForceQualify(@Nullable LookupElement lookupElement) {
    if (lookupElement instanceof PrioritizedLookupElement) {
      lookupElement = ((PrioritizedLookupElement)lookupElement).getDelegate();
    }
    if (lookupElement instanceof LookupElementBuilder) {
      final InsertHandler<LookupElement> handler = ((LookupElementBuilder)lookupElement).getInsertHandler();
      if (handler instanceof JSLookupElementInsertHandler) {
        ((JSLookupElementInsertHandler)handler).setForceQualify(true);
      }
    }
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value, @NotNull String name,final JSLookupPriority priority) {
    return createPrioritizedLookupItem(value, name, priority,  false, null);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value,
                                                          @NotNull String name,
                                                          @NotNull JSLookupPriority priority,
                                                          boolean partial,
                                                          @Nullable final JSTypeSubstitutor substitutor) {
    return createPrioritizedLookupItem(value, name, priority, partial, substitutor, false);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value, @NotNull String name,
                                                          @NotNull JSLookupPriority priority, boolean partial,
                                                          @Nullable final JSTypeSubstitutor substitutor,
                                                          boolean indexer) {
    return createPrioritizedLookupItem(value, name, priority, partial, substitutor, indexer, null);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value, @NotNull String name,
                                                          @NotNull JSLookupPriority priority, boolean partial,
                                                          @Nullable final JSTypeSubstitutor substitutor,
                                                          boolean indexer,
                                                          @Nullable String lookupString) {
    return createPrioritizedLookupItem(value, name, priority, partial, substitutor, indexer, lookupString, null);
  }

  @Nullable
  public static LookupElement createPrioritizedLookupItem(@Nullable PsiElement value, @NotNull String name,
                                                          @NotNull JSLookupPriority priority, boolean partial,
                                                          @Nullable final JSTypeSubstitutor substitutor,
                                                          boolean indexer,
                                                          @Nullable String lookupString,
                                                          @Nullable Runnable insertHandlerCallback) {
    // Returns null when smart completion filters out this priority, so callers must handle a
    // missing item.
    if (!willCreateLookupElement(priority)) return null;

    // Lets a cancelled completion stop here while many items are being built.
    ProgressManager.checkCanceled();
    
    LookupElementBuilder builder = value == null ? LookupElementBuilder.create(
      name) : LookupElementBuilder.createWithSmartPointer(name, value);
    builder = builder.withRenderer(new JSLookupElementRenderer(name, value, priority, partial, substitutor)).withInsertHandler(new JSLookupElementInsertHandler(indexer, insertHandlerCallback));

    // A quoted name such as "'foo'" also gets foo as a lookup string, so typing without quotes
    // still matches.
    if (lookupString == null && StringUtil.isQuotedString(name)) {
      lookupString = StringUtil.unquoteString(name);
    }
    if (lookupString != null) {
      builder = builder.withLookupString(lookupString);
    }

    JSLookupPriority lookupPriority = priority;
    // Indexer items are moved one step down the priority levels.
    if (indexer) lookupPriority = findPreviousPriority(lookupPriority);
    // Implicit prototype elements always get NESTING_LEVEL_REST, overriding the given priority and
    // the indexer step.
    if (value instanceof JSImplicitPrototypeElement) lookupPriority = JSLookupPriority.NESTING_LEVEL_REST;

    return JSCompletionUtil.withJSLookupPriority(builder, lookupPriority);
  }

  @NotNull
  private static JSLookupPriority findPreviousPriority(@NotNull JSLookupPriority priority) {
    // Moves the local-scope maximum and the first two nesting levels one step down; every other
    // priority is returned unchanged.
    if (priority == JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY) return JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC;
    else if (priority == JSLookupPriority.NESTING_LEVEL_1) return JSLookupPriority.NESTING_LEVEL_2;
    else if (priority == JSLookupPriority.NESTING_LEVEL_2) return JSLookupPriority.NESTING_LEVEL_3;

    return priority;
  }
}
