/*
 * Main menu choice, carried out once its fade-out ends.
 */
package com.talrivel.swapit;

enum MenuAction {
 EXIT,
 PLAY,
 CONTINUE;
}
