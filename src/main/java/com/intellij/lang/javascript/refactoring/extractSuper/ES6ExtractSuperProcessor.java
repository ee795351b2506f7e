/*
 * Extracts a new superclass or interface from an ES6 or TypeScript class and moves the selected
 * members into it. Before any change, preprocessUsages runs the pull-up conflict checks against a
 * temporary class built in memory. findUsages returns nothing in ExtractSuper mode; in other modes
 * it collects references to the source class that may be switched to the new type.
 * performRefactoring creates the type in the destination file and adds it to the source class's
 * supers list. For classes it then moves field parameters into a new base constructor and makes
 * sure the source constructor calls super; after that it moves the remaining members, rewrites
 * references, optimizes imports and runs the pending format fixes.
 */
package com.intellij.lang.javascript.refactoring.extractSuper;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.memberPullUp.JSPullUpConflictsUtil;
import com.intellij.lang.javascript.refactoring.memberPullUp.JSPullUpHelper;
import com.intellij.lang.javascript.refactoring.util.JSInterfaceContainmentVerifier;
import com.intellij.lang.javascript.refactoring.util.JSMemberInfo;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExtractSuperProcessor extends BaseRefactoringProcessor {
  private final ES6ExtractSuperParameters myParameters;
  /**
   * Members as they exist in the target class after JSPullUpHelper has moved them; assigned in
   * performRefactoring before convertReferences reads them.
   */
  private Collection<JSElement> myMembersAfterMove;
  /**
   * The created super type; stays null when the destination file or the class text cannot be
   * resolved, and in that case performRefactoring stops before moving anything.
   */
  private JSClass myTargetClass;

  public ES6ExtractSuperProcessor(ES6ExtractSuperParameters parameters) {
    super(parameters.sourceClass.getProject());
    myParameters = parameters;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    // Only the source class is listed as the processed element, whatever usages were found.
    return new UsageViewDescriptorAdapter() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        return new PsiElement[]{myParameters.sourceClass};
      }

      @Override
      public String getProcessedElementsHeader() {
        return RefactoringBundle.message(myParameters.classNotInterface ?
                                         "members.to.form.superclass" :
                                         "members.to.form.interface");
      }
    };
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    // Plain ExtractSuper rewrites no references, so performRefactoring also skips
    // convertReferences in this mode.
    if (myParameters.mode == JSExtractSuperMode.ExtractSuper) {
      return UsageInfo.EMPTY_ARRAY;
    }

    Collection<JSReferenceExpression> candidates = Collections.synchronizedCollection(new ArrayList<>());
    // Searches the use scope of the source class, skips its own name identifier and any match that
    // is not a JSReferenceExpression, and returns true every time so the search is never stopped
    // early.
    ReferencesSearch.search(myParameters.sourceClass, myParameters.sourceClass.getUseScope())
      .forEach(ref -> {
        PsiElement element = ref.getElement();
        if (!(element instanceof JSReferenceExpression)) return true;
        if (element == myParameters.sourceClass.getNameIdentifier()) return true;
        candidates.add((JSReferenceExpression)element);
        return true;
      });

    // One map is shared by all candidates in this call, so whatever canTurnReferenceToSuper
    // records for one reference is visible when the next one is checked.
    Map<PsiElement, JSConvertReferencesToSuperUtil.Status> variablesResults = new HashMap<>();
    Collection<UsageInfo> result = Collections.synchronizedCollection(new ArrayList<>());

    JSConvertReferencesToSuperUtil util = new JSConvertReferencesToSuperUtil(
      myParameters.membersToMove, myMembersAfterMove, myParameters.mode, myParameters.sourceClass, myTargetClass);
    // Only references that the utility accepts become usages; every other reference keeps pointing
    // at the source class.
    for (JSReferenceExpression candidate : candidates) {
      if (util.canTurnReferenceToSuper(candidate, variablesResults)) {
        result.add(new UsageInfo(candidate));
      }
    }

    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  protected String getCommandName() {
    return RefactoringBundle.message(
      myParameters.classNotInterface ? "extract.superclass.command.name" : "extract.interface.command.name",
      myParameters.targetName, new JSNamedElementPresenter(myParameters.sourceClass).describeWithQualifiedName());
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // The conflicts are shown before any PSI change is made; if showConflicts returns false, the
    // refactoring does not go on.
    return showConflicts(detectConflicts(), refUsages.get());
  }

  private MultiMap<PsiElement, String> detectConflicts() {
    JSInterfaceContainmentVerifier v = JSInterfaceContainmentVerifier.create(myParameters.membersToMove);
    Collection<TypeScriptTypeParameter> referencedGenerics = getReferencedGenericParameters(myParameters.membersToMove, myParameters.sourceClass);
    // The temporary class is named Foo and carries the same referenced type parameters as the real
    // target, so the conflict checks see the generics the moved members use; it is never added to
    // a file.
    JSClass fakeClass = createEmptyES6Class(myParameters, "Foo", referencedGenerics);
    // If the destination file cannot be found, no conflicts are reported, and createSuperClass
    // later returns null for the same reason.
    if (fakeClass == null) return new MultiMap<>();

    if (myParameters.sourceClass.getContainingFile() == getDestinationPsiFile(myParameters)) {
      // resolve the temporary class in the context of the source file
      fakeClass.getContainingFile().putUserData(JSResolveUtil.contextKey, myParameters.sourceClass.getContainingFile());
    }

    return JSPullUpConflictsUtil.checkConflicts(myParameters.membersToMove,
                                                myParameters.sourceClass,
                                                fakeClass,
                                                v,
                                                JSVisibilityUtil.DEFAULT_OPTIONS);
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    // createSuperClass inserts the class, adds it to the supers of the source class and, across
    // files, adds an import.
    myTargetClass = createSuperClass(myParameters, myParameters.targetName);
    if (myTargetClass == null) return;

    // For a class, the moved members that are constructor field parameters are collected; an
    // interface gets none, so nothing below changes any constructor.
    List<JSParameter> propertiesToCreateInConstructor =
      myParameters.classNotInterface
      ? ContainerUtil.mapNotNull(
        myParameters.membersToMove,
        info -> {
          JSAttributeListOwner member = info.getMember();
          return
            member instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter((JSParameter)member)
            ? (JSParameter)member
            : null;
        })
      : ContainerUtil.emptyList();

    if (myParameters.classNotInterface) {
      // For TypeScript the implementation constructor is chosen: overload declarations are
      // skipped, and when overloads exist only the implementation matches. For example, with
      // constructor(a: string); constructor(a: any) {}, the second one is picked.
      JSFunction constructor =
        myParameters.sourceClass instanceof TypeScriptClass
        ? (JSFunction)ContainerUtil.find(
          ((TypeScriptClass)myParameters.sourceClass).getConstructors(),
          candidate -> {
            TypeScriptFunction c = candidate;
            return !c.isOverloadDeclaration() && (!c.hasOverloadDeclarations() || c.isOverloadImplementation());
          })
        : myParameters.sourceClass.getConstructor();
      // A base constructor is created only when field parameters are moved; the originals are
      // changed only afterwards, so the copies keep their modifiers.
      if (!propertiesToCreateInConstructor.isEmpty()) {
        createSuperConstructor(myTargetClass, propertiesToCreateInConstructor);

        // Once the base constructor declares the fields, the moved parameters of the source constructor
        // lose their modifiers so the fields are not declared twice.
        if (constructor != null) {
          for (JSParameter originalParameter : constructor.getParameterVariables()) {
            if (propertiesToCreateInConstructor.contains(originalParameter)) {
              convertFieldParameterToParameter(originalParameter);
            }
          }
        }
      }

      // The super call is added even when no field parameters moved; with an empty list it becomes
      // super() followed by the code-style semicolon.
      if (constructor != null) {
        ensureSuperCall(constructor, propertiesToCreateInConstructor);
      }
    }

    List<FormatFixer> formatters = new ArrayList<>();
    // Field parameters already recreated in the base constructor are removed from the list so
    // JSPullUpHelper does not move them a second time; all other members pass through.
    JSMemberInfo[] remainingMembers = Arrays
      .stream(myParameters.membersToMove)
      .filter(t -> !(t.getMember() instanceof JSParameter) || !propertiesToCreateInConstructor.contains(t.getMember()))
      .toArray(JSMemberInfo[]::new);
    // The helper returns the moved members and fills formatters with fixes that are applied only
    // at the very end.
    myMembersAfterMove = new JSPullUpHelper(myParameters.sourceClass, myTargetClass, remainingMembers, myParameters.docCommentPolicy)
      .moveMembersToBase(formatters);

    // Reference conversion has to run after the move, because convertReferences walks
    // myMembersAfterMove.
    if (myParameters.mode != JSExtractSuperMode.ExtractSuper) {
      convertReferences(usages);
    }

    ES6CreateImportUtil.optimizeImports(myParameters.sourceClass);
    ES6CreateImportUtil.optimizeImports(myTargetClass);

    // Formatting runs last, after every PSI edit, including the import changes.
    JSRefactoringUtil.format(formatters);
  }

  /**
   * Turns a field parameter into a plain parameter by dropping its access modifier and readonly;
   * for example, private readonly x: number becomes x: number. Any parameter that is not a field
   * parameter is left as it is.
   */
  private static void convertFieldParameterToParameter(@NotNull final JSParameter originalParameter) {
    if (!TypeScriptPsiUtil.isFieldParameter(originalParameter)) {
      return;
    }

    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(originalParameter);
    wrapper.removeAccessModifier();
    wrapper.overrideModifier(JSAttributeList.ModifierType.READONLY, false);
    // The wrapper collects the changes, and only applyTo writes them back to the parameter.
    wrapper.applyTo(originalParameter);
  }

  /**
   * Builds a constructor for the target from copies of the given parameters, so the source
   * parameters stay untouched. A private copy is made protected, because a private field of the
   * base class could not be reached from the subclass.
   */
  private static void createSuperConstructor(@NotNull final JSClass targetClass, @NotNull final List<JSParameter> properties) {
    List<JSParameter> copied = ContainerUtil.map(
      properties,
      property -> {
        JSParameter created = (JSParameter)property.copy();
        return created;
      });

    for (JSParameter parameter : copied) {
      JSAttributeList list = parameter.getAttributeList();

      if (list != null) {
        JSAttributeList.AccessType accessType = list.getExplicitAccessType();

        if (accessType == JSAttributeList.AccessType.PRIVATE) {
          JSChangeVisibilityUtil.setVisibility(parameter, JSAttributeList.AccessType.PROTECTED);
        }
      }
    }

    // For example, private a: string and public b give "constructor(protected a: string, public
    // b){\n}".
    String text =
      String.format("constructor(%s){\n}", StringUtil.join(copied, parameter -> parameter.getText(), ", "));
    JSFunction created =
      JSChangeUtil.createClassMemberPsiFromTextWithContext(text, targetClass, JSFunction.class);
    // If the text does not parse as a function in the target's context, no constructor is added.
    if (created != null) {
      JSRefactoringUtil.addMemberToTargetClass(targetClass, created);
    }
  }

  /**
   * Inserts super(...) passing the names of the moved parameters, joined by commas with no spaces
   * and ended with the code-style semicolon. A constructor without a block is left unchanged.
   */
  private static void ensureSuperCall(@NotNull final JSFunction constructor, @NotNull final List<JSParameter> parameters) {
    JSBlockStatement blockStatement = constructor.getBlock();
    if (blockStatement == null) return;

    JSSourceElement firstStatement = ArrayUtil.getFirstElement(blockStatement.getStatementListItems());
    JSStatement superCall = JSPsiElementFactory.createJSStatement(
      String.format("super(%s)%s",
                    StringUtil.join(parameters, parameter -> parameter.getName(), ","),
                    JSCodeStyleSettings.getSemicolon(constructor.getContainingFile())),
      constructor
    );

    // The call goes before the first statement; in an empty body it goes right after the opening
    // brace, and if no brace is found nothing is added.
    if (firstStatement != null) {
      blockStatement.addBefore(superCall, firstStatement);
    }
    else {
      ASTNode lbrace = blockStatement.getNode().findChildByType(JSTokenTypes.LBRACE);
      if (lbrace == null) return;

      blockStatement.addAfter(superCall, lbrace.getPsi());
    }
  }

  /**
   * First rebinds the collected usages, then rebinds the references inside the moved members that
   * point at the source class and that the utility accepts, so the moved code refers to the new
   * type.
   */
  private void convertReferences(@NotNull UsageInfo[] usages) {
    bindRefsToTarget(usages);

    JSConvertReferencesToSuperUtil util = new JSConvertReferencesToSuperUtil(
      myParameters.membersToMove, myMembersAfterMove, myParameters.mode, myParameters.sourceClass, myTargetClass);
    Map<PsiElement, JSConvertReferencesToSuperUtil.Status> variablesResults = new HashMap<>();

    for (JSElement memberAfterMove : myMembersAfterMove) {
      List<JSReferenceExpression> referenceExpressions = collectReferenceExpressions(memberAfterMove);

      for (JSReferenceExpression expression : referenceExpressions) {
        // The reference must resolve to the class the utility treats as its subject before the
        // utility is asked whether it may be switched.
        if (util.getSubjectClass(expression).isEquivalentTo(expression.resolve()) &&
            util.canTurnReferenceToSuper(expression, variablesResults)) {
          rebindReferenceExpression(expression, myTargetClass);
        }
      }
    }
  }

  /**
   * A moved member that is itself a class yields no references; for any other member, every
   * reference expression under it is returned in tree order.
   */
  private static List<JSReferenceExpression> collectReferenceExpressions(@NotNull JSElement scope) {
    if (scope instanceof JSClass) {
      return ContainerUtil.emptyList();
    }
    return SyntaxTraverser.psiTraverser(scope).filter(JSReferenceExpression.class).toList();
  }

  /**
   * Affected files are collected in a set, so each file gets one import insertion and one optimize
   * pass, however many usages it contains.
   */
  private void bindRefsToTarget(@NotNull UsageInfo[] usages) {
    Collection<PsiFile> filesToOptimizeImports = new HashSet<>();

    for (UsageInfo usage : usages) {
      // findUsages adds only reference expressions; getElement can return null when the usage's
      // element is no longer valid, and such usages are skipped.
      JSReferenceExpression refExpr = (JSReferenceExpression)usage.getElement();

      if (refExpr != null) {
        // The rebound expression can be a new element, so its containing file is taken from the
        // returned expression.
        refExpr = rebindReferenceExpression(refExpr, myTargetClass);
        filesToOptimizeImports.add(refExpr.getContainingFile());
      }
    }

    for (PsiFile affectedFile : filesToOptimizeImports) {
      ES6CreateImportUtil.insertImport(affectedFile, myTargetClass, myTargetClass.getName());
      ES6CreateImportUtil.optimizeImports(affectedFile);
    }
  }

  @NotNull
  private static JSReferenceExpression rebindReferenceExpression(@NotNull JSReferenceExpression refExpr,
                                                                 @NotNull JSClass targetClass) {
    // A qualified reference such as ns.Source loses the qualifier and the sibling right after it
    // before rebinding, so the result is bound by the target's bare name.
    if (refExpr.getQualifier() instanceof JSReferenceExpression) {
      refExpr.deleteChildRange(refExpr.getQualifier(), refExpr.getQualifier().getNextSibling());
    }

    String targetName = targetClass.getName();
    // bindToElement can replace the expression, which is why callers use the returned value and
    // not the argument.
    refExpr = JSReferenceExpressionImpl.bindToElement(refExpr, targetName, targetClass, false);

    return refExpr;
  }

  @Nullable
  private static JSClass createSuperClass(@NotNull ES6ExtractSuperParameters parameters, @NotNull String name) {
    PsiFile destinationPsiFile = getDestinationPsiFile(parameters);
    if (destinationPsiFile == null) return null;

    Collection<TypeScriptTypeParameter> referencedGenerics =
      getReferencedGenericParameters(parameters.membersToMove, parameters.sourceClass);
    JSClass created = createEmptyES6Class(parameters, name, referencedGenerics);
    if (created == null) return null;

    // In the same file the new class goes before the source class, or before its source anchor
    // when there is one, so the base is declared above the class that extends it; in another file
    // the anchor is null and the class is appended at the end.
    PsiElement insertionAnchor =
      destinationPsiFile == parameters.sourceClass.getContainingFile()
      ? ObjectUtils.coalesce(JSUtils.findSourceAnchor(parameters.sourceClass, false), parameters.sourceClass)
      : null;

    // The anchor moves up to a leading comment, so the new class does not come between the source
    // class and its comment.
    insertionAnchor = JSPsiImplUtils.findLeadingCommentOrSelf(insertionAnchor);

    if (insertionAnchor != null) {
      // addBefore and add return the element actually placed in the file, so created is reassigned
      // to that element.
      created = (JSClass)insertionAnchor.getParent().addBefore(created, insertionAnchor);
    }
    else {
      created = (JSClass)destinationPsiFile.add(created);
    }

    // For a class named Base that uses type parameters T and U, the supers entry is "Base<T, U>",
    // using only the parameter names.
    final String superText = created.getName() + (
      !referencedGenerics.isEmpty()
      ? "<" + StringUtil.join(referencedGenerics, parameter -> parameter.getName(), ", ") + ">"
      : "");
    // The last argument is true when an interface is being extracted.
    JSRefactoringUtil.addToSupersList(parameters.sourceClass, superText, !parameters.classNotInterface);

    if (destinationPsiFile != parameters.sourceClass.getContainingFile()) {
      ES6CreateImportUtil.insertImport(parameters.sourceClass.getContainingFile(), created, created.getName());
    }
    return created;
  }

  @NotNull
  private static Collection<TypeScriptTypeParameter> getReferencedGenericParameters(@NotNull final JSMemberInfo[] toMove, @NotNull JSClass sourceClass) {
    TypeScriptTypeParameterListOwner parameterListOwner =
      ObjectUtils.tryCast(sourceClass, TypeScriptTypeParameterListOwner.class);
    if (parameterListOwner == null) return ContainerUtil.emptyList();

    TypeScriptTypeParameterList typeParameterList = parameterListOwner.getTypeParameterList();
    if (typeParameterList == null) return ContainerUtil.emptyList();

    Set<TypeScriptTypeParameter> typeParameters = ContainerUtil.newLinkedHashSet(typeParameterList.getTypeParameters());
    final Set<TypeScriptTypeParameter> result = new HashSet<>();

    for (JSMemberInfo info : toMove) {
      PsiTreeUtil.processElements(info.getMember(), e -> {
        if (!(e instanceof JSReferenceExpression)) return true;

        PsiElement resolveResult = ((JSReferenceExpression)e).resolve();
        if (resolveResult instanceof TypeScriptTypeParameter && typeParameters.contains(resolveResult)) {
          result.add((TypeScriptTypeParameter)resolveResult);
          return true;
        }

        return true;
      });
    }

    // Filtering the linked set restores declaration order, which the unordered result set does not
    // keep.
    return ContainerUtil.filter(typeParameters, parameter -> result.contains(parameter));
  }

  @Nullable
  private static JSClass createEmptyES6Class(@NotNull ES6ExtractSuperParameters parameters,
                                             @NotNull String name,
                                             @NotNull final Collection<TypeScriptTypeParameter> genericParameters) {
    PsiFile destinationPsiFile = getDestinationPsiFile(parameters);
    if (destinationPsiFile == null) return null;

    // Because && binds tighter than ||, a class in another file is always exported. In the same
    // file it is exported only if the source class is in a module, is exported by name or as
    // default, and the mode is not ExtractSuper.
    boolean isExported =
      destinationPsiFile != parameters.sourceClass.getContainingFile() ||
      ES6PsiUtil.findExternalModule(parameters.sourceClass) != null &&
      ES6ImportHandler.isExportedWithNameOrDefault(parameters.sourceClass) &&
      parameters.mode != JSExtractSuperMode.ExtractSuper;
    StringBuilder result = new StringBuilder();

    if (isExported) {
      result.append("export ");
    }

    // The type is abstract only when it is a class and at least one member is to become abstract.
    if (parameters.classNotInterface && ContainerUtil.or(parameters.membersToMove, info -> info.isToAbstract())) {
      result.append("abstract ");
    }
    result.append(parameters.classNotInterface ? "class " : "interface ");
    result.append(name);

    if (!ContainerUtil.isEmpty(genericParameters)) {
      result.append("<");
      // The full text of each type parameter is used, so any constraint written with it carries
      // over to the new declaration.
      result.append(StringUtil.join(genericParameters, parameter -> parameter.getText(), ", "));
      result.append(">");
    }

    result.append("{}");

    // For example, "export abstract class Base<T>{}" is parsed in the context of the source class;
    // the result is not yet part of any file.
    return JSPsiElementFactory.createJSClass(result.toString(), parameters.sourceClass);
  }

  @Nullable
  private static PsiFile getDestinationPsiFile(@NotNull ES6ExtractSuperParameters parameters) {
    // The destination path is looked up in the file system of the source file; a null
    // destinationFileName makes requireNonNull throw.
    VirtualFileSystem fileSystem = parameters.sourceClass.getContainingFile().getVirtualFile().getFileSystem();
    VirtualFile destinationVirtualFile = fileSystem.findFileByPath(Objects.requireNonNull(parameters.destinationFileName));
    // A missing virtual file or PSI file gives null, and every caller treats null as a reason to
    // stop.
    if (destinationVirtualFile == null) return null;

    PsiFile destinationPsiFile = parameters.sourceClass.getManager().findFile(destinationVirtualFile);
    if (destinationPsiFile == null) return null;

    return destinationPsiFile;
  }
}
