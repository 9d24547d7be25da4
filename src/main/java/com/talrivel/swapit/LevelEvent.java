/*
 * Names the requests to start, advance, restart or leave levels.
 */
package com.talrivel.swapit;

enum LevelEvent {
    BACK_TO_MENU,
    START_LEVEL,
    NEXT_LEVEL,
    RESTART_LEVEL,
    RESTART_SCREEN,
    LEVEL_PACK_COMPLETED
}
