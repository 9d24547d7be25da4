/*
 * Plain holder for one named sprite rectangle parsed from a sheet's XML.
 */
package com.talrivel.swapit;

public class TextureRegion {

    public String name;
    public int left, top, width, height;
}
