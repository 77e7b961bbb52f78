/*
 * Stand-in for Glide's GlideModule under the short name the app code calls (com.bumptech.glide.d.a):
 * a module that sets options on the GlideBuilder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
