/*
 * Stand-in for Glide's GlideBuilder; g is its decode format field, which GlideConfiguration sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
