package com.jalretia.lib.activities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs activities off the caller's thread. Activities may wait on each other, so the pool grows
 * as needed; idle threads end after a minute, and none keeps a finished program alive.
 */
public class ActivityManager
{
   private static final AtomicLong sThreadCount = new AtomicLong();

   private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory()
   {
      @Override
      public Thread newThread(Runnable runnable)
      {
         Thread thread = new Thread(runnable, "activity-" + sThreadCount.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      }
   });

   public void addActivity(Runnable activity)
   {
      mExecutor.execute(activity);
   }

   public void addActivity(Runnable activity, String name)
   {
      mExecutor.execute(() -> {
         Thread thread = Thread.currentThread();
         String previous = thread.getName();
         thread.setName(name);
         try
         {
            activity.run();
         }
         finally
         {
            thread.setName(previous);
         }
      });
   }
}
