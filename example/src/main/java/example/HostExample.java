/*
 * Loads the plug-in descriptor from the class path, creates or registers each class it names, then
 * runs the lexer, parser, local inspections and annotators on one file and prints what each gives.
 * load fills the fields that the later calls read: myInspections and myAnnotators for inspect and
 * annotate, myProjectExtensions for open, and myServices for the service pass. load must therefore
 * run first, and loaded ensures this by building one shared instance per run. Each creation adds
 * to myCreated or, through failed, to myFailed, and a failure is printed rather than thrown, so
 * one bad class does not stop the rest.
 */
package example;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtensionPoint;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.impl.FileTypeBean;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.xmlb.annotations.Attribute;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Does the host's part, and no more: loads the plug-in's descriptor, creates every class it registers
 * (registering them with the stand-in so that the plug-in finds them), then runs on the file named on the
 * command line what can run here: its lexer, its parser, the local inspections and the annotators registered for its language.
 */
public final class HostExample {
  /**
   * Tried in this order, and the first attribute present wins, so an extension with both
   * implementationClass and instance uses implementationClass.
   */
  private static final String[] CLASS_ATTRIBUTES = {"implementationClass", "implementation", "instance", "factoryClass", "className", "class"};

  /**
   * Bean class of each declared point that names one, keyed by its full name; filled before any
   * extension is registered, so register can look it up.
   */
  private final Map<String, String> myBeanClasses = new HashMap<>();
  /**
   * Full names of points declared with area IDEA_PROJECT; register records their extensions so
   * open can create them again per project.
   */
  private final Set<String> myProjectPoints = new HashSet<>();
  // the point and the class of each extension of a project-area point, created again for each project opened
  private final List<String[]> myProjectExtensions = new ArrayList<>();
  /**
   * Owner of project services and of the inspection profile, and the project handed to
   * constructors that take one during load.
   */
  private final Project myProject = ProjectManager.getInstance().getDefaultProject();
  /**
   * Pairs of language id and tool instance, only for tools that are on by default.
   */
  private final List<Object[]> myInspections = new ArrayList<>();
  /**
   * Pairs of language id and annotator instance; an instance that is also an inspection appears in
   * both lists.
   */
  private final List<Object[]> myAnnotators = new ArrayList<>();
  /**
   * Triples of point name, service key (the interface, or the implementation when no interface is
   * given) and implementation class, kept so services are created only after every extension is
   * in.
   */
  private final List<String[]> myServices = new ArrayList<>();
  private int myCreated;
  private int myFailed;

  /**
   * Set once under loaded's lock and never reset, so every caller in the run gets the same loaded
   * host.
   */
  private static HostExample ourLoaded;

  public static void main(String[] args) throws Exception {
    HostExample host = loaded();
    // Without an argument only the descriptor is loaded and the counts are printed.
    if (args.length > 0) {
      host.run(Path.of(args[0]));
    }
  }

