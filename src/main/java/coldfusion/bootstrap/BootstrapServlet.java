/*
 * Wraps a servlet that is loaded through ClassloaderHelper and forwards each request to it. By
 * default the request runs on the container thread, with the context class loader switched for the
 * call. When the system property is on and the properties file selects async, the request is
 * started asynchronously and handed to a bounded static thread pool instead. An optional thread
 * death service runs every 30 seconds. It compares each pool thread's CPU time, user time and
 * allocated bytes against a baseline recorded at request start in threadParamsMapCache, and stops
 * threads that go over the limits. init must load the properties before the first request, because
 * the pool reads the static settings once, when it is first used.
 */
package coldfusion.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.AsyncContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.CoyoteAdapter;
import org.apache.coyote.ajp.AjpProcessor;

public class BootstrapServlet implements Servlet {
	Servlet servlet;
	Properties prop = null;
	ServletContext context;
	ServletConfig config;
	ClassloaderHelper cHelper = null;
	ClassLoader bscl;

	/**
	 * Read once at class load and never changed here; it gates both the properties read in init
	 * and the start of the thread death service.
	 */
	private static boolean isFiddleEnabled =  Boolean.parseBoolean(System.getProperty("coldfusion.fiddle.enable", "false"));

	/**
	 * Static, so once any instance sets it, every instance's service() takes the async path.
	 */
	private static boolean asyncRequestFramework = false;

	/**
	 * The timeout is in milliseconds (compared with nanoseconds / 1,000,000) and the memory limit
	 * is in KB (compared with bytes / 1000); a value of 0 or less disables that check.
	 */
	private static long threadDeathThreadTimeout = 0;
	private static long threadDeathThreadMemLimit = 0;

	/**
	 * Defaults used when a property is absent, unparsable or out of range; they are read only when
	 * AsyncRequestThreadPool is first initialized, so changes after that do not resize the pool.
	 */
	private static int  asyncCoreThreads = 25;
	private static int  asyncMaxThreads = 200;
	private static int  asyncQueueSize  = 1000;
	private static long asyncKeepAlive  = 60000;

	/**
	 * Ensures at most one scheduled thread death executor per JVM, even if init runs on several
	 * instances.
	 */
	private static AtomicBoolean threadDeathFrameworkInitialized= new AtomicBoolean(false);

	private static ThreadGroup asyncThreadGroup = null;
	/**
	 * Scratch array reused by every KillingTask pass; Thread.enumerate silently drops threads
	 * beyond its 1000 slots, so a larger group is only partly scanned.
	 */
	private static Thread[] threadList = new Thread[1000];

	// Shared between the async request threads and the thread death service
	private static Map<Long, ThreadParams> threadParamsMapCache = new ConcurrentHashMap<>();

	/**
	 * Prefix given to pool thread names, and the test KillingTask uses to choose which threads to
	 * inspect.
	 */
	private static final String CF_ASYNC_THREAD = "cf-async-";

	private ScheduledExecutorService threadDeathExecutor;


	@Override
	public void init(ServletConfig config) throws ServletException {
		this.config = config;
		context = config.getServletContext();
		String realPath = context.getRealPath("/");
		if (realPath == null) {
			throw new ServletException("STARTUP ERROR: Unable to call ServletContext.getRealPath(\"/\"). You may be running as an unexploded ear or war file, which ColdFusion doesn't support.");
		}

		cHelper = ClassloaderHelper.getInstance();
		cHelper.init(context);

		// Only the servlet named cfmservlet loads the properties, but the statics it sets affect
		// every instance.
		if(isFiddleEnabled && config.getServletName().equalsIgnoreCase("cfmservlet")){

			initAsyncAndThreadKiller();
		}	
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			// Fail early if the policy does not allow switching the context class loader
			try {
				sm.checkPermission(new RuntimePermission("setContextClassLoader"));
			} catch (Exception e) {
				throw new ServletException("STARTUP ERROR: Please change your server's policy file to give more access to ColdFusion."
						+"  See the installation instructions for more details.");
			}
		}

