// Small replacement for com.zhihu.matisse.engine.impl.PicassoEngine (Matisse is not served by any
// registry here). In Matisse it draws the gallery thumbnails with Picasso; this replacement's
// picker is the system's, which draws its own, so the engine has nothing to do.
package com.zhihu.matisse.engine.impl;

public class PicassoEngine {

    public PicassoEngine() {
    }
}
