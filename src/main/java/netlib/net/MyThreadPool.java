package netlib.net;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of at most size threads; idle threads end after 30 seconds.
 */
public class MyThreadPool extends ThreadPoolExecutor {

	public MyThreadPool(int size) {
		super(size, size, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		allowCoreThreadTimeOut(true);
	}
}
