/*
 * Action the level grid takes once its fade-out ends.
 */
package com.talrivel.swapit;

enum LevelSelectAction {
 BACK,
 PLAY;
}
