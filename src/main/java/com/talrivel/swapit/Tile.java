/*
 * Holds a tile's letter, type, offset, speed and drop count, tied to its GameScreen.
 */
package com.talrivel.swapit;

class Tile {
    public char letter;
    public TileType type;
    public int dy;
    public int speed;
    public int dropRows;
    final GameScreen board;

    Tile(GameScreen board ) {
        this.board = board;
    }
}
