package com.gk.topdoc.user.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs request tasks (UIAsnTask, UIAsnTaskChild) off the UI thread on one shared pool. Each task
 * blocks on its HTTP call and posts its result through its own Handler.
 */
public class Controller {

	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final Controller instance = new Controller();

	/**
	 * Cached pool: a thread is made for each waiting task and reused when idle, so many requests
	 * can block at once.
	 */
	private final ExecutorService mExecutor = Executors
			.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "Controller");
					// Daemon threads do not hold the process open for requests still running.
					t.setDaemon(true);
					return t;
				}
			});

	private Controller() {
	}

	public static Controller getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}
}
