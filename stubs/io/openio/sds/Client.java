// Stand-in for the OpenIO SDS client library's Client, written from its callers in this library.
package io.openio.sds;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.openio.sds.exceptions.ContainerExistException;
import io.openio.sds.exceptions.ContainerNotFoundException;
import io.openio.sds.exceptions.ObjectNotFoundException;
import io.openio.sds.exceptions.OioSystemException;
import io.openio.sds.models.ListOptions;
import io.openio.sds.models.ObjectInfo;
import io.openio.sds.models.ObjectList;
import io.openio.sds.models.OioUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks HTTP to the proxy of the stand-in server (StandInServer): requests to
 * {url}/v3.0/{ns}/{container|container/list|content|content/info}?acct=&ref=&path=, answers in
 * JSON or raw content, failures as a status and a message, which this class turns into the
 * library's exceptions.
 */
public class Client
{
   private static final ObjectMapper sMapper = new ObjectMapper();

   private final Settings mSettings;

   Client(Settings settings)
   {
      mSettings = settings;
   }

   public void createContainer(OioUrl url)
   {
      request("PUT", "container", url, "", null, 0).disconnect();
   }

   public void deleteContainer(OioUrl url)
   {
      request("DELETE", "container", url, "", null, 0).disconnect();
   }

   /**
    * Fails with ContainerNotFoundException when the container is missing.
    */
   public void getContainerInfo(OioUrl url)
   {
      request("GET", "container", url, "", null, 0).disconnect();
   }

   public ObjectList listContainer(OioUrl url, ListOptions options)
   {
      final JsonNode page = json(request("GET", "container/list", url, param("prefix", options.prefix())
            + param("delimiter", options.delimiter()) + param("marker", options.marker())
            + param("limit", options.limit()), null, 0));
      final List<String> prefixes = new ArrayList<>();
      page.get("prefixes").forEach(prefix -> prefixes.add(prefix.asText()));
      final List<ObjectList.ObjectView> objects = new ArrayList<>();
      page.get("objects").forEach(object -> objects.add(new ObjectList.ObjectView(object.get("name").asText())));
      return new ObjectList(page.get("truncated").asBoolean(), prefixes, objects);
   }

   /**
    * Stores exactly size bytes of data as the object, replacing an earlier one.
    */
   public ObjectInfo putObject(OioUrl url, long size, InputStream data)
   {
      return info(url, json(request("PUT", "content", url, "", data, size)));
   }

   public ObjectInfo getObjectInfo(OioUrl url)
   {
      return info(url, json(request("GET", "content/info", url, "", null, 0)));
   }

   public InputStream downloadObject(ObjectInfo info)
   {
      try
      {
         // Streams the content straight from the proxy. The library's client reads the chunk
         // locations out of the object info and fetches them from the storage services.
         return request("GET", "content", info.url(), "", null, 0).getInputStream();
      }
      catch (IOException e)
      {
         throw new OioSystemException(e.toString(), e);
      }
   }

   public void deleteObject(OioUrl url)
   {
      request("DELETE", "content", url, "", null, 0).disconnect();
   }

   private static ObjectInfo info(OioUrl url, JsonNode info)
   {
      return new ObjectInfo(url, info.get("size").asLong(), info.get("version").asLong(),
            info.get("deleted").asBoolean());
   }

   private static String param(String name, Object value)
   {
      return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
   }

   private static JsonNode json(HttpURLConnection connection)
   {
      try (InputStream in = connection.getInputStream())
      {
         return sMapper.readTree(in);
      }
      catch (IOException e)
      {
         throw new OioSystemException(e.toString(), e);
      }
   }

   /**
    * Sends the request, with the body when there is one, and answers the connection of a
    * successful response.
    */
   private HttpURLConnection request(String method, String action, OioUrl url, String query, InputStream body,
         long size)
   {
      try
      {
         final HttpURLConnection connection = (HttpURLConnection) URI.create(mSettings.proxy().url() + "/v3.0/"
               + mSettings.proxy().ns() + "/" + action + "?" + param("acct", url.account()).substring(1)
               + param("ref", url.container()) + param("path", url.object()) + query).toURL().openConnection();
         connection.setRequestMethod(method);
         if (body != null)
         {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(size);
            try (OutputStream out = connection.getOutputStream())
            {
               body.transferTo(out);
            }
         }
         final int status = connection.getResponseCode();
         if (status >= 300)
         {
            String message = "";
            try (InputStream error = connection.getErrorStream())
            {
               if (error != null)
               {
                  message = new String(error.readAllBytes(), StandardCharsets.UTF_8);
               }
            }
            throw failure(status, message);
         }
         return connection;
      }
      catch (IOException e)
      {
         throw new OioSystemException(e.toString(), e);
      }
   }

   private static RuntimeException failure(int status, String message)
   {
      if (status == 404)
      {
         return message.startsWith("Container")
               ? new ContainerNotFoundException(message) : new ObjectNotFoundException(message);
      }
      if (status == 409 && message.equals("Container already exists"))
      {
         return new ContainerExistException(message);
      }
      return new OioSystemException("(" + status + ") " + message);
   }
}
