package com.talrivel.swapit;

/**
 * Only board is fixed at construction; the other fields stay publicly mutable.
 */
class Tile {
    public char letter;
    public TileType type;
    public int row;
    public int column;
    public int value;
    final Board board;

    Tile(Board board ) {
        this.board = board;
    }
}
