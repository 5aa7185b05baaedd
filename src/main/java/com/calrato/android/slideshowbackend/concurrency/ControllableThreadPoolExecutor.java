package com.calrato.android.slideshowbackend.concurrency;

import com.calrato.android.ANLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Thread pool that tracks queued and running AbstractControllableOp instances by op key,
 *  so they can be looked up and cancelled.
 */
public class ControllableThreadPoolExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler {

	/**
	 * Maps op key to op for every op that was accepted and has not finished. Ops with equal keys
	 * share one entry, and whichever finishes first removes it.
	 */
	protected Map<String, AbstractControllableOp> runnables = null;

	public ControllableThreadPoolExecutor(int concurrencyLevel) {
		// Fixed size: core and max are both concurrencyLevel and at most 20 ops wait in the queue.
		// The 10 second keep-alive therefore never retires a thread.
		super(concurrencyLevel,
				concurrencyLevel,
				10,
				TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(20));
		
		// With this class as the handler, rejections from a full queue or a shutdown come to
		// rejectedExecution instead of throwing.
		this.setRejectedExecutionHandler(this);
		
		runnables = Collections.synchronizedMap(new HashMap<String, AbstractControllableOp>());
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		try {
			if (r instanceof AbstractControllableOp) {
				AbstractControllableOp task = (AbstractControllableOp) r;
				// The finally makes sure super.afterExecute still runs even if this removal
				// throws. The key goes even when the op threw.
				runnables.remove(task.getOpKey());
			}
		} finally {
			super.afterExecute(r, t);
		}
	}


	/**
	 * Executes 'r' on the thread pool and tracks it by its op key. Only AbstractControllableOp
	 * instances are accepted.
	 */
	public void execute(Runnable r) {
		if (!(r instanceof AbstractControllableOp)) {
			throw new UnsupportedOperationException("Need to provide Runnable of type AbstractControllableOp to ControllableThreadPoolExecutor");
		}

		try {
			AbstractControllableOp task = (AbstractControllableOp) r;
			// The op is put into the map before it is submitted, so it is already tracked when a
			// worker picks it up. Otherwise a fast op could finish before the put and leave a
			// stale entry.
			runnables.put(task.getOpKey(), task);
			super.execute(r);
		} catch (RejectedExecutionException rejected) {
			ANLog.warn("Following task was rejected from being added to the ControllableThreadPoolExecutor: " + r);
			runnables.remove(((AbstractControllableOp) r).getOpKey());
		}
	}
	
	
	@Override
	protected void terminated() {
		super.terminated();
	}

	/**
	 * Returns the number of operations queued on this threadpool, including any
	 * operations that have actually been taken off of the queue for execution
	 * @return
	 */
	public int sizeIncludingActive() {
		return runnables.size();
	}


	/**
	 * Removes the op with the same key, marks it cancelled and drops it from the queue.
	 * @param t
	 */
	public void cancelOp(AbstractControllableOp t) {
		// Removal is by key, so any op with the same key cancels the tracked one. The queue
		// removal relies on equals(), and an op that is already running keeps running with only
		// its flag set.
		AbstractControllableOp task = runnables.remove(t.getOpKey());
		if (task != null) {
			task.cancelOp();
			this.getQueue().remove(task);
		}
	}
	
	/**
	 * Returns true if this operation is either queued on the threadpool, or is actually being
	 * executed, but not completed.
	 * @param t
	 * @return
	 */
	public boolean containsOp(AbstractControllableOp t) {
		return runnables.containsKey(t.getOpKey());
	}

	/**
	 * Returns true if this threadpool contains any pending executions with a given class type
	 * @param type
	 * @return
	 */
	public boolean containsOpOfType(Class type) {
		boolean result = false;
		synchronized (runnables) {
			Iterator<Map.Entry<String, AbstractControllableOp>> it = runnables.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, AbstractControllableOp> next = it.next();
				if (next.getValue().getClass().equals(type)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Cancels all operations queued in this threadpool that match this class type (exactly - not using instanceof).
	 * @param type of AbstractControllableOp that you wish to cancel
	 * @return the number canceled
	 */
	public int cancelOpsWithType(Class type) {
		// This works on a snapshot because cancelOp removes from the map during the loop. Classes
		// must match exactly, so subclasses are not counted.
		Object[] entrySetArray = runnables.entrySet().toArray();
		if (entrySetArray == null) {
			return 0;
		} else {
			int totalCanceled = 0;
			int length = entrySetArray.length;
			for (int i = 0; i < length; i++) {
				Object currEntryObj = entrySetArray[i];

				if (currEntryObj instanceof Map.Entry) {
					Map.Entry currEntry = (Map.Entry) currEntryObj;
					if (currEntry != null && currEntry.getValue() instanceof AbstractControllableOp) {
						Class currClass = currEntry.getValue().getClass();
						if (currClass.equals(type)) {
							cancelOp((AbstractControllableOp) currEntry.getValue());
							totalCanceled++;
						}
					}
				}
			}

			return totalCanceled;
		}
	}

	/**
	 * Cancels all operations queued in this threadpool that match this class type (exactly - not using instanceof).
	 * @param type1 of AbstractControllableOp that you wish to cancel
	 * @param type2 of AbstractControllableOp that you wish to cancel
	 * @return the number canceled
	 */
	public int cancelOpsWithType(Class type1, Class type2) {
		// This behaves like the one-type version and matches either class exactly.
		Object[] entrySetArray = runnables.entrySet().toArray();
		if (entrySetArray == null) {
			return 0;
		} else {
			int totalCanceled = 0;
			int length = entrySetArray.length;
			for (int i = 0; i < length; i++) {
				Object currEntryObj = entrySetArray[i];

				if (currEntryObj instanceof Map.Entry) {
					Map.Entry currEntry = (Map.Entry) currEntryObj;
					if (currEntry != null && currEntry.getValue() instanceof AbstractControllableOp) {
						Class currClass = currEntry.getValue().getClass();
						if (currClass.equals(type1) || currClass.equals(type2)) {
							cancelOp((AbstractControllableOp) currEntry.getValue());
							totalCanceled++;
						}
					}
				}
			}

			return totalCanceled;
		}
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor pool) {
		// This drops the key that execute just put, so a rejected op is not counted as pending.
		if (pool instanceof ControllableThreadPoolExecutor && r instanceof AbstractControllableOp) {
			ControllableThreadPoolExecutor e = (ControllableThreadPoolExecutor) pool;
			e.runnables.remove(((AbstractControllableOp) r).getOpKey());
		} 
	}
}
