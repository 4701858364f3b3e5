/*
 * Holds sequence headers whose async work is still open and moves finished ones on to
 * SequenceHeaderQueue. New headers arrive through addToQueue. Each run call sleeps for the
 * configured check interval, then drains the whole bounded queue into a set. A header is offered
 * back if any caller async tracker is unfinished; otherwise its callee trackers are linked and it
 * is forwarded. Failed offers on either path are counted and logged by one synchronized method,
 * which keeps the log volume bounded.
 */
package com.calvodex.apminsight.agent.sequence.process;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceHeaderQueue;
import com.calvodex.apminsight.agent.tracing.AsyncTracerService;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Every queue-check interval, this drains the waiting headers. Any header with an unfinished async
 * tracker is queued again. The rest go to SequenceHeaderQueue. Each scheduled run makes one such
 * pass and returns, so the executor's fixed-rate schedule (every 30 seconds) keeps its thread free
 * between passes; an interrupt (the executor's shutdownNow) ends the pass quietly.
 */
public class AsyncSequenceProcessor implements Runnable{

	/**
	 * Fair, bounded queue sized from the tracker store setting in the static block; offer fails
	 * rather than blocks when it is full.
	 */
	private static final ArrayBlockingQueue<SequenceHeader> QUEUE;

	private volatile boolean isRunning=true;
	private static final int MAX_DETAILED_LOGS = 20;
	/**
	 * Never reset, so once it reaches MAX_DETAILED_LOGS every later drop is reported only through
	 * the periodic summary.
	 */
	private static int detailedLogCount = 0;
	/**
	 * Incremented on every drop, including the detailed ones, and reset only when a summary is
	 * written, so the first summary also counts the first 20 drops.
	 */
	private static int droppedCount = 0;
	private static long lastSummaryLogTime = System.currentTimeMillis();
	private static final long SUMMARY_LOG_INTERVAL_MS = 60000;

	static{
		int size = JavaAgent.getInstance().agentConfig.getTrackerStoreSize();
		QUEUE = new ArrayBlockingQueue<>(size, true);
		JavaAgent.logger.info("AsyncProcessor wait queue size: "+ size);
	}
	
	/**
	 * Synchronized because producer threads and the processor thread both update the shared
	 * counters. Example: drops 1 to 20 each log a line; a 21st drop at least 60 s after class load
	 * logs a summary of 21 and restarts the window; drops inside a window only raise the count.
	 */
	private static synchronized void logQueueFull(String txnName, int queueSize, String context) {
		droppedCount++;
		long now = System.currentTimeMillis();
		
		if(detailedLogCount < MAX_DETAILED_LOGS) {
			JavaAgent.logger.warn("Async wait queue full {}. Dropping txn:{} Current Size:{}", 
					context, txnName, queueSize);
			detailedLogCount++;
		} 
		else if(now - lastSummaryLogTime >= SUMMARY_LOG_INTERVAL_MS) {
			JavaAgent.logger.warn("Async queue full: {} requests dropped in last minute. Current Size:{}", 
					droppedCount, queueSize);
			droppedCount = 0;
			lastSummaryLogTime = now;
		}
	}
	
	@Override
	public void run() {
		if(isRunning){
			try {
				// Sleeping first gives headers queued just before the pass a full interval to
				// finish; an interrupt here ends the run without logging.
				Thread.sleep(AsyncTracerService.getInstance().getQueueCheckInterval());
				
				AsyncTracerService.getInstance().invalidateDeadTrackers();
				
				Set<SequenceHeader> waitingSeqHeaders = new HashSet<>();
				try{
					JavaAgent.logger.debug("Dumping Async queue. Size: "+QUEUE.size());
					// Everything is taken in one step, so headers offered back below land in the
					// emptied queue and are seen next pass, not again in this one.
					QUEUE.drainTo(waitingSeqHeaders);
				}catch (Exception e){
					JavaAgent.logger.warn("Error occurred while draining async queue Exception: {}. Queue size: {}. Processed: {}",e.getMessage(),QUEUE.size(),waitingSeqHeaders.size());
				}
				
				int completed = 0;
				int waiting = 0;

				for(SequenceHeader seqHeader : waitingSeqHeaders){
					
					boolean allTasksCompleted=true;
					long maxEndtime = 0;
					
					// Trackers are checked in list order and completed ones are linked as met, so
					// for a header sent back later the same completed trackers reach
					// linkCalleeTracker again on a later pass.
					for(CallerAsyncRootTracker asyncTracker : seqHeader.getAsyncTrackersList()) {
						if(asyncTracker.isTxnCompleted()) {
							
							asyncTracker.linkCalleeTracker();
							// Keeps the latest end among completed trackers; trackers (start 100,
							// 30 ms) and (start 120, 50 ms) give 170.
							maxEndtime = Math.max(maxEndtime, asyncTracker.getStartTime()+asyncTracker.getDuration());
							continue;
						}
						JavaAgent.logger.info("---- async not completd waiting"+seqHeader.getRootTracker().getSequenceName()+ " "+asyncTracker.getPointcutProperties().getSignature());
						allTasksCompleted=false;
						waiting++;
						// The first unfinished tracker sends the header back and the break ends
						// the scan; if that offer fails the header leaves async processing
						// entirely.
						if (!QUEUE.offer(seqHeader)) {
							logQueueFull(seqHeader.getRootTracker().getSequenceNameSpace(), QUEUE.size(), "(re-queue)");
						}
						
						break;
					}
					
					if(allTasksCompleted) {
						if(JavaAgent.getInstance().agentConfig.shouldRtIncludeAsyncTime()) {
							seqHeader.addAsyncTimeToTotalTime(maxEndtime);
						}
						SequenceHeaderQueue.add(seqHeader);
						completed++;
					}
				}

				JavaAgent.logger.debug("Async Sequence eviction process completed. Processed:{} Finished:{} Awaiting:{}",waitingSeqHeaders.size(),completed,waiting);
				waitingSeqHeaders.clear();
				waitingSeqHeaders = null;
			}
			catch(InterruptedException e) {
				return;
			}
			catch(Throwable th) {
				JavaAgent.logger.warn("Error in processing async sequences. Exception: "+th.getMessage(),th);
			}
		}
	}
	
	/**
	 * Returns false both when the queue is full and when the offer throws, for example on a null
	 * header, which ArrayBlockingQueue rejects.
	 */
	public static boolean addToQueue(SequenceHeader seqHeader) {
		try {
			if (QUEUE.offer(seqHeader)) {
				return true;
			}
			logQueueFull(seqHeader.getRootTracker().getSequenceNameSpace(), QUEUE.size(), "(new txn)");
		} catch (Throwable th) {
			JavaAgent.logger.warn("Error occurred while adding txn to Async Queue. Exception: " + th.getMessage(), th);
		}
		return false;
	}
	
	/**
	 * Only flips the flag tested at the start of run; a pass already past that test runs to its
	 * end.
	 */
	public void stop() {
		isRunning = false;
		JavaAgent.logger.info("Async Sequence Processor stopped");
	}
	
}
