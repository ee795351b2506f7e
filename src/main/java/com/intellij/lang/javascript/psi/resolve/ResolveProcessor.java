/*
 * A base scope processor for resolving a name from a place in the PSI tree, holding the flags that
 * tell tree walkers which declarations to visit. The constructor picks a dialect-specific
 * accessibility handler for the place, records the nearest enclosing variable, and applies any
 * processing options stored on the place's original file. During the walk, declaration-holder
 * events decide once whether a dynamic class or TypeScript interface was met and forward holders
 * to the accessibility handler. Inherited-class events switch that handler's inheritance flag on
 * and off, and checkVisited reports classes already seen by this processor.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageStatementImpl;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.scope.PsiScopeProcessor.Event.SET_DECLARATION_HOLDER;

public abstract class ResolveProcessor extends JSResolveProcessorBase {
  /**
   * When set as user data on this processor, holds the qualified name to import, and its mere
   * presence makes needsAllVariants return true.
   */
  static final Key<String> ASKING_FOR_QUALIFIED_IMPORT = Key.create("asking.for.import.of.qname");
  protected static final Key<Boolean> LOOKING_FOR_USE_NAMESPACES = Key.create("looking.for.use.directive");
  public static final Key<ProcessingOptions> PROCESSING_OPTIONS = Key.create("PROCESSING_OPTIONS");

  /**
   * Grows with each class passed to checkVisited and is never cleared, so a class stays visited
   * for the processor's whole lifetime.
   */
  private final Set<JSClass> visitedClasses = new THashSet<>();
  private boolean toProcessHierarchy;
  private boolean toSkipClassDeclarationOnce;
  private boolean toProcessMembers = true;
  private boolean encounteredDynamicClasses;
  /**
   * Latches after the first class holder that is not skipped, so only that first class decides
   * encounteredDynamicClasses.
   */
  private boolean encounteredDynamicClassesSet;
  private boolean myTypeContext;
  private boolean localResolve;
  private boolean processingFromIndices;
  protected final PsiElement place;
  protected PsiElement nearestVarWeAreIn;
  private static final Key<Boolean> skipResolveKey = Key.create("skip.package.local.check");
  private boolean myNeedsAllVariants;
  private boolean myForceImportsForPlace;

  public ResolveProcessor(@Nullable String name) {
    this(name, null);
  }

  public ResolveProcessor(@Nullable String name, @Nullable PsiElement _place) {
    super(name);
    place = _place;

    // The handler is built before the null check, so forElement gets null when no place is given;
    // isProcessingFromIndices is still false here because no setter can have run yet.
    accessibilityProcessingHandler = JSDialectSpecificHandlersFactory.forElement(_place).createAccessibilityProcessingHandler(place, isProcessingFromIndices());

    if (place != null) {
      // The search includes place itself and stops at the first JSVariable or JSFunction, so a
      // variable is recorded only if no function lies between it and the place.
      PsiElement var = PsiTreeUtil.getContextOfType(place, false, JSVariable.class, JSFunction.class);
      if (var instanceof JSVariable) nearestVarWeAreIn = var;

      // Options are read from the original file, so a copy of the file sees the options stored on
      // its original; they replace DEFAULT_RESOLVE because field initializers run before this
      // body.
      ProcessingOptions processingOptionsOverride = place.getContainingFile().getOriginalFile().getUserData(PROCESSING_OPTIONS);
      if (processingOptionsOverride != null) {
        setProcessingOptions(processingOptionsOverride);
      }
    }
  }

  /**
   * True only when place is the callee of a new expression, e.g. Foo in new Foo(x), and false for
   * x.
   */
  static boolean completeConstructorName(PsiElement place) {
    final PsiElement parent = place.getParent();
    return parent instanceof JSNewExpression && ((JSNewExpression)parent).getMethodExpression() == place;
  }

  public void prefixResolved() {
  }

  /**
   * Checks run in order, so JS named elements are handled before the generic PsiNamedElement case,
   * an XmlTag yields its name attribute, and a CSS class name goes through kebabToCamelCase.
   */
  @Nullable
  public static String getName(PsiElement node) {
    if (node instanceof JSNamedElementBase) {
      return ((JSNamedElementBase)node).getName();
    }
    if (node instanceof XmlTag) {
      return ((XmlTag)node).getAttributeValue("name");
    }
    else if (node instanceof XmlToken) {
      return node.getText();
    }
    else if (node instanceof CssClass) {
      final String name = ((CssClass)node).getName();
      if (name != null) {
        return CssClass.kebabToCamelCase(name);
      }
    }
    // Also reached by a CssClass whose name is null, if it is a PsiNamedElement.
    if (node instanceof PsiNamedElement) {
      return ((PsiNamedElement)node).getName();
    }
    if (node instanceof ES6ImportExportSpecifier) {
      return ((ES6ImportExportSpecifier)node).getReferenceName();
    }

    return null;
  }

  @Override
  public void handleEvent(@NotNull Event event, Object associated) {
    if (event == SET_DECLARATION_HOLDER) {
      boolean superClass = true;

      if (associated instanceof JSClass) {
        // With the skip-once flag set, a class holder neither affects the dynamic flag nor reaches
        // startingParent; the flag is not cleared here.
        if (!toSkipClassDeclarationOnce) {
          if (!encounteredDynamicClassesSet) {
            final JSAttributeList attributeList = ((JSClass)associated).getAttributeList();

            // A TypeScript interface counts as dynamic even without the DYNAMIC modifier.
            if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC) ||
                ((JSClass)associated) instanceof TypeScriptInterface // member types are also dynamic in TS interfaces
               ) {
              encounteredDynamicClasses = true;
            }
            encounteredDynamicClassesSet =true;
          }
        } else {
          superClass = false;
        }
      }

      // Holders that are not classes are always forwarded to the accessibility handler.
      if (superClass) {
        startingParent((PsiElement)associated);
      }
    } else if (event == INHERITED_CLASSES_STARTED) {
      // These two events bracket the walk through a super class's inheritance, so the handler
      // knows when members come from inherited classes.
      accessibilityProcessingHandler.myProcessingInheritedClasses = true;
    } else if (event == INHERITED_CLASSES_FINISHED) {
      accessibilityProcessingHandler.myProcessingInheritedClasses = false;
    }
  }

  public static final Event SCOPE_CHANGE = new Event() {};
  public static final Event INHERITED_CLASSES_STARTED = new Event() { // "super" class dissent into inheritance
  };
  public static final Event INHERITED_CLASSES_FINISHED = new Event() { // up inheritance of "super" class
  };

  protected void startingParent(PsiElement associated) {
    accessibilityProcessingHandler.startingParent(associated);
  }

  public boolean isToProcessHierarchy() {
    return toProcessHierarchy;
  }

  public void setToProcessHierarchy(boolean toProcessHierarchy) {
    this.toProcessHierarchy = toProcessHierarchy;
  }

  public boolean isToSkipClassDeclarationOnce() {
    return toSkipClassDeclarationOnce;
  }

  public void setToSkipClassDeclarationsOnce(boolean toSkipClassDeclarationOnce) {
    this.toSkipClassDeclarationOnce = toSkipClassDeclarationOnce;
  }

  public void setTypeContext(boolean typeContext) {
    myTypeContext = typeContext;
  }

  public boolean isTypeContext() {
    return myTypeContext;
  }

  public boolean isToProcessMembers() {
    return toProcessMembers;
  }

  public void setToProcessMembers(boolean toProcessMembers) {
    this.toProcessMembers = toProcessMembers;
  }

  /**
   * Returns false the first time a class is passed and true on every later call, since Set.add
   * returns false for an element already present.
   */
  public boolean checkVisited(@NotNull final JSClass clazz) {
    return !visitedClasses.add(clazz);
  }

  public boolean isLocalResolve() {
    return localResolve;
  }

  public boolean isProcessingFromIndices() {
    return processingFromIndices;
  }

  /**
   * Writes processingFromIndices; the accessibility handler was created in the constructor and
   * does not see this later value.
   */
  public void setSkipImplicitDeclarations(boolean skipImplicitDeclarations) {
    this.processingFromIndices = skipImplicitDeclarations;
  }

  public void setLocalResolve(boolean localResolve) {
    this.localResolve = localResolve;
  }

  public boolean specificallyAskingToResolveQualifiedNames() {
    return getUserData(ASKING_FOR_QUALIFIED_IMPORT) != null;
  }

  public String getQualifiedNameToImport() {
    return getUserData(ASKING_FOR_QUALIFIED_IMPORT);
  }

  public boolean lookingForUseNamespaces() {
    return getUserData(ResolveProcessor.LOOKING_FOR_USE_NAMESPACES) != null;
  }

  public boolean isEncounteredDynamicClasses() {
    return encounteredDynamicClasses;
  }

  /**
   * Stores TRUE or removes the key, so toSkipPackageLocalCheck only tests whether the key is
   * present.
   */
  public static void setSkipPackageLocalCheck(PsiElement el, boolean value) {
    el.putUserData(skipResolveKey, value ? Boolean.TRUE : null);
  }

  public static boolean toSkipPackageLocalCheck(PsiElement el) {
    return el.getUserData(skipResolveKey) != null;
  }

  public void setNeedsAllVariants() {
    myNeedsAllVariants = true;
  }

  /**
   * Also true whenever a qualified import name is being asked for, even if setNeedsAllVariants was
   * never called.
   */
  public boolean needsAllVariants() {
    return myNeedsAllVariants || specificallyAskingToResolveQualifiedNames();
  }

  public boolean isForceImportsForPlace() {
    return myForceImportsForPlace;
  }

  public void setForceImportsForPlace(boolean forceImportsForPlace) {
    myForceImportsForPlace = forceImportsForPlace;
  }

  /**
   * Defaults: function body declarations only when the walk came from an element whose context is
   * that function, package imports only when lastParent sits directly under the package statement,
   * never package content or packages, and no class filter.
   */
  public static abstract class ProcessingOptions {
    public boolean toProcessFunctionBodyDeclarations(@Nullable PsiElement lastParent, @NotNull JSFunction fun) {
      return lastParent != null && lastParent.getContext() == fun;
    }
    public boolean toProcessFunctionArguments() {
      return true;
    }
    public boolean toProcessPackageImports(PsiElement lastParent, final JSPackageStatementImpl packageStatement) {
      return lastParent != null && packageStatement == lastParent.getParent();
    }
    public boolean toProcessPackageContent(PsiElement lastParent, final JSPackageStatementImpl packageStatement) {
      return false;
    }
    public boolean needPackages() {
      return false;
    }

    @Nullable
    public Condition<JSClass> getFilter() {
      return null;
    }
  }

  public boolean needPackages() {
    return myProcessingOptions.needPackages();
  }

  private ProcessingOptions myProcessingOptions = DEFAULT_RESOLVE;

  @NotNull
  public ProcessingOptions getProcessingOptions() {
    return myProcessingOptions;
  }

  public void setProcessingOptions(@NotNull ProcessingOptions processingOptions) {
    myProcessingOptions = processingOptions;
  }

  static final public ProcessingOptions DEFAULT_RESOLVE = new ProcessingOptions(){};

  /**
   * Assigned once in the constructor and shared by the event handling and the configuration
   * setters below.
   */
  @NotNull protected final AccessibilityProcessingHandler accessibilityProcessingHandler;

  @NotNull
  public AccessibilityProcessingHandler getAccessibilityProcessingHandler() {
    return accessibilityProcessingHandler;
  }

  public void configureClassScope(final JSClass clazzOfContext) {
    accessibilityProcessingHandler.configureClassScope(clazzOfContext);
  }

  public void setAllowUnqualifiedStaticsFromInstance(boolean allow) {
    accessibilityProcessingHandler.setAllowUnqualifiedStaticsFromInstance(allow);
  }

  public void setTypeName(String qualifiedName) {
    accessibilityProcessingHandler.setTypeName(qualifiedName);
  }

  public boolean skipTopLevelItems() {
    // A processor tied to a place must have a name; both methods otherwise keep the default of
    // processing everything.
    assert myName != null || place == null;
    return false;
  }

  public boolean needTopLevelClassName(String clsName) {
    assert myName != null || place == null;
    return true;
  }
}