  /** The host with the plug-in's descriptor loaded, once in a run; the tests share it. */
  public static synchronized HostExample loaded() throws Exception {
    if (ourLoaded == null) {
      ourLoaded = new HostExample();
      ourLoaded.load();
    }
    return ourLoaded;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * A project opened at the folder, as the host opens one when a folder is opened: the folder is its base directory,
   * the extensions of the project-area points are created for it, with the project, and its post-startup activities run.
   */
  public Project open(Path folder) {
    // Absolute and normalized so the name is the folder's real last segment: "." becomes the
    // current directory's name, not ".".
    Project project = new FolderProject(folder.toAbsolutePath().normalize());
    for (String[] extension : myProjectExtensions) {
      try {
        // Each project-area extension gets a fresh instance built for this project, by its
        // no-argument constructor or the one taking the project; a failure to create one aborts
        // the open, unlike load, which only counts failures.
        Extensions.getArea(project).getExtensionPoint(extension[0]).registerExtension(newInstance(Class.forName(extension[1]), project));
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    // then its post-startup activities, as the host runs them once the project is open (one that fails, as the status
    // bar's where no frame is open, is logged); what they leave to the non-urgent executor (one thread, in turn) is done
    // before the project is handed out
    for (StartupActivity activity : Extensions.getRootArea().<StartupActivity>getExtensionPoint("com.intellij.postStartupActivity").getExtensionList()) {
      try {
        activity.runActivity(project);
      }
      catch (RuntimeException e) {
        System.out.println("  startup activity " + activity.getClass().getName() + " failed: " + e);
      }
    }
    // The empty task is only a marker: joining it waits behind whatever the activities queued
    // before it.
    CompletableFuture.runAsync(() -> {}, NonUrgentExecutor.getInstance()).join();
    return project;
  }

  /** The tree of a file, by the language of the file type registered for its extension; null without one. */
  public PsiFile parse(String name, String text) {
    // Chosen by file name alone, so the text plays no part in picking the language.
    FileType fileType = FileTypeManager.getInstance().getFileTypeByFileName(name);
    if (!(fileType instanceof LanguageFileType)) return null;
    // Built from the given text in the default project, not read from disk.
    return PsiFileFactory.getInstance(myProject).createFileFromText(name, ((LanguageFileType)fileType).getLanguage(), text);
  }

  /** The problems that the local inspections registered for the file's language, and on by default, find, one line each. */
  public List<String> inspect(PsiFile file) {
    List<String> result = new ArrayList<>();
    String text = file.getText();
    for (Object[] registered : myInspections) {
      // isKindOf also accepts languages based on the registered one, so a tool registered for a
      // base language runs on a file of a derived one.
      if (!file.getLanguage().isKindOf((String)registered[0])) continue;
      LocalInspectionTool tool = (LocalInspectionTool)registered[1];
      // A fresh holder per tool, so each tool's results are read on their own and tagged with its
      // class name.
      ProblemsHolder holder = new ProblemsHolder(new InspectionManager(file.getProject()), file, false);
      LocalInspectionToolSession session = new LocalInspectionToolSession(file);
      try {
        // as the host runs a local inspection over a file: started, visited, finished
        tool.inspectionStarted(session, false);
        visit(file, tool.buildVisitor(holder, false, session));
        tool.inspectionFinished(session, holder);
      }
      catch (Throwable e) {
        result.add(tool.getClass().getName() + " failed: " + e);
        continue;
      }
      for (ProblemDescriptor problem : holder.getResults()) {
        PsiElement element = problem.getPsiElement();
        int offset = element == null ? 0 : element.getTextRange().getStartOffset();
        // For example, template "Unused #ref #loc" on an element with text x gives "Unused x ",
        // which is trimmed to "Unused x".
        String description = problem.getDescriptionTemplate().replace("#ref", element == null ? "" : element.getText()).replace("#loc", "");
        result.add(line(text, offset) + ": " + description.trim() + " [" + tool.getClass().getSimpleName() + "]");
      }
    }
    return result;
  }

  /** What the annotators registered for the file's language report on its elements, one line each; plain colouring is left out. */
  public List<String> annotate(PsiFile file) {
    List<String> result = new ArrayList<>();
    for (Object[] registered : myAnnotators) {
      if (!file.getLanguage().isKindOf((String)registered[0])) continue;
      Annotator annotator = (Annotator)registered[1];
      // One holder per annotator, filled over every element of the file before it is read.
      AnnotationHolderImpl holder = new AnnotationHolderImpl(new AnnotationSession(file));
      try {
        // Returning true keeps the walk going, so every element of the tree reaches the annotator.
        PsiTreeUtil.processElements(file, element -> {
          annotator.annotate(element, holder);
          return true;
        });
      }
      catch (Throwable e) {
        result.add(annotator.getClass().getName() + " failed: " + e);
        continue;
      }
      for (Annotation annotation : holder) {
        if (annotation.getMessage() == null) continue;
        // Each annotation is placed by its start offset in the file's text.
        result.add(line(file.getText(), annotation.getStartOffset()) + ": " + annotation.getSeverity() + " " + annotation.getMessage() +
                   " [" + annotator.getClass().getSimpleName() + "]");
      }
    }
    return result;
  }

  private static String line(String text, int offset) {
    return "line " + text.substring(0, offset).split("\n", -1).length;
  }

  private void load() throws Exception {
    Element root;
    // Read from the class path, so the first META-INF/plugin.xml found there is the one loaded.
    try (InputStream stream = HostExample.class.getResourceAsStream("/META-INF/plugin.xml")) {
      if (stream == null) throw new IllegalStateException("META-INF/plugin.xml is not on the class path");
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
    }
    // A missing name or id prints as empty, since text gives "" for an absent tag.
    System.out.println("Plug-in: " + text(root, "name") + " (" + text(root, "id") + ")");
    for (Element points : children(root, "extensionPoints")) {
      for (Element point : children(points, "extensionPoint")) {
        String pluginId = text(root, "id").isEmpty() ? text(root, "name") : text(root, "id");
        // The full name is qualifiedName, or the plug-in id (the name when the id is empty) joined
        // to the short name: id my.plugin with name myPoint gives my.plugin.myPoint.
        String pointName = point.hasAttribute("qualifiedName") ? point.getAttribute("qualifiedName") : pluginId + "." + point.getAttribute("name");
        if (point.hasAttribute("beanClass")) myBeanClasses.put(pointName, point.getAttribute("beanClass"));
        if ("IDEA_PROJECT".equals(point.getAttribute("area"))) myProjectPoints.add(pointName);
      }
    }
    // services first, so that a service that another one's constructor asks for is registered by then
    for (Element extensions : children(root, "extensions")) {
      for (Element extension : children(extensions, null)) {
        String implementation = extension.getAttribute("serviceImplementation");
        String serviceInterface = extension.getAttribute("serviceInterface");
        // Only registered here; the instance is asked for after every extension is in.
        if (!implementation.isEmpty()) ServiceManager.registerService(serviceInterface.isEmpty() ? implementation : serviceInterface, implementation);
      }
    }
    for (Element extensions : children(root, "extensions")) {
      String ns = extensions.getAttribute("defaultExtensionNs");
      for (Element extension : children(extensions, null)) {
        // The point's full name joins defaultExtensionNs and the tag: com.intellij with tag
        // fileType gives com.intellij.fileType.
        register(ns + "." + extension.getTagName(), extension);
      }
    }
    // then the services, created as a first caller would ask for them once every extension is in
    for (String[] service : myServices) {
      // A point ending in .projectService puts the service in the default project; any other goes
      // to the application.
      ComponentManager owner = service[0].endsWith(".projectService") ? myProject : ApplicationManager.getApplication();
      try {
        // Asking for the service is what makes it be built, so a null answer or a throw counts as
        // a failure.
        if (ServiceManager.getService(owner, Class.forName(service[1])) == null) throw new IllegalStateException("no instance");
        myCreated++;
        System.out.println("  created " + service[0] + ": " + service[2]);
      }
      catch (Throwable e) {
        failed(service[0], service[2], e);
      }
    }
    // Actions come last, after every service and extension they might use is in place.
    for (Element actions : children(root, "actions")) {
      createActions(actions);
    }
    System.out.println("Created " + myCreated + " registered classes, " + myFailed + " failed.");
  }

  /**
   * Sorts one extension into the first matching case: a service, which is only recorded; a stub
   * element type holder, whose class is only loaded; a point with its own bean class; a file type;
   * a language extension or reference contributor; else any other, registered as an instance. Each
   * case returns, so this order decides which case an extension falls into.
   */
  private void register(String epName, Element extension) {
    String serviceImplementation = extension.getAttribute("serviceImplementation");
    if (!serviceImplementation.isEmpty()) {
      String serviceInterface = extension.getAttribute("serviceInterface");
      myServices.add(new String[]{epName, serviceInterface.isEmpty() ? serviceImplementation : serviceInterface, serviceImplementation});
      return;
    }
    String className = classOf(extension);
    // An extension that names no class is skipped without counting as created or failed.
    if (className == null) return;
    String language = extension.getAttribute("language");
    if (epName.endsWith(".stubElementTypeHolder")) {
      try {
        // Only loads the class, which runs its static initializers; no instance is made.
        Class.forName(className);
        myCreated++;
        System.out.println("  loaded  " + epName + ": " + className);
      }
      catch (Throwable e) {
        failed(epName, className, e);
      }
      return;
    }
    String beanClass = myBeanClasses.get(epName);
    // LanguageExtensionPoint beans are left to the language case below, which builds them itself.
    if (beanClass != null && !beanClass.equals(LanguageExtensionPoint.class.getName())) {
      Object bean = create(epName, beanClass, null);
      if (bean != null) {
        setAttributes(bean, extension);
        // Registered only when creation succeeded; a failed bean was already counted by create.
        Extensions.getRootArea().getExtensionPoint(epName).registerExtension(bean);
      }
      return;
    }
    if (epName.endsWith(".fileType")) {
      // Filled from the tag's attributes; getInstance then makes the file type, and a failure
      // there or in registering is counted once.
      FileTypeBean bean = new FileTypeBean();
      setAttributes(bean, extension);
      try {
        Extensions.getRootArea().getExtensionPoint(epName).registerExtension(bean);
        myCreated++;
        System.out.println("  created " + epName + ": " + bean.getInstance().getName() + " (" + className + ")");
      }
      catch (Throwable e) {
        failed(epName, className, e);
      }
      return;
    }
    // a reference contributor is registered for its language, or for any language when it names none
    boolean contributor = epName.equals("com.intellij.psi.referenceContributor");
    if (contributor && language.isEmpty()) language = "any";
    // Only extensions with implementationClass, or a contributor, go this way; one with a language
    // but another class attribute falls through to plain registration.
    if (!language.isEmpty() && (extension.hasAttribute("implementationClass") || contributor)) {
      // The point gets a bean naming the class, while a separate instance is created for the
      // host's own lists.
      LanguageExtensionPoint<Object> point = new LanguageExtensionPoint<>(language, className);
      Extensions.getRootArea().getExtensionPoint(epName).registerExtension(point);
      Object instance = create(epName, className, null);
      // the host runs the inspections that are on by default
      if (instance instanceof LocalInspectionTool && !"false".equals(extension.getAttribute("enabledByDefault"))) {
        myInspections.add(new Object[]{language, instance});
      }
      // and keeps each in the profile, on or off, where annotators look up what they report under an inspection's name
      if (instance instanceof LocalInspectionTool) {
        LocalInspectionTool tool = (LocalInspectionTool)instance;
        InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(myProject).getCurrentProfile();
        new HighlightDisplayKey(tool.getShortName(), tool.getShortName());
        profile.addTool(new LocalInspectionToolWrapper(tool));
        // On unless the attribute is exactly "false", so a missing attribute means on.
        profile.setToolEnabled(tool.getShortName(), !"false".equals(extension.getAttribute("enabledByDefault")));
      }
      if (instance instanceof Annotator) myAnnotators.add(new Object[]{language, instance});
      return;
    }
    Object instance = create(epName, className, null);
    if (instance != null) {
      Extensions.getRootArea().getExtensionPoint(epName).registerExtension(instance);
      // Registered in the root area here and also remembered, so each project that open creates
      // gets its own instance.
      if (myProjectPoints.contains(epName)) myProjectExtensions.add(new String[]{epName, className});
    }
  }

  /**
   * Walks the actions tree at any depth: each element with a class attribute is created and
   * counted, and its children are searched too.
   */
  private void createActions(Element parent) {
    for (Element child : children(parent, null)) {
      if (child.hasAttribute("class")) create("action " + child.getAttribute("id"), child.getAttribute("class"), null);
      createActions(child);
    }
  }

  private Object create(String what, String className, String fieldName) {
    try {
      Class<?> aClass = Class.forName(className);
      Object instance;
      if (fieldName != null && !fieldName.isEmpty()) {
        instance = aClass.getField(fieldName).get(null);
      }
      else {
        instance = newInstance(aClass, myProject);
      }
      myCreated++;
      System.out.println("  created " + what + ": " + className);
      return instance;
    }
    catch (Throwable e) {
      failed(what, className, e);
      return null;
    }
  }

  /** An instance made with the constructor without parameters, or else with the one that takes the project. */
  private static Object newInstance(Class<?> aClass, Project project) throws ReflectiveOperationException {
    Constructor<?> constructor;
    try {
      // The no-argument constructor is preferred; without it, a class lacking a constructor that
      // takes the project throws NoSuchMethodException to the caller.
      constructor = aClass.getDeclaredConstructor();
    }
    catch (NoSuchMethodException e) {
      constructor = aClass.getDeclaredConstructor(Project.class);
    }
    // Needed so private or package-private constructors can be called.
    constructor.setAccessible(true);
    return constructor.getParameterCount() == 0 ? constructor.newInstance() : constructor.newInstance(project);
  }

  private void failed(String what, String className, Throwable e) {
    myFailed++;
    Throwable cause = e;
    while (cause.getCause() != null) cause = cause.getCause();
    System.out.println("  FAILED  " + what + ": " + className + " (" + cause + ")");
  }

  /** Sets the bean's fields named by the extension's attributes, as the host's bean binding does. */
  private static void setAttributes(Object bean, Element extension) {
    // Walks up the superclasses so inherited fields are set too; only String fields are set,
    // whatever the attribute.
    for (Class<?> aClass = bean.getClass(); aClass != null; aClass = aClass.getSuperclass()) {
      for (Field field : aClass.getDeclaredFields()) {
        Attribute attribute = field.getAnnotation(Attribute.class);
        // The attribute name is the annotation's value when given, else the field's own name.
        String name = attribute != null && !attribute.value().isEmpty() ? attribute.value() : field.getName();
        if (field.getType() == String.class && extension.hasAttribute(name)) {
          try {
            field.setAccessible(true);
            field.set(bean, extension.getAttribute(name));
          }
          catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
  }

  private void run(Path path) throws Exception {
    String name = path.getFileName().toString();
    String text = Files.readString(path, StandardCharsets.UTF_8);
    FileType fileType = FileTypeManager.getInstance().getFileTypeByFileName(name);
    // Nothing is lexed or parsed when the name maps to no language file type.
    if (!(fileType instanceof LanguageFileType)) {
      System.out.println("No registered file type for " + name);
      return;
    }
    Language language = ((LanguageFileType)fileType).getLanguage();
    System.out.println("\nFile " + name + ": " + fileType.getName() + ", language " + language.getID());
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
    if (definition == null) {
      System.out.println("No parser definition for " + language.getID());
      return;
    }

    System.out.println("\nTokens:");
    Lexer lexer = definition.createLexer(myProject);
    lexer.start(text);
    // The lexer marks the end of the text with a null token type.
    while (lexer.getTokenType() != null) {
      System.out.println("  " + lexer.getTokenType() + " [" + lexer.getTokenStart() + "," + lexer.getTokenEnd() + ") '" +
                         escape(text.substring(lexer.getTokenStart(), lexer.getTokenEnd())) + "'");
      lexer.advance();
    }

    System.out.println("\nTree:");
    // the file as it stands on disk, in the project opened at its folder, so that what it imports by path is found
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(path.toAbsolutePath().toFile());
    // The file is found in a project opened at its folder; when it is not found on disk or yields
    // no tree, the text is parsed in the default project instead.
    PsiFile file = virtualFile != null ? PsiManager.getInstance(open(path.toAbsolutePath().getParent())).findFile(virtualFile) : null;
    if (file == null) file = parse(name, text);
    printTree(file.getNode(), "  ");

    System.out.println("\nInspections:");
    for (String problem : inspect(file)) {
      System.out.println("  " + problem);
    }

    System.out.println("\nAnnotators:");
    for (String annotation : annotate(file)) {
      System.out.println("  " + annotation);
    }
  }

  private static void printTree(ASTNode node, String indent) {
    ASTNode child = node.getFirstChildNode();
    // Leaf nodes print their escaped text after the type; inner nodes print only their type.
    System.out.println(indent + node.getElementType() + (child == null ? " '" + escape(node.getText()) + "'" : ""));
    for (; child != null; child = child.getTreeNext()) {
      printTree(child, indent + "  ");
    }
  }

  /**
   * Depth first, parent before children, so the visitor sees every element even when its visit
   * methods do not recurse.
   */
  private static void visit(PsiElement element, PsiElementVisitor visitor) {
    element.accept(visitor);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      visit(child, visitor);
    }
  }

  private static String escape(String text) {
    // Backslash goes first so that the backslashes added for newline, tab and return are not
    // doubled.
    return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r");
  }

  private static String classOf(Element extension) {
    for (String attribute : CLASS_ATTRIBUTES) {
      if (extension.hasAttribute(attribute)) return extension.getAttribute(attribute);
    }
    // Falls back to a className child element's text; null when that is empty or missing too.
    String className = text(extension, "className");
    return className.isEmpty() ? null : className;
  }

  private static String text(Element parent, String tag) {
    List<Element> found = children(parent, tag);
    // Text of the first direct child with the tag, trimmed; "" when there is none.
    return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Direct element children only, not deeper ones; a null tag takes every element.
      if (node instanceof Element && (tag == null || tag.equals(((Element)node).getTagName()))) {
        result.add((Element)node);
      }
    }
    return result;
  }
}
