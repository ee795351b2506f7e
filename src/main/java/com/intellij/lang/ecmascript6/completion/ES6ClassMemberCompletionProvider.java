/*
 * Offers completion, inside a class body, of members inherited from superclasses and implemented
 * interfaces. addCompletions finds the member being typed: a field, or a function whose only
 * parameter holds the completion position. It then walks the class hierarchy, collecting
 * non-private, non-static functions, plus TypeScript fields when not completing parameters. Names
 * already declared in the class are skipped. When the overrides setting is on, each suggestion
 * gets a renderer and an insert handler. The handler generates override or implementation text
 * through the create-members fixes, reformats it and places the caret in the new body; in
 * parameter mode only the parameter list is inserted.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSLookupElementRenderer;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.generation.OverrideMethodsFix;
import com.intellij.lang.javascript.highlighting.JSMethodToImplement;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.lang.javascript.validation.fixes.ImplementJSDocMethodsFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMembersFix;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IconUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ClassMemberCompletionProvider extends CompletionProvider<CompletionParameters> {
  /**
   * Getter and setter names are stored with these prefixes in the name set, so "get x", "set x"
   * and a plain member "x" are counted as three different names.
   */
  private static final String GET_PREFIX = "$get$_";
  private static final String SET_PREFIX = "$set$_";
  /**
   * Built lazily on first getValue, and scaled by getImplCompletionIcon to the size of the empty
   * lookup icon.
   */
  public static final AtomicNotNullLazyValue<Icon> IMPLEMENTATION = AtomicNotNullLazyValue.createValue(() -> getImplCompletionIcon(true));
  public static final AtomicNotNullLazyValue<Icon> OVERRIDE = AtomicNotNullLazyValue.createValue(() -> getImplCompletionIcon(false));

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    // Completion runs on an identifier, so the field or parameter sits one level above the
    // position.
    PsiElement parent = parameters.getPosition().getParent();
    PsiElement typeMember = findTypeMember(parent);
    // Neither a field nor a sole parameter was found, so this provider adds nothing.
    if (typeMember == null) {
      return;
    }

    JSClass<?> containingClass = JSUtils.getMemberContainingClass(typeMember);
    // Enums and members outside a class get no inherited-member suggestions.
    if (containingClass == null || containingClass instanceof TypeScriptEnum) {
      return;
    }
    final boolean isTypeScript = DialectDetector.isTypeScript(containingClass);
    // In parameter mode the set stays null, which makes addIfValid accept every name without
    // filtering.
    HashSet<String> existingMembers = typeMember instanceof JSFunction ? null : new HashSet<>();
    if (!(typeMember instanceof JSFunction)) {
      //currently we only suggest overrides of functions and fields, meaning, there could be other members in user scope. Lets compute them first to skip already defined fields
      final PsiElement originalField = CompletionUtil.getOriginalOrSelf(typeMember);
      for (JSElement member : containingClass.getMembers()) {
        final String name = member.getName();
        if (name != null && member != originalField) {
          existingMembers.add(prefixName(member, name));
        }
      }
    }

    // In parameter mode only inherited functions with the same name are offered; for example,
    // typing the parameters of foo suggests only superclass or interface members named foo.
    final String nameToCheck = typeMember instanceof JSFunction ? ((JSFunction)typeMember).getName() : null;
    HashSet<JSElement> forCompletion = new HashSet<>();
    Map<JSClass, JSTypeSubstitutor> typeSubstitutors = new HashMap<>();
    // Called once per class in the hierarchy, and returning true keeps the walk going. The
    // containing class itself is skipped, so only inherited members are collected.
    TypeScriptUtil.JSClassHierarchyProcessor processor = (aClass, typeSubstitutor, fromImplements) -> {
      if (aClass.isEquivalentTo(containingClass)) {
        return true;
      }
      for (JSFunction function : aClass.getFunctions()) {
        if (!function.isConstructor() && !isPrivate(function) && (nameToCheck == null || nameToCheck.equals(function.getName()))) {
          addIfValid(existingMembers, forCompletion, function);
        }
      }
      // Each visited class's substitutor is remembered so that all of them can be merged below for
      // rendering types.
      typeSubstitutors.put(aClass, typeSubstitutor);
      // Fields are offered only for TypeScript and never in parameter mode.
      if (isTypeScript && nameToCheck == null) {
        for (JSField classField : aClass.getFields()) {
          if (!isPrivate(classField)) {
            addIfValid(existingMembers, forCompletion, classField);
          }
        }
      }
      return true;
    };
    JSClassUtils.processClassesInHierarchy(containingClass, true, processor);
    boolean useOverridesCompletion = JSApplicationSettings.getInstance().isUseOverridesCompletion();
    JSTypeSubstitutor substitutor = null;
    // Folds every recorded substitutor into one: the first becomes the start value and each later
    // one is combined into it. It stays null when no other class was visited. HashMap iteration
    // order is unspecified, so the combine order is too.
    for (JSTypeSubstitutor value : typeSubstitutors.values()) {
      if (substitutor == null) {
        substitutor = value;
        continue;
      }
      substitutor = substitutor.combine(value);
    }
    JSTypeSubstitutor finalSubstitutor = substitutor;
    // The paramsOnly flag passed here is true exactly when the member being typed is a function,
    // which means the sole-parameter case.
    forCompletion.forEach(el -> result.consume(createLookupElement(el, containingClass, useOverridesCompletion, finalSubstitutor, typeMember instanceof JSFunction)));
  }

  @Nullable
  private static PsiElement findTypeMember(@Nullable PsiElement parent) {
    if (parent instanceof JSField) {
      return parent;
    } else if (parent instanceof JSParameter) {
      PsiElement grand = parent.getParent();
      if (grand instanceof JSParameterList) {
        JSParameterListElement[] allParams = ((JSParameterList)grand).getParameters();
        if (allParams.length == 1 && allParams[0] == parent) {
          return ObjectUtils.tryCast(grand.getParent(), JSFunction.class);
        }
      }
    }
    return null;
  }

  /**
   * Example: a getter named x becomes "$get$_x", a setter becomes "$set$_x", and any other member
   * keeps "x".
   */
  private static String prefixName(JSElement member, String name) {
    if (member instanceof JSFunction) {
      if (((JSFunction)member).isGetProperty()) {
        name = GET_PREFIX + name;
      }
      if (((JSFunction)member).isSetProperty()) {

        name = SET_PREFIX + name;
      }
    }
    return name;
  }

  /**
   * existingMembers.add returns false for a name already present, so the first class in hierarchy
   * order that supplies a prefixed name wins. Later members with that name are dropped. The name
   * is recorded before the static check, so a static member still reserves its name.
   */
  private static void addIfValid(@Nullable HashSet<String> existingMembers,
                                 HashSet<JSElement> forCompletion,
                                 JSQualifiedNamedElement function) {
    String name = function.getName();
    if (name != null && (existingMembers == null
                         || existingMembers.add(prefixName(function, name)))) {
      JSContext jsContext = function.getJSContext();
      if (jsContext != JSContext.STATIC) {
        forCompletion.add(function);
      }
    }
  }

  /**
   * A member without an attribute list is treated as non-private.
   */
  private static boolean isPrivate(JSAttributeListOwner function) {
    JSAttributeList attributeList = function.getAttributeList();
    if (attributeList != null && attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE) return true;
    return false;
  }

  private static LookupElement createLookupElement(@NotNull JSElement function,
                                                   @NotNull JSClass<?> containingClass,
                                                   boolean useOverridesCompletion,
                                                   @Nullable JSTypeSubstitutor substitutor,
                                                   boolean paramsOnly) {
    String name = function.getName();
    // addIfValid only collects members with a non-null name, so this holds for every element
    // passed in from addCompletions.
    assert name != null;
    final LookupElementBuilder element = LookupElementBuilder.create(function, name).withLookupString(function.getName());
    // With the setting off, the element is a plain name with default presentation and no extra
    // insertion.
    if (!useOverridesCompletion) {
      return element;
    } else {
      final JSLookupElementRenderer renderer = getRenderer(function, containingClass, substitutor, name, false, paramsOnly);
      return element.withRenderer(renderer).withInsertHandler(createInsertHandler(function, containingClass, name, paramsOnly));
    }
  }

  @NotNull
  static JSLookupElementRenderer getRenderer(@NotNull PsiElement function,
                                             @Nullable JSClass<?> containingClass,
                                             @Nullable JSTypeSubstitutor substitutor,
                                             @NotNull String name,
                                             boolean partial,
                                             boolean paramsOnly) {
    String nameTail = null;
    String nameHead = "";
    if (function instanceof JSFunction && !paramsOnly) {
      nameTail = "{...}";
      if (((JSFunction)function).isGetProperty()) {
        nameHead += "get ";
      }
      if (((JSFunction)function).isSetProperty()) {
        nameHead += "set ";
      }
    }
    Icon icon = paramsOnly ? JSLookupUtilImpl.IconHolder.ourParamParamIcon : getIcon(function, containingClass);
    return new JSLookupElementRenderer(nameHead + name, function, JSLookupPriority.SMART_PRIORITY, partial, icon, nameTail,
                                       substitutor, paramsOnly);
  }

  @Nullable
  private static Icon getIcon(@NotNull PsiElement psiElement, @Nullable PsiElement classOfInsertionContext) {
    boolean implemented = false;
    if (classOfInsertionContext instanceof JSClass) {
      JSClass sourceClass = JSResolveUtil.getClassOfContext(psiElement);
      if (sourceClass != null && sourceClass.isInterface()) {
        implemented = true;
      }
    }
    return implemented ? IMPLEMENTATION.getValue() : OVERRIDE.getValue();
  }

  @NotNull
  private static Icon getImplCompletionIcon(boolean implemented) {
    Icon icon = implemented ? AllIcons.Gutter.ImplementingMethod : AllIcons.Gutter.OverridingMethod;
    Icon empty = JSLookupUtilImpl.getEmptyIcon();
    return IconUtil.toSize(icon, empty.getIconWidth(), empty.getIconHeight());
  }

  static InsertHandler<LookupElement> createInsertHandler(@NotNull PsiElement psiElement,
                                                          @NotNull PsiElement classOfInsertionContext,
                                                          @NotNull String name, boolean paramsOnly) {
    // non-function members are inserted as plain names
    if (!(psiElement instanceof JSFunction)) {
      return (context, item) -> {
      };
    }
    if (classOfInsertionContext instanceof JSClass) {
      JSClass sourceClass = JSResolveUtil.getClassOfContext(psiElement);
      if (sourceClass != null && !sourceClass.isInterface()) {
        return (context, item) -> {
          // The anonymous subclass limits the fix to the single chosen function, so
          // buildFunctionText generates only that member.
          OverrideMethodsFix fix = new OverrideMethodsFix((JSClass)classOfInsertionContext) {
            @Override
            public Set<JSQualifiedNamedElement> getElementsToProcess() {
              return ContainerUtil.set(new JSQualifiedNamedElement[]{(JSFunction)psiElement});
            }
          };
          insertFunctionText((JSFunction)psiElement, name, context, fix, classOfInsertionContext, paramsOnly);
        };
      }
    }
    if (psiElement instanceof TypeScriptFunction) {
      return (ctx, item) -> {
        BaseCreateMembersFix<TypeScriptFunction> fix = new TypeScriptImplementMembersFix(classOfInsertionContext, false) {
          @Override
          public Set<TypeScriptFunction> getElementsToProcess() {
            return ContainerUtil.set(new TypeScriptFunction[]{(TypeScriptFunction)psiElement});
          }
        };
        insertFunctionText((TypeScriptFunction)psiElement, name, ctx, fix, classOfInsertionContext, paramsOnly);
      };
    }
    return (ctx, item) -> {
      String bodyText = ImplementJSDocMethodsFix
        .formatFunction(classOfInsertionContext, psiElement.getProject(), new JSMethodToImplement((JSFunction)psiElement, false, ""));
      insertFunctionText(name, ctx, bodyText, classOfInsertionContext);
    };
  }

  private static <T extends JSElement> void insertFunctionText(@NotNull T function,
                                                               @NotNull String name,
                                                               @NotNull InsertionContext context,
                                                               @NotNull BaseCreateMembersFix<T> fix,
                                                               @NotNull PsiElement classOfInsertionContext, boolean paramsOnly) {
    // When the fix yields no text, nothing beyond the already completed name is inserted.
    String functionText = fix.buildFunctionText(function, null);
    if (functionText != null) {
      if (paramsOnly) {
        insertParametersText(function, name, context, functionText);
      } else {
        insertFunctionText(name, context, functionText, classOfInsertionContext);
      }
    }
  }

  private static <T extends JSElement> void insertParametersText(@NotNull T function,
                                                                 @NotNull String name,
                                                                 @NotNull InsertionContext context,
                                                                 String functionText) {
    // Takes the signature before the first '{', then the text between its first '(' and last ')'.
    // For example, "foo(a: string, b) {...}" gives "a: string, b". The method returns early when
    // any delimiter is missing.
    int lBrace = functionText.indexOf('{');
    if (lBrace == -1) return;
    String signature = functionText.substring(0, lBrace);
    int lPar = signature.indexOf('(');
    int rPar = signature.lastIndexOf(')');
    if (lPar == -1 || rPar == -1) return;
    Document document = context.getDocument();
    int offset = context.getStartOffset();
    // Removes the name that completion already inserted at the start offset, since only the
    // parameter list belongs inside the parentheses.
    document.replaceString(offset, offset + name.length(), "");
    String listText = signature.substring(lPar + 1, rPar);
    document.insertString(offset, listText);

    // Only the inserted parameter text is reformatted.
    FormatFixer
      .create(context.getFile(), new TextRange(offset, offset + listText.length()), context.getDocument(),
              FormatFixer.Mode.Reformat).fixFormat();
  }

  private static void insertFunctionText(@NotNull String name,
                                         @NotNull InsertionContext context,
                                         @NotNull String functionText,
                                         @NotNull PsiElement classOfInsertionContext) {
    // Splits the generated text around "name(". For "public foo(a) {}" with name foo, the prefix
    // is "public " and restText is "(a) {}". A match at index 0 gives an empty prefix.
    int indexOfName = functionText.indexOf(name + "(");
    String prefix = indexOfName > 0 ? functionText.substring(0, indexOfName) : "";

    String restText = functionText.substring(prefix.length() + name.length());
    int startOffset = context.getEditor().getCaretModel().getOffset();
    Document document = context.getDocument();
    // The completed name is already in the document, so the rest goes at the caret, just after the
    // name.
    document.insertString(startOffset, restText);
    if (!prefix.isEmpty()) {
      // Object literal members cannot carry "public", so that modifier is trimmed there. The
      // prefix goes before the name, and the range start moves back to cover it.
      String toInsert = classOfInsertionContext instanceof JSObjectLiteralExpression ? StringUtil.trimStart(prefix, "public ") : prefix;
      document.insertString(context.getStartOffset(), toInsert);
      startOffset = context.getStartOffset();
    }
    // The document is committed before reformatting and PSI lookup, so the tree matches the
    // inserted text.
    context.commitDocument();
    FormatFixer
      .create(context.getFile(),
              new TextRange(startOffset,
                            startOffset + restText.length() + prefix.length() + (prefix.isEmpty() ? 0 : name.length())), document,
              FormatFixer.Mode.Reformat).fixFormat();
    // Finds the generated function from the range start. A body with exactly one statement gets
    // that statement selected, so typing replaces it. Otherwise the caret goes just after the
    // opening brace.
    JSFunction func = PsiTreeUtil.getParentOfType(context.getFile().findElementAt(startOffset), JSFunction.class);
    JSBlockStatement block = PsiTreeUtil.getChildOfType(func, JSBlockStatement.class);
    if (block != null) {
      JSSourceElement[] statements = block.getStatementListItems();
      if (statements.length == 1) {
        final JSSourceElement statement = statements[0];
        TextRange range = statement.getTextRange();
        context.getEditor().getCaretModel().moveToOffset(range.getStartOffset());

        context.getEditor().getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset());
      } else {
        context.getEditor().getCaretModel().moveToOffset(block.getFirstChild().getTextOffset() + 1);
      }
    }
  }
}
