/*
 * Keeps one lazily created, process-wide set of executors. The single disk thread runs its tasks
 * one at a time in submission order, the fixed pool of three threads lets up to three network
 * calls run at once, and a second single thread takes background clean-ups.
 */
package com.calteto.player.app.data.cache.repository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's worker threads: one for disk work, a pool for network work, one for background
 * clean-ups.
 */
public final class AppExecutors {
    private static AppExecutors instance;

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor networkIO = Executors.newFixedThreadPool(3);
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor backgroundExecutor() {
        return backgroundExecutor;
    }
}
