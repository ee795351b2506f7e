/*
 * Exercises JavaScriptDebuggerViewSupport: which variables a frame shows, how DOM nodes and
 * objects render, which lines get inline values and how this is found inside arrow functions. Each
 * test builds the support over a JavaScriptDebugProcess whose session and VM-facing methods are
 * stubs, writes scripts into a temporary directory and hands the support made-up frames, values
 * and nodes. Results come back through callbacks that fill lists, so the assertions read what the
 * support rendered, evaluated or reported.
 */
package com.intellij.javascript.debugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.javascript.debugger.execution.RemoteUrlMappingBean;
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.css.impl.util.CssHighlighter;
import com.intellij.util.Url;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import example.HostExample;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.EvaluateResult;
import org.jetbrains.debugger.MemberFilter;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.SourceInfo;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableContext;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.connection.VmConnection;
import org.jetbrains.debugger.frame.CallFrameView;
import org.jetbrains.debugger.sourcemap.SourceMap;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;
import org.jetbrains.debugger.values.ValueType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaScriptDebuggerViewSupportTest {
  /**
   * An empty icon handed wherever the support needs one; no assertion looks at it.
   */
  private static final Icon ICON = new ImageIcon();
  private static final String SCRIPT = "function f(a) {\n  var before = a;\n  before;\n  var after = 2;\n}\n";

  @TempDir
  Path dir;

  @Test
  void theMemberFilterAtAPositionHidesTheVariablesDeclaredAfterItAndTheDebuggersHelpers() throws Exception {
    JavaScriptDebuggerViewSupport support = viewSupport();
    XSourcePosition position = position(file("a.js", SCRIPT), SCRIPT.indexOf("before;"));
    // The frame's line and column match the position of before; and the filter promise is awaited
    // for a bounded time.
    MemberFilter filter = support.getMemberFilter(new CallFrameView(frame(2, 2, null), null, null), position).blockingGet(1000);
    assertTrue(filter.isMemberVisible(new VariableImpl("before", null, null)));
    assertFalse(filter.isMemberVisible(new VariableImpl("after", null, null)));
    // The filter must also hide _jb_debug_helper, a name the script never declares.
    assertFalse(filter.isMemberVisible(new VariableImpl("_jb_debug_helper", null, null)));
  }

  @Test
  void aDomNodeShowsItsTagNameAsACommentAndItsIdAsACssIdentifier() throws Exception {
    List<String> rendered = new ArrayList<>();
    // The node's description is div#main; the support must split it into the tag name, rendered as
    // a comment, and the #main part, rendered with the CSS identifier key, in that order.
    viewSupport().computeObjectPresentation(object(ValueType.NODE, "div#main"), new VariableImpl("node", null, null), null,
                                            node(presentation -> presentation.renderValue(renderer(rendered))), ICON);
    assertEquals(List.of("comment div", "css identifier #main"), rendered);
  }

  @Test
  void anObjectShowsTheConfiguredPropertiesItHasInTheirOrder() throws Exception {
    JavaScriptDebuggerSettings.ObjectPresentationState state = JavaScriptDebuggerSettings.getInstance().getObjectPresentation();
    state.setEnabled(true);
    // Of y, z and x the object has only x and y, so z is dropped and the configured order y, x
    // wins over the object's own order x, y.
    state.setPropertiesToShow(List.of("y", "z", "x"));
    List<String> rendered = new ArrayList<>();
    // The settings come from a shared instance, so enabling is switched back off in finally even
    // when the call throws.
    try {
      viewSupport().computeObjectPresentation(object(ValueType.OBJECT, "Point"), new VariableImpl("p", null, null), null,
                                              node(presentation -> presentation.renderValue(renderer(rendered))), ICON);
    }
    finally {
      state.setEnabled(false);
    }
    // Only the last rendered piece is checked: the braced property list with the values 2 and 1
    // that the stubs give y and x.
    assertEquals("value {y: 2, x: 1}", rendered.get(rendered.size() - 1));
  }

  @Test
  void theInlineDataOfAVariableAreTheLinesOfItsDeclarationAndUsages() throws Exception {
    String text = "var count = 1;\ncount++;\n\nconsole.log(count);\n";
    VirtualFile file = file("b.js", text);
    List<Integer> lines = new ArrayList<>();
    // The support may report its lines asynchronously, so the test waits until three have arrived
    // or five seconds pass, and sorts them since their order is not asserted.
    CountDownLatch latch = new CountDownLatch(3);
    viewSupport().computeInlineDebuggerData(position(file, text.indexOf("count++")), new XInlineDebuggerDataCallback() {
      @Override
      public void computed(XSourcePosition position) {
        lines.add(position.getLine());
        latch.countDown();
      }
    });
    assertTrue(latch.await(5, TimeUnit.SECONDS));
    assertEquals(List.of(0, 1, 3), lines.stream().sorted().toList());
  }

  @Test
  void theReceiverOfAnArrowFunctionIsEvaluatedInTheFrame() throws Exception {
    String text = "function Counter() {\n  setTimeout(() => {\n    this.count++;\n  });\n}\n";
    VirtualFile file = file("c.es6", text);
    List<XValueChildrenList> children = new ArrayList<>();
    XCompositeNode frameNode = frameNode(children);
    List<String> evaluated = new ArrayList<>();
    // Records each expression the support evaluates and answers every one with a Counter object,
    // so the test sees whether and what was evaluated.
    EvaluateContext evaluateContext = expression -> {
      evaluated.add(expression);
      return Promises.resolvedPromise(new EvaluateResult(object(ValueType.OBJECT, "Counter"), false));
    };
    JavaScriptDebuggerViewSupport support = viewSupport();
    VariableContext context = context(support, evaluateContext);
    // Outside the arrow function the support must return null without evaluating anything or
    // adding children to the frame node.
    assertNull(support.computeReceiverVariable(file, frame(1, 2, evaluateContext), frameNode, context));
    assertTrue(children.isEmpty() && evaluated.isEmpty());

    // Inside the arrow function it must evaluate this once in the frame and add exactly one
    // children list.
    support.computeReceiverVariable(file, frame(2, 4, evaluateContext), frameNode, context);
    assertEquals(List.of("this"), evaluated);
    assertEquals(1, children.size());
  }

  /**
   * Writes the text to a file of the temporary directory and returns the VirtualFile found in the
   * local file system by the written path.
   */
  private VirtualFile file(String name, String text) throws Exception {
    return LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(dir.resolve(name), text).toFile());
  }

  /**
   * Finds the leaf PSI element at the offset in the host project's parse of the file and builds
   * the debugger position from it, so the position's line is that element's line.
   */
  private static XSourcePosition position(VirtualFile file, int offset) throws Exception {
    PsiFile psiFile = PsiManager.getInstance(HostExample.loaded().getProject()).findFile(file);
    return XDebuggerUtil.getInstance().createPositionByElement(psiFile.findElementAt(offset));
  }

  /**
   * Builds the support over a debug process whose session only answers its project, name and
   * running state; getDebugProcess, getRunContentDescriptor and getGlobalEvaluator throw, so a
   * test that reaches them fails, and the script, source map and console methods reject, return
   * null or do nothing.
   */
  private static JavaScriptDebuggerViewSupport viewSupport() throws Exception {
    Project project = HostExample.loaded().getProject();
    XDebugSession session = new XDebugSession() {
      @NotNull
      @Override
      public Project getProject() {
        return project;
      }

      @NotNull
      @Override
      public XDebugProcess getDebugProcess() {
        throw new UnsupportedOperationException();
      }

      @Override
      public RunProfile getRunProfile() {
        return null;
      }

      @NotNull
      @Override
      public String getSessionName() {
        return "test";
      }

      @Override
      public boolean isStopped() {
        return false;
      }

      @Override
      public void stop() {
      }

      @NotNull
      @Override
      public RunContentDescriptor getRunContentDescriptor() {
        throw new UnsupportedOperationException();
      }
    };
    return new JavaScriptDebuggerViewSupport(new JavaScriptDebugProcess<VmConnection<Vm>>(session, new VmConnection<Vm>() {
    }, new LocalFileSystemFileFinder(), true) {
      @NotNull
      @Override
      public Promise<String> getScriptSource(@NotNull Script script) {
        return Promises.rejectedPromise();
      }

      @Override
      public SourceMap decodeSourceMap(@NotNull CharSequence data, @NotNull Url scriptUrl, boolean preloaded) {
        return null;
      }

      @Override
      public void sourceMapFound(@NotNull Vm vm, @NotNull SourceMap sourceMap, Url sourceMapUrl, @NotNull Url scriptUrl,
                                 @NotNull List<Promise<Object>> promises) {
      }

      @Override
      public SourceInfo getSourceInfo(@NotNull Vm vm, String scriptId, @NotNull String url, String functionName, int line, int column) {
        return null;
      }

      @Override
      public ConsoleView getJSConsoleView(boolean notifyEdited) {
        return null;
      }

      @Override
      public void consoleCleared() {
      }

      @NotNull
      @Override
      public GlobalEvaluator getGlobalEvaluator() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void updateRemoteUrlMappings(@NotNull List<RemoteUrlMappingBean> mappings) {
      }
    });
  }

  /**
   * A frame that only knows its line and column, counted from zero like the script positions, and
   * an evaluate context that is null where a test never evaluates.
   */
  private static CallFrame frame(int line, int column, EvaluateContext evaluateContext) {
    return new CallFrame() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getColumn() {
        return column;
      }

      @NotNull
      @Override
      public EvaluateContext getEvaluateContext() {
        return evaluateContext;
      }
    };
  }

  /**
   * A variable context that hands out the given evaluate context and support, has no VM and is not
   * watchable as an expression.
   */
  private static VariableContext context(JavaScriptDebuggerViewSupport support, EvaluateContext evaluateContext) {
    return new VariableContext() {
      @NotNull
      @Override
      public EvaluateContext getEvaluateContext() {
        return evaluateContext;
      }

      @NotNull
      @Override
      public DebuggerViewSupport getViewSupport() {
        return support;
      }

      @Override
      public Vm getVm() {
        return null;
      }

      @Override
      public boolean watchableAsEvaluationExpression() {
        return false;
      }
    };
  }

  /** An object of the VM, whose properties are x: 1 and y: 2. */
  private static ObjectValue object(ValueType type, String description) {
    // The description serves as both the value string and the class name, which is how div#main
    // and Point reach the rendering; the properties resolve at once, x before y.
    return new ObjectValue() {
      @NotNull
      @Override
      public ValueType getType() {
        return type;
      }

      @Override
      public String getValueString() {
        return description;
      }

      @Override
      public String getClassName() {
        return description;
      }

      @NotNull
      @Override
      public Promise<List<Variable>> getProperties() {
        return Promises.resolvedPromise(List.of(new VariableImpl("x", primitive("1"), null), new VariableImpl("y", primitive("2"), null)));
      }
    };
  }

  /**
   * A property value that renders as the given text.
   */
  private static Value primitive(String text) {
    return new Value() {
      @NotNull
      @Override
      public ValueType getType() {
        return ValueType.OBJECT;
      }

      @Override
      public String getValueString() {
        return text;
      }
    };
  }

  /**
   * A value node that passes each structured presentation to the consumer and fails on the
   * plain-text form, so a test breaks if the support uses that form.
   */
  private static XValueNode node(java.util.function.Consumer<XValuePresentation> presentations) {
    return new XValueNode() {
      @Override
      public void setPresentation(Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
        presentations.accept(presentation);
      }

      @Override
      public void setPresentation(Icon icon, String type, @NotNull String value, boolean hasChildren) {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Records each rendered piece with a prefix: values with the CSS identifier key, compared by
   * identity, as "css identifier ", other values as "value ", comments as "comment ".
   */
  private static XValuePresentation.XValueTextRenderer renderer(List<String> rendered) {
    return new XValuePresentation.XValueTextRenderer() {
      @Override
      public void renderValue(@NotNull String value) {
        rendered.add("value " + value);
      }

      @Override
      public void renderValue(@NotNull String value, @NotNull TextAttributesKey key) {
        rendered.add((key == CssHighlighter.CSS_IDENT ? "css identifier " : "value ") + value);
      }

      @Override
      public void renderComment(@NotNull String comment) {
        rendered.add("comment " + comment);
      }
    };
  }

  /**
   * A frame node that collects each children list it is given, turns an error message into a test
   * failure and is never obsolete.
   */
  private static XCompositeNode frameNode(List<XValueChildrenList> children) {
    return new XCompositeNode() {
      @Override
      public void addChildren(@NotNull XValueChildrenList list, boolean last) {
        children.add(list);
      }

      @Override
      public void setErrorMessage(@NotNull String errorMessage) {
        throw new AssertionError(errorMessage);
      }

      @Override
      public boolean isObsolete() {
        return false;
      }
    };
  }
}
