package com.oracle.util.getimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oracle.util.file.CacheDirs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper class for handling image-download operations
 *
 */

public final class ImageLoader {

    /**
     * Download image to the given local file
     *
     * @param localfilepath
     *            local file to write the image to
     * @param fileUrl
     *            pass image to download
     */

    private static void downloadFile(String localfilepath, String fileUrl) throws IOException {

        // A failed read deletes the partial file and is thrown; other failures are swallowed, so
        // callers learn of them only when the file is missing or undecodable afterward.
        FileOutputStream os= null;
        HttpURLConnection con = null;
        System.out.println(localfilepath);
        File localFile = new File(localfilepath);
        InputStream in = null;

        try {
            URL url = new URL(fileUrl);
            con = (HttpURLConnection) url.openConnection();
            // Ten-second connect and read timeouts keep a stalled server from blocking the caller
            // indefinitely.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            con.connect();

            in = con.getInputStream();
			// The file is opened only after the response stream succeeds; a download that fails
			// partway is deleted below.
			os = new FileOutputStream(localFile);
			byte[] b = new byte[1024];
			int count = -1;

			while((count=in.read(b))!=-1) {
				os.write(b, 0, count);
			}
			os.flush();
			// Closing here too is harmless; the finally block closes it again and close on a
			// closed stream does nothing.
			os.close();
        } catch (FileNotFoundException e) {
        }catch(IOException e){
            localFile.delete();
            throw e;
        }finally	{

        	try {

				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
				if (con != null) {
					con.disconnect();
				}

			} catch (IOException e) {

			}

        }
	}

	/**
	 * Download image from the given URL
	 *
	 * @param fileUrl
	 *            pass URL of an image to download
	 * @return Downloaded image in Bitmap but if something wrong it returns null
	 */

	public static Bitmap loadImage(Context context, String fileUrl) {

		Bitmap bmp = null;

		CacheDirs cd = CacheDirs.getInstance();
		// The cache subfolder is the same for every URL; files are told apart only by their
		// sanitized URL.
		String dir = cd.getDirectory(context, "/acmekit/image/");
		String localfilepath = dir + CacheDirs.sanitizeName(fileUrl);
		File imageFile = new File(localfilepath);
		// A cached file that fails to decode, such as a truncated one, triggers a fresh download
		// that overwrites it.
		if (imageFile.exists()) {
			bmp = BitmapFactory.decodeFile(localfilepath);
		}
		if (bmp == null) {
			try {
				downloadFile(localfilepath, fileUrl);
				bmp = BitmapFactory.decodeFile(localfilepath);
			} catch (IOException e) {

			}

		}

		return bmp;
	}
}
