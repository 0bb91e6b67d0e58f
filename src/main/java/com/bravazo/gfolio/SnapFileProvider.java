package com.bravazo.gfolio;

import androidx.core.content.FileProvider;

/**
 * The app's own FileProvider (authority com.bravazo.fotofolio2.fileprovider, paths in res/xml/file_paths.xml)
 * for sharing photos and handing videos to players.
 */
public class SnapFileProvider extends FileProvider
{
}
