// Stand-in for the banner library (obfuscated in this app, served by no registry): the listener
// told which page was tapped.
package com.youth.banner.a;

public interface b {

    void a(int position);
}
