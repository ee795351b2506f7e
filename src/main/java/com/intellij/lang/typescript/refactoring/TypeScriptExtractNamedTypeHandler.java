/*
 * Extracts a TypeScript type expression at the caret or selection into a new named type
 * declaration placed before the enclosing top-level statement, then replaces the original, and
 * optionally equal occurrences, with a reference to it. Control runs from getCandidates through
 * chooseType to invokeForType, which renames clashing inner type parameters, computes the
 * declaration scope and the generic parameters the new type needs, looks for occurrences and, when
 * there are several, asks whether to replace all. invokeForOccurrences then builds and inserts the
 * declaration, rewrites usages, reformats and commits the document. Last, it starts an inline
 * template so the user can rename the new type and its usages together. Candidate, GenericsInfo
 * and the two chooser fields carry state between these steps; each edit runs inside a write action
 * set up by writeCallback.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.validation.fixes.BaseCreateFix;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply buildTypeDeclarationFromText, which creates the declaration node, and may
 * override shouldForceSemicolons, isAcceptableType, adjustCandidate and getNameCandidates to
 * change how candidates are filtered and how text is produced.
 */
public abstract class TypeScriptExtractNamedTypeHandler implements RefactoringActionHandler {
  /**
   * Popup used by chooseType when the caret sits inside more than one acceptable nested type; it
   * receives the candidate types and maps the pick back to its Candidate.
   */
  @NotNull
  private final JSIntroduceTargetChooser<JSTypeDeclaration> myTypeChooser;
  /**
   * Asked only when findOccurrences returns more than one match, the target included; any choice
   * other than ALL replaces the target alone.
   */
  @NotNull
  private final ReplaceAllChooser myReplaceAllChooser;
  /**
   * Fallback base name for the new type when the owner's JS type yields no suggestions.
   */
  protected static final String DEFAULT_NAME = "Created";
  protected static final String THIS_GENERIC_NAME = "TThis";
  protected static final String INFER_GENERIC_NAME_PREFIX = "TInfer";
  /**
   * Placeholder keys stored in the generic-parameter name list; customNames later maps each one to
   * a final name made unique against every collected name, so TThis or TInfer names never collide
   * with existing parameters.
   */
  protected static final String THIS_GENERIC_TEMP_NAME = "_tmp_WS_" + THIS_GENERIC_NAME;
  protected static final String INFER_GENERIC_TEMP_NAME_PREFIX = "_tmp_WS_" + INFER_GENERIC_NAME_PREFIX;

