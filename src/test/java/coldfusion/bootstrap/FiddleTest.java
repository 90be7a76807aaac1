/*
 * Drives BootstrapServlet's asynchronous request handling through four tests, each on its own
 * server that it stops in a finally block. Without cffiddle.properties under the resource base,
 * requests stay on container threads. With the webapp folder, they are expected on cf-async pool
 * threads. A request that never ends is expected to be stopped and answered 508, and a request
 * arriving while the shared pool is full is expected to get 503.
 */
package coldfusion.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/* Runs in a JVM of its own, started with -Dcoldfusion.fiddle.enable=true; in name order, as the settings stay */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiddleTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /* A request that never ends on its own */
  public static class Spin extends GenericServlet {
    static volatile long spins;

    public void service(ServletRequest request, ServletResponse response) {
      // Never returns on its own, so the response can only come from the request being stopped.
      while (true) {
        spins++;
      }
    }
  }

  @Test
  public void a_withoutCffiddlePropertiesRequestsStaySynchronous() throws Exception {
    // Only server startup writes to the captured stream; the finally block restores System.err
    // even when start throws.
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    TestServer server;
    try {
      server = new TestServer(tmp.getRoot().getPath(), "coldfusion.engine.EngineServlet");
    } finally {
      System.setErr(err);
    }
    try {
      // An empty temporary folder holds no cffiddle.properties, so the startup message is expected
      // on standard error.
      assertTrue(buf.toString().contains("Unable to load cffiddle.properties file."));
      assertTrue(TestServer.body(server.request("/index.cfm")).contains(" served on qtp"));
    } finally {
      server.server.stop();
    }
  }

  @Test
  public void b_asyncFrameworkServesRequestOnPoolThread() throws Exception {
    TestServer server = new TestServer(TestServer.WEBAPP, "coldfusion.engine.EngineServlet");
    try {
      String body = TestServer.body(server.request("/index.cfm"));
      assertTrue(body, body.matches("/index\\.cfm served on cf-async-\\d+ with coldfusion\\.bootstrap\\.BootstrapClassLoader"));
    } finally {
      server.server.stop();
    }
  }

  @Test
  public void c_runawayRequestIsStoppedAndAnswered508() throws Exception {
    TestServer server = new TestServer(TestServer.WEBAPP, Spin.class.getName());
    try {
      HttpURLConnection connection = server.request("/spin.cfm");
      // getResponseCode blocks until the answer arrives, so it runs on another thread while this
      // thread drives the killing task.
      Future<Integer> status = Executors.newSingleThreadExecutor().submit(connection::getResponseCode);
      BootstrapServlet servlet = (BootstrapServlet) server.servlet.getServlet();
      long deadline = System.currentTimeMillis() + 30000;
      while (!status.isDone() && System.currentTimeMillis() < deadline) {
        // Runs the servlet's killing task directly every 200 ms until the response is in or 30
        // seconds have passed.
        servlet.new KillingTask().run();
        Thread.sleep(200);
      }
      assertEquals(508, (int) status.get());
    } finally {
      server.server.stop();
    }
  }

  @Test
  public void d_requestArrivingAtFullPoolIsAnswered503() throws Exception {
    TestServer server = new TestServer(TestServer.WEBAPP, "coldfusion.engine.EngineServlet");
    CountDownLatch release = new CountDownLatch(1);
    try {
      try {
        // Keeps submitting tasks that wait on the latch until the pool rejects one, so no thread
        // or queue slot is free when the request arrives.
        while (true) {
          BootstrapServlet.getAsyncRequestThreadPool().execute(() -> {
            try {
              release.await();
            } catch (InterruptedException e) {
            }
          });
        }
      } catch (RejectedExecutionException full) {
      }
      HttpURLConnection connection = server.request("/index.cfm");
      // A 10-second read timeout makes a request that is never answered fail the test instead of
      // hanging it.
      connection.setReadTimeout(10000);
      assertEquals(503, connection.getResponseCode());
    } finally {
      // Releasing the waiting tasks before stopping the server frees the pool's threads.
      release.countDown();
      server.server.stop();
    }
  }
}
