/*
 * Drawing state for one sprite of a GameScreen: position, angle, scale, texture and sparks.
 */
package com.talrivel.swapit;

class SpriteState {
 final GameScreen screen;

 SpriteState(GameScreen screen) {
  this.screen = screen;
 }

 public float angle;
 public TexturedQuad texture;
 
 public int x, y;
 public int scale;
 public boolean active;
 public Particle[] sparks;
}
