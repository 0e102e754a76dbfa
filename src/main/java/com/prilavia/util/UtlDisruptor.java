package com.prilavia.util;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.BatchEventProcessor;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UtlDisruptor
{
	/**
	 * A ThreadFactory implementation specifically engineered to ensure one thread per factory for single consumer
	 * disruptors.
	 */
	private final static class SingleConsumerDisruptorThreadFactory implements ThreadFactory
	{
		private final ThreadFactory delegate;
		private final AtomicBoolean threadCreated;

		SingleConsumerDisruptorThreadFactory(ThreadFactory threadFactory)
		{
			this.delegate = threadFactory;
			this.threadCreated = new AtomicBoolean();
		}

		public final Thread newThread(Runnable r)
		{
			// compareAndSet makes the one-thread rule hold even if threads are requested
			// concurrently.
			if(threadCreated.compareAndSet(false, true)) {
				return delegate.newThread(r);
			}
			else {
				throw new InternalError("multiple threads constructed for single consumer thread factory");
			}
		}
	}

	/**
	 * A sequence barrier implementation that tracks time spent waiting.
	 */
	private final static class WaitTrackingSequenceBarrier implements SequenceBarrier
	{
		private final SequenceBarrier delegate;
		/**
		 * Resolved on first waitFor, so the stats belong to the consumer thread that waits, not
		 * the thread that built the barrier.
		 */
		private UtlThread.ThreadStats threadStats;

		WaitTrackingSequenceBarrier(SequenceBarrier sequenceBarrier)
		{
			this.delegate = sequenceBarrier;
		}

		public final long waitFor(long sequence) throws AlertException, TimeoutException, InterruptedException
		{
			if(this.threadStats == null) {
				this.threadStats = UtlThread.registerOrGetThreadStats(Thread.currentThread());
			}
			// Only the time spent inside the delegate's waitFor is counted as wait time; postWait
			// runs even when the wait ends in an alert or timeout.
			this.threadStats.preWait();
			try {
				return this.delegate.waitFor(sequence);
			}
			finally {
				this.threadStats.postWait();
			}
		}

		public final long getCursor()
		{
			return this.delegate.getCursor();
		}

		public final boolean isAlerted()
		{
			return this.delegate.isAlerted();
		}

		public final void alert()
		{
			this.delegate.alert();
		}

		public final void clearAlert()
		{
			this.delegate.clearAlert();
		}

		public final void checkAlert() throws AlertException
		{
			this.delegate.checkAlert();
		}
	}
	
	/**
	 * Creates an instrumented sequence barrier if thread wait stats tracking is enabled.
	 * 
	 * @param barrier The barrier to conditionally wrap.
	 * 
	 * @return The conditionally wrapped barrier.
	 */
	private final static SequenceBarrier asIntrumentedSequenceBarrier(SequenceBarrier barrier)
	{
		// Without wait stats enabled the plain barrier is returned, so there is no overhead per
		// wait.
		if(UtlThread.threadWaitStatsEnabled()) {
			return new WaitTrackingSequenceBarrier(barrier);
		}
		else {
			return barrier;
		}
	}

	/**
	 * Converts from a legacy claim strategy string to the associated disruptor producer type.
	 * 
	 * @param claimStrategyStr Legacy claim strategy string
	 * 
	 * @throws IllegalArgumentException returned if the claim strategy is not valid
	 * 
	 * @return associated disruptor producer type.
	 */
	public final static ProducerType legacyClaimStrategyStrToProducerType(String claimStrategyStr)
	{
		if(claimStrategyStr.equalsIgnoreCase("SingleThreaded")) {
			return ProducerType.SINGLE;
		}
		else if (claimStrategyStr.equalsIgnoreCase("MultiThreaded") ||
				 claimStrategyStr.equalsIgnoreCase("MultiThreadedSufficientCores")) {
			return ProducerType.MULTI;
		}
		else {
			throw new IllegalArgumentException("invalid publisher claim strategy '" + claimStrategyStr + "'");
		}
	}

	/**
	 * Converts from disruptor producer type to the equivalent legacy string style.
	 * 
	 * @param producerType Producer type to convert.
	 * 
	 * @throws IllegalArgumentException returned if the producer type is unknown.
	 * 
	 * @return The producer type string. 
	 */
	public final static String toProducerTypeStr(ProducerType producerType)
	{
		switch(producerType) {
			case SINGLE: {
				return "SingleThreaded";
			}
			
			case MULTI: {
				return "MultiThreaded";
			}

			default: {
				throw new IllegalArgumentException("unknown producer type '" + producerType + "'");
			}
		}
	}

	/**
	 * Creates a wait strategy instance given a strategy name.
	 * 
	 * @param configuredWaitStrategy Name of the wait strategy, or null for the default.
	 * @param optimize Flag indicating whether base values can be optimized for the vm configuration
	 * 
	 * @throws IllegalArgumentException returned if the wait strategy is unknown.
	 * 
	 * @return Requested wait strategy implementation.
	 */
	public final static WaitStrategy getWaitStrategy(
		String configuredWaitStrategy,
		boolean optimize
		)
			throws IllegalArgumentException
	{
		String waitStrategyStr = (configuredWaitStrategy == null ? "Blocking" : configuredWaitStrategy);
		// conserveCPU overrides everything, even an explicitly configured strategy.
		if(com.prilavia.config.Config.conserveCPU()) {
			return new BlockingWaitStrategy();
		}
		else if (optimize &&
				 configuredWaitStrategy == null &&
				 !com.prilavia.config.Config.disableDisruptorWaitStrategyOptimizations()) {
			if(com.prilavia.config.Config.tuneForLatency()) {
				waitStrategyStr = "BusySpin";
			}
			else if(com.prilavia.config.Config.tuneForThroughput()) {
				waitStrategyStr = "Yielding";
			}
		}

		WaitStrategy waitStrategy;
		if(waitStrategyStr.equalsIgnoreCase("Blocking")) {
			waitStrategy = new BlockingWaitStrategy();
		}
		else if(waitStrategyStr.equalsIgnoreCase("Sleeping")) {
			waitStrategy = new SleepingWaitStrategy();
		}
		else if(waitStrategyStr.equalsIgnoreCase("Yielding")) {
			waitStrategy = new YieldingWaitStrategy();
		}
		else if(waitStrategyStr.equalsIgnoreCase("BusySpin")) {
			waitStrategy = new BusySpinWaitStrategy();
		}
		else {
			throw new IllegalArgumentException("invalid wait strategy '" + waitStrategyStr + "'");
		}
		return waitStrategy;
	}

	/**
	 * Generates a wait strategy string name from the associated instance. 
	 * 
	 * @param waitStrategy Instance to convert.
	 * 
	 * @throws IllegalArgumentException returned if the instance type is unknown
	 * 
	 * @return Non-null wait strategy name.
	 */
	public final static String waitStrategyToStr(WaitStrategy waitStrategy)
	{
		if (waitStrategy instanceof BlockingWaitStrategy) {
			return "Blocking";
		}
		else if(waitStrategy instanceof SleepingWaitStrategy) {
			return "Sleeping";
		}
		else if(waitStrategy instanceof YieldingWaitStrategy) {
			return "Yielding";
		}
		else if(waitStrategy instanceof BusySpinWaitStrategy) {
			return "BusySpin";
		}
		else {
			throw new IllegalArgumentException("invalid writer wait strategy '" + waitStrategy + "'");
		}
	}

	/**
	 * Creates a single consumer disruptor instance.
	 * 
	 * <p>
	 * Implementation automatically instruments wait time for use with UtlThread/ThreadStats thread execution measurement.
	 * 
	 * @param eventFactory Event factory to use.
	 * @param size Ring size to use
	 * @param threadFactory Thread factory to use.
	 * @param producerType Claim strategy to use
	 * @param waitStrategy Wait strategy to use
	 * @param eventHandler Event handler for the single consumer thread.
	 * 
	 * @return The new instance.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final static <T> Disruptor<T> createSingleConsumerDisruptor(
		EventFactory<T> eventFactory,
		int size,
		ThreadFactory threadFactory,
		ProducerType producerType,
		WaitStrategy waitStrategy,
		EventHandler<T> eventHandler
		)
	{
		final Disruptor<T> disruptor = new Disruptor<T>(
			eventFactory, 
			size,
			new SingleConsumerDisruptorThreadFactory(threadFactory),
			producerType,
			waitStrategy
			);

		final RingBuffer<T> ringBuffer = disruptor.getRingBuffer();
		// The barrier has no dependent sequences, so the processor waits only on the ring buffer
		// cursor, i.e. the producers.
		final SequenceBarrier sequenceBarrier = asIntrumentedSequenceBarrier(
			ringBuffer.newBarrier(new Sequence[0])
			);
		final BatchEventProcessor<T> batchProcessor = new BatchEventProcessor<T>(
			ringBuffer,
			sequenceBarrier,
			eventHandler
			);
		
		// A handler that also implements ExceptionHandler handles its own failures.
		if(eventHandler instanceof ExceptionHandler) {
			batchProcessor.setExceptionHandler((ExceptionHandler)eventHandler);
		}

		// The processor is built here so the instrumented barrier is used; handleEventsWith then
		// starts it with the single-thread factory.
		disruptor.handleEventsWith(batchProcessor);
		return disruptor;
	}
}
