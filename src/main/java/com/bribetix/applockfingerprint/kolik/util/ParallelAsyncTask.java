/*
 * Runs doInBackground on a shared thread pool and delivers the outcome to the main thread through
 * a Handler, calling onPostExecute or, if cancel was requested, onCancelled. A task moves from
 * PENDING to RUNNING when executed and to FINISHED once its result is handled, and may run only
 * once. The background work is a Callable wrapped in a FutureTask. The worker posts its own
 * result, while the FutureTask's done hook posts null only when cancellation stopped the worker
 * before it started.
 */
package com.bribetix.applockfingerprint.kolik.util;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ParallelAsyncTask<Params, Progress, Result>
{
  /**
   * Callable that also carries the params array, which executeOnExecutor sets before the task is
   * submitted.
   */
  private abstract static class WorkerCallable<Params, Result>
  implements Callable<Result>{Params[] params;}

  /**
   * Pairs a task with the values to hand it on the main thread, since one shared handler serves
   * every task.
   */
  private static class TaskResult<Data>
  {
    final ParallelAsyncTask task;
    final Data[]      data;

    TaskResult(final ParallelAsyncTask task, final Data... data)
    {
      this.task = task;
      this.data = data;
    }
  }

  /**
   * Bound to the main looper, so finish and onProgressUpdate run on the main thread whichever
   * thread sent the message.
   */
  private static class InternalHandler extends Handler
  {
    public InternalHandler()
    {
      super(Looper.getMainLooper());
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void handleMessage(final Message msg)
    {
      final TaskResult result = (TaskResult)msg.obj;
      switch (msg.what)
      {
      case MESSAGE_POST_RESULT:
        // There is only one result
        result.task.finish(result.data[0]);
        break;

      case MESSAGE_POST_PROGRESS:
        result.task.onProgressUpdate(result.data);
        break;
        default: break;
      }
    }
  }

  /**
   * Runs submitted runnables one at a time in submission order. Each is wrapped so that, when it
   * ends normally or by exception, the next queued one is handed to THREAD_POOL_EXECUTOR.
   */
  private static class SerialExecutor implements Executor
  {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

    Runnable active;

    @Override
    public synchronized void execute(final Runnable r)
    {
      tasks.offer(new Runnable()
      {
        public void run()
        {
          try
          {
            r.run();
          }
          finally
          {
            scheduleNext();
          }
        }
      });
      // Only a submission into an idle executor starts the chain; later ones wait for the running
      // wrapper to call scheduleNext.
      if (active == null)
      {
        scheduleNext();
      }
    }

    protected synchronized void scheduleNext()
    {
      if ((active = tasks.poll()) != null)
      {
        THREAD_POOL_EXECUTOR.execute(active);
      }
    }
  }

  public enum Status
  {
    PENDING,

    RUNNING,

    FINISHED,
  }

  private static final int                        CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * With 4 processors, for example, the pool keeps 5 core threads and may grow to 9. Threads
   * beyond the core are only added once the 128-slot queue is full, and they are removed after 1
   * second idle.
   */
  private static final int                        CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int                        MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static final ThreadFactory              threadFactory = new ThreadFactory()
  {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    @Override
    public Thread newThread(Runnable r)
    {
      return new Thread(r, "ParallelAsyncTask #" + threadNumber.getAndIncrement());
    }
  };
  private static final BlockingQueue<Runnable>    poolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
  public  static final Executor                   THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
  public  static final Executor                   SERIAL_EXECUTOR = new SerialExecutor();
  private static final int                        MESSAGE_POST_RESULT = 0x1;
  private static final int                        MESSAGE_POST_PROGRESS = 0x2;
  /**
   * Created lazily under the class lock, so concurrent first callers share one handler.
   */
  private static final InternalHandler            getMainHandler()
  {
    synchronized (ParallelAsyncTask.class)
    {
      if (mainHandler == null)
      {
        mainHandler = new InternalHandler();
      }
      return mainHandler;
    }
  }
  private static InternalHandler                  mainHandler;
  /**
   * Executor used by execute. It starts as the thread pool, so tasks run in parallel unless
   * executeOnExecutor is given SERIAL_EXECUTOR.
   */
  private static volatile Executor                sDefaultExecutor = THREAD_POOL_EXECUTOR;

  private volatile Status                         status = Status.PENDING;
  private final    AtomicBoolean                  cancelled = new AtomicBoolean();
  /**
   * Set as soon as the worker starts; done checks it so that a started task does not post a second
   * result.
   */
  private final    AtomicBoolean                  taskInvoked = new AtomicBoolean();
  private final    WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>()
  {
    @Override
    public Result call()
    {
      taskInvoked.set(true);
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      // noinspection unchecked
      Result result = doInBackground(params);
      Binder.flushPendingCommands();
      return postResult(result);
    }
  };
  private final    FutureTask<Result>             future = new FutureTask<Result>(worker)
  {
    @Override
    protected void done()
    {
      try
      {
        // get returns the worker's result if it ran, or throws CancellationException if cancel
        // won. In the first case taskInvoked is already true, so nothing more is posted.
        postResultIfNotCancelled(get());
      }
      catch (InterruptedException e)
      {
        Log.w(ParallelAsyncTask.class.getSimpleName(), e);
      }
      catch (ExecutionException e)
      {
        // An exception from doInBackground is rethrown on the pool thread inside a
        // RuntimeException, and no result reaches the main thread.
        throw new RuntimeException("An error occurred while executing doInBackground()",
                                   e.getCause());
      }
      catch (final CancellationException e)
      {
        // Posts null only if the worker never started, so onCancelled(null) still runs on the main
        // thread; a worker that did start posts its own result.
        postResultIfNotCancelled(null);
      }
    }
  };

  private void postResultIfNotCancelled(Result result)
  {
    if (!taskInvoked.get())
    {
      postResult(result);
    }
  }

  private Result postResult(Result result)
  {
    @SuppressWarnings("unchecked")
    final Message message = getMainHandler().obtainMessage(MESSAGE_POST_RESULT, new TaskResult<Result>(this, result));
    message.sendToTarget();
    return result;
  }

  public final Status getStatus()
  {
    return status;
  }

  protected void onPreExecute()
  {
  }

  protected abstract Result doInBackground(Params... params);

  protected void onPostExecute(Result result)
  {
  }

  protected void onProgressUpdate(Progress... values)
  {
  }

  protected void onCancelled(Result result)
  {
    onCancelled();
  }

  protected void onCancelled()
  {
  }

  public final boolean isCancelled()
  {
    return cancelled.get();
  }

  /**
   * Sets the flag first, so finish picks onCancelled even if the worker completes. Returns false
   * if the future had already finished or been cancelled.
   */
  public final boolean cancel(boolean mayInterruptIfRunning)
  {
    cancelled.set(true);
    return future.cancel(mayInterruptIfRunning);
  }

  public final ParallelAsyncTask<Params, Progress, Result> execute(Params... params)
  {
    return executeOnExecutor(sDefaultExecutor, params);
  }

  /**
   * A task leaves PENDING only here, so a second call throws. onPreExecute runs on the calling
   * thread before submission, and the params are stored on the worker before exec sees the future.
   */
  public final ParallelAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params)
  {
    if (status != Status.PENDING)
    {
      switch (status)
      {
      case RUNNING:
        throw new IllegalStateException("Cannot execute task: the task is already running.");
      case FINISHED:
        throw new IllegalStateException("Cannot execute task:" + " the task has already been executed " + "(a task can be executed only once)");
      default: break;
      }
    }

    status = Status.RUNNING;
    onPreExecute();
    // noinspection unchecked
    worker.params = params;
    exec.execute(future);
    return this;
  }

  private void finish(Result result)
  {
    // Status becomes FINISHED only after the chosen callback returns.
    if (isCancelled()) onCancelled(result);
    else             onPostExecute(result);
    status = Status.FINISHED;
  }
}
