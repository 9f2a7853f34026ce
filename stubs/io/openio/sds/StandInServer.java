// Stand-in for an OpenIO SDS store (its proxy and account service), for the stand-in Client and OpenIOClient.
package io.openio.sds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps accounts, their containers and objects in memory and serves them on 127.0.0.1, on two
 * ports. The proxy answers the stand-in Client under /v3.0/{namespace}/ and OpenIOClient's
 * content/delete_many; the account service answers GET /v1.0/account/containers?id={account}.
 * An account comes into being with its first container. Failures answer a status and a message:
 * 404 "Container not found" or "Object not found", 409 "Container already exists" or "Container
 * not empty", 400 "Invalid object name" (empty, or over 1023 characters), 400 "Namespace not
 * managed". Port 0 picks a free port.
 * <p>
 * Run: java io.openio.sds.StandInServer PROXY_PORT ACCOUNT_PORT [NAMESPACE, default OPENIO]
 */
public class StandInServer
{
   private static final ObjectMapper sMapper = new ObjectMapper();
   private static final int MAX_NAME_LENGTH = 1023;

   private final String mNamespace;
   private final HttpServer mProxy;
   private final HttpServer mAccountService;
   private final ExecutorService mExecutor = Executors.newCachedThreadPool();
   /** account, container, object name: content and version */
   private final Map<String, TreeMap<String, TreeMap<String, StoredObject>>> mAccounts = new HashMap<>();
   private int mDeleteManyRequests = 0;

   static
   {
      // Without it, each small answer waits some 40 ms for the client's delayed acknowledgement.
      System.setProperty("sun.net.httpserver.nodelay", "true");
   }

   private static class StoredObject
   {
      final byte[] mContent;
      final long mVersion = System.currentTimeMillis();

      StoredObject(byte[] content)
      {
         mContent = content;
      }
   }

   private static class Failure extends Exception
   {
      final int mStatus;

      Failure(int status, String message)
      {
         super(message);
         mStatus = status;
      }
   }