		// Now that init params are available start the thread death service
		if(isFiddleEnabled && threadDeathThreadTimeout > 0){
			initializeThreadDeathExecutor();
		}

		String servletClass = getInitParameter("servlet.class");
		// The wrapped servlet is initialized with this wrapper's ServletConfig, so both see the
		// same init parameters.
		servlet = cHelper.initServletClass(servletClass, getServletConfig());
		bscl = cHelper.getClassLoader();

	}

	private void initializeThreadDeathExecutor() {

		// compareAndSet lets only the first caller create the executor; later calls leave
		// threadDeathExecutor null on their instance.
		if(threadDeathFrameworkInitialized.compareAndSet(false, true)){
			threadDeathExecutor=	Executors.newScheduledThreadPool(1, new ThreadFactory() {


				@Override
				public Thread newThread(Runnable r) {
					// Printed each time the factory makes a thread, which with a pool of one is
					// normally once.
					System.out.printf("Thread Death service started(timeout-%dms, memory limit-%dKB)\n",
							threadDeathThreadTimeout, threadDeathThreadMemLimit);

					Thread thread= new Thread(r, "CFThreadDeath");
					thread.setDaemon(true);
					return thread;
				}
			});

			ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

			// Allocated-memory tracking must be on for getThreadAllocatedBytes to report real
			// values; without it the com.sun bean returns -1.
			threadMxBean.setThreadContentionMonitoringEnabled(true);
			threadMxBean.setThreadCpuTimeEnabled(true);

			if(threadMxBean instanceof com.sun.management.ThreadMXBean){
				com.sun.management.ThreadMXBean threadMxBeanSun = (com.sun.management.ThreadMXBean)threadMxBean;
				threadMxBeanSun.setThreadAllocatedMemoryEnabled(true);
			}

			// The first scan runs 50 seconds after init, then every 30 seconds; per the
			// ScheduledExecutorService contract, an exception from one run suppresses all later
			// runs.
			threadDeathExecutor.scheduleAtFixedRate(new KillingTask(threadMxBean), 50, 30, TimeUnit.SECONDS);
		}
	}


	private void initAsyncAndThreadKiller() throws ServletException{

		Properties properties = new Properties();

		try {
			// If the resource is missing, the IOException is caught below and every setting keeps
			// its default, including synchronous mode.
			InputStream is = getServletConfig().getServletContext().getResourceAsStream("/WEB-INF/cffiddle.properties");
			if (is == null)
				throw new IOException("cffiddle.properties not found");
			properties.load(is);


			// Any value other than "async" (case-insensitive) sets synchronous mode; an absent key
			// leaves the current value.
			String requestFramework =  (String)properties.get("cf.request.framework");
			if(requestFramework != null)
				asyncRequestFramework = requestFramework.equalsIgnoreCase("async");

			if(asyncRequestFramework){
				// Pool threads are created in this group, and KillingTask enumerates only this
				// group.
				asyncThreadGroup = new ThreadGroup("cfasyncgroup");
			}

			try{
				// An unparsable value is ignored; a negative one is kept but disables the check,
				// since the checks require a value above 0.
				String threadTimeout = (String)properties.get("threaddeath.thread.timeout");
				if(threadTimeout != null)
					threadDeathThreadTimeout = Long.parseLong(threadTimeout);
			}catch(NumberFormatException e){}

			try{
				String memLimit =  (String)properties.get("threaddeath.thread.memorylimit");
				if(memLimit != null)
					threadDeathThreadMemLimit = Long.parseLong(memLimit);
			}catch (NumberFormatException e) {}


			if (asyncRequestFramework) {
				// Thread Pool Params
				try{
					// Core threads may be 0, keep-alive and max threads must be positive, and a
					// queue size of 0 means unbounded. No check here that core does not exceed
					// max; ThreadPoolExecutor throws IllegalArgumentException for that pairing
					// when the pool is first created.
					String asyncCoreThreadsStr= (String)properties.get("async.threadpool.corethreads");
					if(asyncCoreThreadsStr != null){
						int parseInt = Integer.parseInt(asyncCoreThreadsStr);
						if(parseInt>=0)
							asyncCoreThreads = parseInt;
					}
				}catch(NumberFormatException ne){}

				try{
					String asyncKeepAliveStr= (String)properties.get("async.threadpool.keepalive");
					if(asyncKeepAliveStr != null){
						long parseLong = Long.parseLong(asyncKeepAliveStr);
						if(parseLong > 0)
							asyncKeepAlive = parseLong;
					}
				}catch(NumberFormatException ne){}

				try{
					String asyncMaxThreadsStr= (String)properties.get("async.threadpool.maxthreads");
					if(asyncMaxThreadsStr != null){
						int parseInt = Integer.parseInt(asyncMaxThreadsStr);
						if(parseInt>0)
							asyncMaxThreads = parseInt;
					}
				}catch(NumberFormatException ne){}

				try{
					String asyncQueueSizeStr= (String)properties.get("async.threadpool.queuesize");
					if(asyncQueueSizeStr != null){
						int parseInt = Integer.parseInt(asyncQueueSizeStr);
						if(parseInt >= 0)
							asyncQueueSize = parseInt;
					}
				}catch(NumberFormatException ne){}

				System.out.printf("Async Framework initialized with %d(core threads) %d(max threads) %d(keep alive time) %d(queue size)\n",
						asyncCoreThreads, asyncMaxThreads, asyncKeepAlive, asyncQueueSize);

			}
		} catch (IOException e) {
			System.err.println("Unable to load cffiddle.properties file. ColdFusion will use default values for CFFiddle application.");
		} 
	}

	/**
	 * Null unless the async framework was enabled from the properties file.
	 */
	public static ThreadGroup getasyncThreadGroup(){
		return asyncThreadGroup;
	}

    public String getInitParameter(String param) {
	    return config.getInitParameter(param);
    }

    public String getServletInfo() {
	    return config.getServletContext().getServerInfo();
    }

	public void log(String message) {
		context.log(message);
	}

   	public void log(String message, Throwable throwable){
		context.log(message, throwable);
	}	

	public ServletConfig getServletConfig(){ return config; };

	@Override
	public void service(ServletRequest req, ServletResponse resp)  throws ServletException, IOException  {

		if(asyncRequestFramework){
			// The AjpProcessor lives in a thread-local of the container thread, so it is captured
			// here and installed again on the pool thread in run().
			AjpProcessor ajpProcessor = (AjpProcessor)CoyoteAdapter.local.get();

			final AsyncContext ac = req.startAsync();
			// Async timeout of 60 seconds for each request.
			ac.setTimeout(60000);

			try {
				// With the defaults (core 25, max 200, queue 1000), the first 25 concurrent
				// requests get new threads and the next 1000 wait in the queue. Further requests
				// grow the pool to 200 threads, and the 1201st request beyond that is rejected.
				// With an unbounded queue, the pool never grows past the core size.
				getAsyncRequestThreadPool().execute(new AsyncCFExecutor(ac, ajpProcessor).enableDebug(false));
			} catch (RejectedExecutionException e) {
				// Pool and queue are full: answer here, as no pool thread will
				((HttpServletResponse) resp).setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				ac.complete();
			}
		}else{
			// The loader is swapped only when it differs, and the finally block restores it, so
			// the container thread keeps its own loader afterwards.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			try {
				if (bscl != cl)
					Thread.currentThread().setContextClassLoader(bscl);
				servlet.service(req, resp);
			} finally {
				if (bscl != cl)
					Thread.currentThread().setContextClassLoader(cl);
			}
		}
	}

	public ServletContext getServletContext() {
		return context;
	}

	@Override
	public void destroy() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cHelper.getClassLoader());
			// Only the instance that won the compareAndSet holds a non-null executor, so only its
			// destroy stops the shared service.
			if(threadDeathExecutor != null && !threadDeathExecutor.isShutdown()){
				threadDeathExecutor.shutdownNow();
			}
			servlet.destroy();

		}catch(Exception e){
			e.printStackTrace();
			log(e.getMessage());
			// Rethrown after the finally block restores the caller's loader; only the message is
			// kept, not the cause.
			throw new RuntimeException(e.getMessage());
		}finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	private static class ASyncRequestThreadFactory implements ThreadFactory {

		public static ASyncRequestThreadFactory INSTANCE = new ASyncRequestThreadFactory();

		private AtomicLong threadCount = new AtomicLong();

		@Override
		public Thread newThread(Runnable r) {
			// The counter lives in the single shared factory, so names run cf-async-0, cf-async-1
			// and so on across the whole pool.
			Thread thread = new Thread(BootstrapServlet.getasyncThreadGroup(), r, CF_ASYNC_THREAD + String.valueOf(threadCount.getAndIncrement()));
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}

	}

	private static class AsyncRequestThreadPool {

		/**
		 * Evaluated on the first call to getAsyncRequestThreadPool; a size of 0 selects an
		 * unbounded queue.
		 */
		static BlockingQueue<Runnable> queue =  asyncQueueSize == 0 ? new LinkedBlockingQueue<>() : new LinkedBlockingQueue<>(asyncQueueSize);
		static final ExecutorService INSTANCE =new ThreadPoolExecutor(asyncCoreThreads, 
				asyncMaxThreads, 
				asyncKeepAlive, 
				TimeUnit.MILLISECONDS, 
				queue, 
				ASyncRequestThreadFactory.INSTANCE);

	} 

	public static ExecutorService getAsyncRequestThreadPool() {
		return AsyncRequestThreadPool.INSTANCE;
	}

	class AsyncCFExecutor implements Runnable {

		final AsyncContext asyncContext;
		final AjpProcessor ajpProcessor;
		private boolean debugFiddleRequest;

		public AsyncCFExecutor(AsyncContext asyncContext, AjpProcessor ajpProcessor) {
			this.asyncContext = asyncContext;
			this.ajpProcessor = ajpProcessor;
		}

		public AsyncCFExecutor enableDebug(boolean debug){
			debugFiddleRequest = debug;
			return this;
		}

		@Override
		public void run() {

			if(debugFiddleRequest)
				System.out.println("AsyncFramework: About to start request");

			// Removed in the finally block so a reused pool thread does not carry the previous
			// request's processor.
			CoyoteAdapter.local.set(ajpProcessor);

			ClassLoader cl = Thread.currentThread().getContextClassLoader();

			try {

				// The baseline is taken before the servlet runs. KillingTask subtracts it, so
				// earlier requests on the same pooled thread do not count against this one.
				setThreadParameters();

				ClassLoader appLoader = cHelper.getClassLoader();
				Thread.currentThread().setContextClassLoader(appLoader);

				if(debugFiddleRequest)
					System.out.println("AsyncFramework: Forwarding request to servlet");

				servlet.service(asyncContext.getRequest(), asyncContext.getResponse());

				if(debugFiddleRequest)
					System.out.println("AsyncFramework: Request served");

				try{
					// The finally block calls complete again and swallows the
					// IllegalStateException that a second call may raise.
					asyncContext.complete();
				} catch (java.lang.IllegalStateException e) {
					System.out.println("Asnyc Complete Error: ");
					e.printStackTrace();
				}
			} catch (ThreadDeath e) {

				ServletResponse response = null;
				int status = 508;

				try {
					response = asyncContext.getResponse();
					if (response instanceof HttpServletResponse)
						((HttpServletResponse) response).setStatus(status);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				}

				// Thrown into this thread when the thread death service stops it
				System.out.printf("Exception thrown by Async handler(ThreadDeath): %d %s\n",status, e.getMessage());
			}  catch(Exception e){

				ServletResponse response = null; 
				try {
					response = asyncContext.getResponse();
				} catch (IllegalStateException e1) {
					System.out.println("Async GetResponse: ");
					e1.printStackTrace();
				}
				// The mapping is ServletException to 500, IOException to 508,
				// RejectedExecutionException to 503, and anything else stays 500. No status is set
				// if the response could not be obtained.
				int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

				if (response instanceof HttpServletResponse) {

					if (e instanceof ServletException)
						status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
					else if (e instanceof IOException)
						status = 508;
					else if (e instanceof RejectedExecutionException)
						status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;

					((HttpServletResponse) response).setStatus(status);
				}

				System.out.printf("Exception thrown by Async handler: %d %s\n", status, e.getMessage());

			}finally{
				Thread.currentThread().setContextClassLoader(cl);
				CoyoteAdapter.local.remove();
				// Without this removal, KillingTask would keep measuring an idle pooled thread
				// against a stale baseline.
				threadParamsMapCache.remove(Thread.currentThread().getId());
				try{asyncContext.complete();}catch (java.lang.IllegalStateException e) {}
			}
		}

		/**
		 * Records this thread's CPU time and user time in nanoseconds and its allocated bytes,
		 * then publishes them in threadParamsMapCache under the thread id. Allocated bytes stay 0
		 * when the bean is not the com.sun variant.
		 */
		private void setThreadParameters() {

			long threadid = Thread.currentThread().getId();

			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

			ThreadParams threadParams = new ThreadParams(threadid);

			//Get CPU time
			long cpuTime =  threadMXBean.getCurrentThreadCpuTime();
			long userTime = threadMXBean.getCurrentThreadUserTime();

			//Get memory allocated for the current thread executing the request
			long allMem = 0;

			if(threadMXBean instanceof com.sun.management.ThreadMXBean){
				com.sun.management.ThreadMXBean threadMXBeanSun = (com.sun.management.ThreadMXBean)threadMXBean;
				allMem = threadMXBeanSun.getThreadAllocatedBytes(threadid);

			}

			threadParams.setAllocatedMem(allMem);
			threadParams.setCPUTime(cpuTime);
			threadParams.setCPUUserTime(userTime);
			threadParams.setExecutionStarted(true);

			threadParamsMapCache.put(threadid, threadParams);

		}

	}

	/**
	 * Baseline counters captured at request start, in nanoseconds for CPU times and bytes for
	 * memory.
	 */
	private static class ThreadParams{

		private long threadid;
		private long CPUTime;
		private long allocatedMem;
		private long CPUUserTime;
		private boolean executionStarted ;

		public ThreadParams(long threadid){
			this.threadid = threadid;
		}

		public long getCPUTime() {
			return CPUTime;
		}

		public long getAllocatedMem() {
			return allocatedMem;
		}

		public void setCPUTime(long cPUTime) {
			CPUTime = cPUTime;
		}

		public void setAllocatedMem(long allocatedMem) {
			this.allocatedMem = allocatedMem;
		}

		public long getCPUUserTime() {
			return CPUUserTime;
		}

		public void setCPUUserTime(long cPUUserTime) {
			CPUUserTime = cPUUserTime;
		}

		public boolean isExecutionStarted() {
			return executionStarted;
		}

		public void setExecutionStarted(boolean executionStarted) {
			this.executionStarted = executionStarted;
		}

	}

	//Thread death implementation -  Killing rogue threads in CFFiddle
	class KillingTask implements Runnable{


		/**
		 * Supplied by initializeThreadDeathExecutor, which has already enabled CPU time and
		 * allocation tracking on it.
		 */
		private final ThreadMXBean threadMxBean;
		
		public KillingTask() {
			super();
			this.threadMxBean = ManagementFactory.getThreadMXBean();
		}


		public KillingTask(ThreadMXBean threadMxBean) {
			this.threadMxBean = threadMxBean;
		}

		//Analyze thread knows the kind of items to look for - such as memory allocated by a thread

		private boolean analyzeAndKillThread(Thread thread) {

			if (!thread.isAlive())
				return false;

			//Analysis for cf-async thread
			if(thread.getName().startsWith(CF_ASYNC_THREAD)){
				// get relevant item
				long threadid = thread.getId();

				// Null when the thread is between requests, because the entry is removed when each
				// request ends.
				ThreadParams requestThreadParams = threadParamsMapCache.get(threadid);

				// We record these parameter when request execution started 
				// Hence proceed with analysis only if we have them
				if(requestThreadParams == null) return false;

				long threadAllocatedBytes = 0;

				if(threadMxBean instanceof com.sun.management.ThreadMXBean){
					threadAllocatedBytes = ((com.sun.management.ThreadMXBean)threadMxBean).getThreadAllocatedBytes(threadid);
				}

				//Get CPU time
				long threadCpuTime =  threadMxBean.getThreadCpuTime(threadid);
				long threadUserTime = threadMxBean.getThreadUserTime(threadid);

				//Analysis
				threadCpuTime -= requestThreadParams.getCPUTime();
				threadUserTime  -= requestThreadParams.getCPUUserTime();
				threadAllocatedBytes -=  requestThreadParams.getAllocatedMem();

				boolean kill = false;
				// Checks run in order: memory, then user time, then total CPU; only the first
				// match is logged. Example with a memory limit of 10240 KB and a timeout of 5000
				// ms: a 10,500,000-byte delta gives 10500 KB, so the thread is killed. Otherwise a
				// user time delta of 5,200,000,000 ns gives 5200 ms, which also kills it. Total
				// CPU time needs 25000 ms, five times the timeout.
				if(threadDeathThreadMemLimit > 0 && threadAllocatedBytes>0 && (threadAllocatedBytes/ 1000) >= threadDeathThreadMemLimit){
					kill = true;
					System.out.printf("Thread %s(%d) misbehaving: Memory-%s\n", thread.getName(), thread.getId(), String.valueOf(threadAllocatedBytes/1000));
				}else if(threadDeathThreadTimeout > 0 && (threadUserTime/ 1000000 ) >= threadDeathThreadTimeout) {
					kill = true;
					System.out.printf("Thread %s(%d) misbehaving: CPU User time-%s\n", thread.getName(), thread.getId(), String.valueOf(threadUserTime/1000000));
				}else if(threadDeathThreadTimeout > 0 && (threadCpuTime/ 1000000 ) >= threadDeathThreadTimeout * 5) {
					//This is an approximation.
					//CPU time = time CPU spend in user mode + time CPU spent in Kernel space
					kill = true;
					System.out.printf("Thread %s(%d) misbehaving: CPU time-%s\n", thread.getName(), thread.getId(), String.valueOf(threadCpuTime/1000000));
				}

				//terminate thread
				if(kill)
					return killThread(thread);
			}

			return false;
		}

		private boolean killThread(Thread thread){
			thread.getStackTrace();

			// Raises ThreadDeath in the target thread; AsyncCFExecutor.run catches it, sets status
			// 508 and completes the request.
			thread.stop();

			System.out.println("Rogue thread stopped - " + thread.getName() +"(" +thread.getId() +")" );

			return true;
		}

		@Override
		public void run() {

			// Get all threads currently running.
			asyncThreadGroup.enumerate(threadList);

			for(Thread thread : threadList){

				//Analyze each thread as per rules we have
				if(thread != null && analyzeAndKillThread(thread)){
					//Thread being killed
					threadParamsMapCache.remove(thread.getId());
				}
			}
			// enumerate overwrites only as many slots as there are threads now, so clearing stops
			// threads seen in this pass from being scanned again next time.
			Arrays.fill(threadList, null);

		}
	}
}
