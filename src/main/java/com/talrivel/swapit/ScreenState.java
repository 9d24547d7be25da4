/*
 * Names the modes the screen shows around play, from introduction onward.
 */
package com.talrivel.swapit;

enum ScreenState {
    INTRODUCING_LEVEL,
    PLAYING_LEVEL,
    RESTART_SCREEN,
    LEVEL_PACK_UNLOCKED,
    LEVEL_PACK_COMPLETED
}
