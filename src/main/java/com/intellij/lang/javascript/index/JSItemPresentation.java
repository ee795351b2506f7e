/*
 * Builds the name, location label, icon and deprecation styling shown for a JavaScript, TypeScript
 * or ActionScript PSI element in navigation and completion lists. getPresentableText joins the
 * element's short name with a function signature or declared type. getLocationString picks a
 * namespace, owning class, package or hierarchy-search name, then appendFileName adds a
 * local-parameter or local-variable label or a file or library label, merged into a single
 * parenthesized group where needed. The static getFileName overloads turn library order entries,
 * predefined core files and node_modules paths into short labels. The wrapped element is the only
 * instance state.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.CompositeRootCollection;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.navigation.ColoredItemPresentation;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.JdkOrderEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSItemPresentation implements ColoredItemPresentation {
  /**
   * Package directory under node_modules whose label also gets the trimmed lib file name, e.g.
   * "(typescript, es5)" for lib.es5.d.ts.
   */
  public static final String TYPESCRIPT_PACKAGE = "typescript";
  /**
   * Maximum postfix length in getPresentableText before it is cut and "..." appended.
   */
  private static final int LENGTH_LIMIT = 30;

  @NotNull
  private final JSPsiElementBase myElement;

  public JSItemPresentation(@NotNull final JSPsiElementBase element) {
    myElement = element;
  }

  public String getPresentableText() {
    String postfix = "";
    if (myElement instanceof JSFunctionItem) {
      // While indexes are being built (dumb mode) no signature is built, so functions show only
      // their short name.
      postfix = !DumbService.isDumb(myElement.getProject()) ?
                JSFormatUtil.buildFunctionSignaturePresentation((JSFunctionItem)myElement) : "";
    } else if (myElement instanceof JSTypeDeclarationOwner &&
               ((JSTypeDeclarationOwner)myElement).getTypeElement() != null) {
      // Only elements with an explicit type element get a type postfix; if getJSType still returns
      // null, nothing is added.
      JSType type = ((JSTypeDeclarationOwner)myElement).getJSType();
      if (type != null) postfix = ": " + type.getTypeText();
    }
    // Example: a 35-character postfix keeps its first 30 characters plus "...", giving 33
    // characters.
    if (postfix.length() > LENGTH_LIMIT) postfix = postfix.substring(0, LENGTH_LIMIT) + "...";

    return new JSNamedElementPresenter(myElement).getShortName() + postfix;
  }

  @Nullable
  public String getLocationString() {
    return getLocationString(false);
  }

  /**
   * The completion flag only reaches getFileName, where it chooses unique paths and shorter
   * built-in labels.
   */
  @Nullable
  public String getLocationString(boolean completion) {
    PsiFile psiFile = myElement.getContainingFile();

    boolean showPathInformation = true;
    JSQualifiedName qName = myElement.getNamespace();

    // A non-empty namespace gives "(namespace, file)": appendFileName sees a non-empty builder and
    // appends ", file" before the closing parenthesis. For example, "a.b" and x.js give "(a.b,
    // x.js)". An empty namespace skips the whole else-if chain and reaches the function-expression
    // and file fallbacks.
    if (qName != null) {
      StringBuilder presentation = new StringBuilder();
      String namespace = qName.getQualifiedName();
      if (!namespace.isEmpty()) {
        presentation.append("(");
        presentation.append(namespace);
        appendFileName(psiFile, true, presentation, completion);
        presentation.append(")");
        return presentation.toString();
      }
    }
    else if (myElement instanceof JSVariable ||
             myElement instanceof JSFunction ||
             myElement instanceof JSNamespaceDeclaration ||
             myElement instanceof JSImplicitPrototypeElement) {

      // Implicit prototype elements use their owner class; other members look up an enclosing
      // parent with JSResolveUtil.findParent.
      PsiElement possibleClass = myElement instanceof JSImplicitPrototypeElement
                                 ? ((JSImplicitPrototypeElement) myElement).getOwnerClass()
                                 : JSResolveUtil.findParent(myElement);
      // Class members show the class qualified name, then ".namespace" from their attribute list,
      // then the file label after ", ". For example, pkg.Foo, namespace internal and Foo.as give
      // "pkg.Foo.internal, Foo.as". If the builder is still empty, the file label is parenthesized
      // instead.
      if (possibleClass instanceof JSClass) {
        StringBuilder result = new StringBuilder();
        JSAttributeList attributeList = myElement instanceof JSAttributeListOwner ? ((JSAttributeListOwner)myElement).getAttributeList(): null;
        String qualifiedName = ((JSClass)possibleClass).getQualifiedName();
        if (qualifiedName != null) result.append(qualifiedName);

        if (attributeList != null) {
          String namespace = attributeList.getNamespace();
          if (namespace != null) result.append(".").append(namespace);
        }

        // For ActionScript files, library order entries are not consulted, so the label comes from
        // predefined-file checks or the file name.
        appendFileName(psiFile, !DialectDetector.isActionScript(psiFile), result, completion);
        return result.toString();
      }
      else if (possibleClass instanceof JSFile && DialectDetector.isActionScript((JSFile)possibleClass) ||
               possibleClass instanceof JSPackageStatement) {
        // Top-level ActionScript members and package-statement members show only their package,
        // e.g. "a.b.f" gives "(a.b)", or an empty string with no file label when there is no
        // package.
        String s = myElement.getQualifiedName();
        String packageName = s == null ? "" : StringUtil.getPackageName(s);
        return packageName.length() > 0 ? "(" + packageName + ")" : "";
      }
    } else if (myElement instanceof JSClass) {
      String classQName = myElement.getQualifiedName();
      String packageName = representationFromQName(classQName);
      // Classes show "(package)"; ActionScript classes return this even when empty, while other
      // classes without a package fall through to the file label.
      if (!StringUtil.isEmpty(packageName) ||
          DialectDetector.isActionScript(myElement)
        ) return packageName;
    }

    // Function expressions with a hierarchy-search name show that name followed by ", file".
    if (myElement instanceof JSFunctionExpression) {
      String qNameToStartHierarchySearch = JSResolveUtil.getQNameToStartHierarchySearch(myElement);
      if (qNameToStartHierarchySearch != null) {
        StringBuilder result = new StringBuilder(qNameToStartHierarchySearch);
        appendFileName(psiFile, true, result, completion);
        return result.toString();
      }
    }
    // Fallback: only the file or local label, parenthesized because the builder is empty.
    StringBuilder res  = new StringBuilder();
    appendFileName(psiFile, true, res, completion);
    return res.toString();
  }

  /**
   * showPathInformation is passed as getFileName's showLibraryLocation; showFilePath is always
   * true here.
   */
  private void appendFileName(final PsiFile psiFile, final boolean showPathInformation, final StringBuilder presentation,
                              boolean completion) {
    // Parameters other than field parameters, and local variables, get a localized kind label in
    // place of the file name.
    if (isLocalParameter(myElement)) {
      appendParenthesizedIfNeeded(presentation, JSBundle.message("javascript.language.term.parameter"));
    }
    else if (isLocalVariable(myElement)) {
      appendParenthesizedIfNeeded(presentation,
        ((JSVariable)myElement).isConst() ? JSBundle.message("javascript.language.term.local.const")
                                          : JSBundle.message("javascript.language.term.local.variable"));
    }
    else {
      appendParenthesizedIfNeeded(presentation,
                                  getFileName(psiFile, showPathInformation, true, completion));
    }
  }

  /**
   * A variable is local when it is not a parameter and its declaration scope is not a class and is
   * either not an execution scope or is a function.
   */
  public static boolean isLocalVariable(@Nullable PsiElement element) {
    return element instanceof JSVariable &&
           !(element instanceof JSParameter) &&
           isLocalScope(((JSVariable)element).getDeclarationScope());
  }

  public static boolean isLocalParameter(@Nullable PsiElement element) {
    // Parameters for which TypeScriptPsiUtil.isFieldParameter holds are excluded, so they get a
    // file label instead.
    return element instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)element);
  }

  /**
   * Null or empty labels append nothing. One leading "(" and trailing ")" are stripped so labels
   * like "(built-in)" are not doubled. The label is then wrapped in parentheses when the builder
   * is empty, otherwise appended after ", ". Example: an empty builder with "(DOM)" becomes
   * "(DOM)".
   */
  private static void appendParenthesizedIfNeeded(final StringBuilder presentation, String str) {
    if (StringUtil.isEmpty(str)) return;

    if (str.charAt(0) == '(')
      str = StringUtil.trimEnd(StringUtil.trimStart(str,"("),")");

    boolean addParens = presentation.length() == 0;

    presentation.append(addParens ? "(" : ", ");
    presentation.append(str);
    if (addParens) presentation.append(")");
  }

  private static boolean isLocalScope(final PsiElement scope) {
    return !(scope instanceof JSClass) && (!(scope instanceof JSExecutionScope) || scope instanceof JSFunction);
  }

  /**
   * Example: "a.b.C" gives "(a.b)"; "C" or null gives "".
   */
  @NotNull
  private static String representationFromQName(final String qName) {
    String packageName = qName != null ? StringUtil.getPackageName(qName) : "";
    packageName = !StringUtil.isEmpty(packageName) ? "(" + packageName + ")" : "";
    return packageName;
  }

  public static String getFileName(final PsiFile psiFile) {
    return getFileName(psiFile, true);
  }

  /**
   * Public overload: no unique file path and non-completion built-in labels.
   */
  public static String getFileName(final PsiFile psiFile, boolean showLocation) {
    return getFileName(psiFile, showLocation, false, false);
  }

  /**
   * Steps in order: the first named library order entry wins, then predefined or core files get
   * built-in labels, then the plain or unique file name. Library files under node_modules return a
   * package label instead of the file name.
   */
  private static String getFileName(final PsiFile psiFile, boolean showLibraryLocation, boolean showFilePath, boolean completion) {
    // getOriginalFile maps a completion copy back to its original file before index lookups.
    VirtualFile file = psiFile.getOriginalFile().getViewProvider().getVirtualFile();

    boolean isFromLibrary = false;
    if (showLibraryLocation) {
      final ProjectFileIndex index = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();
      if (index.isInLibrary(file)) {
        List<OrderEntry> entries = index.getOrderEntriesForFile(file);
        for (int i = 0; i < entries.size(); ++i) {
          OrderEntry entry = entries.get(i);
          String presentableName = null;

          if (entry instanceof LibraryOrderEntry) {
            // Library names keep only the part after the last platform separator.
            presentableName = entry.getPresentableName();
            int index1 = presentableName.lastIndexOf(File.separatorChar);
            if (index1 != -1) presentableName = presentableName.substring(index1 + 1);
          }
          else if (entry instanceof JdkOrderEntry) {
            Sdk sdk = ((JdkOrderEntry)entry).getJdk();

            // Composite SDKs name the root collection that holds this particular file; other SDKs
            // use the JDK name.
            if (sdk instanceof CompositeRootCollection) {
              presentableName = ((CompositeRootCollection) sdk).getName(file);
            } else {
              presentableName = ((JdkOrderEntry)entry).getJdkName();
            }
          }

          if (presentableName != null) return presentableName;
        }
        // When no entry gives a name, library.swf is mapped to its physical archive, and
        // isFromLibrary enables the node_modules check below.
        file = getNameOfPhysicalFile(file);
        isFromLibrary = true;
      }
    }

    if (JSResolveUtil.isFromPredefinedFile(psiFile) ||
       JSCorePredefinedLibrariesProvider.isCoreLibraryFile(file)) {
      return formatPredefinedFileName(file.getName(), completion);
    }

    String fileName = showFilePath ? getUniqueFileName(psiFile, file, completion) : file.getName();
    if (isFromLibrary) {
      final String nodePackageDesc = getNodePackageDesc(file);
      if (nodePackageDesc != null) {
        return nodePackageDesc;
      }
    }

    return fileName;
  }

  @NotNull
  private static String getUniqueFileName(@NotNull PsiElement context, @NotNull VirtualFile virtualFile, boolean completion) {
    // Outside completion, "index.*" files get their parent directory prefixed, e.g.
    // src/util/index.ts gives "util/index.ts", to tell index files apart.
    if (!completion) {
      String name = virtualFile.getName();
      if (name.startsWith("index.")) {
        final VirtualFile parent = virtualFile.getParent();
        return parent.getName() + "/" + name;
      }
      return virtualFile.getName();
    }

    final Project project = context.getProject();
    // In dumb mode only the plain name is returned.
    if (DumbService.isDumb(project)) {
      return virtualFile.getName();
    }

    return UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(context.getProject(), virtualFile);
  }

  @Nullable
  private static String getNodePackageDesc(@NotNull VirtualFile file) {
    final String path = file.getPath();
    int idx = path.indexOf(NODE_TYPES);
    if (idx != -1) {
      String rest = path.substring(idx + NODE_TYPES.length());
      return getPackageDesc(rest, file);
    }

    idx = path.indexOf(NODE_MODULES);
    if (idx != -1) {
      String rest = path.substring(idx + NODE_MODULES.length());
      return getPackageDesc(rest, file);
    }

    return null;
  }

  @NotNull
  private static String formatPredefinedFileName(@NotNull String name, boolean completion) {
    if (name.startsWith("lib.") && name.endsWith(".d.ts")) {
      if (name.contains(".dom.") && completion)
        return "(DOM)";

      final String shortName = completion ? "(built-in)" : "(built-in, " + trimLibFileName(name) + ")";
      return shortName;
    }
    return name;
  }

  @NotNull
  private static String getPackageDesc(@NotNull String rest, @NotNull VirtualFile file) {
    int idx = rest.indexOf('/');
    if (idx == -1) return ("(" + rest + ")");

    String shortName = rest.substring(0, idx);
    if (shortName.length() > 0 && shortName.charAt(0) == '@') {
      idx = rest.indexOf('/', idx + 1);
      if (idx != -1) shortName = rest.substring(0, idx);
    }

    if (TYPESCRIPT_PACKAGE.equals(shortName)) {
      shortName = shortName + ", " + trimLibFileName(file.getName());
    }

    return "(" + shortName + ")";
  }

  @NotNull
  private static String trimLibFileName(@NotNull String name) {
    return name.startsWith("lib.") && name.endsWith(".d.ts")
           ? StringUtil.trimStart(StringUtil.trimEnd(name, ".d.ts"), "lib.")
           : name;
  }


  /**
   * Only files named library.swf inside a JarFileSystem are replaced by their local archive; other
   * files, or a null getLocalByEntry result, return the input file.
   */
  public static VirtualFile getNameOfPhysicalFile(final VirtualFile file) {
    VirtualFile result = file;

    if ("library.swf".equals(result.getName())) {
      VirtualFileSystem vfs = result.getFileSystem();
      if (vfs instanceof JarFileSystem) {
        final JarFileSystem jfs = (JarFileSystem)vfs;
        VirtualFile physical = jfs.getLocalByEntry(result);
        if (physical != null) result = physical;
      }
    }
    return result;
  }

  public Icon getIcon(boolean open) {
    // visibility and read-status icon flags
    return myElement.getIcon(3);
  }

  @Nullable
  public TextAttributesKey getTextAttributesKey() {
    // Deprecated elements use the deprecated text style; null leaves the default styling.
    return myElement.isDeprecated() ? CodeInsightColors.DEPRECATED_ATTRIBUTES : null;
  }

  /**
   * Prefixes searched in a file's path by getNodePackageDesc.
   */
  private static final String NODE_MODULES = "node_modules/";
  private static final String NODE_TYPES = "node_modules/@types/";


}
