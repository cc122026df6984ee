/*
 * Callbacks NodeWalker drives: visitPre and visitPost bracket each directory or archive, visitLeaf
 * handles each file, and visitFailed receives errors. The value visitPre returns becomes each
 * child's parent.
 */
package com.garnorio.scan.fsscanner.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;

/**
 * Interface for defining how a node will be processed.
 *
 */
public interface INodeVisitor<T> {

    T visitPre(Node node, T parentNode, Path basePath) throws IOException;

    T visitPost(T nodeElement) throws UnsupportedEncodingException;

    T visitLeaf(Node node, T parentNode, Path basePath) throws IOException;

    void visitFailed(Node node, T parentNode, Exception exc);
}
