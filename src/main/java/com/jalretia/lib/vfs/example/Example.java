/*
 * Command-line demo of the virtual filesystem. Main picks a store from the first argument and
 * builds its root directory and the list of local files; run then drives one sequence of calls
 * against whichever store was chosen. Each call returns a future and syncAndGet blocks on it, so
 * every step finishes before the next starts. The sequence covers writes through output stream
 * wrappers, a listing, reads with a digest, copy, rename, recursive removal and a final existence
 * check.
 */
package com.jalretia.lib.vfs.example;

import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.ZEBlobDigest;
import com.jalretia.lib.vfs.asyncfs.AsyncFS;
import com.jalretia.lib.vfs.container_based_object_storage.RootDirectory;
import com.jalretia.lib.vfs.minio.MinIOFS;
import com.jalretia.lib.vfs.openio.OpenIOClient;
import com.jalretia.lib.vfs.sproxyd.SproxydClient;
import com.jalretia.lib.vfs.sproxyd.SproxydFS;
import com.jalretia.sproxyd.Sproxyd;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Opens the store named by the first argument and, on its root directory, stores the given files
 * under a new directory, lists it, reads each file back with its size and SHA-256 digest, copies
 * one, renames the copy, removes the directory and shows that it is gone.
 *
 * local DIR FILE...
 * minio URL BUCKET FILE...      (keys from S3_ACCESS_KEY and S3_SECRET_KEY)
 * openio URL FILE...            (proxy on port 6006, account service on port 6009)
 * sproxyd DIR FILE...
 */
public class Example
{
   public static void main(String[] args) throws Exception
   {
      // Three is the fewest arguments any store takes: a store name, one location and one file.
      if (args.length < 3)
      {
         System.err.println("usage: local DIR FILE... | minio URL BUCKET FILE... | openio URL FILE... | sproxyd DIR FILE...");
         System.exit(2);
      }
      // One activity manager is shared by the stores built with it; the local store is built
      // without it.
      ActivityManager activityManager = new ActivityManager();
      Directory root;
      List<String> files;
      switch (args[0])
      {
         case "local":
            // java.io.File resolves a relative DIR against the working directory, so the store
            // root gets a full path on disk.
            root = new AsyncFS(new AbsolutePath(new java.io.File(args[1]).getAbsolutePath())).getRoot();
            files = Arrays.asList(args).subList(2, args.length);
            break;
         case "minio":
            // The keys fall back to fixed local values when the variables are unset, and the file
            // names start after the bucket, at index 3.
            root = new MinIOFS(activityManager, env("S3_ACCESS_KEY", "local-identity"), env("S3_SECRET_KEY", "local-credential"),
               args[2], args[1], "", "AWSS3V4SignerType", true).getRoot();
            files = Arrays.asList(args).subList(3, args.length);
            break;
         case "openio":
            // Only this store's root is created up front, and syncAndGet waits for that before any
            // file is written.
            RootDirectory openioRoot = new RootDirectory(new OpenIOClient(activityManager, "example", "OPENIO", args[1], 6006, 6009, Optional.empty()));
            openioRoot.create().syncAndGet();
            root = openioRoot;
            files = Arrays.asList(args).subList(2, args.length);
            break;
         case "sproxyd":
            // The directory is made on disk first, with any missing parents, before the store is
            // opened on it.
            Files.createDirectories(Paths.get(args[1]));
            root = new SproxydFS(activityManager, new SproxydClient(new Sproxyd(Paths.get(args[1])))).getRoot();
            files = Arrays.asList(args).subList(2, args.length);
            break;
         default:
            throw new IllegalArgumentException("Unknown store " + args[0]);
      }
      run(root, files);
   }

   private static String env(String name, String fallback)
   {
      String value = System.getenv(name);
      return value == null ? fallback : value;
   }

   private static void run(Directory root, List<String> files) throws Exception
   {
      // The current time in milliseconds gives each run its own directory name; createRecursive
      // also makes any missing parents.
      Directory directory = root.resolveDirectory("example-" + System.currentTimeMillis());
      directory.createRecursive().syncAndGet();
      System.out.println("created " + directory.getPath());

      for (String name : files)
      {
         java.io.File source = new java.io.File(name);
         // Each file is stored under its base name only. Closing the stream at the end of the try
         // is what stores the content: for container-based stores nothing is uploaded before
         // close.
         try (OutputStream out = directory.resolveFile(source.getName()).openOutputStreamWrapper())
         {
            out.write(Files.readAllBytes(Paths.get(name)));
         }
      }

      System.out.println("listing:");
      Iterator<Node> nodes = directory.iterator().syncAndGet();
      while (nodes.hasNext())
      {
         Node node = nodes.next();
         // A node is either a directory, printed with a trailing slash, or a file.
         System.out.println("  " + (node.isDirectory() ? node.getDirectory().getName() + "/" : node.getFile().getName()));
      }

      for (String name : files)
      {
         File file = directory.resolveFile(new java.io.File(name).getName());
         ZEBlobDigest digest = new ZEBlobDigest();
         try (InputStream in = file.openInputStreamWrapper())
         {
            digest.calculatePlainStream(in);
         }
         // The size is asked of the store while the digest counts the bytes actually read, so the
         // two numbers can be compared.
         System.out.println(file.getName() + ": size " + file.size().syncAndGet() + ", read " + digest.getSize()
            + " bytes, SHA-256 (base64) " + digest.getDigestSHA256());
      }

      // Only the first file is copied, into the same directory under a prefixed name.
      File first = directory.resolveFile(new java.io.File(files.get(0)).getName());
      File copy = directory.resolveFile("copy-of-" + first.getName());
      first.copy(copy).syncAndGet();
      System.out.println("copied " + first.getName() + " to " + copy.getName() + ": " + copy.exists().syncAndGet());
      // The copy handle still names the old object after rename, so the message prints the old
      // name and resolves the new one again to check it.
      copy.rename("renamed-" + first.getName()).syncAndGet();
      System.out.println("renamed " + copy.getName() + " to renamed-" + first.getName() + ": "
         + directory.resolveFile("renamed-" + first.getName()).exists().syncAndGet());

      // Everything written above goes with the directory, and the existence check that follows
      // reports whether it is gone.
      directory.removeRecursive().syncAndGet();
      System.out.println("removed " + directory.getPath() + ", exists: " + directory.exists().syncAndGet());
   }
}
