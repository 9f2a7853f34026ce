/*
 * Adapts an OpenIO SDS account to the container-based object storage interface: containers, single
 * objects, listings, uploads, downloads and batched deletes. Most calls go through the SDK client,
 * while bulk deletes post JSON to the proxy's delete_many endpoint and container listing queries
 * the account service over HTTP. Object metadata is kept in a cache keyed by container and object;
 * upload fills it, getMetadata reads through it, and every delete path invalidates it, so size,
 * lastModified, exists, download and touch all see what upload or a prior lookup recorded. Uploads
 * run as activities on the activity manager and report through a promise.
 */
package com.jalretia.lib.vfs.openio;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.filter.Filter;
import com.jalretia.lib.filter.FilteredIterator;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.future.Promise;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.BulkDeleteEntries;
import com.jalretia.lib.vfs.BulkDeleteEntry;
import com.jalretia.lib.vfs.FileDoesNotExist;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.ObjectStorageClientCache;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsLog;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageClient;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageStreamReader;
import com.jalretia.lib.vfs.container_based_object_storage.ContainerBasedObjectStorageStreamWriter;

import io.openio.sds.Client;
import io.openio.sds.ClientBuilder;
import io.openio.sds.Settings;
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
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class OpenIOClient implements ContainerBasedObjectStorageClient {
   /**
    * Page size for each listContainer request made by the listing iterators.
    */
   private static final int LIST_SIZE=100;
   /**
    * Upper bound on objects sent in one delete_many request; getBulkDeleteSize reports the same
    * number to callers.
    */
   public static final int MAX_DELETE_OBJECTS_COUNT = 100;

   private final ActivityManager mActivityManager;
   /**
    * Kept even when a ready client is supplied, because deleteObjects reads the proxy URL and
    * namespace from it to build its own HTTP request.
    */
   private final Settings mSettings;
   private final String mAccount;
   private final String mNamespace;
   private final String mUrl;
   private final int mAccountPort;

   private final Client mClient;
   
   /** cache used to store low level OpenIO metadata, keyed by container and object */
   private final ObjectStorageClientCache<Pair<String, String>, OpenIOMetadataWrapper> mCache;
   
   /**
    * Uses the supplied SDK client as is, but still builds the same settings as the injected
    * constructor so bulk deletes reach the proxy.
    */
   public OpenIOClient(
         Client client,
         ActivityManager activityManager,
         String account, 
         String namespace,
         String url,
         int proxyPort,
         int accountPort,
         Optional<String> ecd) {
      mActivityManager = activityManager;
      mAccount = account;
      mNamespace = namespace;
      mUrl = url;
      mAccountPort = accountPort;

      mSettings = new Settings();
      // The proxy URL is the base url joined to proxyPort with a colon; the account service
      // instead uses the same base url with accountPort.
      mSettings.proxy().ns(namespace).url(url + ":" + proxyPort);
      if (ecd.hasValue()) {
         mSettings.proxy().ecd(ecd.getValue());
      }
      mClient = client;
      mCache = new ObjectStorageClientCache<>();
   }

   /**
    * Assisted-injection entry point that creates its own SDK client from the settings it builds.
    */
   @Inject
   public OpenIOClient(
         ActivityManager activityManager,
         @Assisted String account, 
         @Assisted String namespace,
         @Assisted String url,
         @Assisted int proxyPort,
         @Assisted int accountPort,
         @Assisted Optional<String> ecd) {
      mActivityManager = activityManager;
      mAccount = account;
      mNamespace = namespace;
      mUrl = url;
      mAccountPort = accountPort;

      mSettings = new Settings();
      mSettings.proxy().ns(namespace).url(url + ":" + proxyPort);
      if (ecd.hasValue()) {
         mSettings.proxy().ecd(ecd.getValue());
      }
      mClient = ClientBuilder.newClient(mSettings);
      mCache = new ObjectStorageClientCache<>();
   }
   
   @Override
   public ActivityManager getActivityManager() {
      return mActivityManager;
   }

   @Override
   public void createContainer(String container) {
      VfsLog.Log.debug("Create container " + container);
      try {
         // An existing container is not an error, so repeated calls for the same name succeed.
         mClient.createContainer(OioUrl.url(mAccount, container));
      } catch (ContainerExistException e) {
         /* ignore */
      }
   }

   @Override
   public void deleteContainer(String container) {
      VfsLog.Log.debug("Delete container " + container);
      try {
         // The cache has no per-container index, so every cached entry is dropped before the
         // container and its objects go away.
         mCache.invalidateAll();
         mClient.deleteContainer(OioUrl.url(mAccount, container));
      } catch (ContainerNotFoundException e) {
         /* ignore */
      }
   }

   @Override
   public void deleteObject(String container, String object) throws VfsError {
      VfsLog.Log.debug("Delete container " + container + " object " + object);
      try {
         mClient.deleteObject(OioUrl.url(mAccount, container, object));
         // Runs only after the service call returns; when one of the ignored exceptions below is
         // caught, the cache entry is left untouched.
         mCache.invalidate(Pair.of(container, object));
      } catch (ObjectNotFoundException e) {
         /* ignore */
      } catch (ContainerNotFoundException e) {
         /* ignore */
      } catch (OioSystemException e) {
         // Only this exact message is treated as nothing to delete; any other system error is
         // rethrown as a VfsError.
         if("(431) No service located".equals(e.getMessage())) {
            /* ignore */
            return;
         }
         
         throw new VfsError(e);
      }
   }

   @Override
   public void deleteObjects(String container, Iterator<String> objects)
         throws DeleteObjectsFailures {

      // An empty iterator sends no request and reports no failures.
      if (!objects.hasNext()) {
         return;
      }
      
      BulkDeleteEntries failed = new BulkDeleteEntries();
      BulkDeleteEntries entries = new BulkDeleteEntries();
      try {
         final CloseableHttpClient httpClient =
               HttpClients.createDefault();
         // Targets the proxy's delete_many endpoint, naming the account and container as query
         // parameters.
         final HttpPost post = new HttpPost(
               mSettings.proxy().url() + "/v3.0/" + mSettings.proxy().ns() +
                     "/content/delete_many?acct=" + mAccount + "&ref=" + container);
         
         final ContainerListContainer contents = new ContainerListContainer();
         int count = 0;
         // Takes at most MAX_DELETE_OBJECTS_COUNT names from the shared iterator; the names left
         // unread are handled by the recursive call below.
         while(objects.hasNext() && count < MAX_DELETE_OBJECTS_COUNT) {
            String path = objects.next();
            // Each path is invalidated before the request is sent, so the cache no longer holds it
            // whatever the outcome.
            mCache.invalidate(Pair.of(container, path));
            entries.add(new BulkDeleteEntry(container + "/" + path, false));

            Container object = new ContainerImpl();
            object.putString("name", path);
            contents.add(object);
            count++;
         }
         final Container params = new ContainerImpl();
         params.putListContainer("contents", contents);
         // The body has the form {"contents":[{"name":path},...]}, one object per path in this
         // batch.
         post.setEntity(new StringEntity(params.toJsonString()));

         CloseableHttpResponse response = null;
         try {
            response = httpClient.execute(post);
            failed.addAll(parseBulkDeleteResponse(container, entries, response));
         } catch (IOException e) {
            // A batch that cannot be sent fails whole, with the error's message.
            failed.addAll(entries.setMessages(e.getMessage()));
         } finally {
            // Response and client are closed for every batch, whether it succeeded or failed.
            VfsUtils.closeQuietly(response, httpClient);
         }
         
         /* delete the remaining objects in further batches */
         if (objects.hasNext()) {
            try {
               // Each recursion consumes the next batch from the same iterator; for 250 names the
               // batches hold 100, 100 and 50, and the failures from the deeper calls are merged
               // here.
               deleteObjects(container, objects);
            } catch(DeleteObjectsFailures failures) {
               failed.addAll(failures.getFailures());
            }
         }

         // Throws only when at least one batch reported a failure, carrying the failures of all
         // batches together.
         if (failed.entryIterator().hasNext()) {
            throw new DeleteObjectsFailures().addAll(failed);
         }
      } catch (IOException e) {
         // Only building the request body can fail here, and it is logged.
         VfsLog.Log.warn(VfsUtils.exceptionToString(e));
      } catch (ContainerNotFoundException e) {
         
      }
   }

   /**
    * Parses the bulk-delete service response.
    * @param container the container where the deleted objects were located.
    * @param entries the entries that have been attempted to delete
    * @param response the response which the service returned.
    * @return the list of failures.
    */
   private BulkDeleteEntries parseBulkDeleteResponse(String container, BulkDeleteEntries entries, CloseableHttpResponse response) {
      // Any status other than 200 marks every entry of the batch as failed, with the HTTP reason
      // phrase as message.
      if (response.getStatusLine().getStatusCode() != 200) {
         return new BulkDeleteEntries().addAll(entries.setMessages(response.getStatusLine().getReasonPhrase()));
      }

      BulkDeleteEntries failed = new BulkDeleteEntries();
      Map<String, Object> responseMap;
      try {
         // A body that cannot be read or parsed as JSON also fails the whole batch, using the
         // exception's message.
         responseMap = JSONObject.fromString(VfsUtils.toString(response.getEntity().getContent()));
      } catch (Exception e) {
         VfsLog.Log.warn(VfsUtils.exceptionToString(e));
         return new BulkDeleteEntries().addAll(entries.setMessages(e.getMessage()));
      }

      if (responseMap.containsKey("contents")) {
         List<Map<String, Object>> responseContents = (List<Map<String, Object>>)responseMap.get("contents");
         for (final Map<String, Object> responseContent: responseContents) {
            // An item counts as failed only when its message is not "ok" and its status is not
            // "420"; a response without "contents" yields no failures.
            if (!"ok".equals(responseContent.get("message")) &&
                !"420".equals(String.valueOf(responseContent.get("status")))) {
               // Failures are recorded only when the item names the object and gives a message,
               // and their names take the form "/container/name".
               if (responseContent.containsKey("name") && responseContent.containsKey("message")) {
                  failed.add(new BulkDeleteEntry(
                        "/" + container + "/" + responseContent.get("name"),
                        false, (String)responseContent.get("message")));
               }
            }
         }
      }
      return failed;
   }

   @Override
   public boolean containerExists(String container) {
      VfsLog.Log.debug("Check container exists " + container);
      try {
         // Existence is inferred from whether container info can be fetched; only a not-found
         // error gives false.
         mClient.getContainerInfo(OioUrl.url(mAccount, container));
         return true;
      } catch (ContainerNotFoundException e) {
      }
      return false;
   }

   
   @Override
   public boolean exists(String container, String object) throws VfsError {
      try {
         // Reads through the metadata cache, so an object whose metadata carries the deleted flag
         // also reports false.
         return getMetadata(container, object).exists();
      } catch (FileDoesNotExist e) {
         return false;
      } catch (ObjectNotFoundException e) {
         return false;
      } catch (ContainerNotFoundException e) {
         return false;
      } catch (OioSystemException e) {
         // System errors whose message starts with "(431)" count as absent, matching how
         // getMetadata treats them.
         if (e.getMessage().startsWith("(431)")) {
            return false;
         }
         throw new VfsError(e);
      }
   }

   @Override
   public long size(String container, String object) throws VfsError {
      return getMetadata(container, object).getContentLength();
   }

   @Override
   public long lastModified(String container, String object) throws VfsError {
      return getMetadata(container, object).getLastModifiedTime();
   }

   @Override
   public Future<Void, VfsError> upload(final String container, final String object, final long size,
         final InputStream inputStream) {
      VfsLog.Log.debug("Uploading container " + container + " object " + object);

      // Returned at once; the upload activity completes it later with success or a VfsError
      // wrapping any exception.
      final Promise<Void, VfsError> promise = new VfsPromise<>();
      mActivityManager.addActivity(new Runnable() {
         @Override
         public void run() {
            try {
               ObjectInfo objectInfo = mClient.putObject(
                     OioUrl.url(mAccount, container, object), size, inputStream);
               // Storing the ObjectInfo returned by the put lets later size, lastModified and
               // download calls use it without another metadata request.
               mCache.put(Pair.of(container, object), new OpenIOMetadataWrapper(objectInfo));
               promise.setSuccess(null);
            } catch (Exception e) {
               promise.setFailure(new VfsError(e));
            } finally {
               try {
                  // The caller's stream is closed whether the put succeeded or failed; a close
                  // error is only logged.
                  inputStream.close();
               } catch (IOException e) {
                  VfsLog.Log.warn(VfsUtils.exceptionToString(e));
               }
            }
         }
      });
      return promise;
   }

   @Override
   public Iterator<String> list(String container) throws VfsError {
      return list(container, null);
   }

   @Override
   public Iterator<String> list(String container, String prefix) throws VfsError {
      final ListOptions listOptions = new ListOptions();
      // With "/" as delimiter, names below the next slash are grouped into prefixes, giving a
      // one-level, directory-like listing.
      listOptions.delimiter("/");
      if (prefix != null && !prefix.isEmpty()) {
         listOptions.prefix(prefix);
      }
      return list(container, listOptions, LIST_SIZE);
   }

   @Override
   public Iterator<String> listIncludeAll(String container) throws VfsError {
      return listIncludeAll(container, null);
   }

   @Override
   public Iterator<String> listIncludeAll(String container, String prefix) throws VfsError {
      // No delimiter here, so every object under the prefix is listed, at any depth.
      final ListOptions listOptions = new ListOptions();
      if (prefix != null && !prefix.isEmpty()) {
         listOptions.prefix(prefix);
      }
      return list(container, listOptions, LIST_SIZE);
   }
   
   private Iterator<String> list(final String container, final ListOptions listOptions, final int size) throws VfsError {
      // The same ListOptions is reused for every page; only its marker changes between requests.
      listOptions.limit(size);
      try {
         return new Iterator<String>() {
            // Paging state: the latest page, iterators over its prefixes and objects, and the
            // marker after which the next page starts.
            ObjectList mObjectList = null;
            Iterator<String> mPrefixes = Collections.emptyIterator();
            Iterator<String> mObjects = Collections.emptyIterator();
            String mMarker = null;
            
            @Override
            public boolean hasNext() {
               // New pages are fetched only in hasNext, so next must follow a true hasNext; on a
               // fresh iterator next falls through to an empty iterator and throws
               // NoSuchElementException.
               if (!mPrefixes.hasNext() && !mObjects.hasNext()) {
                  /* fetch the next page when nothing was listed yet or the last page was truncated */
                  if (mObjectList == null || mObjectList.truncated()) {
                     if (mMarker != null) {
                        // A null marker means the first page, so the request starts at the
                        // beginning of the container or prefix.
                        listOptions.marker(mMarker);
                     }
                     try {
                        mObjectList = mClient.listContainer(OioUrl.url(mAccount, container),
                           listOptions);
                     } catch (ContainerNotFoundException e) {
                        // A container that does not exist lists as empty rather than failing.
                        return false;
                     }

                     if (mObjectList.prefixes().size() > 0) {
                        final Iterator<String> iterator = mObjectList.prefixes().iterator();
                        mPrefixes = new Iterator<String>() {
                           @Override
                           public boolean hasNext() {
                              return iterator.hasNext();
                           }

                           @Override
                           public String next() {
                              return iterator.next();
                           }

                           @Override
                           public void remove() {
                              throw new UnsupportedOperationException();
                           }
                        };
                     }

                     if (mObjectList.objects().size() > 0) {
                        final Iterator<ObjectList.ObjectView> iterator = mObjectList.objects().iterator();
                        mObjects = new FilteredIterator<String>(new Filter<String>() {
                           @Override
                           public boolean filterOut(String name) {
                              // Drops an object whose name equals the requested prefix itself, so
                              // listing "dir/" does not return "dir/" as its own entry.
                              return name.equals(listOptions.prefix());
                           }
                        }, new Iterator<String>() {
                           @Override
                           public boolean hasNext() {
                              return iterator.hasNext();
                           }

                           @Override
                           public String next() {
                              return iterator.next().name();
                           }

                           @Override
                           public void remove() {
                              throw new UnsupportedOperationException();
                           }
                        });
                        // The last object name of this page is the first candidate for the next
                        // marker.
                        mMarker = mObjectList.objects().get(mObjectList.objects().size() - 1).name();
                     } else {
                        mMarker = null;
                     }
                     // The last name listed, object or prefix, becomes the marker, so the next
                     // request starts after it.
                     final List<String> prefixes = mObjectList.prefixes();
                     // Example: prefixes "a/" and "c/" with object "b.txt" give the marker "b.txt"
                     // first, then "c/" because it sorts later, so the next page starts after
                     // "c/".
                     if (!prefixes.isEmpty() && (mMarker == null || prefixes.get(prefixes.size() - 1).compareTo(mMarker) > 0)) {
                        mMarker = prefixes.get(prefixes.size() - 1);
                     }
                     // Re-checks after the fetch; a truncated page that filtered down to nothing
                     // makes this recurse and fetch again.
                     return hasNext();
                  } else {
                     return false;
                  }
               }
               return true;
            }

            @Override
            public String next() {
               // Within a page all prefixes are returned before any objects.
               if (mPrefixes.hasNext()) {
                  return mPrefixes.next();
               } else {
                  return mObjects.next();
               }
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }
         };      
      } catch(Exception e) {
         throw new VfsError(e);
      }
   }

   @Override
   public InputStream download(String container, String object) throws VfsError {
      ObjectInfo objectInfo = getMetadata(container, object).getLowLevelMetadata();
      return mClient.downloadObject(objectInfo);
   }

   @Override
   public Iterator<String> listContainers() throws VfsError {
      InputStream inputStream = null;
      try {
         // Asks the account service on mAccountPort for the account's container listing and reads
         // the whole body as a string before parsing.
         inputStream = Request
               .Get(URI.create(mUrl + ":" + mAccountPort + "/v1.0/account/containers?id="
                     + mAccount))
               .execute().returnContent().asStream();
         Map<String, Object> response = JSONObject.fromString(VfsUtils.toString(inputStream));
         final Iterator<ArrayList> listing = ((ArrayList) response.get("listing")).iterator();
         return new Iterator<String>() {
            @Override
            public boolean hasNext() {
               return listing.hasNext();
            }

            @Override
            public String next() {
               // Each listing item is an array whose first element is the container name.
               return (String) listing.next().get(0);
            }

            @Override
            public void remove() {
               throw new UnsupportedOperationException();
            }
         };
      } catch (Exception e) {
         throw new VfsError(e);
      } finally {
         // Safe to close here because the listing was fully parsed into memory before the iterator
         // is returned.
         VfsUtils.closeQuietly(inputStream);
      }
   }

   @Override
   public FileStreamWriter buildFileWriter(String container, String object) {
      return new ContainerBasedObjectStorageStreamWriter(mActivityManager, this, container,
            object);
   }

   @Override
   public FileStreamReader buildFileReader(String container, String object) {
      return new ContainerBasedObjectStorageStreamReader(mActivityManager, this, container,
            object);
   }

   @Override
   public int getBulkDeleteSize() {
      // Callers batching deletes use this to size their batches to what deleteObjects sends in one
      // request.
      return MAX_DELETE_OBJECTS_COUNT;
   }

   @Override
   public boolean suitable(ContainerBasedObjectStorageClient o) {
      // Accepts this class and its subclasses, comparing only account, namespace and base url;
      // ports and the ecd setting are not compared.
      if (OpenIOClient.class.isAssignableFrom(o.getClass())) {
         OpenIOClient that = (OpenIOClient) o;
         return Objects.equals(mAccount, that.mAccount)
               && Objects.equals(mNamespace, that.mNamespace)
               && Objects.equals(mUrl, that.mUrl);
      } else {
         return false;
      }
   }
   
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;

      // Unlike suitable, equality requires exactly the same class, then compares the same three
      // fields.
      if (o == null || getClass() != o.getClass())
         return false;

      OpenIOClient that = (OpenIOClient) o;

      return Objects.equals(mAccount, that.mAccount)
            && Objects.equals(mNamespace, that.mNamespace)
            && Objects.equals(mUrl, that.mUrl);
   }

   @Override
   public int hashCode() {
      // Built from the same three fields as equals, so equal clients hash alike.
      return Objects.hash(mAccount, mNamespace, mUrl);
   }

   @Override
   public boolean supportCopy() {
      return false;
   }

   @Override
   public boolean supportCopy(ContainerBasedObjectStorageClient client) {
      // Since supportCopy() returns false, this is false for every client and copy is never
      // expected to be called.
      return supportCopy() && suitable(client);
   }

   @Override
   public long copy(String srcContainer, String src, String dstContainer, String dst) {
      throw new UnsupportedOperationException();
   }

   @Override
   public OpenIOMetadataWrapper getMetadata(final String container, final String object)
         throws VfsError {
      VfsLog.Log.debug("Get metadata container " + container + " object " + object);
      try {
         // Returns the cached wrapper for the pair when present; otherwise fetches the object info
         // from the service, wraps it and stores it under the pair.
         return mCache.get(Pair.of(container, object),
               () -> new OpenIOMetadataWrapper(mClient.getObjectInfo(OioUrl.url(mAccount, container, object))));
      } catch (ObjectNotFoundException |ContainerNotFoundException e) {
         throw new FileDoesNotExist(object);
      } catch (OioSystemException e) {
         // Object or container not found, and "(431)" system errors, all surface as
         // FileDoesNotExist; any other failure becomes a VfsError.
         if (e.getMessage().startsWith("(431)")) {
            throw new FileDoesNotExist(object);
         }
         throw new VfsError(e);
      } catch (Exception e) {
         throw new VfsError(e);
      }
   }

   @Override
   public Future<Void, VfsError> touch(String container, String object) {
      // The cache lock is held across the presence check and the upload hand-off, so concurrent
      // touches of the same object see a consistent presence state.
      mCache.lock();
      try {
         if (mCache.isPresent(Pair.of(container, object))) {
            return new VfsPromise<Void, VfsError>().setSuccess(null);
         } else {
            // Absent from the cache means an empty object is uploaded; a zero-length stream with
            // size 0 gives an object of length 0.
            return upload(container, object, 0, new NullInputStream(0));
         }
      } finally {
         mCache.unlock();
      }
   }
}
