package me.wert.gravespro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns skin texture addresses into the value of a profile's "textures" property.
 */
public final class TextureUtil {

    private TextureUtil() {
    }

    public static boolean isValidTextureUrl(String url) {
        return url != null && url.matches("https?://textures\\.minecraft\\.net/texture/[0-9a-fA-F]+");
    }

    public static String textureUrlToValue(String url) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
