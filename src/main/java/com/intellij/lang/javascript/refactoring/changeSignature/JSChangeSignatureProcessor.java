/*
 * Performs the change-signature refactoring for a JavaScript, TypeScript or ActionScript function.
 * findUsages gathers two kinds of usages. Declarations are the method, its overriders, a paired
 * accessor, a backing field, function-expression holders and propagation targets. Other usages are
 * references and call sites, each carrying the parameter list to apply there. preprocessUsages
 * turns local name clashes, incompatible overrides, existing members, spread calls and
 * hierarchy-breaking visibility into conflicts. performRefactoring rewrites every declaration
 * before any call site and feeds added text through a dialect-specific RequiredImportProcessor,
 * whose finish runs last. The constructor fixes the target signature, and both filters must be set
 * before findUsages runs.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.flex.ECMAScriptImportOptimizer;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPipeExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.JSE4XNamespaceReference;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSChangeVisibilityUtil;
import com.intellij.lang.javascript.refactoring.JSDefaultRenameProcessor;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringConflictsUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.ValidateTypesUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementDescriptionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ParameterInfo;
import com.intellij.refactoring.util.RefactoringDescriptionLocation;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairConsumer;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSChangeSignatureProcessor extends BaseRefactoringProcessor
{
	/**
	 * Logs a usage whose element can no longer be restored, and checks the ordering rule for added
	 * parameters in buildCallArgumentsList.
	 */
	public static final Logger LOG = Logger.getInstance(JSChangeSignatureProcessor.class.getName());

	/**
	 * The function whose signature changes; its dialect picks the import strategy and decides
	 * whether visibility and types are handled.
	 */
	@NotNull
	protected final JSFunction myMethod;
	private final JSAttributeList.AccessType myVisibility;
	private final String myMethodName;
	private final String myReturnType;
	/**
	 * The new parameter list in its new order. An old index of -1 marks an added parameter; any
	 * other value indexes the function's original parameters.
	 */
	protected final JSParameterInfo[] myParameters;
	/**
	 * Functions whose callers should also receive the added parameters; shouldPropagate tests
	 * whether a usage lies inside one of them.
	 */
	private final Set<? extends JSFunction> myMethodsToPropagateParameters;
	/**
	 * Preferred targets when an ES6 import for a newly added name has several candidates.
	 */
	private final Set<? extends JSElement> myImportedElements;

	/**
	 * Set once in the constructor: true only when the dialect supports visibility modifiers, the
	 * method has an attribute list, and the requested access type differs from its current one.
	 */
	private final boolean myChangeVisibility;

	/**
	 * Creates ES6 imports right away for each added expression or type, so finish has nothing left
	 * to do.
	 */
	private final static class ES6CompatibleImportProcessor implements RequiredImportProcessor
	{
		@NotNull
		private final Set<? extends JSElement> myImportedElements;

		ES6CompatibleImportProcessor(@NotNull Set<? extends JSElement> importedElements)
		{
			myImportedElements = importedElements;
		}

		@Override
		public void computeImportsForExpression(@Nullable String newlyAddedText, @NotNull PsiElement context)
		{
			// A null or empty text adds nothing, so there is nothing to import.
			if(StringUtil.isEmpty(newlyAddedText))
			{
				return;
			}
			// Parses the text as an expression placed at the context; text that does not parse
			// yields null and is skipped.
			JSExpression expression = JSChangeUtil.createExpressionPsiWithContext(newlyAddedText, context, JSExpression.class);
			if(expression == null)
			{
				return;
			}
			createRequiredES6ImportsForElement(expression, context, myImportedElements);
		}

		@Override
		public void computeImportsForType(@Nullable String newlyAddedType, @NotNull PsiElement context)
		{
			// Type text is examined only in dialects that have the TYPES feature; elsewhere no
			// type imports are made.
			if(StringUtil.isEmpty(newlyAddedType) || !DialectDetector.hasFeature(context, JSLanguageFeature.TYPES))
			{
				return;
			}
			TypeScriptType type = JSPsiElementFactory.createTypeScriptType(newlyAddedType, context);
			createRequiredES6ImportsForElement(type, context, myImportedElements);
		}

		@Override
		public void finish()
		{
		}
	}

	/**
	 * Collects qualified ActionScript names per context element during the edits, then inserts and
	 * optimizes the imports in finish.
	 */
	private static class ActionScriptImportProcessor implements RequiredImportProcessor
	{
		/**
		 * Keyed by the element that needs the import, so one element can gather several qualified
		 * names.
		 */
		private final MultiMap<PsiElement, String> imports = new MultiMap<>();

		@Override
		public void computeImportsForExpression(@Nullable String newlyAddedText, @NotNull PsiElement context)
		{
			// Queues the qualified names of resolved classes or package-level members from other
			// packages that the added text refers to.
			imports.putValues(context, computeRequiredActionScriptImports(newlyAddedText, context));
		}

		@Override
		public void computeImportsForType(@Nullable String type, @NotNull PsiElement context)
		{
			String currentPackage = JSResolveUtil.getPackageNameFromPlace(context);
			// Only dotted names from another package are queued. For example, a type such as
			// "a.b.C" used inside package "x" queues "a.b.C", while an undotted type such as
			// "String" is never queued.
			if(type != null && type.contains(".") && JSPsiImplUtils.differentPackageName(StringUtil.getPackageName(type), currentPackage))
			{
				imports.putValue(context, type);
			}
		}

		@Override
		public void finish()
		{
			for(Map.Entry<PsiElement, Collection<String>> entry : imports.entrySet())
			{
				// A context whose collection is empty gets no import statements.
				if(!entry.getValue().isEmpty())
				{
					// Inserting the imports may hand back a formatter, which is applied at once.
					FormatFixer formatFixer = ImportUtils.insertImportStatements(entry.getKey(), entry.getValue());
					if(formatFixer != null)
					{
						formatFixer.fixFormat();
					}
				}
			}
			// Several contexts can share one file, so duplicate files are dropped and each file's
			// imports are optimized once.
			List<PsiFile> toOptimizeImports = imports.keySet().stream().map(element -> element.getContainingFile()).distinct().collect(Collectors.toList
					());
			List<FormatFixer> formatters = new ArrayList<>();
			for(PsiFile file : toOptimizeImports)
			{
				// The optimizer does not format; its formatters are gathered here and applied
				// together by JSRefactoringUtil.format.
				formatters.addAll(ECMAScriptImportOptimizer.executeNoFormat(file));
			}
			JSRefactoringUtil.format(formatters);
		}
	}

	/**
	 * Parameter count of the method before any edit, assigned only in the constructor. Overrides
	 * whose count differs from it are reported as conflicts and left unrewritten.
	 */
	private int myMethodParamsNumber;

	public JSChangeSignatureProcessor(@NotNull JSFunction method, JSAttributeList.AccessType visibility, String methodName,
									  String returnType, JSParameterInfo[] parameters,
									  Set<? extends JSFunction> methodsToPropagateParameters,
									  Set<? extends JSElement> importedElements)
	{

		super(method.getProject());
		myMethod = method;
		// Captured before any change so the original count stays available after the declaration
		// is rewritten.
		myMethodParamsNumber = getNumberOfParams(method);
		myVisibility = visibility;
		myMethodName = methodName;
		myReturnType = returnType;
		myParameters = parameters;
		myMethodsToPropagateParameters = methodsToPropagateParameters;
		myImportedElements = importedElements;

		final JSAttributeList attributeList = method.getAttributeList();

		// Dialect support is checked first; a method with no attribute list never triggers
		// visibility changes.
		myChangeVisibility = supportsVisibilityModifiers(getLangForProcessing()) && attributeList != null &&
				myVisibility != attributeList.getAccessType();
	}

	@NotNull
	private JSLanguageDialect getLangForProcessing()
	{
		// If no dialect can be detected, the element is processed as ECMAScript L4.
		final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(myMethod);
		return dialect != null ? dialect : JavaScriptSupportLoader.ECMA_SCRIPT_L4;
	}

	/**
	 * Chooses which inheritors and top methods become declaration usages; the default accepts all.
	 * It must be set before findUsages.
	 */
	public void setDeclarationsFilter(@NotNull Condition<JSFunction> declarationsFilter)
	{
		myDeclarationsFilter = declarationsFilter;
	}

	/**
	 * Call sites rejected by this condition keep their argument lists unchanged in refactorCall.
	 */
	public void setCallFilter(@NotNull Condition<JSCallExpression> callFilter)
	{
		myCallFilter = callFilter;
	}

	@NotNull
	protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages)
	{
		return new ChangeSignatureUsageViewDescriptor(usages);
	}

	@NotNull
	private Condition<JSFunction> myDeclarationsFilter = Conditions.alwaysTrue();

	@NotNull
	private Condition<JSCallExpression> myCallFilter = Conditions.alwaysTrue();

	/**
	 * Builds the usages. Named functions search references of the method, of a paired accessor,
	 * and of every filtered inheritor. Function expressions search through the variable,
	 * assignment, property or default export that holds them. Propagation targets and the backing
	 * field are added next. Finally, each declaration records its own parameter references.
	 */
	@NotNull
	protected UsageInfo[] findUsages()
	{
		final Collection<UsageInfo> declarations = Collections.synchronizedCollection(new HashSet<UsageInfo>());
		final Collection<OtherUsageInfo> usages = Collections.synchronizedCollection(new HashSet<OtherUsageInfo>());

		// Minimum and maximum argument counts of the original parameters, stored on each usage. In
		// ActionScript they bound which calls are rewritten.
		final Trinity<Integer, Integer, Boolean> minMaxParameters = ValidateTypesUtil.getMinMaxParameters(myMethod.getParameters());

		// The backing field is set only when the method is a getter or setter and its class
		// declares a field with the derived property name.
		JSField field = null;

		// Turns each reference into an OtherUsageInfo that will later be rebound to myRebindTo and
		// have its call arguments rewritten.
		class MyProcessor implements Processor<PsiReference>
		{
			/**
			 * The declaration a found reference will be rebound to, so a reference to an inheritor
			 * keeps pointing at that inheritor.
			 */
			JSElement myRebindTo;

			MyProcessor(JSElement rebindTo)
			{
				myRebindTo = rebindTo;
			}

			@Override
			public boolean process(PsiReference psiReference)
			{
				// References that are not strict enough are ignored; returning true lets the
				// search go on.
				if(!JSDefaultRenameProcessor.isStrictEnoughReference(psiReference))
				{
					return true;
				}
				PsiElement element = psiReference.getElement();

				if(myMethod instanceof JSFunctionExpression)
				{
					// The name of the variable holding the function expression is its declaration,
					// not a call site.
					if(element.getParent() instanceof JSVariable && JSResolveUtil.isSelfReference(element))
					{
						declarations.add(new FunctionExpressionDeclarationUsageInfo(element.getParent(), null));
						return true;
					}

					// An assignment whose right side is this very function expression is the
					// definition itself and is skipped.
					if(element.getParent() instanceof JSDefinitionExpression && element.getParent().getParent() instanceof JSAssignmentExpression)
					{
						JSExpression rOperand = ((JSAssignmentExpression) element.getParent().getParent()).getROperand();
						if(rOperand == myMethod)
						{
							return true;
						}
					}
				}
				else if(element.getParent() instanceof JSVariable && JSResolveUtil.isSelfReference(element))
				{
					return true;
				}

				// A reference under a super expression, or inside a propagated function, receives
				// the declaration text of added parameters instead of their default values.
				usages.add(new OtherUsageInfo(element, myRebindTo, myParameters,
						element.getParent() instanceof JSSuperExpression || shouldPropagate(element),
						minMaxParameters.first, minMaxParameters.second));
				return true;
			}
		}

		if(!(myMethod instanceof JSFunctionExpression))
		{
			JSFunction complementary = null;
			// For a getter, the matching setter becomes a complementary declaration, and a field
			// named after the property is looked up.
			if(myMethod.isGetProperty())
			{
				JSClass clazz = JSUtils.getMemberContainingClass(myMethod);
				complementary = clazz.findFunctionByNameAndKind(myMethod.getName(), JSFunction.FunctionKind.SETTER);

				field = clazz.findFieldByName(JSRefactoringUtil.transformAccessorNameToPropertyName(myMethod.getName(), myMethod));
			}
			else if(myMethod.isSetProperty())
			{
				JSClass clazz = JSUtils.getMemberContainingClass(myMethod);
				complementary = clazz.findFunctionByNameAndKind(myMethod.getName(), JSFunction.FunctionKind.GETTER);

				field = clazz.findFieldByName(JSRefactoringUtil.transformAccessorNameToPropertyName(myMethod.getName(), myMethod));
			}
			else if(myMethod.isConstructor())
			{
				// Each super(...) call in a subclass constructor is a call usage whose arguments
				// are rewritten like any other call.
				for(JSCallExpression superCall : JSInheritanceUtil.findSuperConstructorCalls(myMethod))
				{
					usages.add(new OtherUsageInfo(superCall.getMethodExpression(), myMethod, myParameters,
							shouldPropagate(superCall), minMaxParameters.first, minMaxParameters.second));
				}
			}
			// Processing both accessors of a property updates the getter and the setter together.
			final JSFunction[] couple = complementary != null ? new JSFunction[]{myMethod, complementary} : new JSFunction[]{myMethod};


			for(JSFunction method : couple)
			{
				final Collection<JSFunction> inheritors = Collections.synchronizedSet(new THashSet<JSFunction>());
				// Walks the members that override or implement this one and keeps the functions
				// that pass the declarations filter.
				JSInheritanceUtil.iterateMembersDown(method, element -> {
					if(element instanceof JSFunction && myDeclarationsFilter.value((JSFunction) element))
					{
						inheritors.add((JSFunction) element);
					}
					return true;
				});
				for(final JSFunction inheritor : inheritors)
				{
					// References to an inheritor are rebound to that inheritor, not to the base
					// method.
					ReferencesSearch.search(inheritor, inheritor.getUseScope()).forEach(new MyProcessor(inheritor));
					// A null override means the declaration takes myParameters when it is
					// rewritten.
					declarations.add(new MethodDeclarationUsageInfo(inheritor, null));
				}

				ReferencesSearch.search(method, method.getUseScope()).forEach(new MyProcessor(method));
				declarations.add(new MethodDeclarationUsageInfo(method, null));
			}
		}
		else
		{
			// A function expression has no name of its own, so its references are searched through
			// the construct that holds it.
			final PsiElement parent = myMethod.getParent();
			if(parent instanceof JSVariable)
			{
				ReferencesSearch.search(parent, parent.getUseScope()).forEach(new MyProcessor((JSVariable) parent));
			}
			else if(parent instanceof JSAssignmentExpression)
			{
				// The left operand is cast directly, on the assumption that an assignment holding
				// the function expression always has a definition expression there.
				JSDefinitionExpression definitionExpression = (JSDefinitionExpression) ((JSAssignmentExpression) parent).getLOperand();
				ReferencesSearch.search(definitionExpression, definitionExpression.getUseScope()).forEach(new MyProcessor(definitionExpression));
			}
			else if(parent instanceof JSProperty)
			{
				ReferencesSearch.search(parent, parent.getUseScope()).forEach(new MyProcessor((JSProperty) parent));
			}
			else if(parent instanceof ES6ExportDefaultAssignment)
			{
				ReferencesSearch.search(myMethod, myMethod.getUseScope()).forEach(new MyProcessor(myMethod));
				declarations.add(new MethodDeclarationUsageInfo(myMethod, null));
			}
		}

		// Registers myMethod's own declaration. For a function expression the holder is
		// registered, which lets getFunction find the expression again from it.
		if(myMethod instanceof JSFunctionExpression)
		{
			final PsiElement parent = myMethod.getParent();
			if(parent instanceof JSVariable || parent instanceof JSAssignmentExpression || parent instanceof JSProperty)
			{
				declarations.add(new FunctionExpressionDeclarationUsageInfo(parent, null));
			}
			else
			{
				declarations.add(new MethodDeclarationUsageInfo(myMethod, null));
			}
		}
		else
		{
			declarations.add(new MethodDeclarationUsageInfo(myMethod, null));
		}

		// Must run before parameter references are collected below, so the declarations it adds
		// also get their parameter usages.
		findPropagationUsages(declarations, usages);

		// The backing field's references are rebound to the field itself.
		if(field != null)
		{
			declarations.add(new FieldDeclarationUsageInfo(field));
			ReferencesSearch.search(field, field.getUseScope()).forEach(new MyProcessor(field));
		}
		// Parameter references are gathered now, while the old parameters still exist, so
		// setParameters can later update them.
		for(UsageInfo usageInfo : declarations)
		{
			if(usageInfo instanceof FunctionDeclarationUsageInfoBase)
			{
				((FunctionDeclarationUsageInfoBase) usageInfo).searchForParametersUsages();
			}
		}

		Collection<UsageInfo> result = new ArrayList<UsageInfo>(declarations);
		result.addAll(usages);
		return result.toArray(UsageInfo.EMPTY_ARRAY);
	}

	/**
	 * Adds each new parameter that has a default value to every function in
	 * myMethodsToPropagateParameters, and queues their callers. For example, new parameters [a
	 * (old 0), b (added, default "0")] with propagation target g(x) give g the list [x, b].
	 */
	protected void findPropagationUsages(Collection<UsageInfo> declarations, Collection<OtherUsageInfo> usages)
	{
		if(!myMethodsToPropagateParameters.isEmpty())
		{
			Collection<JSParameterInfo> addedParams = new ArrayList<JSParameterInfo>();
			for(JSParameterInfo parameter : myParameters)
			{
				// An added parameter without a default value is not propagated.
				if(parameter.getOldIndex() == -1 && StringUtil.isNotEmpty(parameter.getDefaultValue()))
				{
					addedParams.add(parameter);
				}
			}
			for(JSFunction toPropagate : myMethodsToPropagateParameters)
			{
				// Starts from the target's current parameters, so its existing order is kept and
				// the added ones are appended at the end.
				List<JSParameterInfo> p = JSMethodDescriptor.getParameters(toPropagate);
				p.addAll(addedParams);
				final JSParameterInfo[] newDeclarationParams = p.toArray(JSParameterInfo.EMPTY_ARRAY);

				// Argument bounds of the propagation target's own parameters, not those of
				// myMethod.
				final Trinity<Integer, Integer, Boolean> propagateMinMaxParameters = ValidateTypesUtil.getMinMaxParameters(toPropagate.
						getParameters());

				final Processor<PsiReference> consumer = psiReference -> {
					if(!JSDefaultRenameProcessor.isStrictEnoughReference(psiReference))
					{
						return true;
					}
					final PsiElement element = psiReference.getElement();
					// Only references used as a callee become usages; other references to the
					// target are ignored.
					if(!(element.getParent() instanceof JSCallExpression))
					{
						return true;
					}
					// A null rebind target leaves the reference itself untouched, and only the
					// arguments change.
					usages.add(new OtherUsageInfo(element, null, newDeclarationParams, shouldPropagate(element), propagateMinMaxParameters
							.first, propagateMinMaxParameters.second));
					return true;
				};

				// A function expression is found again through its parent, which is also where its
				// references are searched.
				if(toPropagate instanceof JSFunctionExpression)
				{
					declarations.add(new FunctionExpressionDeclarationUsageInfo(toPropagate.getParent(), newDeclarationParams));
					ReferencesSearch.search(toPropagate.getParent(), toPropagate.getParent().getUseScope()).forEach(consumer);
				}
				else
				{
					// Every reference to a top method is queued, but the top method is rewritten
					// only when it has as many parameters as the target and passes the
					// declarations filter.
					for(JSFunction top : JSInheritanceUtil.findTopMethods(toPropagate))
					{
						ReferencesSearch.search(top, top.getUseScope()).forEach(consumer);

						if(getNumberOfParams(top) == getNumberOfParams(toPropagate) && myDeclarationsFilter.value(top))
						{
							declarations.add(new MethodDeclarationUsageInfo(top, newDeclarationParams));
						}
					}

					if(toPropagate.isConstructor())
					{
						// Super constructor calls to a propagated constructor receive the appended
						// parameters too.
						for(JSCallExpression callExpression : JSInheritanceUtil.findSuperConstructorCalls(toPropagate))
						{
							usages.add(new OtherUsageInfo(callExpression.getMethodExpression(), null, newDeclarationParams,
									shouldPropagate(callExpression), propagateMinMaxParameters.first, propagateMinMaxParameters.second));
						}
					}

				}
			}
		}
	}

	/**
	 * Runs two passes: declarations and fields first, then references and call sites. Declarations
	 * are renamed before references are rebound, so bindToElement sees the renamed targets. finish
	 * is called only after every edit, because the ActionScript processor inserts its imports
	 * then.
	 */
	protected void performRefactoring(@NotNull UsageInfo[] usageInfos)
	{
		final RequiredImportProcessor importProcessor = createImportProcessor(getLangForProcessing(), myImportedElements);

		final Collection<OtherUsageInfo> secondStepUsages = new ArrayList<>();

		for(UsageInfo usage : usageInfos)
		{
			if(usage instanceof FunctionDeclarationUsageInfoBase)
			{
				refactorFunctionDeclaration((FunctionDeclarationUsageInfoBase) usage, importProcessor);
			}
			else if(usage instanceof FieldDeclarationUsageInfo)
			{
				refactorFieldDeclaration(((FieldDeclarationUsageInfo) usage).getElement(), importProcessor);
			}
			else if(usage instanceof OtherUsageInfo)
			{
				secondStepUsages.add((OtherUsageInfo) usage);
			}
		}
		for(OtherUsageInfo usage : secondStepUsages)
		{
			refactorUsage(usage, importProcessor);
		}
		importProcessor.finish();
	}


	/**
	 * ECMAScript 4 gets the ActionScript processor, and TypeScript or ES6 the ES6 processor. Any
	 * other dialect gets EMPTY, which adds no imports.
	 */
	@NotNull
	private static RequiredImportProcessor createImportProcessor(JSLanguageDialect language, Set<? extends JSElement> importedElements)
	{
		final DialectOptionHolder optionHolder = language.getOptionHolder();
		if(optionHolder.isECMA4)
		{
			return new ActionScriptImportProcessor();
		}
		else if(optionHolder.isTypeScript || optionHolder.isECMA6)
		{
			return new ES6CompatibleImportProcessor(importedElements);
		}
		return RequiredImportProcessor.EMPTY;
	}

	/**
	 * A propagated declaration gets its override list. Otherwise a declaration is rewritten when
	 * its kind differs from myMethod's (the paired accessor), or when it has as many parameters as
	 * the original method; a same-kind override with a different count is left alone.
	 */
	private void refactorFunctionDeclaration(FunctionDeclarationUsageInfoBase usage, RequiredImportProcessor requiredImportProcessor)
	{
		final JSFunction function = usage.getFunction();

		JSParameterInfo[] paramsOverride = usage.getParamsOverride();
		MultiMap<JSParameter, UsageInfo> paramsUsages = usage.getParamsUsages();
		if(paramsOverride != null)
		{
			JSChangeSignatureUtil.setParameters(function, paramsUsages, requiredImportProcessor, getLangForProcessing(), paramsOverride);
		}
		else
		{
			if(function.getKind() != myMethod.getKind() || myMethodParamsNumber == getNumberOfParams(function))
			{
				refactorMethodDeclaration(function, requiredImportProcessor, paramsUsages);
			}
		}
	}

	private void refactorUsage(OtherUsageInfo u, RequiredImportProcessor importProcessor)
	{

		final PsiElement el = u.getElement();
		// The smart pointer can lose its element after earlier edits; such a usage is logged and
		// skipped.
		if(el == null)
		{
			LOG.error(String.format("Could not restore element from pointer [%s] in usageInfo [%s]", u.getSmartPointer(), u));
			return;
		}

		final JSElement target = u.getRebindTo();
		final PsiReference reference = el.getReference();
		// The reference is rebound before its call is rewritten, and only when both a target and a
		// reference exist.
		if(target != null && reference != null)
		{
			rebindTarget(reference, target);
		}
		if(el.getParent() instanceof JSCallExpression)
		{
			final JSCallExpression callExpression = (JSCallExpression) el.getParent();
			final JSExpression methodExpression = callExpression.getMethodExpression();
			// Calls through super always forward added parameters, like propagated calls.
			final boolean superCall = methodExpression instanceof JSReferenceExpression &&
					((JSReferenceExpression) methodExpression).getQualifier() instanceof JSSuperExpression;
			refactorCall(callExpression, u.getParameters(), u.isPropagate() || superCall, u.myMinParams, u.myMaxParams, importProcessor);
			if(myChangeVisibility)
			{
				// When visibility changes, a namespace qualifier in the callee is removed.
				final JSE4XNamespaceReference namespaceRef = PsiTreeUtil.findChildOfType(methodExpression, JSE4XNamespaceReference.class);
				if(namespaceRef != null)
				{
					namespaceRef.delete();
				}
			}
		}

		// A usage that is the callee of a pipe expression is handled by refactorPipe.
		if(el.getParent() instanceof JSPipeExpression)
		{
			final JSPipeExpression pipeExpression = (JSPipeExpression) el.getParent();
			refactorPipe(pipeExpression, u.getParameters(), u.isPropagate(), importProcessor);
		}
	}


	/**
	 * Leaves a reference alone when it resolves locally to an ES6 import binding or alias; any
	 * other reference is bound to the target.
	 */
	private static void rebindTarget(@NotNull final PsiReference el, @NotNull final JSElement target)
	{
		if(el instanceof JSReferenceExpression)
		{
			final PsiElement localResolveResult = resolveInModule((JSReferenceExpression) el);
			if(localResolveResult instanceof ES6ImportedBinding || localResolveResult instanceof ES6ImportSpecifierAlias)
			{
				return;
			}
		}
		el.bindToElement(target);
	}

	@Nullable
	private static PsiElement resolveInModule(@NotNull final JSReferenceExpression referenceExpression)
	{
		// Returns null when the reference is outside an ES6 module or has no name.
		PsiElement es6Module = ES6PsiUtil.findExternalModule(referenceExpression);
		return es6Module != null && referenceExpression.getReferenceName() != null ? JSStubBasedPsiTreeUtil.resolveLocally(referenceExpression
				.getReferenceName(), es6Module) : null;
	}

	/**
	 * Null-safe; a call without an argument list has no spread.
	 */
	private static boolean hasSpreadElement(@Nullable  JSCallExpression callExpression)
	{
		return callExpression != null && callExpression.getArgumentList() != null && callExpression.getArgumentList().hasSpreadElement();
	}

	/**
	 * Wraps the callee of a pipe expression in an arrow function that calls it with the new
	 * arguments. For example, with new parameters [p (old 0), q (added, default "1")], the callee
	 * f becomes (_ => f(_, 1)). Here "_" stands in for the first argument, which is why
	 * newArguments[0] is skipped.
	 */
	private void refactorPipe(@NotNull final JSPipeExpression pipeExpression,
			@NotNull final JSParameterInfo[] originalParameters,
			final boolean propagate, @NotNull final RequiredImportProcessor importProcessor)
	{
		final JSParameterInfo[] params = ArrayUtil.copyOf(originalParameters);


		final List<JSExpression> newArguments = buildCallArgumentsList(pipeExpression, params, propagate, importProcessor);

		final JSCallExpression dummyCallExpression = JSPsiElementFactory.createJSExpression("dummy()", pipeExpression, JSCallExpression.class);

		final JSArgumentList newArgList = ObjectUtils.assertNotNull(dummyCallExpression.getArgumentList());

		// The freshly created list is still empty, so no comma is inserted before the placeholder.
		addCommaIfNeeded(newArgList);

		String name = "_";

		// Turns "_" into a name not already used at the pipe expression, so the arrow parameter
		// shadows nothing.
		name = JSNameSuggestionsUtil.ensureUniqueVariableName(name, pipeExpression, new HashSet<String>(), false);

		// the piped value becomes the first argument of the wrapping arrow function
		newArgList.addBefore(JSPsiElementFactory.createJSExpression(name, pipeExpression), newArgList.getLastChild());

		for(int i = 1; i < newArguments.size(); ++i)
		{
			final JSExpression argument = newArguments.get(i);
			addCommaIfNeeded(newArgList);
			newArgList.addBefore(argument, newArgList.getLastChild());
		}

		JSExpression methodExpression = pipeExpression.getMethodExpression();

		final JSExpression newExpression = JSPsiElementFactory.createJSExpression("(" + name + " => " + methodExpression
				.getText() + newArgList.getText() + ")", pipeExpression);

		methodExpression.replace(newExpression);
		// The replaced text is built by string concatenation, so the whole pipe expression is
		// reformatted afterwards.
		CodeStyleManager.getInstance(myProject).reformat(pipeExpression);
	}

	/**
	 * Replaces a call's argument list with one built for the new parameters. Some calls are
	 * skipped, and a single-parameter wrapper left by refactorPipe collapses back to the bare
	 * callee.
	 */
	private void refactorCall(@NotNull final JSCallExpression callExpression,
							  @NotNull final JSParameterInfo[] parameters,
							  final boolean propagate,
							  final int minParams,
							  final int maxParams,
							  @NotNull final RequiredImportProcessor importProcessor)
	{
		final JSExpression[] oldArguments = callExpression.getArguments();
		// Skipped calls: in ECMAScript 4, calls whose argument count is outside the original
		// bounds (with bounds 1 to 2, f() stays as it is); calls with a spread argument; calls
		// rejected by myCallFilter.
		if(getLangForProcessing().getOptionHolder().isECMA4 && (oldArguments.length < minParams || oldArguments.length > maxParams) ||
				hasSpreadElement(callExpression) ||
				!myCallFilter.value(callExpression))
		{
			return;
		}

		// Undoes a refactorPipe wrapper once a single parameter remains. If this call is the body
		// of a function expression inside a pipe's callee, x |> (_ => f(_, 1)) becomes x |> f.
		if(parameters.length == 1)
		{
			final PsiElement callParent = callExpression.getParent();
			if(callParent instanceof JSFunctionExpression)
			{
				final PsiElement parent = JSUtils.getParentSkipParentheses(callParent);
				if(parent instanceof JSPipeExpression)
				{
					final JSExpression methodExpression = ((JSPipeExpression) parent).getMethodExpression();
					if(PsiTreeUtil.isAncestor(methodExpression, callParent, false))
					{
						methodExpression.replace(callExpression.getMethodExpression());
						return;
					}
				}
			}
		}

		// Arguments are collected into the list of a dummy call, with a comma added before every
		// argument after the first.
		final List<JSExpression> newArguments = buildCallArgumentsList(callExpression, parameters, propagate, importProcessor);

		final JSCallExpression dummyCallExpression = JSPsiElementFactory.createJSExpression("dummy()", callExpression, JSCallExpression.class);

		JSArgumentList newArgList = ObjectUtils.assertNotNull(dummyCallExpression.getArgumentList());
		for(final JSExpression argument : newArguments)
		{
			addCommaIfNeeded(newArgList);
			newArgList.addBefore(argument, newArgList.getLastChild());
		}

		final JSArgumentList list = callExpression.getArgumentList();
		// An existing argument list is replaced; a call without one gets the new list inserted
		// after its callee.
		newArgList = list != null ? (JSArgumentList) list.replace(newArgList) : (JSArgumentList) callExpression.addAfter(newArgList,
				callExpression.getMethodExpression());
		CodeStyleManager.getInstance(myProject).reformat(newArgList);
	}

	/**
	 * Builds the new arguments in new-parameter order from the old arguments, default values and
	 * padding. An old argument beyond the call's length is dropped without padding, and a rest
	 * parameter copies every remaining old argument.
	 */
	@NotNull
	private List<JSExpression> buildCallArgumentsList(@NotNull final JSCallLikeExpression callExpression, @NotNull final JSParameterInfo[]
			parameters, final boolean propagate, @NotNull final RequiredImportProcessor importProcessor)
	{
		final JSExpression[] oldArguments = callExpression.getArguments();
		final List<JSExpression> newArguments = new ArrayList<JSExpression>();
		for(int i = 0; i < parameters.length; i++)
		{
			final JSParameterInfo parameter = parameters[i];
			if(parameter.getOldIndex() == -1)
			{
				// An added parameter without a default value gets no argument at all. The
				// assertion requires this parameter and each later one to have an initializer or
				// be rest, and to have no default value.
				if(StringUtil.isEmpty(parameter.getDefaultValue()))
				{
					for(int j = i; j < parameters.length; ++j)
					{
						final JSParameterInfo laterParameter = parameters[j];
						LOG.assertTrue((StringUtil.isNotEmpty(laterParameter.getInitializer()) || laterParameter.isRest()) && StringUtil
								.isEmpty(laterParameter.getDefaultValue()));
					}
				}
				else
				{
					final String value;
					// A propagated call forwards the parameter's declaration text, so the caller
					// passes on its own newly added parameter.
					if(propagate)
					{
						value = parameter.getDeclarationText();
					}
					else
					{
						String defaultValue = parameter.getDefaultValue();
						if(StringUtil.isEmpty(defaultValue))
						{
							defaultValue = JSTypeUtils.defaultValueOfType(parameter.getTypeText());
						}
						else
						{
							// Imports are computed only for explicit default values, which are
							// text inserted into the call site.
							importProcessor.computeImportsForExpression(defaultValue, callExpression);
						}
						// Quotes in the value are switched to suit the context, using getEscaped.
						value = getEscaped(defaultValue, callExpression);
					}

					// Pads skipped positions so the argument lands at index i. For new parameters
					// [a (added, initializer "0"), b (old 0)] and the call f(x), a adds nothing,
					// then b pads index 0 with "0", which gives f(0, x).
					ensureArgumentsCount(newArguments, i, callExpression);

					newArguments.add(JSPsiElementFactory.createJSExpression(value, callExpression));
				}
			}
			else
			{
				// A rest parameter takes every old argument from its old index to the end, and the
				// loop stops. For f(a, b, c, d) with the rest parameter at old index 1, b, c and d
				// are appended.
				if(parameter.isRest() && parameter.getOldIndex() < oldArguments.length)
				{
					newArguments.addAll(Arrays.asList(oldArguments).subList(parameter.getOldIndex(), oldArguments.length));
					break;
				}
				if(parameter.getOldIndex() < oldArguments.length)
				{
					ensureArgumentsCount(newArguments, i, callExpression);

					newArguments.add(oldArguments[parameter.getOldIndex()]);
				}
			}
		}
		return newArguments;
	}

	/**
	 * Appends initializers, or "undefined", until the list holds count entries. The initializer
	 * comes from myParameters at the same position, even when a propagated list is being built.
	 */
	private void ensureArgumentsCount(@NotNull List<JSExpression> result, int count, @NotNull JSElement context)
	{
		while(result.size() < count)
		{
			final String defaultValue = result.size() < myParameters.length ? myParameters[result.size()].getInitializer() : null;
			final String replacement = !StringUtil.isEmpty(defaultValue) ? defaultValue : "undefined";
			result.add(JSPsiElementFactory.createJSExpression(replacement, context));
		}
	}

	/**
	 * Returns the qualified names the given text needs imported: references with exactly one
	 * result that points to an element and reports either no problem or only the "qualified name
	 * is not imported" problem.
	 */
	private static List<String> computeRequiredActionScriptImports(String text, PsiElement context)
	{
		final ArrayList<String> result = new ArrayList<String>();
		JSExpression expression = JSChangeUtil.createExpressionPsiWithContext(text, context, JSExpression.class);
		if(expression == null)
		{
			// Text that does not parse as an expression needs no imports.
			return ContainerUtil.emptyList();
		}
		JSChangeSignatureProcessor.processUnresolvedReferencesForElement(expression, context, (referenceExpression, resolveResults) -> {
			if(resolveResults.length != 1)
			{
				return;
			}
			JSResolveResult resolveResult = (JSResolveResult) resolveResults[0];
			if(resolveResult.getElement() != null && (resolveResult.getResolveProblemKey() == null ||
					"javascript.qualified.name.is.not.imported.message".equals(resolveResult.getResolveProblemKey())))
			{

				PsiElement resolved = resolveResult.getElement();
				if(JSResolveUtil.isConstructorFunction(resolved))
				{
					// A constructor stands for its class, so the class gets imported.
					resolved = resolved.getParent();
				}
				// Only classes, and functions or variables declared directly in a package, can be
				// imported by qualified name.
				if(resolved instanceof JSClass || (resolved instanceof JSFunction || resolved instanceof JSVariable) && resolved.getParent() instanceof
						JSPackageStatement)
				{
					final String qName = ((JSQualifiedNamedElement) resolved).getQualifiedName();
					// A name without a dot sits in the top-level package and is not imported.
					if(qName != null && qName.contains("."))
					{
						if(JSPsiImplUtils.differentPackageName(StringUtil.getPackageName(qName), JSResolveUtil.getPackageNameFromPlace(context)))
						{
							result.add(qName);
						}
					}
				}
			}
		});
		return result;
	}

	/**
	 * Creates ES6 imports for references in the element that resolve to nothing, or to a single
	 * result whose only problem is a missing import. An import is made only when one candidate
	 * remains.
	 */
	public static void createRequiredES6ImportsForElement(@NotNull JSElement element, @NotNull PsiElement context, @NotNull Set<? extends
			JSElement>
			importedElements)
	{

		processUnresolvedReferencesForElement(element, context, (refExpression, resolveResults) -> {
			if(resolveResults.length == 0 || resolveResults.length == 1 && StringUtil.equals(((JSResolveResult) resolveResults[0]).getResolveProblemKey(),
					"javascript.element.need.to.be.imported"))
			{
				ES6ImportAction importAction = ES6CreateImportUtil.createImportAction(null, context, refExpression.getReferenceName(),
						null, ES6ImportAction.DEFAULT_FILTER);
				List<JSElement> acceptableCandidates = importAction.getDistinctCandidatesSync();

				// A single candidate is imported. Otherwise the candidates are narrowed to
				// importedElements, and a single remaining one is imported.
				if(acceptableCandidates.size() == 1)
				{
					importAction.executeFor(acceptableCandidates.get(0), null);
					return;
				}

				// With several candidates, only those among importedElements are kept; zero or
				// several survivors mean no import is added.
				acceptableCandidates = ContainerUtil.filter(acceptableCandidates, importedElements::contains);

				if(acceptableCandidates.size() == 1)
				{
					importAction.executeFor(acceptableCandidates.get(0), null);
				}
			}
		});
	}

	/**
	 * Sets the file's context key to context, so references in the parsed element resolve as if
	 * written at context. The consumer gets only references with at most one result, where every
	 * result is a JSResolveResult that is not valid. Zero results also qualify, which is why
	 * callers can cast results[0] safely.
	 */
	private static void processUnresolvedReferencesForElement(@NotNull final JSElement element, @NotNull final PsiElement context,
															  @NotNull final PairConsumer<JSReferenceExpression, ResolveResult[]>
																	  candidateProcessor)
	{
		element.getContainingFile().putUserData(JSResolveUtil.contextKey, context);
		element.accept(new JSRecursiveElementVisitor()
		{
			@Override
			public void visitJSReferenceExpression(final JSReferenceExpression node)
			{
				final ResolveResult[] resolveResults = node.multiResolve(false);
				if(!(resolveResults.length > 1 || ContainerUtil.or(resolveResults, candidate -> candidate.isValidResult() || !(candidate
						instanceof JSResolveResult))))
				{
					candidateProcessor.consume(node, resolveResults);
				}
			}
		});
	}


	/**
	 * Switches the quote kind of a value to suit the context. In an XML attribute, "a" becomes
	 * 'a'; in a plain script, 'a' becomes "a". A value containing a double quote only ever changes
	 * toward apostrophes.
	 */
	private static String getEscaped(final String value, final PsiElement context)
	{
		if(value.contains("\""))
		{
			if(needsApos(context))
			{
				return value.replace('"', '\'');
			}
		}
		else if(value.contains("'") && !needsApos(context))
		{
			return value.replace('\'', '"');
		}
		return value;
	}

	/**
	 * Apostrophes are needed when the file is injected into an XML attribute value, or when the
	 * code sits in embedded content whose parent is not an XML tag.
	 */
	private static boolean needsApos(PsiElement context)
	{
		if(context.getContainingFile().getContext() instanceof XmlAttributeValue)
		{
			return true;
		}
		final JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(context, JSEmbeddedContent.class, true);
		if(embeddedContent != null && !(embeddedContent.getParent() instanceof XmlTag))
		{
			return true;
		}
		return false;
	}


	/**
	 * Inserts a comma before the closing child only when the list already holds an argument, so
	 * the first argument gets no leading comma.
	 */
	private static void addCommaIfNeeded(final JSArgumentList newArgList)
	{
		if(newArgList.getArguments().length > 0)
		{
			newArgList.addBefore(JSChangeUtil.createCommaPsiElement(newArgList), newArgList.getLastChild());
		}
	}

	/**
	 * Renames the backing field after the new accessor name. Its type becomes the new return type
	 * for a getter, or the first new parameter's type for a setter, which assumes myParameters is
	 * not empty.
	 */
	private void refactorFieldDeclaration(final JSField field, final RequiredImportProcessor importProcessor)
	{
		field.setName(JSRefactoringUtil.transformAccessorNameToPropertyName(myMethodName, field));
		String returnType = myMethod.isGetProperty() ? myReturnType : myParameters[0].getTypeText();
		JSRefactoringUtil.setType(field, returnType);
		importProcessor.computeImportsForType(returnType, field);
	}

	private void refactorMethodDeclaration(JSFunction function, RequiredImportProcessor requiredImportProcessor,
										   MultiMap<JSParameter, UsageInfo> paramsUsages)
	{
		// An empty or null new name leaves every name unchanged.
		if(myMethodName != null && !myMethodName.isEmpty())
		{
			if(function instanceof JSFunctionExpression)
			{
				final PsiElement parent = function.getParent();
				// For a function expression assigned to a reference that resolves to a variable,
				// the variable is renamed as well.
				if(parent instanceof JSAssignmentExpression)
				{
					JSExpression lOperand = ((JSAssignmentExpression) parent).getLOperand();
					if(lOperand instanceof JSDefinitionExpression)
					{
						JSExpression expression = ((JSDefinitionExpression) lOperand).getExpression();
						if(expression instanceof JSReferenceExpression)
						{
							PsiElement element = ((JSReferenceExpression) expression).resolve();
							if(element instanceof JSVariable)
							{
								((JSVariable) element).setName(myMethodName);
							}
						}
					}
				}
			}
			function.setName(myMethodName);
		}

		if(supportsVisibilityModifiers(getLangForProcessing()))
		{
			// A function expression held by a variable gets its visibility through that variable's
			// attribute list.
			if(function instanceof JSFunctionExpression && function.getParent() instanceof JSVariable)
			{
				final JSAttributeList attributeList = ((JSVariable) function.getParent()).getAttributeList();
				if(attributeList != null && attributeList.getAccessType() != myVisibility)
				{
					JSChangeVisibilityUtil.setVisibility((JSVariable) function.getParent(), myVisibility);
				}
			}
			else
			{
				final JSClass clazz = JSUtils.getMemberContainingClass(function);
				final JSAttributeList attributeList = function.getAttributeList();

				// Interface members, and constructors made package-local, lose their access
				// modifier instead of taking one.
				if(clazz != null && (myVisibility == JSAttributeList.AccessType.PACKAGE_LOCAL && function.isConstructor() || clazz.isInterface()))
				{
					JSChangeVisibilityUtil.removeAccessModifier(function);
				}
				else if(attributeList != null && attributeList.getAccessType() != myVisibility)
				{
					JSChangeVisibilityUtil.setVisibility(function, myVisibility);
				}
			}
		}

		// Same-kind declarations get the new return type (only where types are supported) and the
		// new parameters.
		if(myMethod.getKind() == function.getKind())
		{
			if(getLangForProcessing().getOptionHolder().hasFeature(JSLanguageFeature.TYPES))
			{
				JSRefactoringUtil.setType(function, myReturnType);
				requiredImportProcessor.computeImportsForType(myReturnType, function);
			}

			JSChangeSignatureUtil.setParameters(function, paramsUsages, requiredImportProcessor, getLangForProcessing(), myParameters);
		}
		else if(myMethod.isGetProperty() && function.isSetProperty())
		{
			// The paired setter keeps its first parameter's name, or uses "value" when it has
			// none, and takes the getter's new return type as that parameter's type.
			JSParameterListElement[] params = function.getParameters();
			final String name = params.length > 0 ? params[0].getName() : "value";
			JSChangeSignatureUtil.setParameters(function, paramsUsages, requiredImportProcessor, getLangForProcessing(), new JSParameterInfo
					(name, myReturnType, "", "", -1));
		}
		else if(myMethod.isSetProperty() && function.isGetProperty())
		{
			// The paired getter's return type becomes the setter's new first parameter type.
			requiredImportProcessor.computeImportsForType(myParameters[0].getTypeText(), function);
			JSRefactoringUtil.setType(function, myParameters[0].getTypeText());
		}
	}

	@NotNull
	protected String getCommandName()
	{
		final String methodDescription = JSFormatUtil.formatMethod(myMethod, 4353, 0, 0, null);
		return RefactoringBundle.message("changing.signature.of.0", methodDescription);
	}

	private static int getNumberOfParams(final JSFunction function)
	{
		return function.getParameters().length;
	}

	/**
	 * Gathers conflicts for each kind of usage: local name clashes, overrides whose parameter
	 * count no longer matches, existing members with the new name, and calls with spread
	 * arguments. Then it checks visibility against the method hierarchy and every rebound
	 * reference. showConflicts decides from them whether the refactoring continues.
	 */
	protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages)
	{
		MultiMap<PsiElement, String> conflicts = new MultiMap<PsiElement, String>();

		for(UsageInfo usageInfo : refUsages.get())
		{
			if(usageInfo instanceof FunctionDeclarationUsageInfoBase)
			{
				JSFunction method = ((FunctionDeclarationUsageInfoBase) usageInfo).getFunction();
				boolean ignored = false;
				final JSParameterInfo[] paramsOverride = ((FunctionDeclarationUsageInfoBase) usageInfo).getParamsOverride();
				// A paired accessor of another kind is checked only for the getter-to-setter case,
				// against the setter's rewritten parameter.
				if(paramsOverride == null && myMethod.getKind() != method.getKind())
				{
					if(myMethod.isGetProperty() && method.isSetProperty())
					{
						JSParameterListElement[] params = method.getParameters();
						final String name = params.length > 0 ? params[0].getName() : "value";
						checkLocalCollisions(method, new JSParameterInfo[]{new JSParameterInfo(name, myReturnType, "", "", -1)}, conflicts);
					}
				}
				else if(paramsOverride == null && myMethodParamsNumber != getNumberOfParams(method))
				{
					final String methodDescription = RefactoringUIUtil.getDescription(method, true);
					conflicts.putValue(method, JSBundle.message(JSUtils.getMemberContainingClass(myMethod).isInterface() ?
							"change.signature.conflict.incompatible.implementation" :
							"change.signature.conflict.incompatible.override", methodDescription, RefactoringUIUtil.getDescription(myMethod,
							true), StringUtil.capitalize(methodDescription)));

					// Marking the declaration as ignored also skips the member-name check below.
					ignored = true;
				}
				else
				{
					final JSParameterInfo[] newParameters = paramsOverride != null ? paramsOverride : myParameters;
					checkLocalCollisions(method, newParameters, conflicts);
				}
				// A rename is checked by creating a dummy class with a function of the new name
				// and testing whether the containing class already has such a member.
				if(!ignored && paramsOverride == null && !Comparing.equal(myMethodName, method.getName()))
				{
					final JSClass clazz = JSUtils.getMemberContainingClass(method);
					if(clazz != null)
					{
						final JSFunction pattern = JSPsiElementFactory.createJSClass("class Dummy{function " + myMethodName + "(){}}", myMethod)
								.findFunctionByName(myMethodName);

						if(pattern != null)
						{
							JSRefactoringConflictsUtil.checkMemberExist(pattern, clazz, conflicts);
						}
					}
				}
			}
			else if(usageInfo instanceof FieldDeclarationUsageInfo)
			{
				final JSAttributeListOwner field = ((FieldDeclarationUsageInfo) usageInfo).getElement();
				final JSClass clazz = JSUtils.getMemberContainingClass(field);

				// The new field name comes from the new method name, using myMethod as context; a
				// dummy class with that field is the pattern for the clash check.
				final String fieldName = JSRefactoringUtil.transformAccessorNameToPropertyName(myMethodName, myMethod);
				final JSAttributeListOwner pattern = JSPsiElementFactory.createJSClass("class Dummy{var " + fieldName + ";}", myMethod)
						.findFieldByName(fieldName);
				if(pattern != null)
				{
					JSRefactoringConflictsUtil.checkMemberExist(pattern, clazz, conflicts);
				}
			}
			else if(usageInfo instanceof OtherUsageInfo)
			{
				final PsiElement element = usageInfo.getElement();
				if(element != null && element.getParent() instanceof JSCallExpression)
				{
					// Matches refactorCall, which leaves calls with spread arguments unchanged.
					if(hasSpreadElement((JSCallExpression) element.getParent()))
					{
						conflicts.putValue(element.getParent(), JSBundle.message("change.signature.call.expression.contains.spreads"));
					}
				}
			}
		}

		final JSClass containingClass = JSUtils.getMemberContainingClass(myMethod);

		if(myChangeVisibility && containingClass != null)
		{
			final String topClassQName = containingClass.getQualifiedName();

			final Ref<Boolean> hasSubMethods = new Ref<Boolean>(false);

			// The callback returns false for a sub-method in another package, which stops the
			// walk. iterateMethodsDown then returns false, so differentPackages becomes true.
			boolean differentPackages = !JSInheritanceUtil.iterateMethodsDown(myMethod, element -> {
				hasSubMethods.set(true);
				final JSClass subMethodClass = JSUtils.getMemberContainingClass(element);
				String qName = subMethodClass.getQualifiedName();
				return !JSPsiImplUtils.differentPackageName(topClassQName, qName);
			});

			// The new visibility breaks the hierarchy if it is private and any sub-method exists,
			// or package-local while a sub-method lives in another package.
			if(hasSubMethods.get() && (myVisibility == JSAttributeList.AccessType.PRIVATE || differentPackages && myVisibility == JSAttributeList
					.AccessType.PACKAGE_LOCAL))
			{
				String message = JSBundle.message("{0}.visibility.will.break.methods.hierarchy", ElementDescriptionUtil.getElementDescription(myMethod,
						RefactoringDescriptionLocation.WITH_PARENT), JSFormatUtil.formatVisibility(myVisibility));
				conflicts.putValue(myMethod, StringUtil.capitalize(message));
			}

			// Each reference that will be rebound is checked for access to its target under the
			// new visibility.
			for(UsageInfo usageInfo : refUsages.get())
			{
				if(usageInfo instanceof OtherUsageInfo)
				{
					final JSElement rebindTo = ((OtherUsageInfo) usageInfo).getRebindTo();
					if(rebindTo instanceof JSAttributeListOwner)
					{
						JSRefactoringConflictsUtil.checkAccessibility((JSAttributeListOwner) rebindTo, null, myVisibility.name(), usageInfo
								.getElement(), conflicts, true, JSVisibilityUtil.DEFAULT_OPTIONS);
					}
				}
			}
		}
		return showConflicts(conflicts, refUsages.get());
	}


	/**
	 * Reports names of added or renamed parameters that clash with locals. Old parameters that are
	 * deleted or renamed are excluded from the search. For old (a, b) and new [b (old 0), c (old
	 * 1)], both a and b are excluded, so the existing b causes no conflict.
	 */
	private static void checkLocalCollisions(final JSFunction function, final JSParameterInfo[] newParameters, MultiMap<PsiElement, String>
			conflicts)
	{
		final Set<JSParameter> deletedOrRenamedParameters = new HashSet<JSParameter>();
		final JSParameter[] oldParameters = function.getParameterVariables();
		ContainerUtil.addAll(deletedOrRenamedParameters, oldParameters);

		for(ParameterInfo parameterInfo : newParameters)
		{
			// Only an old parameter that keeps its name leaves the excluded set.
			if(parameterInfo.getOldIndex() != -1)
			{
				final JSParameter oldParameter = oldParameters[parameterInfo.getOldIndex()];
				if(parameterInfo.getName().equals(oldParameter.getName()))
				{
					deletedOrRenamedParameters.remove(oldParameter);
				}
			}
		}

		// Overriding methods ignore all parameters when looking for clashes; only a method with no
		// super methods also compares against its parameters.
		final boolean isDeclaringMethod = !JSInheritanceUtil.hasSuperMethods(function);
		Condition<PsiElement> filter = element -> {
			if(!isDeclaringMethod && element instanceof JSParameter)
			{
				return false;
			}
			if(deletedOrRenamedParameters.contains(element))
			{
				return false;
			}
			return true;
		};
		for(final JSParameterInfo parameterInfo : newParameters)
		{
			// Destructuring parameters are not checked, since they have no single name to compare.
			if(parameterInfo.isDestructuringParameter())
			{
				continue;
			}
			final int oldParameterIndex = parameterInfo.getOldIndex();
			if(oldParameterIndex != -1)
			{
				final JSParameter parameter = oldParameters[oldParameterIndex];
				if(!parameterInfo.getName().equals(parameter.getName()))
				{
					reportLocalCollisions(function, parameterInfo.getName(), false, conflicts, filter);
				}
			}
			else
			{
				reportLocalCollisions(function, parameterInfo.getName(), true, conflicts, filter);
			}
		}
	}

	/**
	 * Walks the declarations visible inside the function, starting from its first child. Returns
	 * the first variable with the given name that passes the filter, or null if there is none.
	 */
	@Nullable
	public static PsiElement getCollidingLocal(final JSFunction function, final String name, final Condition<? super PsiElement> filter)
	{
		final Ref<PsiElement> result = new Ref<PsiElement>();
		final ResolveProcessor processor = new ResolveProcessor(name)
		{
			@Override
			public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state)
			{
				if(element instanceof JSVariable && name.equals(((JSVariable) element).getName()) &&
						filter.value(element))
				{
					result.set(element);
					// Returning false stops the walk at the first match.
					return false;
				}
				return true;
			}
		};
		function.processDeclarations(processor, ResolveState.initial(), function.getFirstChild(), function);

		return result.get();
	}

	/**
	 * Adds a conflict on the function when a local clashes, with a message for a new parameter or
	 * for a renamed one.
	 */
	private static void reportLocalCollisions(final JSFunction function, final String name, final boolean newParameter,
											  final MultiMap<PsiElement, String> conflicts, final Condition<PsiElement> filter)
	{
		final PsiElement element = getCollidingLocal(function, name, filter);
		if(element != null)
		{
			final String message = RefactoringBundle.message(newParameter ? "there.is.already.a.0.in.1.it.will.conflict.with.the.new.parameter" :
					"there.is.already.a.0.in.the.1.it.will.conflict.with.the.renamed.parameter",
					RefactoringUIUtil.getDescription(element, false), RefactoringUIUtil.getDescription(function, true));
			conflicts.putValue(function, StringUtil.capitalize(message));
		}
	}

	/**
	 * True when the nearest enclosing function of the element is one of the propagation targets.
	 */
	protected boolean shouldPropagate(final PsiElement element)
	{
		return myMethodsToPropagateParameters.contains(PsiTreeUtil.getParentOfType(element, JSFunction.class));
	}

	/**
	 * A declaration to rewrite. A null override means it takes myParameters; a non-null override
	 * is the full new list of a propagation target.
	 */
	abstract static class FunctionDeclarationUsageInfoBase extends UsageInfo
	{
		private final JSParameterInfo[] myParamsOverride;
		/**
		 * Filled by searchForParametersUsages during findUsages and passed to setParameters when
		 * the declaration is rewritten.
		 */
		private final MultiMap<JSParameter, UsageInfo> myParamsUsages = new MultiMap<JSParameter, UsageInfo>();

		protected FunctionDeclarationUsageInfoBase(PsiElement element, final @Nullable JSParameterInfo[] paramsOverride)
		{
			super(element);
			myParamsOverride = paramsOverride;
		}

		@Nullable
		protected abstract JSFunction getFunction();

		public JSParameterInfo[] getParamsOverride()
		{
			return myParamsOverride;
		}

		public MultiMap<JSParameter, UsageInfo> getParamsUsages()
		{
			return myParamsUsages;
		}

		public void searchForParametersUsages()
		{
			final JSFunction function = getFunction();
			if(function == null)
			{
				return;
			}
			final JSParameterList parameterList = function.getParameterList();
			if(parameterList == null)
			{
				return;
			}
			// Collects references to each current parameter, leaving out the parameter's own
			// declaration name.
			for(final JSParameter parameter : parameterList.getParameterVariables())
			{
				for(PsiReference reference : ReferencesSearch.search(parameter, parameter.getUseScope()).findAll())
				{
					if(!JSResolveUtil.isSelfReference(parameter, reference.getElement()))
					{
						myParamsUsages.putValue(parameter, new UsageInfo(reference));
					}
				}
			}
		}
	}

	/**
	 * Holds the variable, assignment or property that contains a function expression, and finds
	 * that expression again as a direct child.
	 */
	private static class FunctionExpressionDeclarationUsageInfo extends FunctionDeclarationUsageInfoBase
	{
		FunctionExpressionDeclarationUsageInfo(PsiElement variableOrAssignment, @Nullable
		JSParameterInfo[] paramsOverride)
		{
			super(variableOrAssignment, paramsOverride);
		}

		@Override
		@Nullable
		protected JSFunction getFunction()
		{
			final PsiElement element = getElement();
			if(element == null)
			{
				return null;
			}
			return PsiTreeUtil.getChildOfType(element, JSFunctionExpression.class);
		}
	}

	private static class FieldDeclarationUsageInfo extends UsageInfo
	{
		FieldDeclarationUsageInfo(final JSField field)
		{
			super(field);
		}

		@Override
		public JSField getElement()
		{
			return (JSField) super.getElement();
		}

	}


	protected static class MethodDeclarationUsageInfo extends FunctionDeclarationUsageInfoBase
	{

		public MethodDeclarationUsageInfo(JSFunction function, @Nullable JSParameterInfo[] paramsOverride)
		{
			super(function, paramsOverride);
		}

		@Override
		public JSFunction getElement()
		{
			return (JSFunction) super.getElement();
		}

		@Override
		@Nullable
		protected JSFunction getFunction()
		{
			return getElement();
		}
	}


	/**
	 * A reference or call site to rewrite, together with the parameter list to apply, the
	 * propagation flag and the argument bounds of the declaration before the change.
	 */
	protected static class OtherUsageInfo extends UsageInfo
	{
		@Nullable
		private final SmartPsiElementPointer<JSElement> myRebindTo;

		private final JSParameterInfo[] myParameters;
		private final boolean myPropagate;
		private final int myMinParams;
		private final int myMaxParams;

		public OtherUsageInfo(PsiElement element, final @Nullable JSElement rebindTo, final JSParameterInfo[] parameters,
							  final boolean propagate, int minParams, int maxParams)
		{
			super(element);
			// Kept as a smart pointer so the target can still be found after earlier edits in
			// performRefactoring.
			myRebindTo = rebindTo == null ? null : SmartPointerManager.getInstance(getProject()).createSmartPsiElementPointer(rebindTo);

			myParameters = parameters;
			myPropagate = propagate;
			myMinParams = minParams;
			myMaxParams = maxParams;
		}

		@Nullable
		public JSElement getRebindTo()
		{
			// Returns null when no target was given or the pointer's element can no longer be
			// restored.
			return myRebindTo == null ? null : myRebindTo.getElement();
		}

		public JSParameterInfo[] getParameters()
		{
			return myParameters;
		}

		public boolean isPropagate()
		{
			return myPropagate;
		}
	}

	private static boolean supportsVisibilityModifiers(@NotNull final JSLanguageDialect dialect)
	{
		return dialect.getOptionHolder().hasFeature(JSLanguageFeature.VISIBILITY_MODIFIERS);
	}

	/**
	 * Receives every piece of type or expression text added during the refactoring, and may add
	 * imports at once or on finish. finish is called once, after all edits. EMPTY adds nothing.
	 */
	public interface RequiredImportProcessor
	{
		RequiredImportProcessor EMPTY = new RequiredImportProcessor()
		{
			@Override
			public void computeImportsForExpression(@Nullable String newlyAddedText, @NotNull PsiElement context)
			{
			}

			@Override
			public void computeImportsForType(@Nullable String newlyAddedType, @NotNull PsiElement context)
			{

			}

			@Override
			public void finish()
			{

			}
		};

		void computeImportsForExpression(@Nullable String newlyAddedText, @NotNull PsiElement context);

		void computeImportsForType(@Nullable String newlyAddedType, @NotNull PsiElement context);

		void finish();
	}
}
