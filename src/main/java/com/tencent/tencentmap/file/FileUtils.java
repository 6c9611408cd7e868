/*
 * Static helpers for file and stream work: writing byte arrays to files, copying streams, opening
 * readable files, creating and deleting directory trees, and recycling bitmaps. Failures are
 * absorbed and reported through return values (0, -1, false or null) rather than exceptions.
 * closeQuietly handles the stream cleanup in writeBytes.
 */
package com.tencent.tencentmap.file;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class FileUtils {

    public static int writeBytes(byte[] bytes, File destFile, boolean append){
        int written = 0;
        // Null or empty input, or a directory target, writes nothing and returns 0.
        if(bytes == null || bytes.length == 0 || destFile == null || destFile.isDirectory() ){
            return written;
        }
        FileOutputStream fos = null;
        try{
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
        	fos = new FileOutputStream(destFile, append);
            fos.write(bytes);
            fos.flush();
            // The count is set only after write and flush succeed, so any IOException leaves it at
            // 0.
            written = bytes.length;
        } catch (IOException e) {
        }finally{
        	closeQuietly(fos);
        }
        return written;
    }
    
    public static int writeBytes(byte[] bytes, String destFile, boolean append) {
        if (TextUtils.isEmpty(destFile))
            return 0;
        File file = new File(destFile);
        return writeBytes(bytes, file, append);
    }
    
	/**
	 * 将一个inputStream里面的数据写入到outputStream
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @return 复制的字节数，失败则返回-1
	 */
	public static final long copyStream(InputStream inputStream,
			OutputStream outputStream) {
		// Streams are neither closed nor reset here; the caller owns both.
		if (inputStream == null || outputStream == null) {
			return -1;
		}

		long byteCount = 0;
		try {
			int readSize;
			final byte[] buff = new byte[4096];
			// Reads in 4096-byte chunks until read returns 0 or less; for example, a 10000-byte
			// stream is copied as chunks of 4096, 4096 and 1808.
			while ((readSize = inputStream.read(buff)) > 0) {
				outputStream.write(buff, 0, readSize);
				byteCount += readSize;
			}
		} catch (IOException e) {
			return -1;
		}

		return byteCount;
	}

    /**
     * 主动进行Bitmap对象资源回收
     * @param bitmap
     */
    public static void recycleBitmap(Bitmap bitmap){
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

	public final static void closeQuietly(Closeable stream) {
		if(stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
		}
	}


    /**
     * 创建指定路径的目录，可递归创建多级目录
     * @param dirPath
     * @return
     */
    public static boolean ensureDirectory(String dirPath){
        if(TextUtils.isEmpty(dirPath)){
            return false;
        }

        try {
            File file = new File(dirPath);
            if(file.exists() && file.isDirectory()){
                return true;
            }else{
                // A plain file at the path is deleted so mkdirs can put a directory there.
                if(file.exists() && file.isFile()){
                    file.delete();
                }
                return file.mkdirs();
            }
        } catch(Exception ignore) {
            return false;
        }
    }

	public final static InputStream openInputStream(String fileName){
		InputStream closeableStream = null;
		if(TextUtils.isEmpty(fileName)){
			return closeableStream;
		}

		try {
			File file = new File(fileName);
			// Returns null for a missing, non-regular or unreadable file; the caller must close
			// any stream returned.
			if(file.exists() && file.isFile() && file.canRead()){
				closeableStream = new FileInputStream(file);
			}
		} catch(IOException ignore){
		}
		return closeableStream;
	}

	public static boolean deleteDirectory(String directory) {
		if(TextUtils.isEmpty(directory)){
			return false;
		}

		Stack<String> dirStack = new Stack<String>();
		// listed records directories whose children were already pushed, so meeting one again
		// means it is deleted and popped instead of listed again.
		Set<String> listed = new HashSet<String>();
		dirStack.push(directory);
		while(!dirStack.isEmpty()){
			// The entry is peeked, not popped. A directory stays on the stack until it is found
			// empty or met again after its children were handled, so it is deleted only after
			// them; one that still holds what could not be deleted is left.
			String item = dirStack.peek();
			File file = new File(item);
			if(file.exists()){
				if(file.isDirectory()){
					File[] dirRefs = file.listFiles();
					// Example: for dir/a.txt and dir/sub, the first visit deletes a.txt and pushes
					// sub; sub is emptied and popped, then dir is met again, found in listed, and
					// deleted.
					if(dirRefs == null || dirRefs.length == 0 || !listed.add(item)){
						file.delete();
						dirStack.pop();
						continue;
					}else{
						for(File ref : dirRefs){
							if(ref.isDirectory()){
								dirStack.push(ref.getAbsolutePath());
							}else{
								ref.delete();
							}
						}
					}
				}else{
					file.delete();
					dirStack.pop();
				}
			}else{
				dirStack.pop();
			}
		}

		// Returns true for any non-empty path, whether or not everything was removed.
		return true;
	}
}
