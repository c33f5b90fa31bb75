/*
 * Computes MD5 hex digests of strings and files. A main-thread caller of hash hands the file to a
 * HashTask on a worker thread and waits in a nested message loop; other threads read and hash the
 * file directly.
 */
package com.dalnorel.updateApk;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits, or null if MD5 is unavailable.
	 */
	public static String MD5Encrypt(String sourceStr)
	{
		try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sourceStr.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so -1 becomes 255 here; values below 16 get a leading
                // zero, so 10 prints as "0a" and 255 as "ff".
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
		return null;
	}
	
	public static String hash(File file)
	{
		String result = null;
		
		if (UIThread.isUIThread())
		{
			// Hash on a worker thread; the result comes back as the message
			// of an exception thrown out of the nested message loop
			WorkerThread.submitAsync(new HashTask(file));
			try
			{
				Looper.loop();
			}
			catch (final RuntimeException e)
			{
				result = e.getMessage();
			}
		}

		else
		{
			try
			{
				MessageDigest digester = MessageDigest.getInstance("MD5");
				InputStream inputStream = new FileInputStream(file);
				byte[] bytes = new byte[8192];
				int byteCount;
				try
				{
					// read returns -1 at end of file, which ends the loop; an IOException skips
					// the digest and leaves result null.
					while ((byteCount = inputStream.read(bytes)) > 0)
						digester.update(bytes, 0, byteCount);
					byte[] md5sum = digester.digest();
					BigInteger bigInt = new BigInteger(1, md5sum);
					result = bigInt.toString(16);
					// BigInteger drops leading zeros, so a digest beginning 0x0a gives 31 digits;
					// padding to width 32 with spaces, then turning the spaces into zeros,
					// restores them.
					result = String.format("%32s", result).replace(' ', '0');
				}
				catch (IOException e)
				{
				}
				finally
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				result = null;
			}
			catch (FileNotFoundException e)
			{
				result = null;
			}
		}

		return result;
	}
}
