package com.talrivel.swapit;

/**
 * The constructor only records the owning screen. Every other field is public and set directly.
 */
class SpriteState {
 final GameScreen screen;

 SpriteState(GameScreen screen) {
  this.screen = screen;
 }

 public float rotation;
 public TexturedQuad frame;
 
 public int x, y;
 public int kind;
 public boolean active;
 public Particle[] cells;
}
