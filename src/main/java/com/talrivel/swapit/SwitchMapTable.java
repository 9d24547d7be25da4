/*
 * Builds three lookup tables, one per enum, that turn a constant's ordinal into a fixed case
 * number counted from 1 in the order assigned below. Each table is sized from values(), so any
 * ordinal indexes in range, and a slot never assigned keeps the default 0. The static block fills
 * all three once when the class loads, and nothing here writes them afterwards.
 */
package com.talrivel.swapit;

class SwitchMapTable {
    /**
     * Sized at declaration; the other two are final without initializers, so the static block must
     * assign each exactly once.
     */
    static final int[] $SwitchMap$com$jam$swapit$LevelEvent = new int[LevelEvent.values().length];
    static final int[] $SwitchMap$com$jam$swapit$ScreenState;
    static final int[] $SwitchMap$com$jam$swapit$GameState;

    static {
        try {
            // Each store has its own try, so a constant missing from the enum at run time raises
            // NoSuchFieldError, is skipped without failing class loading, and the later stores
            // still run.
            $SwitchMap$com$jam$swapit$LevelEvent[LevelEvent.LEVEL_PACK_COMPLETED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$LevelEvent[LevelEvent.BACK_TO_MENU.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$LevelEvent[LevelEvent.RESTART_LEVEL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$LevelEvent[LevelEvent.START_LEVEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$LevelEvent[LevelEvent.NEXT_LEVEL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$LevelEvent[LevelEvent.RESTART_SCREEN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // All five ScreenState constants get distinct numbers 1 to 5.
        $SwitchMap$com$jam$swapit$ScreenState = new int[ScreenState.values().length];
        try {
            $SwitchMap$com$jam$swapit$ScreenState[ScreenState.INTRODUCING_LEVEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$ScreenState[ScreenState.LEVEL_PACK_COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$ScreenState[ScreenState.LEVEL_PACK_UNLOCKED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$ScreenState[ScreenState.PLAYING_LEVEL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$ScreenState[ScreenState.RESTART_SCREEN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Example: PLAYER_TILE_LAUNCHING has ordinal 1, so slot 1 gets 6, while LEVEL_CLEARED,
        // ordinal 4, gets 1.
        $SwitchMap$com$jam$swapit$GameState = new int[GameState.values().length];
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.LEVEL_CLEARED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.NO_NEXT_MOVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.OUT_OF_TIME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.IDLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.PAUSE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.PLAYER_TILE_LAUNCHING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$jam$swapit$GameState[GameState.PLAYER_TILE_RETURNING.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