  /**
   * Both choosers are injectable, so a caller can swap the platform popups for fixed answers.
   */
  public TypeScriptExtractNamedTypeHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser,
                                           @NotNull ReplaceAllChooser chooser) {
    myTypeChooser = typeChooser;
    myReplaceAllChooser = chooser;
  }

  /**
   * Default wiring uses the platform target-chooser popup and the simple occurrences chooser.
   */
  public TypeScriptExtractNamedTypeHandler() {
    this(IntroduceTargetChooser::showChooser,
         TypeScriptExtractNamedTypeHandler::showOccurrencesChooser);
  }

  /**
   * True when the selection yields an acceptable type, or, with no selection, when at least one
   * acceptable type encloses the caret.
   */
  public boolean isAvailableOnEditorAndFile(@NotNull final Editor editor, @NotNull final PsiFile file) {
    return !ContainerUtil.isEmpty(getCandidates(editor, file));
  }

  /**
   * Only the editor-based entry point is supported; there is no way to pick a type from bare PSI
   * elements.
   */
  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, DataContext dataContext) {
    invoke(editor, file);
  }

  /**
   * The callback is wrapped by writeCallback because it may run later, from a popup, outside any
   * write action.
   */
  public void invoke(@NotNull Editor editor, @NotNull PsiFile file) {
    final List<Candidate> types = getCandidates(editor, file);
    final Consumer<Candidate> callback = selectedType -> invokeForType(editor, selectedType);
    chooseType(editor, types, writeCallback(callback));
  }

  /**
   * Called within the write action from chooseType; the occurrence callback below is wrapped
   * again, since the replace-all popup answers later, on its own.
   */
  private void invokeForType(@NotNull Editor editor, @NotNull Candidate target) {
    // Must run before getScopeAndGenerics so that inner type parameters already carry their new
    // names when references are resolved.
    target = adjustCandidate(target);
    Pair<JSElement, GenericsInfo> pair = getScopeAndGenerics(target);
    JSElement scope = pair.first;
    // Null when no enclosing file, module or suitable embedded content exists, or when the
    // narrowest use scope is not a JSElement; nothing is changed then.
    if (scope == null) {
      return;
    }
    // A partial union or intersection range is not searched for elsewhere, so only the selected
    // part is replaced. findOccurrences includes the target itself, hence the size check for more
    // than one.
    final List<JSTypeDeclaration> occurrences =
      target.relativeRange == null ? findOccurrences(target.type, scope) : ContainerUtil.emptyList();

    if (occurrences.size() > 1) {
      final Candidate finalTarget = target;
      final Consumer<OccurrencesChooser.ReplaceChoice> callback = choice -> {
        List<JSTypeDeclaration> toReplace = choice == OccurrencesChooser.ReplaceChoice.ALL ? occurrences : ContainerUtil.emptyList();
        invokeForOccurrences(editor, finalTarget, toReplace, scope, pair.second);
      };
      myReplaceAllChooser.invoke(editor, target.type, occurrences, writeCallback(callback));
    }
    else {
      invokeForOccurrences(editor, target, occurrences, scope, pair.second);
    }
  }

  /**
   * Gathers the names of type parameters declared by every enclosing owner up to the file, then
   * renames any type parameter declared inside the extracted type whose name matches one of them,
   * so inner declarations keep names distinct from parameters the new type may receive from
   * outside.
   */
  protected Candidate adjustCandidate(Candidate target) {
    Set<String> names = new HashSet<>();
    PsiElement parent = target.type.getParent();
    while (parent != null && !(parent instanceof PsiFile)) {
      if (parent instanceof TypeScriptTypeParameterListOwner) {
        names.addAll(ContainerUtil.map(((TypeScriptTypeParameterListOwner)parent).getTypeParameters(),
                                       p -> p.getName()));
      }
      parent = parent.getParent();
    }
    return adjustWithGenerics(target, names);
  }

  /**
   * @param target the explicit candidate to create type for.
   * @param scope parent of the new definition, also used to find name suggestions.
   * @param occurrences other occurrences to replace.
   */
  void invokeForOccurrences(@NotNull final Editor editor,
                            @NotNull final Candidate target,
                            @NotNull final List<JSTypeDeclaration> occurrences,
                            @NotNull final JSElement scope,
                            @NotNull GenericsInfo genericParameters) {
    // Occurrences come in document order, so the first one is compared with the target to find the
    // earliest use; the declaration must precede it.
    final JSTypeDeclaration firstInScope =
      occurrences.size() > 0 && occurrences.get(0).getTextRange().getStartOffset() < target.type.getTextRange().getStartOffset()
      ? occurrences.get(0) : target.type;

    // Climbs to the ancestor that sits directly in the scope, or in a block that is the scope's
    // direct child, so the declaration lands before that whole statement.
    PsiElement anchor = PsiTreeUtil.findFirstParent(
      firstInScope,
      element -> {
        PsiElement parent = element.getParent();
        return scope.isEquivalentTo(parent)
               || parent instanceof JSBlockStatement && scope.isEquivalentTo(parent.getParent());
      });

    // Moving the anchor to a leading comment keeps that comment attached to its statement rather
    // than to the new type.
    anchor = JSPsiImplUtils.findLeadingCommentOrSelf(anchor);

    if (anchor == null) {
      return;
    }
    JSType jsType = getJSType(target.type);
    List<String> nameCandidates = getNameCandidates(scope, jsType);
    final Map<String, String> customNames = new HashMap<>();

    // A type parameter contributes its full text, keeping any constraint or default such as "T
    // extends string = 'a'"; this types and infer types get placeholder keys, and other parameters
    // (for example mapped ones) use their bare name.
    List<String> genericNames =
      ContainerUtil.map(genericParameters.genericParameters, e -> {
        if (e instanceof TypeScriptThisType) {
          return THIS_GENERIC_TEMP_NAME;
        }
        else if (e instanceof TypeScriptTypeParameter) {
          return e.getText();
        }
        else {
          return e.getName();
        }
      });

    List<String> allInferItems = ContainerUtil.map(genericParameters.inferParameters, t -> INFER_GENERIC_TEMP_NAME_PREFIX + t.getVariableName());

    List<String> names = new ArrayList<>(genericNames.size() + allInferItems.size());
    names.addAll(genericNames);
    names.addAll(allInferItems);

    // Every placeholder name is in the list, so uniqueness is checked against all parameters.
    // Example: with existing parameter TThis, the this placeholder maps to a suffixed variant
    // instead.
    customNames.put(THIS_GENERIC_TEMP_NAME,
                    JSNameSuggestionsUtil.ensureUniqueVariableName(THIS_GENERIC_NAME, null, names, true));
    // Only infer placeholders need renaming here; for infer U the key "_tmp_WS_TInferU" maps to
    // "TInferU" unless that name is already taken.
    for (String name : names) {
      if (name.startsWith(INFER_GENERIC_TEMP_NAME_PREFIX)) {
        String realName = name.substring(INFER_GENERIC_TEMP_NAME_PREFIX.length());
        customNames.put(name, JSNameSuggestionsUtil.ensureUniqueVariableName(INFER_GENERIC_NAME_PREFIX + realName, null, names, true));
      }
    }

    // A partial range takes raw text, e.g. "B | C" from "A | B | C"; a whole type is simplified on
    // a copy so the original stays intact until replaceUsage swaps it.
    String introducedText = target.relativeRange != null ? target.relativeRange.substring(target.type.getText())
                                                         : getSimplifiedType((JSTypeDeclaration)target.type.copy(), customNames).getText();

    // With no generics there are no angle brackets. Example: names [this placeholder, "T extends
    // string", infer U placeholder] give "<TThis, T extends string, TInferU>".
    String genericParametersText = genericParameters.isEmpty() ? ""
                                   : "<" + StringUtil.join(names, name -> customNames.containsKey(name) ? customNames.get(name) : name, ", ") + ">";

    JSClass typeDeclaration = buildTypeDeclarationFromText(nameCandidates.get(0), genericParametersText, introducedText, target.type);
    // The inserted copy replaces the local variable because later edits and the template must use
    // the node that lives in the file; a newline is added after it to separate it from the anchor.
    typeDeclaration = (JSClass)anchor.getParent().addBefore(typeDeclaration, anchor);
    JSChangeUtil.addWs(typeDeclaration.getParent().getNode(), typeDeclaration.getNode().getTreeNext(), "\n");

    // Arguments follow the same order as the parameters: this and outer parameters first, then
    // infer ones. Example: "Created<this, T, infer U>".
    List<String> generics = ContainerUtil.map(genericParameters.genericParameters, e -> {
      if (e instanceof TypeScriptThisType) {
        return "this";
      }
      else {
        return e.getName();
      }
    });

    List<String> inferArguments = ContainerUtil.map(genericParameters.inferParameters, t -> "infer " + t.getVariableName());

    List<String> genericArguments = new ArrayList<>(inferArguments.size() + generics.size());
    genericArguments.addAll(generics);
    genericArguments.addAll(inferArguments);

    final String genericArgumentsText = genericArguments.isEmpty() ? ""
                                        : "<" + StringUtil.join(genericArguments, ", ") + ">";

    final String usageReplacementText = nameCandidates.get(0) + genericArgumentsText;

    SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(target.type.getProject());
    // Other occurrences are replaced first and held by smart pointers, since the later target
    // replacement, reformatting and document commit may invalidate plain PSI references.
    List<SmartPsiElementPointer<JSElement>> occurrencesPointers = ContainerUtil.mapNotNull(occurrences, o -> {
      // findOccurrences also returns the target itself, so it is skipped here.
      if (o == target.type) { // explicit type. We replace it below.
        return null;
      }
      JSReferenceExpression replacement = replaceUsage(o, null, usageReplacementText);
      return replacement == null ? null : smartPointerManager.createSmartPsiElementPointer(replacement);
    });
    // If no reference expression is found in the replacement, the template cannot start and the
    // method stops after the edits.
    final JSElement usageReplacement = replaceUsage(target.type, target.relativeRange, usageReplacementText);
    if (usageReplacement == null) {
      return;
    }
    final SmartPsiElementPointer<JSElement> usageReplacementPointer = smartPointerManager.createSmartPsiElementPointer(usageReplacement);
    FormatFixer.create(typeDeclaration, FormatFixer.Mode.Reformat).fixFormat();
    final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(typeDeclaration.getProject());
    final Document document = documentManager.getDocument(typeDeclaration.getContainingFile());
    if (document == null) {
      return;
    }
    // Commits pending PSI changes to the document; the template works on document text, so it must
    // see the final state.
    documentManager.doPostponedOperationsAndUnblockDocument(document);

    JSElement actualUsageReplacement = usageReplacementPointer.getElement();
    if (actualUsageReplacement == null) {
      return;
    }
    List<JSElement> filteredOccurrences = ContainerUtil.mapNotNull(occurrencesPointers, SmartPsiElementPointer::getElement);
    startTemplate(editor, actualUsageReplacement, filteredOccurrences, nameCandidates, typeDeclaration, scope);
  }

  /**
   * Must return a type declaration named typeName whose generic list is the generics text
   * (possibly empty) and whose body is text; target is the original node, usable as context.
   */
  @NotNull
  protected abstract JSClass buildTypeDeclarationFromText(@NotNull String typeName,
                                                          @NotNull String generics,
                                                          @NotNull String text,
                                                          @NotNull PsiElement target);

  /**
   * When true, getSimplifiedType turns commas between object-type members into the code-style
   * semicolon.
   */
  protected boolean shouldForceSemicolons() {
    return true;
  }

  /**
   * Strips any nesting of parentheses, e.g. "((A | B))" becomes "A | B", stopping where a
   * parenthesized type has no inner type. Object-type members then end with the configured
   * semicolon: "{a: string, b: number}" becomes "{a: string; b: number;}". With an empty semicolon
   * setting commas are deleted and nothing is added. Edits the given node in place, so callers
   * pass a copy.
   */
  @NotNull
  protected JSTypeDeclaration getSimplifiedType(@NotNull JSTypeDeclaration targetType, Map<String, String> thisName) {
    while (targetType instanceof TypeScriptParenthesizedType) {
      TypeScriptType innerType = ((TypeScriptParenthesizedType)targetType).getInnerType();
      if (innerType == null) {
        return targetType;
      }
      else {
        targetType = innerType;
      }
    }
    if (!shouldForceSemicolons()) {
      return targetType;
    }

    if (targetType instanceof TypeScriptObjectType) {
      String semicolon = JSCodeStyleSettings.getSemicolon(targetType.getContainingFile());
      final boolean emptySemicolon = StringUtil.isEmpty(semicolon);
      for (TypeScriptTypeMember member : ((TypeScriptObjectType)targetType).getTypeMembers()) {
        PsiElement sibling = PsiTreeUtil.skipWhitespacesAndCommentsForward(member);
        IElementType elementType = PsiUtilCore.getElementType(sibling);
        if (elementType == JSTokenTypes.COMMA) {
          if (emptySemicolon) {
            // The element type is COMMA only when a sibling exists, so the assertion holds.
            assert sibling != null;
            sibling.delete();
          }
          else {
            assert sibling != null;
            sibling.replace(JSChangeUtil.createSemicolonPsiElement(sibling, semicolon));
          }
        }
        else if (elementType != JSTokenTypes.SEMICOLON && !emptySemicolon) {
          member.getParent().addAfter(JSChangeUtil.createSemicolonPsiElement(member, semicolon), member);
        }
      }
    }

    return targetType;
  }

  /**
   * The first returned name is the default used for the declaration and the template; the list is
   * never empty, since an empty result falls back to a unique variant of DEFAULT_NAME in the
   * scope.
   */
  @NotNull
  protected List<String> getNameCandidates(@NotNull JSElement scope, JSType jsType) {
    final List<String> nameCandidates;
    if (jsType != null) {
      nameCandidates = JSNameSuggestionsUtil.generateTypeNamesFromType(jsType, scope);
    }
    else {
      nameCandidates = ContainerUtil.emptyList();
    }

    if (nameCandidates.isEmpty()) {
      return Collections.singletonList(JSNameSuggestionsUtil.ensureUniqueVariableName(DEFAULT_NAME, scope, new HashSet<>(), false));
    }
    return nameCandidates;
  }

  /**
   * Visits every type parameter declared anywhere inside the candidate type; the candidate itself
   * is returned unchanged, only the PSI under it is edited.
   */
  private static Candidate adjustWithGenerics(Candidate target, Set<String> genericNames) {
    SyntaxTraverser.psiTraverser(target.type).filter(TypeScriptTypeParameter.class).forEach(p -> {
      renameIfNeeded(p, genericNames);
    });
    return target;
  }

  /**
   * Appends the smallest counter not yet in names. Example: name T with T and T1 taken gives T2.
   * Reference expressions found by the search are rewritten first, then the declaration is
   * renamed.
   */
  private static void renameIfNeeded(TypeScriptTypeParameter typeParameter, Set<String> names) {
    final String name = typeParameter.getName();
    if (name != null && names.contains(name)) {
      int i = 1;
      String finalName = name;
      while (names.contains(finalName)) {
        finalName = name + i;
        i++;
      }
      final String freeName = finalName;
      ReferencesSearch.search(typeParameter).forEach((Consumer<PsiReference>)r -> {
        PsiElement element = r.getElement();
        if (element instanceof JSReferenceExpression) {
          element.replace(JSPsiElementFactory.createJSExpression(freeName, element));
        }
      });

      typeParameter.setName(finalName);

    }
  }


  /**
   * Replaces the whole type node. With a range, only that slice of the text is swapped, so "A | B
   * | C" with range (4, 9) becomes "A | Created". Returns the first reference expression in the
   * new node, or for a range the first lying inside the shifted range, which is the new type's
   * name.
   */
  @Nullable
  private static JSReferenceExpression replaceUsage(@NotNull JSTypeDeclaration type, @Nullable TextRange range, @NotNull String text) {
    String replacementText = range == null
                             ? text
                             : type.getText().substring(0, range.getStartOffset()) + text + type.getText().substring(range.getEndOffset());
    JSTypeDeclaration replacement = (JSTypeDeclaration)type.replace(JSPsiElementFactory.createTypeScriptType(replacementText, type));

    final TextRange absoluteRange = range != null
                      ? range.shiftRight(replacement.getTextRange().getStartOffset())
                      : null;

    Ref<JSReferenceExpression> result = new Ref<>();
    PsiTreeUtil.processElements(replacement, element -> {
      if (element instanceof JSReferenceExpression && (absoluteRange == null || absoluteRange.contains(element.getTextRange()))) {
        result.set((JSReferenceExpression)element);
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * The declaration name and other occurrences mirror PRIMARY_VARIABLE without being stops; only
   * the target usage is editable, offering every name candidate. The builder is rooted at the
   * scope so all these nodes lie inside it.
   */
  private static void startTemplate(@NotNull Editor editor,
                                    @NotNull JSElement target,
                                    @NotNull List<JSElement> occurrencesWithoutMain,
                                    @NotNull List<String> nameCandidates,
                                    @NotNull JSClass typeDeclaration,
                                    @NotNull PsiElement scope) {
    final TemplateBuilderImpl templateBuilder = new TemplateBuilderImpl(scope);
    final String OTHER_VARIABLE = "OTHER_VARIABLE";
    final String PRIMARY_VARIABLE = "PRIMARY_VARIABLE";
    templateBuilder.replaceElement(typeDeclaration.getNameIdentifier(), OTHER_VARIABLE, PRIMARY_VARIABLE, false);
    for (JSElement occurrence : occurrencesWithoutMain) {
      templateBuilder.replaceElement(occurrence, OTHER_VARIABLE, PRIMARY_VARIABLE, false);
    }
    templateBuilder.replaceElement(target, PRIMARY_VARIABLE, new VariableNode(PRIMARY_VARIABLE, buildTemplateExpression(nameCandidates)), true);

    Template template = templateBuilder.buildInlineTemplate();
    template.setToReformat(false);

    TemplateManager templateManager = TemplateManager.getInstance(scope.getProject());
    // Moves the caret into the scope's file before the template starts, since the declaration may
    // be far from the original caret.
    BaseCreateFix.navigate(scope.getProject(), editor, scope.getTextRange().getStartOffset(), scope.getContainingFile().getVirtualFile());
    templateManager.startTemplate(editor, template);
  }

  /**
   * The LinkedHashSets keep discovery order, which fixes the parameter order, and drop repeated
   * elements. A use scope found for any referenced name wins; otherwise the nearest file, module
   * or embedded content that is neither a type nor an expression context is used.
   */
  @NotNull
  static Pair<JSElement, GenericsInfo> getScopeAndGenerics(@NotNull Candidate candidate) {
    Ref<PsiElement> localTypesScope = new Ref<>();
    TypeScriptExtractNamedTypeHandler.GenericsInfo info =
      new TypeScriptExtractNamedTypeHandler.GenericsInfo(new LinkedHashSet<>(), new LinkedHashSet<>());
    TextRange absoluteRange = candidate.relativeRange != null
                              ? candidate.relativeRange.shiftRight(candidate.type.getTextRange().getStartOffset())
                              : null;

    getScopeAndGenerics(candidate.type, absoluteRange, localTypesScope, info);
    if (!localTypesScope.isNull()) {
      Pair<JSElement, TypeScriptExtractNamedTypeHandler.GenericsInfo> pair = Pair.create(
        ObjectUtils.tryCast(localTypesScope.get(), JSElement.class),
        info
      );
      return pair;
    }

    JSElement scope = (JSElement)PsiTreeUtil.findFirstParent(
      candidate.type,
      element -> element instanceof JSFile ||
                 element instanceof TypeScriptModule ||
                 element instanceof JSEmbeddedContent &&
                 !JSPsiImplUtils.isEmbeddedTypeContext(element) &&
                 !JSPsiImplUtils.isEmbeddedExpressionContent(element)
    );
    return Pair.create(scope, info);
  }

  /**
   * True when the range lies within the test type of the conditional, the part before "?".
   */
  private static boolean isInConditionalCondition(TypeScriptConditionalType type, TextRange range) {
    TypeScriptType testType = type.getTestType();
    if (testType != null && testType.getTextRange().contains(range)) {
      return true;
    }
    return false;
  }

  /**
   * Walks every element under candidate. Only single types inside textRange count; a null
   * textRange means the whole candidate. The scope is narrowed to the innermost use scope of any
   * resolved name, and type parameters, mapped parameters and infer types declared outside the
   * range become generic parameters. A type parameter added for the first time has its default and
   * constraint walked as well, so parameters they refer to are collected too.
   */
  static void getScopeAndGenerics(@Nullable PsiElement candidate, @Nullable TextRange textRange, @NotNull Ref<PsiElement> scopeRef,
                                  @NotNull TypeScriptExtractNamedTypeHandler.GenericsInfo generics) {
    if (candidate == null) {
      return;
    }
    TextRange range = textRange != null ? textRange : candidate.getTextRange();

    PsiTreeUtil.processElements(candidate, element -> {

      // A this type becomes one generic parameter, however often it appears.
      if (element instanceof TypeScriptThisType) {
        if (generics.genericParameters.stream().noneMatch(e -> e instanceof TypeScriptThisType)) {
          generics.genericParameters.add((TypeScriptThisType)element);
        }

        return true;
      }

      if (addInferType(generics.inferParameters, range, element)) {
        return true;
      }

      if (!(element instanceof TypeScriptSingleType)) {
        return true;
      }

      if (textRange != null && !textRange.contains(element.getTextRange())) {
        return true;
      }

      JSReferenceExpression refExpr = ((TypeScriptSingleType)element).getReferenceExpression();
      if (refExpr == null) {
        return true;
      }
      final PsiElement resolved = refExpr.resolve();
      if (resolved instanceof JSNamedElement) {
        PsiElement nameScope = JSUseScopeProvider.getUseScopeElement((JSNamedElement)resolved);
        // Replaces the scope only when none is set yet or the new scope lies strictly inside the
        // current one; an unrelated scope keeps the first one found.
        if (nameScope != null && (scopeRef.get() == null || PsiTreeUtil.isAncestor(scopeRef.get(), nameScope, true))) {
          scopeRef.set(nameScope);
        }
      }
      if (resolved instanceof TypeScriptTypeParameter) {
        // A parameter declared inside the extracted range travels with the text and needs no
        // generic parameter.
        if (range.contains(resolved.getTextOffset())) {
          return true;
        }
        TypeScriptTypeParameter typeParameter = (TypeScriptTypeParameter)resolved;
        if (generics.genericParameters.add(typeParameter)) {
          getScopeAndGenerics(typeParameter.getDefault(), null, scopeRef, generics);
          getScopeAndGenerics(typeParameter.getTypeConstraint(), null, scopeRef, generics);
        }
      }
      else if (resolved instanceof TypeScriptMappedTypeParameter || resolved instanceof TypeScriptInferType) {
        if (range.contains(resolved.getTextOffset())) {
          return true;
        }
        generics.genericParameters.add((TypeScriptGenericOrMappedTypeParameter)resolved);
      }
      return true;
    });
  }

  /**
   * Returns true for any infer type, so the caller stops examining it. The element is added only
   * when the range lies in the test part of an enclosing conditional that owns this infer type,
   * and only if no infer with the same variable name is already collected.
   */
  private static boolean addInferType(@NotNull Collection<TypeScriptInferType> genericParameters, TextRange range, PsiElement element) {
    if (!(element instanceof TypeScriptInferType)) {
      return false;
    }
    TypeScriptConditionalType parentOfType = PsiTreeUtil.getParentOfType(element, TypeScriptConditionalType.class, true);

    for (TypeScriptConditionalType current = parentOfType; current != null;
         current = PsiTreeUtil.getParentOfType(current, TypeScriptConditionalType.class, true)) {
      if (!isInConditionalCondition(current, range) || !current.getInferTypes().contains(element)) {
        continue;
      }
      else {
        if (genericParameters.stream().noneMatch((e) -> {
          return Objects.equals(e.getVariableName(), ((TypeScriptInferType)element).getVariableName());
        })) {
          genericParameters.add((TypeScriptInferType)element);
        }
      }
    }
    return true;
  }

  /**
   * Rejects type declarations that are direct children of an interface.
   */
  protected boolean isAcceptableType(@NotNull JSTypeDeclaration declaration) {
    return !(declaration.getParent() instanceof TypeScriptInterface);
  }

  /**
   * Pre-order traversal, so results are in document order and include the target itself; matches
   * are structural, not textual.
   */
  @NotNull
  private static List<JSTypeDeclaration> findOccurrences(@NotNull JSTypeDeclaration typeDeclaration, @NotNull JSElement scope) {
    ArrayList<JSTypeDeclaration> results = new ArrayList<>();
    PsiTreeUtil.processElements(scope, e -> {
      if (e instanceof JSTypeDeclaration &&
          !(e.getParent() instanceof TypeScriptInterface) &&
          PsiEquivalenceUtil.areElementsEquivalent(e, typeDeclaration)) {
        results.add((JSTypeDeclaration)e);
      }
      return true;
    });
    return results;
  }

  /**
   * The first candidate is preselected; all candidates are offered as lookup items.
   */
  @NotNull
  private static Expression buildTemplateExpression(@NotNull List<String> nameCandidates) {
    return new ConstantNode(nameCandidates.get(0)).withLookupStrings(nameCandidates);
  }

  /**
   * Several candidates show the popup labeled by their text; the pick is mapped back by identity
   * to its Candidate.
   */
  private void chooseType(Editor editor, List<Candidate> candidates, Pass<Candidate> callback) {
    if (candidates.isEmpty()) {
      return;
    }
    if (candidates.size() == 1) {
      callback.pass(candidates.get(0));
    }
    else {
      List<JSTypeDeclaration> list = ContainerUtil.map(candidates, t -> t.type);
      myTypeChooser.invoke(editor, list, new Pass<>() {
        @Override
        public void pass(JSTypeDeclaration selected) {
          callback.pass(ContainerUtil.find(candidates, t -> t.type == selected));
        }
      }, declaration -> declaration.getText());
    }
  }

  /**
   * A selection yields at most one candidate; without one, every acceptable type enclosing the
   * caret is offered, innermost first.
   */
  @NotNull
  private List<Candidate> getCandidates(@NotNull Editor editor, @NotNull PsiFile file) {
    final SelectionModel selectionModel = editor.getSelectionModel();
    if (selectionModel.hasSelection()) {
      final Candidate fromSelection = findTypeInRange(file, new TextRange(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd()));
      return fromSelection != null && isAcceptableType(fromSelection.type) ? Collections.singletonList(fromSelection) : ContainerUtil.emptyList();
    }
    else {
      return lookUpCandidates(file, editor.getCaretModel().getOffset());
    }
  }

  /**
   * Each end is widened to the largest type declaration still inside the selection. Equal ends
   * give the whole type. Siblings in one union or intersection give that parent with a relative
   * range. Example: parent "A | B | C" at 10, selecting "B | C" gives range (14, 19) shifted to
   * (4, 9).
   */
  @Nullable
  private static Candidate findTypeInRange(@NotNull PsiFile file, @NotNull TextRange range) {
    JSTypeDeclaration startElement = findTypeElementAt(file, range.getStartOffset(), true);
    JSTypeDeclaration endElement = findTypeElementAt(file, range.getEndOffset(), false);
    if (startElement == null || endElement == null) {
      return null;
    }

    startElement = findTopmost(startElement, JSTypeDeclaration.class, e -> range.contains(e.getTextRange()));
    endElement = findTopmost(endElement, JSTypeDeclaration.class, e -> range.contains(e.getTextRange()));

    if (startElement == null || endElement == null) {
      return null;
    }
    if (startElement == endElement && range.contains(startElement.getTextRange())) {
      return new Candidate(startElement, null);
    }
    if (startElement.getParent() == endElement.getParent() && startElement.getParent() instanceof TypeScriptUnionOrIntersectionType) {
      PsiElement parent = startElement.getParent();
      TextRange meaningfulRange = new TextRange(startElement.getTextRange().getStartOffset(), endElement.getTextRange().getEndOffset());
      return parent.getTextRange().contains(meaningfulRange)
             ? new Candidate((JSTypeDeclaration)parent, meaningfulRange.shiftLeft(parent.getTextRange().getStartOffset()))
             : null;
    }
    return null;
  }

  /**
   * Consecutive candidates with the same text range are dropped, and parenthesized parents are
   * skipped, so the popup lists no duplicates.
   */
  @NotNull
  private List<Candidate> lookUpCandidates(@NotNull PsiFile file, int offset) {
    JSTypeDeclaration current = findTypeElementAt(file, offset, true);
    if (current == null) {
      return ContainerUtil.emptyList();
    }

    ArrayList<Candidate> types = new ArrayList<>();
    while (current != null) {
      Candidate last = ContainerUtil.getLastItem(types);
      if ((last == null || !current.getTextRange().equals(last.type.getTextRange()))
          && isAcceptableType(current)) {
        types.add(new Candidate(current, null));
      }
      current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
      if (current instanceof TypeScriptParenthesizedType) {
        current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
      }
    }
    return types;
  }

  /**
   * Null when element itself fails; otherwise climbs while each ancestor of the class still
   * satisfies the condition and returns the last one that did.
   */
  @Nullable
  private static <T extends PsiElement> T findTopmost(@NotNull T element, Class<T> clazz, Condition<PsiElement> condition) {
    if (!condition.value(element)) {
      return null;
    }
    T parent = PsiTreeUtil.getParentOfType(element, clazz);
    while (parent != null && condition.value(parent)) {
      element = parent;
      parent = PsiTreeUtil.getParentOfType(element, clazz);
    }
    return element;
  }

  /**
   * The end offset is exclusive, so for the backward search the leaf before the one at that offset
   * is used; at the file end the offset first steps back by one. Whitespace, comments and
   * parentheses are skipped in the search direction.
   */
  @Nullable
  private static JSTypeDeclaration findTypeElementAt(@NotNull PsiFile file, int offset, boolean forward) {
    PsiElement element = file.findElementAt(offset == file.getTextLength() && !forward && offset > 0 ? offset - 1 : offset);
    if (element == null) {
      return null;
    }

    if (!forward) {
      element = PsiTreeUtil.prevLeaf(element);
    }

    while (element != null &&
           (
             element instanceof PsiWhiteSpace
             || element instanceof PsiComment
             || element.getNode().getElementType() == JSTokenTypes.LPAR
             || element.getNode().getElementType() == JSTokenTypes.RPAR
           )
    ) {
      element = forward ? PsiTreeUtil.nextLeaf(element) : PsiTreeUtil.prevLeaf(element);
    }
    return PsiTreeUtil.getParentOfType(element, JSTypeDeclaration.class);
  }

  /**
   * Only a declaration owner such as an annotated variable supplies a type for name suggestions;
   * otherwise null leads to the default name.
   */
  @Nullable
  private static JSType getJSType(@NotNull JSTypeDeclaration typeDeclaration) {
    JSTypeDeclarationOwner owner = ObjectUtils.tryCast(typeDeclaration.getParent(), JSTypeDeclarationOwner.class);
    return owner != null ? owner.getJSType() : null;
  }

  /**
   * Runs the callback with write access inside an undo-transparent action, as popups call back
   * outside any write action.
   */
  private static <T> Pass<T> writeCallback(final Consumer<T> callback) {
    return new Pass<T>() {
      @Override
      public void pass(T t) {
        ApplicationManager.getApplication().runWriteAction(() -> {
          CommandProcessor.getInstance().runUndoTransparentAction(() -> callback.accept(t));
        });
      }
    };
  }

  private static void showOccurrencesChooser(Editor editor,
                                             JSTypeDeclaration main,
                                             List<JSTypeDeclaration> occurrences,
                                             Pass<OccurrencesChooser.ReplaceChoice> callback) {
    OccurrencesChooser.simpleChooser(editor).showChooser(main, occurrences, callback);
  }

  /**
   * relativeRange is relative to type's start offset; null means the whole type is extracted.
   */
  static class Candidate {
    @NotNull
    public final JSTypeDeclaration type;
    @Nullable
    public final TextRange relativeRange;

    Candidate(@NotNull JSTypeDeclaration type, @Nullable TextRange relativeRange) {
      this.type = type;
      this.relativeRange = relativeRange;
    }
  }

  /**
   * The callback receives the user's choice; only ALL causes the other occurrences to be replaced.
   */
  public interface ReplaceAllChooser {
    void invoke(Editor editor,
                JSTypeDeclaration main,
                List<JSTypeDeclaration> occurrences,
                Pass<OccurrencesChooser.ReplaceChoice> callback);
  }

  /**
   * inferParameters hold infer types declared in a conditional test that the new type must take as
   * parameters; genericParameters hold this types, type parameters and mapped or infer parameters
   * from outside the range.
   */
  public static class GenericsInfo {
    @NotNull
    Collection<TypeScriptInferType> inferParameters;
    @NotNull
    Collection<JSElement> genericParameters;

    private GenericsInfo(@NotNull Collection<TypeScriptInferType> inferParameters,
                         @NotNull Collection<JSElement> genericParameters) {
      this.inferParameters = inferParameters;
      this.genericParameters = genericParameters;
    }

    /**
     * When true, neither the declaration nor the usages get angle brackets.
     */
    public boolean isEmpty() {
      return inferParameters.isEmpty() && genericParameters.isEmpty();
    }
  }
}
