/*
 * Stand-in for the image picker library's picked-image item (obfuscated name kept, as its callers
 * use it): b is the image file's path.
 */
package com.lzy.imagepicker.a;

import java.io.Serializable;

public class b_2 implements Serializable {
    public String b;

    public b_2(String path) {
        this.b = path;
    }
}
