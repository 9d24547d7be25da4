/*
 * Names the phases play in a level can be in, including pause.
 */
package com.talrivel.swapit;

enum GameState {
    IDLE,
    PLAYER_TILE_LAUNCHING,
    PLAYER_TILE_RETURNING,
    NO_NEXT_MOVE,
    LEVEL_CLEARED,
    OUT_OF_TIME,
    PAUSE
}
