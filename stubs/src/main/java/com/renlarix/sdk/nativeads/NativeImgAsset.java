/* Stand-in for the RenlaRix ad SDK, an ad service that cannot be had here: only what the AdMob and MAX adapters call. */
package com.renlarix.sdk.nativeads;

/** An image of a native creative: where it is served from and its size in pixels. */
public class NativeImgAsset {
    private final String url;
    private final Integer width;
    private final Integer height;

    public NativeImgAsset(String url, Integer width, Integer height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
