/*
 * Two states a tile can be in: IDLE or FALLING.
 */
package com.talrivel.swapit;

enum TileType {
 IDLE,
 FALLING;
}
