/*
 * Installs itself as the default handler for uncaught exceptions and saves each crash's stack
 * trace as a .err file in an external cache folder called ERRINFO. Any saved files are uploaded on
 * the next init, and each file is deleted once its upload succeeds. init must run before any
 * crash, because it sets the context, the folder and the product-name prefix used in file names.
 * On a crash the error is also reported through MobclickAgent before the process is killed.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler mInstance;
    
    private Context mContext;
    
    private File mParentFile = null;
    private static final String FolderName = "ERRINFO";
    
    private CrashHandler() {}
    
    /**
     * Dashes replace the usual date and time separators, so the timestamp can go into a file name.
     */
    private SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
    
    private String mProductName = new String(); 
    
    /**
     * Built lazily on the first call; later calls return the same instance.
     */
    public static CrashHandler getInstance() {
        if(mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }
    
    public void init(Context context) {
        mContext = context;
        mParentFile = AppUtils.getExternalCacheDir(mContext, FolderName);
        // mkdir creates only the last folder level, so the parent cache path must already exist.
        if(!mParentFile.exists()) mParentFile.mkdir();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // initialize mProductName start
        AppApplication application = (AppApplication)mContext.getApplicationContext();
        String prefixProductName = "SmartWatch";
        String phoneModel = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String OSVersion = Build.VERSION.RELEASE;
        String versionCode = "_" + application.getPackageInfo().versionCode;
        String splitProductName = "_";
        manufacturer = splitProductName + manufacturer;
        phoneModel = splitProductName + phoneModel + splitProductName;
        // With OS release "10", version code 42, manufacturer "maker" and model "model", the
        // prefix is "SmartWatch_Android_10_42_maker_model_", followed by the timestamp in each
        // file name.
        mProductName = prefixProductName + "_Android_" + OSVersion + versionCode + manufacturer + phoneModel;
        // initialize mProductName end
        uploadFileToServer();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "Error1 : " + ex.getLocalizedMessage());
        try {
            MobclickAgent.reportError(mContext, ex);
            Thread.sleep(1000);
            storeErrInfoToDisk(getErrorInfo(ex), "");
        } catch(InterruptedException e) {
            Log.e("CrashHandler", "Error : ", e);
        } catch(Exception e) {
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
    
    public void storeErrInfoToDisk(String errorInfo, String crashType) throws Exception {
        // The name is prefix, timestamp, crashType and ".err"; two crashes in the same second with
        // the same crashType share a name, and FileOutputStream overwrites the earlier file.
        File errInfoFile = new File(mParentFile.getPath() + File.separator + mProductName +
                dataFormat.format(new Date()) + crashType + ".err");
        if(!errInfoFile.exists()) {
            try {
                errInfoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(errInfoFile);
            stream.write(errorInfo.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Renders the full stack trace, including causes, into a string through a PrintWriter.
     */
    private String getErrorInfo(Throwable t) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }
	
    /**
     * Does nothing when the folder is empty or cannot be listed. Otherwise it turns off the app's
     * global toast and uploads each file with its index and the total count. A file is deleted
     * only after a successful upload, so failed ones stay for the next launch.
     */
    private void uploadFileToServer() {
        final AppApplication application = (AppApplication) mContext.getApplicationContext();
        AppServerManager mServerManager = AppServerManager.getInstance(application);
        final File[] files = mParentFile.listFiles();
        if(files == null || files.length == 0) return;
        Log.e("CrashHandler", "upload file length : " + files.length);
        application.ifShowGlobalToast(false);
        for(int i = 0; i < files.length; i ++) {
            final File file = files[i];
            mServerManager.uploadErrLog(files[i], i, files.length, new AppServerManager.PostDataCallback() {
                
                @Override
                public void PostDataSucc(Object datas) {
                    Log.e("CrashHandler", "upload file success : " + file.getName());
                    file.delete();
                }
                
                @Override
                public void PostDataError(Object result) {
                    Log.e("CrashHandler", "upload file fail : " + file.getName());
                }
            });
        }
    }
}
