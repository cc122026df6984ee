package com.garnorio.nio.zipfs;

/**
 * The ZIP provider under the scheme "bdjar", for jar, war, ear, apk and the other ZIP archives that
 * the scanner opens as jars.
 */
public class JarFileSystemProvider extends ZipFileSystemProvider {

    @Override
    public String getScheme() {
	// A scheme apart from "zip", so jars open through their own provider.
	return "bdjar";
    }
}
