/*
 * Exercises the VfsUtils helpers on an AsyncFS rooted at a temp directory: tree and file copies
 * with digests, gzip detection and unzip, tree printing and visiting, digest computation and
 * stream append. The static gzip and write helpers are package-visible and are also used by
 * BlobInfoTest to build blobs on disk. Each test writes its inputs through the VFS, calls the
 * helper under test, and checks the result by reading it back through the VFS or from the returned
 * value.
 */
package com.jalretia.lib.vfs;

import static org.junit.jupiter.api.Assertions.*;

import com.jalretia.lib.vfs.asyncfs.AsyncFS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VfsUtilsTest
{
   @TempDir
   Path mTemp;
   private Directory mRoot;

   @BeforeEach
   void setUp()
   {
      mRoot = new AsyncFS(new AbsolutePath(mTemp.toString())).getRoot();
   }

   /**
    * Closing the gzip stream in the try block writes its trailer before toByteArray runs, so the
    * result is a complete gzip stream.
    */
   static byte[] gzip(byte[] data) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(bytes))
      {
         out.write(data);
      }
      return bytes.toByteArray();
   }

   /**
    * Creates the directory and its parents first, since writing a file into a missing directory
    * fails; it then writes data through an output stream and returns the file.
    */
   static File write(Directory directory, String name, byte[] data) throws Exception
   {
      directory.createRecursive().syncAndGet();
      File file = directory.resolveFile(name);
      try (OutputStream out = file.openOutputStreamWrapper())
      {
         out.write(data);
      }
      return file;
   }

   private static String text(File file) throws VfsError
   {
      // Waits for the whole file to be read and decodes the bytes as UTF-8.
      return new String(file.readAll().syncAndGet(), StandardCharsets.UTF_8);
   }

   @Test
   void copiesFilesAndTreesWithDigests() throws Exception
   {
      File source = write(mRoot.resolveDirectory("src"), "a.txt", "alpha".getBytes());
      write(mRoot.resolveDirectory("src").resolveDirectory("sub"), "b.txt", "beta".getBytes());

      // Copying a directory copies nested subdirectories as well, such as src/sub/b.txt.
      WriteInfo tree = VfsUtils.copy(mRoot.resolveDirectory("src"), mRoot.resolveDirectory("dst")).syncAndGet();
      assertEquals("beta", text(mRoot.resolveDirectory("dst").resolveDirectory("sub").resolveFile("b.txt")));
      assertEquals("alpha", text(mRoot.resolveDirectory("dst").resolveFile("a.txt")));
      assertNotNull(tree);

      File copy = mRoot.resolveDirectory("digest").resolveFile("a.txt");
      WriteInfo info = VfsUtils.copyGetDigest(source, copy).syncAndGet();
      // The first two digests of the set are checked in order as the SHA-256 and then the SHA-1 of
      // "alpha".
      Iterator<String> expected = VfsUtils.computeUncompressedDigest(new ByteArrayInputStream("alpha".getBytes())).getKey().iterator();
      assertEquals(expected.next(), info.getDigest("SHA-256"));
      assertEquals(expected.next(), info.getDigest("SHA-1"));
      assertEquals("alpha", text(copy));
      // DummyVfsWriteInfo takes its written length from the file: 5 bytes for "alpha".
      assertEquals(5, new DummyVfsWriteInfo(copy).getWrittenLength());

      // Copying from a file that does not exist fails the future with FileDoesNotExist.
      assertThrows(FileDoesNotExist.class, () -> VfsUtils.copyGetDigest(mRoot.resolveFile("missing"), mRoot.resolveFile("other")).syncAndGet());
   }

   @Test
   void detectsAndUnzipsGzippedFiles() throws Exception
   {
      File plain = write(mRoot, "plain", "text".getBytes());
      File once = write(mRoot, "once", gzip("text".getBytes()));
      File twice = write(mRoot, "twice", gzip(gzip("text".getBytes())));
      assertFalse(plain.isGzipped());
      assertTrue(once.isGzipped());
      // isDoubleGzipped looks through one layer: a single gzip gives false, a gzip of a gzip gives
      // true.
      assertFalse(VfsUtils.isDoubleGzipped(once));
      assertTrue(VfsUtils.isDoubleGzipped(twice));

      // unzipFile replaces the file with its inflated content under the same name, and no
      // "once.new" file is left behind.
      VfsUtils.unzipFile(once);
      assertEquals("text", text(mRoot.resolveFile("once")));
      assertFalse(mRoot.resolveFile("once.new").exists().syncAndGet());
   }

   @Test
   void printsAndVisitsTrees() throws Throwable
   {
      write(mRoot.resolveDirectory("top"), "f1", "x".getBytes());
      write(mRoot.resolveDirectory("top").resolveDirectory("inner"), "f2", new byte[0]);
      Directory top = mRoot.resolveDirectory("top");

      // Each entry sits on its own line, indented one space per level below top, with directories
      // ending in "/"; f1 is followed by one more line that the empty f2 does not get.
      assertEquals("\ntop/\n f1\n eA==\n inner/\n  f2", VfsUtils.printDir(top, ""));
      // A directory that does not exist prints as the empty string.
      assertEquals("", VfsUtils.printDir(mRoot.resolveDirectory("none"), ""));

      List<String> all = new ArrayList<>();
      VfsUtils.visitDirectory(top, new VfsUtils.VfsVisitor()
      {
         @Override
         public void visit(Directory directory)
         {
            all.add(directory.getName() + "/");
         }

         @Override
         public void visit(File file)
         {
            all.add(file.getName());
         }
      });
      // The visit goes into a subdirectory before listing the parent's files: inner, then f2
      // inside it, then f1.
      assertEquals(List.of("inner/", "f2", "f1"), all);

      List<String> directories = new ArrayList<>();
      // With only a DirectoryVisitor, only directories are reported, and top itself is not
      // visited.
      VfsUtils.visitDirectory(top, (VfsUtils.DirectoryVisitor) directory -> directories.add(directory.getName()));
      assertEquals(List.of("inner"), directories);

      List<String> files = new ArrayList<>();
      VfsUtils.visitDirectory(top, (VfsUtils.FileVisitor) file -> files.add(file.getName()));
      assertEquals(List.of("f2", "f1"), files);
   }

   @Test
   void computesDigestsOfPlainAndGzippedBlobsAndAppends() throws Exception
   {
      byte[] data = "some blob content".getBytes();
      byte[] zipped = gzip(data);
      Pair<Set<String>, Long> plain = VfsUtils.computeDigests(new ByteArrayInputStream(data), data.length, data.length);
      // Digests are taken of the uncompressed bytes, so plain and gzipped input give equal pairs;
      // the Long is the uncompressed length, 17.
      Pair<Set<String>, Long> inflated = VfsUtils.computeDigests(new ByteArrayInputStream(zipped), zipped.length, 0);
      assertEquals(plain, inflated);
      assertEquals(data.length, plain.getValue());
      // Each input yields three digests.
      assertEquals(3, plain.getKey().size());
      File zippedFile = write(mRoot, "z", zipped);
      assertEquals(plain, VfsUtils.computeDigests(zippedFile, data.length));

      File first = write(mRoot, "first", "ab".getBytes());
      File second = write(mRoot, "second", "cd".getBytes());
      FileStreamWriter writer = first.openWriterStream();
      // The writer is moved to offset 2, the end of "ab", so append adds after the existing bytes
      // instead of overwriting them.
      writer.seek(2).syncAndGet();
      FileStreamReader reader = second.openReaderStream();
      // append returns the number of bytes it copied, here the 2 of "cd".
      assertEquals(2, VfsUtils.append(reader, writer));
      reader.close();
      writer.close().syncAndGet();
      assertEquals("abcd", text(first));
   }
}
