/*
 * Base for directory streams that hand out their path iterator once: the first call to iterator
 * returns it, and any later call fails a state check. An AtomicBoolean flipped with getAndSet
 * ensures that two concurrent callers cannot both receive it. The second constructor wraps the
 * iterator in a lazy filter before storing it. close closes the stored iterator only when it
 * implements Closeable.
 */
package com.garnorio.scan.core.nio.file.spi;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.garnorio.nio.file.PathMatchers;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDirectoryStream implements DirectoryStream<Path> {

    private final AtomicBoolean available = new AtomicBoolean(true);
    private final Iterator<Path> iterator;

    protected AbstractDirectoryStream(Iterator<Path> iterator) {
        this.iterator = checkNotNull(iterator);
    }

    protected AbstractDirectoryStream(Iterator<Path> iterator, Filter<? super Path> filter) {
        this(Iterators.filter(iterator, PathMatchers.from(filter)));
    }

    @Override
    public final Iterator<Path> iterator() {
        checkState(available.getAndSet(false), "single use iterable");
        return iterator;
    }

    @SuppressWarnings("resource")
    @Override
    public final void close() throws IOException {
        if (iterator instanceof Closeable) {
            ((Closeable) iterator).close();
        }
    }

}
