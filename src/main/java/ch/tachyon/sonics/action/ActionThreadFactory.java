/*
 * Creates threads for the shared action pool, numbering their names from 1 with an atomic counter
 * so that concurrent calls still get unique names.
 */
package ch.tachyon.sonics.action;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for our action pool.
 */
public class ActionThreadFactory implements ThreadFactory {
   private final AtomicInteger threadNumber = new AtomicInteger(1);
   
   public Thread newThread(Runnable r) {
      String name = "Action Pool Thread " + threadNumber.getAndIncrement();
      Thread result = new Thread(r, name);
      
      return result;
   }
}
