/*
 * Builds the JavaScript module dependency diagram and maps its items to and from saved strings.
 * createDataModel turns the chosen item into a search scope, runs JSModuleDependencyData over it
 * and wraps the resulting nodes and edges in a JSStructuralDiagramModel. The resolver writes each
 * item as a path, or as a path plus name and offset, and reads it back, so a diagram can be
 * restored. The element manager picks the starting item from an action's data context and supplies
 * titles, icons and import or export markers. The visibility manager, content manager and extras
 * set levels, categories, actions, navigation, node styling and layout.
 */
package com.intellij.lang.javascript.modules.diagramm;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.AbstractDiagramNodeContentManager;
import com.intellij.diagram.AbstractUmlVisibilityManager;
import com.intellij.diagram.BaseDiagramProvider;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;
import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNodeContentManager;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramVfsResolver;
import com.intellij.diagram.DiagramVisibilityManager;
import com.intellij.diagram.VisibilityLevel;
import com.intellij.diagram.components.DiagramNodeContainer;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.layout.organic.SmartOrganicLayouter;
import com.intellij.openapi.graph.settings.GraphSettings;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModulesDiagramProvider extends BaseDiagramProvider<JSStructuralDiagramItem> {
  private static final String FIRST_SHOW_KEY = "js.modules.notification.shown";
  /**
   * Returned by getID, so it must keep matching the [a-zA-Z0-9_-]* pattern declared there.
   */
  public static final String JAVASCRIPT_MODULES_DIAGRAMM = "JavaScript-modules-diagram";
  public static final VisibilityLevel OVERVIEW = new VisibilityLevel("Overview");
  public static final VisibilityLevel DETAILS = new VisibilityLevel("Details");
  /**
   * Puts OVERVIEW ahead of other levels: (OVERVIEW, DETAILS) gives -1, (DETAILS, OVERVIEW) gives
   * 1, and equal levels give 0.
   */
  public static final Comparator<VisibilityLevel> COMPARATOR = (o1, o2) -> {
    if (o1.equals(o2)) {
      return 0;
    }
    else {
      if (OVERVIEW.equals(o1)) {
        return -1;
      }
      return 1;
    }
  };
  /**
   * The only content category; the node content manager enables it and reports every element as
   * belonging to it.
   */
  public static final DiagramCategory ALL = new DiagramCategory("All", null);
  volatile boolean myGotItMessageActive;
  /**
   * Converts items to strings and back; resolveElementByFQN must accept every string
   * getQualifiedName produces.
   */
  private final DiagramVfsResolver<JSStructuralDiagramItem> myResolver = new DiagramVfsResolver<JSStructuralDiagramItem>() {
    @Override
    public String getQualifiedName(JSStructuralDiagramItem element) {
      // A group item is written as its children joined by ';' plus a trailing ';', so children
      // /a.js and /b.js give "/a.js;/b.js;". Even a one-child group ends in ';', which sends it
      // down the group branch on resolve.
      if (!element.getUsedExported().isEmpty()) {
        return StringUtil.join(ContainerUtil.map(element.getUsedExported(), item -> serializeOneItem(item)), ";") + ";";
      }
      return serializeOneItem(element);
    }

    @Nullable
    @Override
    public JSStructuralDiagramItem resolveElementByFQN(String fqn, Project project) {
      // String.split drops the trailing empty part, so "/a.js;/b.js;" yields two entries. Each
      // entry is rebuilt and attached under a new project-root item, and one entry that fails to
      // resolve makes the whole result null.
      if (fqn.contains(";")) {
        String[] strings = fqn.split(";");
        JSStructuralDiagramItem item = createProjectItem(project, SmartPointerManager.getInstance(project));
        if (item == null) return null;
        for (String string : strings) {
          final JSStructuralDiagramItem child = deserializeOneItem(string, project);
          if (child == null) return null;
          item.addImportedOrExported(child, true);
        }
        return item;
      }
      else return deserializeOneItem(fqn, project);
    }
  };
  /**
   * Supplies node rows, titles, icons and tooltips, and finds the starting item for a new diagram.
   */
  private final DiagramElementManager<JSStructuralDiagramItem> myElementManager = new AbstractDiagramElementManager<JSStructuralDiagramItem>() {

    @Override
    public Object[] getNodeItems(JSStructuralDiagramItem parent) {
      // A node's rows are the item's used or exported children; an item with none gets no rows.
      return ArrayUtil.toObjectArray(parent.getUsedExported());
    }

    @Override
    @Nullable
    public JSStructuralDiagramItem findInDataContext(DataContext context) {
      // Order of lookup: no project gives null, then the selected virtual files are used if
      // present, and only otherwise the current PSI file.
      final Project project = CommonDataKeys.PROJECT.getData(context);
      if (project == null) return null;
      final VirtualFile[] data = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(context);
      final SmartPointerManager spm = SmartPointerManager.getInstance(project);
      final PsiManager psiManager = PsiManager.getInstance(project);
      if (data != null) {
        List<VirtualFile> files = checkFilesTypesAndFilterExcluded(project, data);
        // When files were selected but none pass the filter, the result is null; the PSI_FILE
        // fallback below is not tried.
        if (files.isEmpty()) return null;
        // One file or directory becomes the item itself. Several become children of a synthetic
        // "Selected" root item, and entries with no PSI counterpart are skipped.
        if (files.size() == 1) {
          final VirtualFile file = files.get(0);
          PsiElement psiFile = file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
          if (psiFile == null) return null;
          return new JSStructuralDiagramItem(spm.createSmartPsiElementPointer(psiFile), file.getName(), true);
        }
        else {
          final JSStructuralDiagramItem item = createProjectItem(project, spm);
          if (item == null) return null;
          for (VirtualFile file : files) {
            PsiElement psiFile = file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
            if (psiFile == null) continue;
            item.addImportedOrExported(new JSStructuralDiagramItem(spm.createSmartPsiElementPointer(psiFile), file.getName(), true), true);
          }
          return item;
        }
      }
      // Falls back to the file containing the element in context, titled with getFileNamePart.
      final PsiElement element = CommonDataKeys.PSI_FILE.getData(context);
      return element == null ? null : new JSStructuralDiagramItem(spm
                                                                    .createSmartPsiElementPointer(element.getContainingFile()),
                                                                  JSModulesDiagramUtils
                                                                    .getFileNamePart(element.getContainingFile()), true);
    }

    // Drops excluded files and keeps any remaining directory whatever it contains. A file is kept
    // only if its language is a kind of HTML or its type is a JavaScript or TypeScript file type;
    // types that are not LanguageFileType are dropped.
    private List<VirtualFile> checkFilesTypesAndFilterExcluded(Project project, @NotNull VirtualFile[] files) {
      final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();
      return Arrays.stream(files).filter(file -> {
        if (fileIndex.isExcluded(file)) return false;
        if (file.isDirectory()) return true;
        FileType type = file.getFileType();
        if (type instanceof LanguageFileType) {
          Language language = ((LanguageFileType)type).getLanguage();
          return (language.isKindOf(HTMLLanguage.INSTANCE) || DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type) ||
                  TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(type));
        }
        return false;
      }).collect(Collectors.toList());
    }

    @Override
    public boolean isAcceptableAsNode(Object element) {
      return element instanceof JSStructuralDiagramItem;
    }

    @Override
    @Nullable
    public String getElementTitle(JSStructuralDiagramItem element) {
      return getElementTitleStatic(element);
    }

    @Override
    @Nullable
    public SimpleColoredText getItemName(Object element, DiagramState presentation) {
      if (element instanceof JSStructuralDiagramItem) {
        // Under Darcula the text is forced black, because createNodeComponent always gives the
        // node a white background.
        final SimpleTextAttributes attributes =
          UIUtil.isUnderDarcula() ? new SimpleTextAttributes(0, JBColor.black) : SimpleTextAttributes.REGULAR_ATTRIBUTES;
        return new SimpleColoredText(getElementTitleStatic((JSStructuralDiagramItem)element), attributes);
      }
      return null;
    }

    @Override
    public SimpleColoredText getItemType(Object element) {
      // Only items that have a parent get an import or export marker; root items fall back to the
      // default type text.
      if (element instanceof JSStructuralDiagramItem && ((JSStructuralDiagramItem)element).getParent() != null) {
        final boolean isExported = ((JSStructuralDiagramItem)element).getParent().isExported((JSStructuralDiagramItem)element);
        // Keeps the icon set through setIcon and applies it to the container after the text is
        // appended, so the export or import icon shows on the row.
        SimpleColoredText text = new SimpleColoredText() {
          private Icon myIcon;

          @Override
          public void setIcon(@Nullable Icon icon) {
            myIcon = icon;
          }

          @Override
          public void appendToComponent(@NotNull ColoredTextContainer component) {
            super.appendToComponent(component);
            if (myIcon != null) {
              component.setIcon(myIcon);
            }
          }
        };
        if (isExported) text.setIcon(AllIcons.ToolbarDecorator.Export);
        else text.setIcon(AllIcons.ToolbarDecorator.Import);
        return text;
      }
      return super.getItemType(element);
    }

    @Override
    public Icon getItemIcon(Object element, DiagramState presentation) {
      if (element instanceof JSStructuralDiagramItem) {
        final JSStructuralDiagramItem item = (JSStructuralDiagramItem)element;
        // An icon stored on the item wins; otherwise one is computed from the item.
        if (item.getIcon() != null) return item.getIcon(); else return JSStructuralUiNode.calculateIcon(item);
      }
      return super.getItemIcon(element, presentation);
    }

    @Override
    public String getNodeTooltip(JSStructuralDiagramItem element) {
      return JSModulesDiagramUtils.getJSStructuralItemTooltip(element);
    }

    @Override
    public String getEditorTitle(JSStructuralDiagramItem element,
                                 DiagramState presentation,
                                 Collection<JSStructuralDiagramItem> additionalElements) {
      return getElementTitle(element);
    }
  };
  /**
   * Two levels: files and other objects are OVERVIEW, non-file items such as declarations are
   * DETAILS.
   */
  private final AbstractUmlVisibilityManager myVisibilityManager = new AbstractUmlVisibilityManager() {

    @Override
    public VisibilityLevel[] getVisibilityLevels() {
      return new VisibilityLevel[]{OVERVIEW, DETAILS};
    }

    @Override
    @Nullable
    public VisibilityLevel getVisibilityLevel(Object element) {
      // isFile is the only test here, so a directory item counts as OVERVIEW only if it was built
      // with isFile true.
      if (element instanceof JSStructuralDiagramItem && !((JSStructuralDiagramItem)element).isFile()) {
        return DETAILS;
      }
      else {
        return OVERVIEW;
      }
    }

    @Override
    public Comparator<VisibilityLevel> getComparator() {
      return COMPARATOR;
    }

    @Override
    public boolean isRelayoutNeeded() {
      // Returns true so that changing the level triggers a new layout of the graph.
      return true;
    }
  };

  /**
   * Builds a non-file root item on the project base directory, named "Selected", which both
   * findInDataContext and the resolver use as a container for several children. Returns null when
   * the base directory has no PSI directory.
   */
  @Nullable
  private JSStructuralDiagramItem createProjectItem(Project project, SmartPointerManager spm) {
    final VirtualFile baseDir = project.getBaseDir();
    PsiElement projectPsiFile = PsiManager.getInstance(project).findDirectory(baseDir);
    if (projectPsiFile == null) return null;
    SmartPsiElementPointer<PsiElement> pointer = spm.createSmartPsiElementPointer(projectPsiFile);
    return new JSStructuralDiagramItem(pointer, "Selected", false);
  }

  /**
   * File elements are stored as <code>C:\Work\main.js</code>
   * Declarations are stored as <code>C:\Work\main.js#beep#123</code>
   */
  @Nullable
  private static JSStructuralDiagramItem deserializeOneItem(String fqn, Project project) {
    // Blank input gives null. Without '#', an existing path becomes a file or directory item. A
    // path that is not found becomes an item with no pointer whose name is the raw string, which
    // is how names such as web addresses survive a round trip.
    if (StringUtil.isEmptyOrSpaces(fqn)) return null;
    final PsiManager psiManager = PsiManager.getInstance(project);
    if (!fqn.contains("#")) {
      final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(fqn);
      if (file != null) {
        PsiElement psiFile = file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
        if (psiFile == null) return null;
        String name = psiFile instanceof PsiFile ? JSModulesDiagramUtils.getFileNamePart((PsiFile)psiFile) : file.getName();
        return new JSStructuralDiagramItem(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiFile), name, true);
      }
      else {
        return new JSStructuralDiagramItem(null, fqn, true);
      }
    }
    // "path#name#offset" splits into three parts. Trailing empty parts are dropped, so "path#"
    // also gives one part and is read as a plain file. Any other count, such as "path#name", gives
    // null.
    String[] strings = fqn.split("#");
    if (strings.length != 1 && strings.length != 3) return null;
    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(strings[0]);
    if (file == null) return null;
    PsiElement psiFile = file.isDirectory() ? psiManager.findDirectory(file) : psiManager.findFile(file);
    if (psiFile == null) return null;
    // With one part the item is built exactly as in the no-'#' branch, but an unknown path gives
    // null here instead of a name-only item.
    if (strings.length == 1) {
      String name = psiFile instanceof PsiFile ? JSModulesDiagramUtils.getFileNamePart((PsiFile)psiFile) : file.getName();
      return new JSStructuralDiagramItem(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiFile), name, true);
    }

    String name = strings[1];
    int offset;
    try {
      // A non-numeric offset makes the whole entry unresolvable.
      offset = Integer.parseInt(strings[2]);
    }
    catch (NumberFormatException e) {
      return null;
    }
    // findElementAt returns the element at the stored start offset, so "/w/main.js#beep#123"
    // points at the element at offset 123 of main.js, with name "beep" and isFile false.
    final PsiElement element = psiFile.findElementAt(offset);
    if (element == null || !element.isValid()) return null;
    return new JSStructuralDiagramItem(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(element), name, false);
  }

  @NotNull
  private static String serializeOneItem(JSStructuralDiagramItem element) {
    // Items with no pointer are written as their bare name, which deserializeOneItem reads back
    // through its no-'#' branch.
    if (element.getElementPointer() == null) {
      return element.getName();
    }
    final PsiElement psiElement = element.getElementPointer().getElement();
    if (psiElement == null) {
      // the pointed element no longer exists
      return "";
    }
    // File system items use their own path; anything else uses the path of its containing file.
    String path = (psiElement instanceof PsiFileSystemItem) ? ((PsiFileSystemItem)psiElement).getVirtualFile().getPath()
                                                            : psiElement.getContainingFile().getVirtualFile().getPath();
    final StringBuilder sb = new StringBuilder(path);
    // Only non-file declarations get the "#name#offset" suffix. For example, an item named beep
    // whose text starts at offset 123 in /w/main.js becomes "/w/main.js#beep#123".
    if (!(psiElement instanceof PsiFileSystemItem) && !element.isFile()) {
      // Without a text range no offset can be written, so only the path is kept and the item comes
      // back as a file.
      if (psiElement.getTextRange() == null) {
        return path;
      }
      sb.append("#").append(element.getName()).append("#")
        .append(String.format("%d", Integer.valueOf(psiElement.getTextRange().getStartOffset())));
    }
    return sb.toString();
  }

  @Override
  @Pattern("[a-zA-Z0-9_-]*")
  public String getID() {
    return JAVASCRIPT_MODULES_DIAGRAMM;
  }

  @Override
  public DiagramVisibilityManager createVisibilityManager() {
    // The same manager instance is handed out on every call.
    return myVisibilityManager;
  }

  @Override
  public DiagramNodeContentManager getNodeContentManager() {
    // A new content manager is made on each call, with the single ALL category enabled; editing
    // categories is turned off.
    return new AbstractDiagramNodeContentManager() {
      {
        setEnabled(ALL, true);
      }

      @Override
      public boolean isInCategory(Object element, DiagramCategory category, DiagramState presentation) {
        return true;
      }

      @Override
      public DiagramCategory[] getContentCategories() {
        return new DiagramCategory[]{ALL};
      }

      @Override
      public boolean isEditCategoriesSettings() {
        return false;
      }
    };
  }

  @Nullable
  @Override
  public DiagramPresentationModel createPresentationModel(Project project, Graph2D graph) {
    return new JSModulesDiagramProviderClosure5(this, graph, project, this);
  }

  @Override
  public DiagramColorManager getColorManager() {
    return JSDiagramColorManager.INSTANCE;
  }

  @Override
  public DiagramElementManager<JSStructuralDiagramItem> getElementManager() {
    return myElementManager;
  }

  @Override
  public DiagramVfsResolver<JSStructuralDiagramItem> getVfsResolver() {
    return myResolver;
  }

  @Override
  public String getPresentableName() {
    return "JavaScript Module Dependencies";
  }

  @NotNull
  @Override
  public DiagramExtras<JSStructuralDiagramItem> getExtras() {
    // Adds the jump action, answers data requests for the selection, styles node components and
    // configures the layout.
    final DiagramExtras<JSStructuralDiagramItem> extras = new DiagramExtras<JSStructuralDiagramItem>() {
      @Override
      public List<AnAction> getExtraActions() {
        return Collections.singletonList(new MyEditSourceAction());
      }

      @Override
      @Nullable
      public Object getData(@NotNull String dataId,
                            List<DiagramNode<JSStructuralDiagramItem>> list,
                            DiagramBuilder builder) {
        // PSI_ELEMENT is answered only for a single selected node that has a pointer; otherwise
        // the request falls through to the default handling below.
        if (CommonDataKeys.PSI_ELEMENT.is(dataId) && list.size() == 1) {
          final SmartPsiElementPointer target = list.get(0).getIdentifyingElement().getElementPointer();
          if (target != null) {
            return target.getElement();
          }
        }
        else if (CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId) && list.size() == 1) {
          final JSStructuralDiagramItem element = list.get(0).getIdentifyingElement();
          // A single pointer-less node whose name starts with an HTTP protocol navigates by
          // opening that name in the browser.
          if (element.getElementPointer() == null && JSModulesDiagramUtils
                  .startsWithHttpProtocol(element.getName())) {
            return new Navigatable[]{new Navigatable() {
              @Override
              public void navigate(boolean requestFocus) {
                BrowserUtil.open(element.getName());
              }

              @Override
              public boolean canNavigate() {
                return true;
              }

              @Override
              public boolean canNavigateToSource() {
                return true;
              }


            }};
          }
        }
        else if (JSModulesDiagramUtils.DIAGRAM_BUILDER.is(dataId)) {
          return builder;
        }

        return super.getData(dataId, list, builder);
      }

      @NotNull
      @Override
      public JComponent createNodeComponent(DiagramNode<JSStructuralDiagramItem> node,
                                            DiagramBuilder builder,
                                            Point basePoint,
                                            JPanel wrapper) {
        final DiagramNodeContainer container = new DiagramNodeContainer(node, builder, basePoint);
        // A divider line under the header is drawn only when the node has rows to separate.
        if (!node.getIdentifyingElement().getUsedExported().isEmpty()) {
          container.getHeader().setBorder(JBUI.Borders.customLine(Gray._190, 0, 0, 1, 0));
        }
        container.setForcedBackground(JBColor.WHITE);
        return container;
      }

      @NotNull
      @Override
      public Layouter getCustomLayouter(GraphSettings settings, Project project) {
        // Configures the organic layouter taken from the settings: node-edge overlaps are avoided,
        // and it runs deterministically so the same graph gets the same layout each time.
        final SmartOrganicLayouter layouter = settings.getOrganicLayouter();
        layouter.setNodeEdgeOverlapAvoided(true);
        layouter.setDeterministic(true);
        return layouter;
      }
    };

    return extras;
  }

  @Override
  public DiagramDataModel<JSStructuralDiagramItem> createDataModel(@NotNull Project project,
                                                                   @Nullable JSStructuralDiagramItem element,
                                                                   @Nullable VirtualFile file,
                                                                   DiagramPresentationModel presentationModel) {
    GlobalSearchScope scope;
    // For a group item, the scope is the union of its children: directories add a recursive
    // directory scope and files add a file scope. Children with no pointer, or whose element is
    // gone, are ignored, and if none remain the scope stays empty.
    if (element != null && !element.getUsedExported().isEmpty()) {
      GlobalSearchScope current = GlobalSearchScope.EMPTY_SCOPE;
      for (JSStructuralDiagramItem item : element.getUsedExported()) {
        if (item.getElementPointer() == null) continue;
        final PsiElement child = item.getElementPointer().getElement();
        if (child instanceof PsiFileSystemItem) {
          if (child instanceof PsiDirectory) {
            current = current.union(GlobalSearchScopesCore.directoryScope((PsiDirectory)child, true));
          }
          else if (child instanceof PsiFile) {
            current = current.union(GlobalSearchScope.fileScope((PsiFile)child));
          }
        }
      }
      scope = current;
    }
    else {
      // For a single item, a directory gives a recursive directory scope, a file gives a file
      // scope, and any other file system item gives the whole project. A declaration is scoped to
      // its containing file, or no model is made when that file cannot be found. With no item or
      // no pointer, the whole project is used.
      if (element != null && element.getElementPointer() != null) {
        final PsiElement psiElement = element.getElementPointer().getElement();
        if (psiElement instanceof PsiFileSystemItem) {
          if (psiElement instanceof PsiDirectory) {
            scope = GlobalSearchScopesCore.directoryScope(project, ((PsiDirectory)psiElement).getVirtualFile(), true);
          }
          else if (psiElement instanceof PsiFile) {
            scope = GlobalSearchScope.fileScope((PsiFile)psiElement);
          }
          else {
            scope = GlobalSearchScope.projectScope(project);
          }
        }
        else {
          final PsiFile psiFile = element.getElementPointer().getContainingFile();
          if (psiFile == null) return null;
          scope = GlobalSearchScope.fileScope(project, psiFile.getVirtualFile());
        }
      }
      else {
        scope = GlobalSearchScope.projectScope(project);
      }
    }

    // calculate must run before getNodesAndEdges, which reads the computed dependency data.
    final JSModuleDependencyData data = new JSModuleDependencyData(project, scope);
    data.calculate();

    final Pair<List<JSStructuralUiNode>, List<JSStructuralUiEdge>> pair = data.getNodesAndEdges(this);
    return new JSStructuralDiagramModel(project, this, pair.getFirst(), pair.getSecond());
  }

  /**
   * The "Jump To..." action lists the exported or used children of one selected node in a popup.
   */
  private static class MyEditSourceAction extends AnAction {
    MyEditSourceAction() {
      super("Jump To...", "Jump To...", AllIcons.Actions.EditSource);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      Project project = e.getData(CommonDataKeys.PROJECT);
      if (project == null) {
        e.getPresentation().setEnabled(false);
        return;
      }
      final List<DiagramNode> nodes = JSModulesDiagramUtils.getSelectedNodes(e);
      // Enabled only when there is a project and exactly one selected node, and that node is a
      // JSStructuralUiNode.
      e.getPresentation().setEnabled(nodes != null && nodes.size() == 1 && nodes.get(0) instanceof JSStructuralUiNode);
    }


    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      Project project = e.getData(CommonDataKeys.PROJECT);
      final List<DiagramNode> nodes = JSModulesDiagramUtils.getSelectedNodes(e);
      // Repeats the checks from update, so the action does nothing when it runs without a single
      // structural node selected.
      if (project == null || nodes == null || nodes.size() != 1 || !(nodes.get(0) instanceof JSStructuralUiNode)) {
        return;
      }

      final JSStructuralDiagramItem main = (JSStructuralDiagramItem)nodes.get(0).getIdentifyingElement();
      final List<JSStructuralDiagramItem> exported = main.getUsedExported();
      // A node without children has nothing to list, so no popup is shown.
      if (exported.isEmpty()) return;
      // The popup is titled with the main item, and each child is passed as a title, pointer and
      // icon triple; missing titles become empty strings.
      JSModulesDiagramUtils
        .showMembersSelectionPopup(StringUtil.notNullize(getElementTitleStatic(main)), main.getElementPointer(), JSStructuralUiNode.calculateIcon(main), ContainerUtil
                                     .map(exported, element -> Trinity.create(StringUtil.notNullize(getElementTitleStatic(element)),
                                                                              element.getElementPointer(),
                                                                              JSStructuralUiNode.calculateIcon(element))),
                                   e.getDataContext());
    }
  }

  /**
   * A null item gets an empty title.
   */
  public static String getElementTitleStatic(JSStructuralDiagramItem element) {
    if (element != null) {
      return getElementNamePart(element);
    }
    else {
      return "";
    }
  }

  /**
   * Chooses a title. Files use getFileNamePart unless their name starts with an HTTP protocol, in
   * which case only the last path segment is shown. Directories and other pointed elements use the
   * stored name. Items without a pointer show only the last segment of their name.
   */
  private static String getElementNamePart(JSStructuralDiagramItem element) {
    if (element.getElementPointer() != null) {
      if (element.getElementPointer().getElement() instanceof PsiFile) {
        if (JSModulesDiagramUtils.startsWithHttpProtocol(element.getName())) {
          return onlyName(element);
        }
        return JSModulesDiagramUtils.getFileNamePart((PsiFile)element.getElementPointer().getElement());
      }
      else if (element.getElementPointer().getElement() instanceof PsiDirectory) {
        return element.getName();
      }
      else if (element.getElementPointer() == null) {
        return onlyName(element);
      }
      else {
        return element.getName();
      }
    }
    else {
      if (element.getElementPointer() == null) return onlyName(element);
      return element.getName();
    }
  }

  /**
   * Backslashes become slashes before splitting, so "C:\Work\main.js" gives "main.js" and
   * "a/b/lib.js" gives "lib.js".
   */
  private static String onlyName(JSStructuralDiagramItem element) {
    String[] split = element.getName().replace("\\", "/").split("/");
    // A name made only of separators, such as "/", splits into no parts, so the whole name is
    // returned.
    if (split.length == 0) return element.getName();
    return split[split.length - 1];
  }
}