   public StandInServer(int proxyPort, int accountPort, String namespace) throws IOException
   {
      mNamespace = namespace;
      mProxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort), 0);
      mAccountService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), accountPort), 0);
      mProxy.createContext("/v3.0/", exchange -> handle(exchange, false));
      mAccountService.createContext("/v1.0/account/containers", exchange -> handle(exchange, true));
      mProxy.setExecutor(mExecutor);
      mAccountService.setExecutor(mExecutor);
   }

   public static void main(String[] args) throws IOException
   {
      final StandInServer server = new StandInServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
            args.length > 2 ? args[2] : "OPENIO");
      server.start();
      System.out.println("proxy on port " + server.getProxyPort() + ", account service on port "
            + server.getAccountPort() + ", namespace " + server.mNamespace);
   }

   public void start()
   {
      mProxy.start();
      mAccountService.start();
   }

   public void stop()
   {
      mProxy.stop(0);
      mAccountService.stop(0);
      mExecutor.shutdownNow();
   }

   public int getProxyPort()
   {
      return mProxy.getAddress().getPort();
   }

   public int getAccountPort()
   {
      return mAccountService.getAddress().getPort();
   }

   /**
    * How many delete_many requests the proxy has answered.
    */
   public synchronized int getDeleteManyRequests()
   {
      return mDeleteManyRequests;
   }

   private void handle(HttpExchange exchange, boolean accountService) throws IOException
   {
      int status;
      byte[] content;
      try
      {
         final byte[] body = exchange.getRequestBody().readAllBytes();
         final Map<String, String> query = new HashMap<>();
         final String rawQuery = exchange.getRequestURI().getRawQuery();
         for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
         {
            final String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
         }
         final Object answer;
         synchronized (this)
         {
            answer = accountService
                  ? listContainers(exchange.getRequestMethod(), query.get("id"))
                  : proxy(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body);
         }
         status = answer == null ? 204 : 200;
         content = answer == null ? null
               : answer instanceof byte[] ? (byte[]) answer : sMapper.writeValueAsBytes(answer);
      }
      catch (Failure failure)
      {
         status = failure.mStatus;
         content = failure.getMessage().getBytes(StandardCharsets.UTF_8);
      }
      catch (RuntimeException | IOException e)
      {
         // a request missing a parameter, or a body that is not the expected JSON
         status = 400;
         content = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
      }
      exchange.sendResponseHeaders(status, content == null ? -1 : content.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         if (content != null)
         {
            out.write(content);
         }
      }
      exchange.close();
   }

   /**
    * Each container as [name, object count, bytes, 0], by name.
    */
   private Object listContainers(String method, String account) throws Failure
   {
      if (!"GET".equals(method))
      {
         throw new Failure(405, "Method not allowed");
      }
      if (!mAccounts.containsKey(account))
      {
         throw new Failure(404, "Account not found");
      }
      final List<List<Object>> listing = new ArrayList<>();
      mAccounts.get(account).forEach((name, objects) -> listing.add(List.of(name, objects.size(),
            objects.values().stream().mapToLong(object -> object.mContent.length).sum(), 0)));
      return Map.of("listing", listing);
   }

   /**
    * Answers null for an empty success, a byte[] for content, anything else as JSON.
    */
   private Object proxy(String method, String path, Map<String, String> query, byte[] body)
         throws Failure, IOException
   {
      final String[] parts = path.split("/", 4);
      if (parts.length < 4 || !parts[2].equals(mNamespace))
      {
         throw new Failure(400, "Namespace not managed");
      }
      final String account = query.get("acct");
      final String container = query.get("ref");
      final String name = query.get("path");
      switch (method + " " + parts[3])
      {
         case "PUT container":
            if (mAccounts.computeIfAbsent(account, key -> new TreeMap<>()).putIfAbsent(container, new TreeMap<>()) != null)
            {
               throw new Failure(409, "Container already exists");
            }
            return null;
         case "GET container":
            return Map.of("objects", objects(account, container).size());
         case "DELETE container":
            if (!objects(account, container).isEmpty())
            {
               throw new Failure(409, "Container not empty");
            }
            mAccounts.get(account).remove(container);
            return null;
         case "GET container/list":
            return list(objects(account, container), query);
         case "PUT content":
            validate(name);
            objects(account, container).put(name, new StoredObject(body));
            return info(name, objects(account, container).get(name));
         case "GET content/info":
            return info(name, object(account, container, name));
         case "GET content":
            return object(account, container, name).mContent;
         case "DELETE content":
            object(account, container, name);
            objects(account, container).remove(name);
            return null;
         case "POST content/delete_many":
            mDeleteManyRequests++;
            return deleteMany(objects(account, container), body);
         default:
            throw new Failure(400, "Unknown request " + method + " " + parts[3]);
      }
   }

   private TreeMap<String, StoredObject> objects(String account, String container) throws Failure
   {
      final TreeMap<String, StoredObject> objects = mAccounts.getOrDefault(account, new TreeMap<>()).get(container);
      if (objects == null)
      {
         throw new Failure(404, "Container not found");
      }
      return objects;
   }

   private StoredObject object(String account, String container, String name) throws Failure
   {
      final StoredObject object = objects(account, container).get(name);
      if (object == null)
      {
         throw new Failure(404, "Object not found");
      }
      return object;
   }

   private static void validate(String name) throws Failure
   {
      if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH)
      {
         throw new Failure(400, "Invalid object name");
      }
   }

   private static Map<String, Object> info(String name, StoredObject object)
   {
      return Map.of("name", name, "size", object.mContent.length, "version", object.mVersion, "deleted", false);
   }

   /**
    * Names after the marker that start with the prefix, in order, up to limit objects and
    * prefixes; with a delimiter, a name holding it after the prefix counts as its prefix up to the
    * delimiter, listed once, and not again once the marker has reached it. Truncated when a
    * further name follows the last one listed.
    */
   private static Map<String, Object> list(TreeMap<String, StoredObject> objects, Map<String, String> query)
   {
      final String prefix = query.getOrDefault("prefix", "");
      final String delimiter = query.get("delimiter");
      final String marker = query.get("marker");
      final int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
      final TreeSet<String> prefixes = new TreeSet<>();
      final List<Object> listed = new ArrayList<>();
      boolean truncated = false;
      for (Map.Entry<String, StoredObject> entry : (marker == null ? objects : objects.tailMap(marker, false)).entrySet())
      {
         final String name = entry.getKey();
         if (!name.startsWith(prefix))
         {
            continue;
         }
         if (listed.size() + prefixes.size() == limit)
         {
            truncated = true;
            break;
         }
         final int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
         if (cut >= 0)
         {
            final String common = name.substring(0, cut + delimiter.length());
            if (marker == null || common.compareTo(marker) > 0)
            {
               prefixes.add(common);
            }
         }
         else
         {
            listed.add(info(name, entry.getValue()));
         }
      }
      return Map.of("truncated", truncated, "prefixes", prefixes, "objects", listed);
   }

   /**
    * Body {"contents": [{"name": ...}, ...]}; answers each name with status and message: 200 "ok",
    * 420 "Object not found", 400 "Invalid object name".
    */
   private static Map<String, Object> deleteMany(TreeMap<String, StoredObject> objects, byte[] body)
         throws IOException
   {
      final List<Object> answers = new ArrayList<>();
      for (Object content : (List<?>) sMapper.readValue(body, Map.class).get("contents"))
      {
         final String name = (String) ((Map<?, ?>) content).get("name");
         final Map<String, Object> answer = new LinkedHashMap<>();
         answer.put("name", name);
         try
         {
            validate(name);
            if (objects.remove(name) == null)
            {
               answer.put("status", 420);
               answer.put("message", "Object not found");
            }
            else
            {
               answer.put("status", 200);
               answer.put("message", "ok");
            }
         }
         catch (Failure failure)
         {
            answer.put("status", failure.mStatus);
            answer.put("message", failure.getMessage());
         }
         answers.add(answer);
      }
      return Map.of("contents", answers);
   }
}
