/*
 * Collects Closeable resources and closes them together in reverse order of registration. Each one
 * is held either strongly or through a weak reference, so a weakly held resource can be garbage
 * collected without being closed here. Every register call first prunes entries that are no longer
 * in use: channels already closed, and weak entries whose target was collected. After close, no
 * further registration is allowed, and failures from the individual closes are gathered into one
 * exception.
 */
package com.garnorio.scan.core.io;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.Channel;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public final class Closer implements Closeable {
    private static final class Element implements Closeable {
	/**
	 * Strong elements share this empty reference, so weakReference is never null and delegate()
	 * needs no check for it.
	 */
	private static final WeakReference<Closeable> EMPTY = new WeakReference<>(null);

	private final Optional<Closeable> strongReference;
	private final WeakReference<Closeable> weakReference;

	/**
	 * Only the weak branch rejects null. In practice both callers pass non-null resources.
	 */
	private Element(Closeable closeable, boolean weak) {
	    if (weak) {
		this.strongReference = Optional.absent();
		this.weakReference = new WeakReference<>(Preconditions.checkNotNull(closeable));
	    } else {
		this.strongReference = Optional.of(closeable);
		this.weakReference = EMPTY;
	    }
	}

	@Nullable
	private Closeable delegate() {
	    // Prefers the strong resource. Otherwise it takes the weak target, or null once that
	    // target has been collected.
	    return this.strongReference.or(Optional.fromNullable(this.weakReference.get())).orNull();
	}

	/** Whether this Closeable or its underlying resource is still in use. */
	public boolean inUse() {
	    final Closeable closeable = delegate();
	    // A channel counts as in use only while open. Any other resource counts as in use while it
	    // is still reachable.
	    return (closeable instanceof Channel) ? ((Channel) closeable).isOpen() : (closeable != null);
	}

	/** Close the delegate. */
	@Override
	public void close() throws IOException {
	    // A null delegate, from a collected weak target, is a no-op for Closeables.close.
	    Closeables.close(delegate(), false);
	}

    }

    private final Deque<Element> closeableReferences = new ConcurrentLinkedDeque<>();
    private final AtomicBoolean closed = new AtomicBoolean();

    private Closer() {
    }

    public static Closer create() {
	return new Closer();
    }

    @Nullable
    public <C extends Closeable> C register(@Nullable C resource) {
	// Fails with IllegalStateException once close has begun.
	Preconditions.checkState(!closed.get(), "already closed");

	if (resource != null) {
	    // push adds at the head, and close polls from the head, so the last resource registered is
	    // closed first.
	    closeableReferences.push(new Element(resource, false));
	}

	// Pruning runs on every registration, so the deque does not grow with closed channels or
	// collected weak references.
	cleanUpClosedReferences();
	return resource;
    }

    @Nullable
    public <C extends Closeable> C registerWeak(@Nullable C resource) {
	Preconditions.checkState(!closed.get(), "already closed");

	if (resource != null) {
	    closeableReferences.push(new Element(resource, true));
	}

	cleanUpClosedReferences();
	return resource;
    }

    @Override
    public void close() throws IOException {
	// The flag is set before anything is closed, so a register call made during closing fails.
	closed.set(true);

	Throwable failure = null;
	while (!closeableReferences.isEmpty()) {
	    try {
		// Each element is removed before it is closed, so one that throws is never tried again.
		Closeables.close(closeableReferences.poll(), false);
	    } catch (Throwable e) {
		if (failure != null) {
		    failure.addSuppressed(e);
		} else {
		    failure = e;
		}
	    }
	}
	// The first failure is rethrown if it is an IOException, RuntimeException or Error, with later
	// failures attached to it as suppressed.
	Throwables.propagateIfPossible(failure, IOException.class);
    }

    private void cleanUpClosedReferences() {
	for (final Iterator<Element> iter = this.closeableReferences.iterator(); iter.hasNext();) {
	    if (!iter.next().inUse()) {
		iter.remove();
	    }
	}
    }
}
