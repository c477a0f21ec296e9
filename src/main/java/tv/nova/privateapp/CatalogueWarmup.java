/*
 * Warms up one catalogue id at a time. Requests are debounced on the main looper and run on a
 * single worker thread. Only the latest requested id is remembered, and it starts after the
 * current fetch finishes.
 */
package tv.nova.privateapp;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Debounced single-thread warmup of one catalogue id at a time. */
final class CatalogueWarmup {interface Fetcher{void load(String id)throws Exception;}
 /**
  * "wanted" holds the pending id and "active" the id being fetched. Both are changed in schedule,
  * cancel and main-looper posts.
  */
 final ExecutorService work=Executors.newSingleThreadExecutor();private final Fetcher fetcher;private final Handler ui=new Handler(Looper.getMainLooper());private String wanted,active;private boolean closed;private final Runnable start=this::dispatch;CatalogueWarmup(Fetcher fetcher){this.fetcher=fetcher;}
 /**
  * Rescheduling the id that is already being fetched just drops the pending request. dispatch does
  * nothing while a fetch is active. When the fetch finishes, a main-thread post clears active and,
  * if another id was requested meanwhile, restarts dispatch after 100 ms. Fetch exceptions are
  * swallowed so this completion step still runs.
  */
 void schedule(String id){if(closed)return;ui.removeCallbacks(start);if(id.equals(active)){wanted=null;return;}wanted=id;ui.postDelayed(start,140);}private void dispatch(){if(closed||active!=null||wanted==null)return;String id=wanted;wanted=null;active=id;work.execute(()->{try{fetcher.load(id);}catch(Exception ignored){}finally{ui.post(()->{active=null;if(!closed&&wanted!=null){ui.removeCallbacks(start);ui.postDelayed(start,100);}});}});}
 /**
  * close sets closed first, so later schedule calls and finishing fetches stop posting new work.
  */
 void cancel(){ui.removeCallbacks(start);wanted=null;}void close(){closed=true;cancel();work.shutdownNow();}}
