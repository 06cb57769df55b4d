/*
 * Serves Glide image loads for asset Uris: getResourceFetcher strips the fixed path prefix from
 * the Uri and hands the rest, together with the context's AssetManager, to StreamAssetPathFetcher.
 */
package sk.melvadex.somacube.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.StreamAssetPathFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

/**
 * Loads "file:///android_asset/..." Uris through the AssetManager, with Glide's own asset fetcher.
 */
public class AssetUriLoader implements StreamModelLoader<Uri> {

    /**
     * The prefix is cut by length alone, so the path of every model Uri must start with it.
     */
    private static final String ASSET_PATH_PREFIX = "/android_asset/";

    private final Context m_Context;

    public AssetUriLoader(Context context) {
        m_Context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Uri model, int width, int height) {
        // "file:///android_asset/puzzles/thumbnails/001.png" reads asset "puzzles/thumbnails/001.png"
        String assetPath = model.getPath().substring(ASSET_PATH_PREFIX.length());
        return new StreamAssetPathFetcher(m_Context.getAssets(), assetPath);
    }
}
