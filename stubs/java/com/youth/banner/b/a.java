// Stand-in for the banner library (obfuscated in this app, served by no registry): the image
// loader that draws one page's picture.
package com.youth.banner.b;

import android.content.Context;
import android.widget.ImageView;

public abstract class a {

    public abstract void a(Context context, Object path, ImageView imageView);
}
