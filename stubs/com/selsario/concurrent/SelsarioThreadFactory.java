// Stand-in for Selsario's concurrency library, which can't be had here: names threads <prefix>-<n>, honours setDaemon.
package com.selsario.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SelsarioThreadFactory implements ThreadFactory {
	private final String namePrefix;
	private final AtomicInteger count = new AtomicInteger();
	private volatile boolean daemon;

	public SelsarioThreadFactory(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, namePrefix + "-" + count.incrementAndGet());
		t.setDaemon(daemon);
		return t;
	}
}
