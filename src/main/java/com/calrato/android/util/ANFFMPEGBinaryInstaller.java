/*
 * Copies a raw resource into an executable file named ffmpeg in the install folder.
 * installFromPIEOrRawX86 opens the resource stream and passes it to streamToFile. streamToFile
 * copies the stream in fixed-size chunks, closes both streams, then runs chmod with the given mode
 * and waits for it to finish, turning a non-zero chmod exit into an IOException.
 */
package com.calrato.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import org.ffmpeg.android.BinaryInstaller;

public class ANFFMPEGBinaryInstaller extends BinaryInstaller 
{
	private static final int FILE_WRITE_BUFFER_SIZE = 32256;
	protected Context mContext;
	protected File mInstallFolder;
    
	public ANFFMPEGBinaryInstaller(Context context, File installFolder)
	{
		super(context, installFolder);
		mContext = context;
    	mInstallFolder = installFolder;
	}

	public boolean installFromPIEOrRawX86 (int resid) throws IOException, FileNotFoundException {
		InputStream is = mContext.getResources().openRawResource(resid);
		File f = new File(mInstallFolder,"ffmpeg");
				
		// Overwrites rather than appends, and mode 700 gives only the owning app user read, write
		// and execute rights.
		streamToFile (is,f,false,false,"700");

		return true;
	}

	private static boolean streamToFile (InputStream stm, File outFile, boolean append, boolean zip, String mode) throws IOException
	{
    //  just write the file
            
            
			byte buf[]=new byte[FILE_WRITE_BUFFER_SIZE];
            
            OutputStream stmOut = new FileOutputStream(outFile,append);
            
            if (zip)
            {
            	stm = new ZipInputStream(stm);
            	((ZipInputStream)stm).close();
            }
            
            int len;
            // read returns -1 at end of stream; the loop also stops on a zero-byte read.
            while((len=stm.read(buf))>0)
            {
                    stmOut.write(buf,0,len);
            }
            
            stmOut.close();
            stm.close();
            
            //change the file permission to executable
        	Process chmod = Runtime.getRuntime().exec("chmod " + mode + " " + outFile.getCanonicalPath());
        	try {
        		if (chmod.waitFor() != 0)
        			throw new IOException("chmod " + mode + " failed for " + outFile.getCanonicalPath());
        	} catch (InterruptedException e) {
        		// The interrupt flag is restored before rethrowing, so callers still see the
        		// thread as interrupted, and the IOException subtype fits the throws clause.
        		Thread.currentThread().interrupt();
        		throw new InterruptedIOException("interrupted while waiting for chmod");
        	}
            
            return true;
	}
}
