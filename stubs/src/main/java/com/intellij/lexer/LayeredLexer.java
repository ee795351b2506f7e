// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A lexer whose tokens of some types are split again by another lexer (a layer).
 */
public class LayeredLexer extends DelegateLexer {
  /** Set to true on a thread to make layered lexers there give their base tokens unsplit. */
  public static final ThreadLocal<Boolean> ourDisableLayersFlag = new ThreadLocal<>();

  private final Map<IElementType, Lexer> myLayers = new HashMap<>();
  private Lexer myCurrentLayer;
  private int myState;

  public LayeredLexer(@NotNull Lexer baseLexer) {
    super(baseLexer);
  }

  public void registerLayer(@NotNull Lexer lexer, @NotNull IElementType... startTokens) {
    for (IElementType token : startTokens) {
      myLayers.put(token, lexer);
    }
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    super.start(buffer, startOffset, endOffset, initialState);
    myCurrentLayer = null;
    enterLayerIfNeeded();
  }

  private void enterLayerIfNeeded() {
    myCurrentLayer = null;
    if (Boolean.TRUE.equals(ourDisableLayersFlag.get())) return;
    IElementType baseType = myDelegate.getTokenType();
    Lexer layer = baseType == null ? null : myLayers.get(baseType);
    if (layer == null) return;
    myState = myDelegate.getState();
    layer.start(myDelegate.getBufferSequence(), myDelegate.getTokenStart(), myDelegate.getTokenEnd(), 0);
    if (layer.getTokenType() == null) {
      return;
    }
    myCurrentLayer = layer;
  }

  @Override
  public int getState() {
    return myCurrentLayer != null ? myState : super.getState();
  }

  @Override
  public IElementType getTokenType() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenType() : super.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenStart() : super.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return myCurrentLayer != null ? myCurrentLayer.getTokenEnd() : super.getTokenEnd();
  }

  @Override
  public void advance() {
    if (myCurrentLayer != null) {
      myCurrentLayer.advance();
      if (myCurrentLayer.getTokenType() != null) return;
      myCurrentLayer = null;
    }
    super.advance();
    enterLayerIfNeeded();
  }
}
