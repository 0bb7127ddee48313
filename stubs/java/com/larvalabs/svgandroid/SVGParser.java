// Stand-in for svg-android's SVGParser: the served svg-android reads String.value as char[],
// which fails on Java 9 and later. Path data is handed on to the framework's parser.
package com.larvalabs.svgandroid;

import android.graphics.Path;
import android.util.PathParser;

public class SVGParser {

    public static Path parsePath(String pathString) {
        return PathParser.createPathFromPathData(pathString);
    }
}
