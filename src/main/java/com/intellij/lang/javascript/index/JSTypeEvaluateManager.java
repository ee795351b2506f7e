/*
 * Static helpers that walk JavaScript type hierarchies through stub indexes and resolved classes,
 * expand typedefs, list subclasses, and pick apart legacy array type strings. iterateTypeHierarchy
 * first walks resolved JSClass supertypes breadth-first and then, unless told to stop, runs the
 * index walk in iterateTypeHierarchyFromBaseTypesIndex, which hands each discovered base type name
 * and its file to a NamespaceProcessor. findNearestExtendedJSTypes runs that index walk for direct
 * parents only, and buildSuperClassesHierarchy builds a tree from the same index for
 * findSuperClass to search. expandTypedefs gathers typedef values through getTypedefValue and then
 * substitutes them. A processor that returns false stops any of these walks.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSHierarchyProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSSubclassIndex;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.TreeItem;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("HardCodedStringLiteral")
public class JSTypeEvaluateManager
{
	protected static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.index.JSTypeEvaluateManager");

	/**
	 * Only strings that pass isArrayType and also contain "[]" collapse to "Array": "int[]" gives
	 * "Array", while "...int" or "Vector.<int>" come back unchanged.
	 */
	public static String getBaseArrayType(String type)
	{
		if(isArrayType(type) && type.contains("[]"))
		{
			return "Array";
		}
		return type;
	}

	/**
	 * Resolves the direct base types of qName, with no grandparents and no implicit Object, into
	 * elements. A minor-importance implicit element is dropped only when the same base name also
	 * resolved to some other element.
	 */
	public static Collection<JSPsiElementBase> findNearestExtendedJSTypes(JSPsiElementBase function, @NotNull String qName)
	{
		// Each element is paired with the name it came from, so the second pass can filter per
		// name.
		final List<Pair<JSPsiElementBase, String>> extendedTypes = new LinkedList<>();
		// Holds the base names that resolved to at least one element that is not a
		// minor-importance implicit element.
		final Set<String> hasNonImplicitNamespaceElement = new THashSet<>();
		final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement(function).getClassResolver();
		final PsiFile psiFile = function.getContainingFile();

		iterateTypeHierarchyFromBaseTypesIndex(function, Collections.singletonList(qName), false, false, new NamespaceProcessor()
		{
			@Override
			public boolean process(String serializedType, VirtualFile file)
			{
				final JSType type = JSTypeUtils.createType(serializedType, JSTypeSource.EMPTY);

				// Unparseable serialized types and named types in static context are skipped
				// without stopping the walk.
				if(type == null || type instanceof JSNamedType && ((JSNamedType) type).getTypeContext() == JSTypeContext.STATIC)
				{
					return true;
				}

				String qName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
				if(qName == null)
				{
					return true;
				}

				for(JSPsiElementBase element : resolver.findElementsByQNameIncludingImplicit(qName, JSResolveUtil.getResolveScope(psiFile)))
				{
					extendedTypes.add(Pair.create(element, qName));
					if(!(element instanceof JSImplicitElement) || !((JSImplicitElement) element).hasMinorImportance())
					{
						hasNonImplicitNamespaceElement.add(qName);
					}
				}

				return true;
			}
		}, null);

		// Filtering needs a second pass, because whether a name has a non-minor element is only
		// known after every element is collected.
		List<JSPsiElementBase> result = new ArrayList<>(extendedTypes.size());

		for(Pair<JSPsiElementBase, String> type : extendedTypes)
		{
			JSPsiElementBase element = type.first;
			// If "a.B" resolved to a minor implicit element and to a class, only the class is
			// kept; if it resolved to the minor implicit element alone, that element is kept.
			if(element instanceof JSImplicitElement && ((JSImplicitElement) element).hasMinorImportance() &&
					hasNonImplicitNamespaceElement.contains(type.second))
			{
				continue;
			}
			result.add(element);
		}
		return result;
	}

	/**
	 * Defaults: walk classes, stop after them unless a core library class was met, and do not
	 * report the starting classes themselves.
	 */
	public static void iterateTypeHierarchy(@NotNull final String typeName, @NotNull final JSHierarchyProcessor processor, @NotNull final PsiElement myContext)
	{
		iterateTypeHierarchy(typeName, processor, myContext, true, true, false);
	}

	public static void iterateTypeHierarchy(@NotNull final String typeName, @NotNull final JSHierarchyProcessor processor, @NotNull final PsiElement myContext,
			boolean processClasses, boolean stopAtClasses, boolean processTopClasses)
	{
		if(processClasses)
		{
			// The base types index is walked after the classes unless the class walk asks to stop.
			if(!iterateTypeHierarchyFromJSClasses(typeName, processor, myContext, stopAtClasses, processTopClasses))
			{
				return;
			}
		}

		// The same base name can be reported for several files; only its first call reaches
		// processNamespace.
		final Set<String> visitedTypes = new HashSet<>();

		iterateTypeHierarchyFromBaseTypesIndex(
				myContext, Collections.singletonList(typeName), false, true, new NamespaceProcessor()
				{
					@Override
					public boolean process(String serializedType, VirtualFile file)
					{
						if(!visitedTypes.contains(serializedType))
						{
							visitedTypes.add(serializedType);
							processor.processNamespace(serializedType, file);
						}
						return true;
					}
				},
				expression -> processor.processObjectLiteral(expression));
	}

	/**
	 * Returns whether the caller should go on to the base types index walk. Supertypes are visited
	 * breadth-first through getSupers, each class at most once, so cycles end. With no class found
	 * for typeName it returns true.
	 */
	private static boolean iterateTypeHierarchyFromJSClasses(@NotNull final String typeName,
			@NotNull final JSHierarchyProcessor processor,
			@NotNull final PsiElement myContext,
			boolean stopAtClasses,
			boolean processTopClasses)
	{
		JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement(myContext).getClassResolver();
		Collection<JSClass> classes = resolver.findClassesByQName(typeName, JSResolveUtil.getResolveScope(myContext));

		if(!classes.isEmpty())
		{
			// When processTopClasses is false the starting classes are not recorded here, so one
			// of them can still be reported if it is a super of another.
			Set<JSClass> visitedClasses = new HashSet<>();

			if(processTopClasses)
			{
				for(JSClass aClass : classes)
				{
					if(visitedClasses.add(aClass))
					{
						if(!processor.processClass(aClass))
						{
							return false;
						}
					}
				}
			}

			// Becomes true once any dequeued class, starting ones included, is a core predefined
			// library element; the index walk then runs even when stopAtClasses is set.
			boolean iterateTypeHierarchy = false;
			Deque<JSClass> parentClasses = new ArrayDeque<>(classes);

			while(!parentClasses.isEmpty())
			{
				JSClass parentClass = parentClasses.removeFirst();
				iterateTypeHierarchy = iterateTypeHierarchy || JSCorePredefinedLibrariesProvider.isLibraryElement(parentClass);

				for(JSClass superClass : parentClass.getSupers())
				{
					if(visitedClasses.add(superClass))
					{
						if(!processor.processClass(superClass))
						{
							return false;
						}
						parentClasses.add(superClass);
					}
				}
			}

			if(!iterateTypeHierarchy)
			{
				// With no library class in the chain, stopAtClasses decides: true means the class
				// walk alone is the answer.
				return !stopAtClasses;
			}
		}
		return true;
	}

	/**
	 * Receives a serialized base type name and the file where the inheritance was indexed;
	 * returning false stops the walk.
	 */
	public interface NamespaceProcessor
	{
		boolean process(String serializedType, VirtualFile file);
	}

	public static boolean iterateTypeHierarchyFromBaseTypesIndex(@NotNull PsiElement context, @Nullable String type, @NotNull NamespaceProcessor namespaceProcessor)
	{
		// A null type yields false without calling the processor.
		return type != null && iterateTypeHierarchyFromBaseTypesIndex(context, Collections.singletonList(type), true, namespaceProcessor);
	}

	public static boolean iterateTypeHierarchyFromBaseTypesIndex(@NotNull PsiElement context,
																@NotNull Collection<String> initialTypes,
																final boolean processObjectClass,
																@NotNull final NamespaceProcessor namespaceProcessor)
	{
		return iterateTypeHierarchyFromBaseTypesIndex(context, initialTypes, processObjectClass, true, namespaceProcessor, null);
	}

	/**
	 * Breadth-first walk over serialized type names. For each queued name it first reports the
	 * pending files where that name was found as a base, then, if allowed, queries the base types
	 * index and queues new bases, then feeds object literals found under the name's key to
	 * elementsProcessor. Initial types are queried but never reported. Returns false as soon as a
	 * processor stops.
	 */
	public static boolean iterateTypeHierarchyFromBaseTypesIndex(@NotNull PsiElement context,
																@NotNull Collection<String> initialTypes,
																final boolean processObjectClass,
																final boolean withGrandparents,
																@NotNull final NamespaceProcessor namespaceProcessor,
																@Nullable Processor<? super JSObjectLiteralExpression> elementsProcessor)
	{
		GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);

		// types are appended while iterating, giving a top to bottom traversal
		final List<String> descendants = new ArrayList<>(initialTypes);
		final List<JSObjectLiteralExpression> currentTypeBaseElements = new SmartList<>();
		// Maps each discovered base name to the files that declare the inheritance; the key stays
		// after its list is cleared, so the name is never queued twice.
		final THashMap<String, List<VirtualFile>> visited = new THashMap<>();

		// `!=` against the growing list: the loop ends once no new names are appended.
		for(int at = 0; at != descendants.size(); ++at)
		{
			final String currentTypeName = descendants.get(at);
			final List<VirtualFile> virtualFiles = visited.get(currentTypeName);

			// Files are sorted before reporting so processors see them in the order sortFiles
			// gives.
			if(virtualFiles != null)
			{
				JSResolveUtil.sortFiles(virtualFiles);
				for(VirtualFile file : virtualFiles)
				{
					if(!namespaceProcessor.process(currentTypeName, file))
					{
						return false;
					}
				}
				virtualFiles.clear();
			}

			// Without grandparents only the entry at index 0 is queried. For initial ["A"] with A
			// extends B and B extends C, index 0 queues B, index 1 reports (B, file) and queues C
			// only when withGrandparents is true.
			if(at == 0 || withGrandparents)
			{
				// Object literals belong to the key being queried, so the previous key's literals
				// are dropped.
				currentTypeBaseElements.clear();

				// The index is keyed by a processed form of the type name, and the same form is
				// matched against each recorded pair below.
				final String nsName = JSBaseTypesIndex.getTextForProcessingHierarchy(currentTypeName);

				if(LOG.isDebugEnabled())
				{
					LOG.debug("Searching for " + nsName + " base types");
				}

				boolean result = StubIndex.getInstance().processElements(JSBaseTypesIndex.KEY, nsName, context.getProject(), scope, JSElement.class, new Processor<JSElement>()
				{
					@Override
					public boolean process(final JSElement element)
					{
						final VirtualFile file = element.getContainingFile().getVirtualFile();

						if(element instanceof JSImplicitElementProvider)
						{
							final JSElementIndexingData indexingData = ((JSImplicitElementProvider) element).getIndexingData();
							final Collection<Pair<String, String>> baseTypes = indexingData != null ? indexingData.getBaseTypes() : null;

							if(baseTypes != null)
							{
								for(Pair<String, String> inheritance : baseTypes)
								{
									// An element may record several inheritance pairs; only those
									// whose subtype equals the current key count.
									if(!nsName.equals(inheritance.first))
									{
										continue;
									}

									final String inherited = inheritance.second;

									if(LOG.isDebugEnabled())
									{
										LOG.debug("Found " + inheritance.first + " extends " + inheritance.second);
									}

									List<VirtualFile> virtualFiles = visited.get(inherited);
									if(virtualFiles == null)
									{
										visited.put(inherited, virtualFiles = new SmartList<>());
										descendants.add(inherited);
									}

									// Keeps one entry per file even when a file declares the same
									// inheritance more than once.
									if(!virtualFiles.contains(file))
									{
										virtualFiles.add(file);
									}
								}
							}
						}
						else if(element instanceof JSObjectLiteralExpression)
						{
							if(LOG.isDebugEnabled())
							{
								LOG.debug("Found base object literal for " + nsName);
							}
							currentTypeBaseElements.add((JSObjectLiteralExpression) element);
						}
						return true;
					}
				});

				// A stop from the index query is passed straight to the caller.
				if(!result)
				{
					return false;
				}
			}

			if(elementsProcessor != null)
			{
				for(JSObjectLiteralExpression element : currentTypeBaseElements)
				{
					if(!elementsProcessor.process(element))
					{
						return false;
					}
				}
			}
		}

		// Object is reported last and at most once, only when it was neither discovered nor among
		// the initial types, using the file of the context's original file.
		if(
				processObjectClass &&
						!visited.contains("Object") &&
						!initialTypes.contains("Object")
				)
		{
			PsiFile containingFile = context.getContainingFile().getOriginalFile();
			return namespaceProcessor.process("Object", containingFile.getVirtualFile());
		}
		return true;
	}

	/**
	 * Builds a tree of supertype names rooted at type, each child being a base recorded for its
	 * parent in the base types index. The visited set is shared by the whole recursion.
	 */
	@NotNull
	public static TreeItem<String> buildSuperClassesHierarchy(@NotNull final String type, @NotNull final GlobalSearchScope scope)
	{
		final TreeItem<String> root = new TreeItem<>(type);
		final Set<String> visited = new THashSet<>();

		visited.add(type);
		addSuperClasses(root, visited, scope);

		return root;
	}

	private static void addSuperClasses(final TreeItem<String> node, final Set<String> visited, @NotNull final GlobalSearchScope scope)
	{
		// The index key here comes from getTypeMatchingNamespace, not the
		// getTextForProcessingHierarchy used by the breadth-first walk.
		final String nsName = JSTypeUtils.getTypeMatchingNamespace(node.getData());

		StubIndex.getInstance().processElements(JSBaseTypesIndex.KEY, nsName, scope.getProject(), scope, JSElement.class, new Processor<JSElement>()
		{
			@Override
			public boolean process(final JSElement element)
			{
				final JSElementIndexingData indexingData =
						element instanceof JSImplicitElementProvider ? ((JSImplicitElementProvider) element).getIndexingData() : null;

				if(indexingData != null)
				{
					final Collection<Pair<String, String>> baseTypes = indexingData.getBaseTypes();

					if(baseTypes != null)
					{
						for(Pair<String, String> baseType : baseTypes)
						{
							if(nsName.equals(baseType.first))
							{
								// One child is added per matching pair, so two elements recording
								// the same inheritance give two children with the same name.
								node.addChild(new TreeItem<>(baseType.second));
							}
						}
					}
				}

				return true;
			}
		});

		// All children of a node are collected before recursing, so the tree grows depth-first one
		// level of siblings at a time.
		for(TreeItem<String> child : node.getChildren())
		{
			// A name already expanded anywhere, root included, stays a leaf; this ends cycles such
			// as A extends B extends A.
			if(!visited.add(child.getData()))
			{
				continue;
			}

			addSuperClasses(child, visited, scope);
		}
	}

	/**
	 * Depth-first preorder search returning the first node whose text parses to a type whose
	 * qualified name equals parentClassName; nodes that fail to parse never match.
	 */
	@Nullable
	public static TreeItem<String> findSuperClass(@NotNull TreeItem<String> root, @NotNull String parentClassName)
	{
		final JSType type = JSTypeUtils.createType(root.getData(), JSTypeSource.EXPLICITLY_DECLARED);
		final String rootQName = type != null ? JSTypeUtils.getQualifiedNameMatchingType(type, true) : null;

		if(parentClassName.equals(rootQName))
		{
			return root;
		}

		for(TreeItem<String> child : root.getChildren())
		{
			final TreeItem<String> childSuper = findSuperClass(child, parentClassName);

			if(childSuper != null)
			{
				return childSuper;
			}
		}

		return null;
	}

	/**
	 * First collects, through a worklist, the typedef value of typeName and of every strict type
	 * name those values mention, recording null for names that are not typedefs so none is looked
	 * up twice. It then rewrites the value of typeName, replacing each JSTypeImpl whose text has a
	 * non-null typedef value. Returns null when typeName itself has no typedef.
	 */
	@Nullable
	public static JSType expandTypedefs(@Nullable PsiElement context, @NotNull final String typeName)
	{
		final Map<String, JSType> visited = new THashMap<>();
		final Set<String> notVisited = new THashSet<>();
		final JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor()
		{
			@Override
			public void visitJSTypeImpl(@NotNull JSType type)
			{
				// Only types whose source is strict are treated as possible typedef references.
				if(type.getSource().isStrict())
				{
					final String resolvedTypeText = type.getResolvedTypeText();

					if(!visited.containsKey(resolvedTypeText))
					{
						notVisited.add(resolvedTypeText);
					}
				}
			}
		};

		notVisited.add(typeName);

		while(!notVisited.isEmpty())
		{
			// Names leave the set in hash order; the order does not matter since every result
			// lands in visited.
			final String next = notVisited.iterator().next();
			notVisited.remove(next);
			final JSType value = getTypedefValue(context, next);
			visited.put(next, value);

			if(value != null)
			{
				value.accept(visitor);
			}
		}

		// One budget of 30 replacements for the entire mapping bounds expansion of
		// self-referencing typedefs; once spent, remaining references stay as they are.
		final Ref<Integer> substitutionsLeft = Ref.create(30);
		final Function<JSType, JSType> mapping = type -> {
			if(type instanceof JSTypeImpl)
			{
				final JSType typedefValue = visited.get(type.getResolvedTypeText());

				if(typedefValue != null && substitutionsLeft.get() > 0)
				{
					substitutionsLeft.set(substitutionsLeft.get() - 1);
					return typedefValue;
				}
			}

			return type;
		};

		final JSType typedefValue = visited.get(typeName);

		return typedefValue != null ? JSTypeUtils.applyCompositeMapping(typedefValue, mapping) : null;
	}

	/**
	 * Looks up typeName in the typedef index and parses the recorded type, with the implicit
	 * element sharing typeName's qualified name as its source when one exists, else the indexed
	 * element. Returns null for a null context or no match.
	 */
	@Nullable
	public static JSType getTypedefValue(@Nullable final PsiElement context, final String typeName)
	{
		if(context == null)
		{
			return null;
		}

		final GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);
		final Ref<String> associatedType = Ref.create(null);
		final Ref<JSElement> associatedTypeSource = Ref.create(null);

		StubIndex.getInstance().processElements(JSTypedefIndex.KEY, typeName, context.getProject(), scope, JSElement.class, element -> {
			// Malformed index entries are logged and skipped, and the search moves on to the next
			// element.
			if(!(element instanceof JSImplicitElementProvider))
			{
				LOG.error("only JSImplicitElementProviders should add info to typedef index, found " + element.getClass());
				return true;
			}

			JSElementIndexingData data = ((JSImplicitElementProvider) element).getIndexingData();
			if(data == null)
			{
				LOG.error("JSElementIndexingData mustn't be null for element referenced in typedef index");
				return true;
			}

			Collection<Pair<String, String>> typedefs = data.getTypedefs();
			if(typedefs == null || typedefs.isEmpty())
			{
				LOG.error("JSElementIndexingData.getTypedef() mustn't be null");
				return true;
			}

			for(Pair<String, String> typedef : typedefs)
			{
				if(!typeName.equals(typedef.first))
				{
					continue;
				}

				// If one element records the same name more than once, the last matching pair
				// wins.
				associatedType.set(JSTypedefIndex.getTypeByIndexValue(typedef.second));

				JSElement sourceElement = element;
				Collection<JSImplicitElement> implicitElements = data.getImplicitElements();

				if(implicitElements != null)
				{
					for(JSImplicitElement implicitElement : implicitElements)
					{
						if(typedef.first.equals(implicitElement.getQualifiedName()))
						{
							sourceElement = implicitElement;
							break;
						}
					}
				}
				associatedTypeSource.set(sourceElement);
			}
			// Stops after the first well-formed element, even when none of its pairs matched
			// typeName.
			return false;
		});

		if(!associatedType.isNull())
		{
			final JSTypeSource source = JSTypeSourceFactory.createTypeSource(associatedTypeSource.get(), true);
			return JSTypeUtils.parseSerializedOrJSDocType(associatedType.get(), source);
		}
		return null;
	}

	/**
	 * Lists subclass names from the subclass index under typeName, grouped by file with each name
	 * once per file, and passes them to processor file by file in sortFiles order. Stops and
	 * returns false when processor does.
	 */
	public static boolean iterateSubclasses(@NotNull final PsiElement context, @NotNull final String typeName, final NamespaceProcessor processor)
	{
		final GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);
		final Map<VirtualFile, Set<String>> indexValues = new THashMap<>();
		Collection<JSElement> elements = StubIndex.getElements(JSSubclassIndex.KEY, typeName, context.getProject(), scope, JSElement.class);

		for(JSElement element : elements)
		{
			final JSElementIndexingData indexingData = element instanceof JSImplicitElementProvider ? ((JSImplicitElementProvider) element).getIndexingData() : null;

			if(indexingData != null)
			{
				final Collection<Pair<String, String>> baseTypes = indexingData.getBaseTypes();

				if(baseTypes != null)
				{
					final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
					Set<String> fileBaseTypes = indexValues.get(virtualFile);

					if(fileBaseTypes == null)
					{
						indexValues.put(virtualFile, fileBaseTypes = new THashSet<>());
					}

					for(Pair<String, String> baseType : baseTypes)
					{
						// The first part of each pair whose base type has typeName as its index key is
						// collected, so each file reports each subclass name once.
						if(typeName.equals(JSBaseTypesIndex.getTextForProcessingHierarchy(baseType.second)))
						{
							fileBaseTypes.add(baseType.first);
						}
					}
				}
			}
		}

		final Collection<VirtualFile> files = JSResolveUtil.sortFiles(indexValues.keySet());

		for(VirtualFile file : files)
		{
			for(String s : indexValues.get(file))
			{
				if(!processor.process(s, file))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True for "T[]", anything containing '[', rest parameters such as "...T", and generic Vector,
	 * Array or Object types containing '<'; null gives false.
	 */
	@Deprecated
	public static boolean isArrayType(final String s)
	{
		if(s == null)
		{
			return false;
		}
		return s.endsWith("[]") ||
				s.indexOf('[') != -1 ||
				s.startsWith("...") ||
				(s.indexOf('<') != -1 && (s.startsWith("Vector") || s.startsWith("Array") || s.startsWith("Object")));
	}

	/**
	 * "int[]" gives "int", "int[][]" gives "int[]", "...String" gives "String", other strings with
	 * '[' give the text after the first '[', and a generic Vector, Array or Object gives its last
	 * type argument. Anything else comes back unchanged.
	 */
	@Deprecated
	public static String getComponentType(String s)
	{
		if(s.endsWith("[]"))
		{
			return s.substring(0, s.length() - 2);
		}
		else if(s.startsWith("..."))
		{
			return s.substring(3);
		}
		else
		{
			int index = s.indexOf('[');
			if(index != -1)
			{
				return s.substring(index + 1);
			}
			else if(s.indexOf('<') != -1 && (s.startsWith("Vector") || s.startsWith("Array") || s.startsWith("Object")))
			{
				JSType type = new JSTypeParser(s, JSTypeSource.EMPTY).parse();
				if(type instanceof JSGenericTypeImpl)
				{
					JSGenericTypeImpl genericType = (JSGenericTypeImpl) type;
					List<JSType> genericArguments = genericType.getArguments();
					// The last argument is taken, so "Object.<string, number>" yields "number" and
					// "Vector.<int>" yields "int".
					JSType lastGenericType = genericArguments.get(genericArguments.size() - 1);
					return lastGenericType.getResolvedTypeText();
				}
			}
		}
		return s;
	}
}
