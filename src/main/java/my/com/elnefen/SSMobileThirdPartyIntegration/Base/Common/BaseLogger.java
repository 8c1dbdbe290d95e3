/*
 * Gives short static logging calls (d, i, e, v, w) that forward to android.util.Log and, when
 * allowed, add the same entry as a line in a text file on external storage. Two gate methods
 * control this: checkLogEnabled for every call and checkWriteLogEnabled for the file. Both return
 * false, so each call does nothing.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Utility class for logging.
 * 1. Add logging functions here if necessary.
 * 2. It uses the <code> android.util.Log</code> library to write the logs into the console.
 */

public class BaseLogger {

	/**
	 * All five log methods check this gate first; while it returns false, neither Log nor the file
	 * writer is reached.
	 */
	public static boolean checkLogEnabled(){
		return false;
	}

	/**
	 * Governs creating, size-checking and writing the file; when it is false and a log file
	 * already exists, that file is deleted.
	 */
	private static boolean checkWriteLogEnabled(){
		return false;
	}

	public static final void d(String name, String content){
		if(checkLogEnabled()){
			Log.d(name, content);
			// Each entry reads "[date time - name] content", with the date and time taken from
			// BaseUtils.
			writeToDeviceLogFile( "[" + BaseUtils.getTodaysDate() + " " + BaseUtils.getCurrentTime() + " - " + name + "] " + content);
		}
	}
	
	public static final void i(String name, String content){
        if(checkLogEnabled()){
			Log.i(name, content);
			writeToDeviceLogFile( "[" + BaseUtils.getTodaysDate() + " " + BaseUtils.getCurrentTime() + " - " + name + "] " + content);
		}
	}
	
	public static final void e(String name, String content){
        if(checkLogEnabled()){
			Log.e(name, content);
			writeToDeviceLogFile( "[" + BaseUtils.getTodaysDate() + " " + BaseUtils.getCurrentTime() + " - " + name + "] " + content);
		}
	}
	
	public static final void v(String name, String content){
        if(checkLogEnabled()){
			Log.v(name, content);
			writeToDeviceLogFile( "[" + BaseUtils.getTodaysDate() + " " + BaseUtils.getCurrentTime() + " - " + name + "] " + content);
		}
	}
	
	public static final void w(String name, String content){
        if(checkLogEnabled()){
			Log.w(name, content);
			writeToDeviceLogFile( "[" + BaseUtils.getTodaysDate() + " " + BaseUtils.getCurrentTime() + " - " + name + "] " + content);
		}
	}
	
	private static void writeToDeviceLogFile(String logEntry) {
		
		// Check for SD Card
		String state = Environment.getExternalStorageState();
		
		// The file is touched only when external storage reports MEDIA_MOUNTED; otherwise the
		// entry goes to Log alone.
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			// Check the file
	        File logFile = new File(filePath + "/" + "SSPayment_MPOS_log" + ".txt");
	        boolean fileAppendable = true;
	        
	        // If file does not exists create file
			if (!logFile.exists()) {
				if(checkWriteLogEnabled()){
					try {
						logFile.createNewFile();
					} catch (IOException e) {
					}
				}
			} else {
				if(checkWriteLogEnabled()){
					// Check the size of file
					long thresholdSize = 1000000;
					long sizeofFileInBytes = logFile.length();
					// A file over 1,000,000 bytes is reopened with append false, which truncates
					// it. For example, a 1,200,000-byte log becomes just the new entry.
					if (sizeofFileInBytes > thresholdSize)
					{
						fileAppendable = false;
					}
				}else{
					// Reached only when file writing is disabled, so an old log left on storage is
					// removed.
					logFile.delete();
				}
			}
			
			// write to log file...
			if(checkWriteLogEnabled()){
                try{
                    BufferedWriter bWriter = new BufferedWriter(new FileWriter(logFile, fileAppendable));
					// append and write both add at the end of the stream; whether old content is
					// kept is decided by the append flag passed to FileWriter.
					if (fileAppendable) {
						bWriter.append(logEntry);						
					} else {
						bWriter.write(logEntry);				
					}
					// The newLine call ends each entry, so every entry takes its own line.
					bWriter.newLine();
					// Closing flushes the buffered entry; IOExceptions are caught and ignored, so
					// a failed write leaves no trace.
					bWriter.close();

                }catch (IOException e) {

                }
            }
		}
	}

}
