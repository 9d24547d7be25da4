/*
 * Lists the four game modes, visible only within this package.
 */
package com.talrivel.swapit;

enum GameMode {
    BACK, CLASSIC, EXPERT, BONUS
}
