/*
 * Stand-in for the image picker library's crop view; only its crop style names are used
 * (obfuscated name c_2 kept, as its callers use it).
 */
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum c_2 {
        RECTANGLE, CIRCLE
    }
}
